package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.util.charsets.IBMCharsetProvider;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Action to convert a selected string.
 */
public class ConvertStringAction implements IEditorActionDelegate {
  
  private static final String ID_UTF8 =
    "com.ibm.bluez.jcop.eclipse.actions.encodestring.utf8";
  private static final String ID_GSM0338 =
    "com.ibm.bluez.jcop.eclipse.actions.encodestring.gsm0338";
  
  private ITextEditor editor = null;
  private ITextSelection textSelection = null;

  public ConvertStringAction() {
    super();
  }

  public void run(IAction action) {
    // Find the corresponding character set:
    String id = action.getId();
    // Any action id other than the GSM 03.38 one falls back to UTF-8.
    String enc = "UTF-8";
    if (ID_GSM0338.equals(id)) {
      enc = "GSM0338";
    }
    // Convert to a byte array:
    String str = textSelection.getText();
    // Relies on selectionChanged having stored a non-empty text selection. The action is disabled
    // otherwise, so textSelection is not null here.
    // A selected string literal is encoded without its quotes and replaced as a whole.
    if (str.length() > 1 && str.startsWith("\"") && str.endsWith("\""))
      str = str.substring(1, str.length() - 1);
    str = strToBa(str, enc);
    // Update the selected text:
    if (str == null) {
      return;    // this should not happen, so fail silently
    }
    int ofs = textSelection.getOffset();
    int len = textSelection.getLength();
    IRewriteTarget rwtarget = editor.getAdapter(IRewriteTarget.class);
    if (rwtarget == null) {
      return;
    }
    // Grouping the replace as one compound change lets a single undo restore the original string.
    rwtarget.beginCompoundChange();
    try {
      rwtarget.getDocument().replace(ofs, len, str);
    } catch (BadLocationException e) {
      //if the selection has gone away
      //forget the insert.
      JCPlugin.log(e);
    }
    // Not in a finally block, so a runtime exception from replace leaves the compound change open.
    rwtarget.endCompoundChange();
  }

  public void selectionChanged(IAction action, ISelection selection) {
    textSelection = null;
    String str = null;
    if (editor != null && selection instanceof ITextSelection) {
      textSelection = (ITextSelection) selection;
      str = textSelection.getText();
    }
    // Enabled only with a text editor and a non-empty selected text.
    action.setEnabled(editor != null && str != null && !"".equals(str));
  }

  public void setActiveEditor(IAction action, IEditorPart targetEditor) {
    // A non-text editor leaves the previous editor in place rather than clearing it.
    if (targetEditor instanceof ITextEditor) {
      editor = (ITextEditor) targetEditor;
    }
  }

  /**
   * Converts a string into a Java byte array.
   * @param str
   * @return the byte array initializer, or null if the encoding is unknown
   * or the string cannot be encoded.
   */
  public String strToBa(String str, String encoding) {
    Charset cs = IBMCharsetProvider.forName(encoding);
    if (cs == null) {
      return null;    // this should not happen, so fail silently
    }
    ByteBuffer bb;
    try {
      bb = IBMCharsetProvider.encode(cs, str);
    } catch (CharacterCodingException e) {
      return null;
    }

    // Builds a Java array initializer, e.g. "AB" in UTF-8 gives "{ (byte) 0x41, (byte) 0x42 }". An
    // empty encoding gives "{  }".
    boolean first = true;     // first time through the loop? 
    StringBuffer buf = new StringBuffer("{ ");
    while (bb.hasRemaining()) {
      if (first)
        first = false;
      else
        buf.append(", ");
      buf.append("(byte) 0x");
      // Masking with 0xFF keeps negative bytes from sign-extending, so 0xE9 prints as "e9", not
      // "ffffffe9". Values below 0x10 print as one digit, e.g. 0x7 becomes "0x7".
      buf.append(Integer.toHexString(bb.get() & 0xFF));
    }
    buf.append(" }");
    return buf.toString();
  }
}
