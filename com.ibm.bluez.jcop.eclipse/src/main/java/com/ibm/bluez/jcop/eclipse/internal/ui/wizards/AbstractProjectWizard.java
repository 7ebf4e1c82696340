/*
 * Base for code-generation project wizards, with shared validators that write the result of
 * checking a package name, class name or AID field into a StatusInfo. An empty package or class
 * field yields an error status with a null message rather than a validation message.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.ICodeGenWizard;
import com.ibm.bluez.jcop.eclipse.IWizPageCodeGen;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.IUIResourceConstants;
import com.ibm.bluez.jcop.eclipse.internal.ui.StatusInfo;
import com.ibm.bluez.jcop.eclipse.internal.ui.TextAID;

import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractProjectWizard extends Wizard implements ICodeGenWizard, IUIResourceConstants {
	AbstractProjectWizard() {
	}

	public void setParentPage(IWizPageCodeGen parent) {
		this.parent = parent;
	}
	
	/*
	 * @see IWizard#performFinish()
	 */
	public abstract boolean performFinish();

	static void checkPackageName(Text txtPackageName, StatusInfo fStatPackageName) {
		String name = txtPackageName.getText();
		if (name.length() == 0) {
			fStatPackageName.setError(null);
			return;
		}
		// The JDT validation status is copied as is, so warnings as well as errors reach the page.
		fStatPackageName.setStatus(JavaConventions.validatePackageName(name));
	}

	static void checkClassName(Text txtClassName, StatusInfo fStatClassName) {
		String name = txtClassName.getText();
		if (name.length() == 0) {
			fStatClassName.setError(null);
			return;
		}
		// A dot marks a qualified name, which is rejected before the JDT check because only a
		// simple class name is accepted.
		if (name.indexOf('.') != -1) {
			fStatClassName.setError(JCPlugin.getString("ui.common.QualifiedType")); //$NON-NLS-1$
			return;
		}
		fStatClassName.setStatus(JavaConventions.validateJavaTypeName(name));
	}

	static void checkAid(TextAID txtAid, StatusInfo fStatAid) {
		// Only the low byte of the text control's status is compared with STATUS_OK, so higher
		// bits do not affect validity.
		if ((txtAid.getStatus() & 0xff) == IAID.STATUS_OK) {
			fStatAid.setOK();
		} else {
			fStatAid.setError(txtAid.getErrorMessage());
		}
	}
	
	/**
	 * The hosting code-generation page, null until setParentPage is called.
	 */
	IWizPageCodeGen parent;
}
