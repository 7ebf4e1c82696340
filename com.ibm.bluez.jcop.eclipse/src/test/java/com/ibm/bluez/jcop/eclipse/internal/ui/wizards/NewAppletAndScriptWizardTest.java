/*
 * Drives the new applet wizard and the new JCSH script wizard through their pages as a user would,
 * then checks what they leave behind. Each test makes a fresh JCOP project through JcopFixture and
 * opens the wizard on a selection. It first sets a rejected input and checks the page's error
 * message, then sets valid fields and finishes. Afterwards it inspects the workspace: the
 * generated applet type and its methods, the AIDs the AID manager stored, and the file left in the
 * active editor. For the applet it also checks a clean build whose CAP file carries the applet
 * AID.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.jc.CapFile;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.junit.jupiter.api.Test;

/** The new applet wizard and the new JCSH script wizard: the class or script where the user asked, open in an editor. */
class NewAppletAndScriptWizardTest {

	/**
	 * Reads the file behind the active editor of the active window, which assumes an editor is
	 * open and its input is a file; the tests call it inside JcopFixture.ui.
	 */
	private static IFile activeEditorFile() {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		return ((IFileEditorInput) page.getActiveEditor().getEditorInput()).getFile();
	}

	@Test
	void appletWizard() throws Exception {
		IJavaProject jp = JcopFixture.newProject("shop");
		IProject prj = jp.getProject();
		// The package is created under the project's src folder so it can be both the wizard's
		// initial selection and the valid target chosen later.
		IPackageFragment pkg = jp.getPackageFragmentRoot(prj.getFolder("src")).createPackageFragment("shop.app", true, null);
		JcopFixture.ui(() -> {
			NewAppletWizard wizard = new NewAppletWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(pkg));
			JcopFixture.Dialog d = new JcopFixture.Dialog(wizard);
			NewAppletWizard.ClassPage classes = (NewAppletWizard.ClassPage) d.getCurrentPage();
			// The empty-named fragment of the same root is the default package, which the class
			// page must refuse.
			classes.setPackageFragment(((IPackageFragmentRoot) pkg.getParent()).getPackageFragment(""), true);
			classes.setTypeName("Shop", true);
			assertFalse(classes.isPageComplete()); // not in the default package
			assertEquals(JCPlugin.getString("wizards.newapp.error.defpkg"), classes.getErrorMessage());
			classes.setPackageFragment(pkg, true);
			assertTrue(classes.isPageComplete());
			d.next();
			NewAppletWizard.AppletPage aids = (NewAppletWizard.AppletPage) d.getCurrentPage();
			// AIDs are typed as spaced hex: the applet AID extends the package AID by the byte 01,
			// and the instance AID extends the applet AID by another 01.
			aids.txtAidPackage.setUnformattedText("A0 00 00 01 51 60");
			aids.txtAidApplet.setUnformattedText("A0 00 00 01 51 60 01");
			aids.txtAidInst.setUnformattedText("A0 00 00 01 51 60 01 01");
			assertTrue(d.finish());
		});
		IType type = jp.findType("shop.app.Shop");
		assertEquals("javacard.framework.Applet", type.newSupertypeHierarchy(null).getSuperclass(type).getFullyQualifiedName());
		// JDT signatures: "[B" is byte[], "S" short and "B" byte, while "QAPDU;" is the type named
		// APDU as written in source, matching install(byte[], short, byte) and process(APDU).
		assertTrue(type.getMethod("install", new String[] { "[B", "S", "B" }).exists());
		assertTrue(type.getMethod("process", new String[] { "QAPDU;" }).exists());
		JcopFixture.ui(() -> assertEquals(type.getResource(), activeEditorFile()));
		JCPlugin.AidManager am = JCPlugin.getInstance().getAidManager();
		assertEquals(new AID("A00000015160"), am.getPackageAID(prj, "shop.app"));
		assertEquals(new AID("A0000001516001"), am.getAppletAID(prj, "shop.app.Shop"));
		// The instance AID comes back as the text that was typed, spaced hex, not as an AID
		// object.
		assertEquals("A0 00 00 01 51 60 01 01", am.getInstanceAID(prj, "shop.app.Shop"));

		JcopFixture.build(); // the generated applet converts
		assertEquals(List.of(), JcopFixture.problems(prj));
		CapFile cap = new CapFile(JcopFixture.cap(prj, "bin", "shop.app").toOSString(), "shop.app");
		// The first AID entry of the CAP must be the applet AID typed on the wizard's second page.
		assertEquals(new AID("A0000001516001"), new AID(cap.aids[0], 0, cap.aids[0].length));
	}

	/**
	 * Choosing package a first and then b must refresh the applet page, so the package AID shown
	 * is the one stored for b, not a's.
	 */
	@Test
	void appletPageShowsTheChosenPackagesAid() throws Exception {
		IJavaProject jp = JcopFixture.newProject("shops");
		// addClass stores the given package AID, and the parent of the element it returns is the
		// package fragment.
		IPackageFragment a = (IPackageFragment) JcopFixture.addClass(jp, "shops.a", "A0 00 00 01 51 61", "A", null, "public class A {}\n").getParent();
		IPackageFragment b = (IPackageFragment) JcopFixture.addClass(jp, "shops.b", "A0 00 00 01 51 62", "B", null, "public class B {}\n").getParent();
		JcopFixture.ui(() -> {
			NewAppletWizard wizard = new NewAppletWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(a));
			JcopFixture.Dialog d = new JcopFixture.Dialog(wizard);
			NewAppletWizard.ClassPage classes = (NewAppletWizard.ClassPage) d.getCurrentPage();
			classes.setTypeName("Shop", true);
			classes.setPackageFragment(a, true);
			classes.setPackageFragment(b, true); // another package with its own AID
			d.next();
			NewAppletWizard.AppletPage aids = (NewAppletWizard.AppletPage) d.getCurrentPage();
			assertEquals(new AID("A00000015162"), new AID(aids.txtAidPackage.getText()));
			aids.txtAidApplet.setUnformattedText("A0 00 00 01 51 62 01");
			assertTrue(d.finish());
		});
		// Finishing the wizard leaves b's stored package AID as it was.
		assertEquals(new AID("A00000015162"), JCPlugin.getInstance().getAidManager().getPackageAID(jp.getProject(), "shops.b"));
	}

	@Test
	void scriptWizard() throws Exception {
		IProject prj = JcopFixture.newProject("scripted").getProject();
		JcopFixture.ui(() -> {
			NewScriptWizard wizard = new NewScriptWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(prj.getFolder("scripts")));
			JcopFixture.Dialog d = new JcopFixture.Dialog(wizard);
			WizardNewFileCreationPage page = (WizardNewFileCreationPage) d.getCurrentPage();
			page.setContainerFullPath(prj.getFullPath()); // outside the script folder
			page.setFileName("hello");
			assertFalse(page.isPageComplete());
			// The message is the script wizard's own, so the page checks the chosen container and
			// not only the file name.
			assertEquals(JCPlugin.getString("wizards.NewScriptWizard.errorDirectory"), page.getErrorMessage());
			page.setContainerFullPath(prj.getFolder("scripts").getFullPath());
			page.setFileName("hello");
			assertTrue(page.isPageComplete());
			assertTrue(d.finish());
		});
		// The name was typed without an extension, and the wizard adds .jcsh.
		IFile script = prj.getFile("scripts/hello.jcsh");
		assertTrue(script.exists());
		JcopFixture.ui(() -> assertEquals(script, activeEditorFile()));
	}
}
