package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;

/** Convert string: the editor's "Encode String" actions and the bytes of each encoding. */
class ConvertStringActionTest {
	static final String SRC = "class T {\n  byte[] a = \"Hé€\";\n  byte[] b = \"Hé€\";\n}\n";

	/** In-host: in the Java editor, each selected literal becomes its byte array through the contributed actions. */
	@Test
	void editorActionsEncodeSelectedLiteral() throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("xconvert");
		p.create(null);
		p.open(null);
		IFile f = p.getFile("T.java");
		f.create(new java.io.ByteArrayInputStream(SRC.getBytes("UTF-8")), true, null);
		f.setCharset("UTF-8", null);
		JcopFixture.ui(() -> {
			ITextEditor ed = (ITextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), f,
					"org.eclipse.jdt.ui.CompilationUnitEditor");
			try {
				IDocument doc = ed.getDocumentProvider().getDocument(ed.getEditorInput());
				run(ed, doc, "com.ibm.bluez.jcop.eclipse.actions.encodestring.gsm0338", doc.get().indexOf("\"Hé€\""));
				run(ed, doc, "com.ibm.bluez.jcop.eclipse.actions.encodestring.utf8", doc.get().lastIndexOf("\"Hé€\""));
				assertEquals("class T {\n  byte[] a = { (byte) 0x48, (byte) 0x5, (byte) 0x1b, (byte) 0x65 };\n"
						+ "  byte[] b = { (byte) 0x48, (byte) 0xc3, (byte) 0xa9, (byte) 0xe2, (byte) 0x82, (byte) 0xac };\n}\n", doc.get());
			} finally {
				ed.close(false);
			}
		});
		p.delete(true, null);
	}

	/** Selects the literal at ofs and runs the action with that id from the editor's Edit > Encode String menu. */
	static void run(ITextEditor ed, IDocument doc, String id, int ofs) {
		ed.getSelectionProvider().setSelection(new TextSelection(doc, ofs, 5));
		IMenuManager menu = ed.getEditorSite().getActionBars().getMenuManager().findMenuUsingPath("edit/com.ibm.bluez.jcop.eclipse.menus.encodestring");
		IContributionItem item = menu.find(id);
		((ActionContributionItem) item).getAction().run();
	}

	@Test
	void utf8Bytes() {
		assertEquals("{ (byte) 0x41, (byte) 0x7e, (byte) 0xc3, (byte) 0x84, (byte) 0xe2, (byte) 0x82, (byte) 0xac }",
				new ConvertStringAction().strToBa("A~Ä€", "UTF-8"));
	}

	/** The default alphabet's characters outside ASCII take one byte, the extension table's two (escape 0x1B first). */
	@Test
	void gsm0338Bytes() {
		assertEquals("{ (byte) 0x0, (byte) 0x41, (byte) 0x1, (byte) 0x5, (byte) 0x5b, (byte) 0x10, (byte) 0x7f, (byte) 0x1b, (byte) 0x65, (byte) 0x1b, (byte) 0x28, (byte) 0x1b, (byte) 0x3d }",
				new ConvertStringAction().strToBa("@A£éÄΔà€{~", "GSM0338"));
	}

	/** A character GSM 03.38 lacks: nothing to insert. */
	@Test
	void gsm0338Unmappable() {
		assertNull(new ConvertStringAction().strToBa("Łódź", "GSM0338"));
	}
}
