package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * An input field for an AID in the notation of AID.parse (e.g. "A0 00 00 01 51" or "|jcop|").
 * The text is kept as typed, so an AID made from it prints the same way.
 */
public class TextAID extends Composite {

	private final Text text;

	public TextAID(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		text = new Text(this, SWT.SINGLE | SWT.BORDER);
		text.setFont(JFaceResources.getTextFont());
	}

	/**
	 * Sets the text as it is, without reformatting it.
	 */
	public void setUnformattedText(String str) {
		text.setText(str);
	}

	public String getText() {
		return text.getText();
	}

	/**
	 * The result of AID.parse for the text: an IAID.STATUS_* in the low byte, the length above.
	 */
	public int getStatus() {
		return AID.parse(getText(), null);
	}

	/**
	 * The message for the current status, null when the AID is fine.
	 */
	public String getErrorMessage() {
		switch (getStatus() & 0xff) {
			case IAID.STATUS_NOAID :
				return JCPlugin.getString("ui.TextAID.noAid"); //$NON-NLS-1$
			case IAID.STATUS_INVALID :
				return JCPlugin.getString("ui.TextAID.invalid"); //$NON-NLS-1$
			case IAID.STATUS_TOOSHORT :
				return JCPlugin.getString("ui.TextAID.tooShort"); //$NON-NLS-1$
			case IAID.STATUS_TOOLONG :
				return JCPlugin.getString("ui.TextAID.tooLong"); //$NON-NLS-1$
			case IAID.STATUS_NIBBLE :
				return JCPlugin.getString("ui.TextAID.nibble"); //$NON-NLS-1$
			default :
				return null;
		}
	}

	/**
	 * The AID of the text, null when it is not a valid AID.
	 */
	public IAID getAID() {
		return (getStatus() & 0xff) == IAID.STATUS_OK ? new AID(getText()) : null;
	}

	public void addModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}

	/**
	 * The listener runs while the text field still holds its text.
	 */
	public void addTextDisposeListener(DisposeListener listener) {
		text.addDisposeListener(listener);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
	}
}
