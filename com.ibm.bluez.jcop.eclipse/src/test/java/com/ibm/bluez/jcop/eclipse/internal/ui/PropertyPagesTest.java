/*
 * Drives the JCOP property pages of a package and of a compilation unit through the real property
 * dialog, then reads the saved values back from the AID manager, the project's .jcop file and the
 * built CAP file. editProperties builds the project and opens the dialog without blocking on the
 * UI thread. It hands the selected page and its Text fields to a Step that edits them and asserts
 * validity, presses OK, and waits for the auto-build that follows. Because each test checks all
 * three stores, a page that saves to one and not another fails. The Step lambdas index the Text
 * fields by position, in the page's field order noted beside each call.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.IStringMap;
import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.internal.XMLConfiguration;
import com.ibm.jc.CapFile;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.PropertyPage;
import org.junit.jupiter.api.Test;

/** The JCOP property pages of a package and of a compilation unit: what they save is what the builder then uses. */
class PropertyPagesTest {

	/** Opens the property page (its dialog stays open), lets the step fill it in, and presses OK. */
	private static void editProperties(IAdaptable element, String pageId, Step step) throws Exception {
		JcopFixture.build(); // compiled, as after the auto-build
		JcopFixture.ui(() -> {
			PreferenceDialog d = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				element, pageId, null, null);
			// Without this, open would block the UI thread until the dialog closed, and the step
			// could never run.
			d.setBlockOnOpen(false);
			d.open();
			// The selected page is the one named by pageId, which was passed to
			// createPropertyDialogOn.
			PropertyPage page = (PropertyPage) d.getSelectedPage();
			// The step gets the page's Text fields in the order find returns them; the tests rely
			// on that order for their indices.
			step.fill(page, JcopFixture.find(page.getControl(), Text.class));
			// Pressing OK makes the page save; nothing the step typed is stored before this.
			JcopFixture.press(d.getShell(), IDialogConstants.OK_ID);
		});
		// Waits for the auto-build that the saved settings start, so the CAP file read afterwards
		// is built with the new values.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
	}

	/**
	 * One property edit: fills the fields and may assert validity and error messages before OK is
	 * pressed.
	 */
	interface Step {
		void fill(PropertyPage page, List<Text> texts);
	}

	@Test
	void packagePage() throws Exception {
		IJavaProject jp = JcopFixture.newProject("pkgprops");
		IProject prj = jp.getProject();
		ICompilationUnit cu = JcopFixture.addClass(jp, "pkgprops", "A0 00 00 01 51 80", "App", "A0 00 00 01 51 80 01", JcopFixture.applet("App"));
		// The package page is opened on the package fragment, which is the parent of the
		// compilation unit.
		editProperties(cu.getParent(), "com.ibm.bluez.jcop.eclipse.propertypages.package", (page, t) -> { // AID, major, minor, export map
			t.get(0).setText("A0 00 00 01 51 80 01"); // the applet's
			// A package AID equal to the applet's AID makes the page invalid, with the DupAidApp
			// message.
			assertFalse(page.isValid());
			assertEquals(JCPlugin.getString("ui.common.DupAidApp"), page.getErrorMessage());
			t.get(0).setText("A0 00 00 01 51 81");
			// Major 2 and minor 1 are checked below as the version {2, 1} and as the CAP's 0x0201.
			t.get(1).setText("2");
			t.get(2).setText("1");
			assertTrue(page.isValid());
		});
		// The new AID must reach the AID manager, the PACKAGE_AID_MAP of .jcop (with the spaces as
		// typed), and the CAP file's package id.
		assertEquals(new AID("A00000015181"), JCPlugin.getInstance().getAidManager().getPackageAID(prj, "pkgprops"));
		assertArrayEquals(new int[] { 2, 1 }, JCPlugin.getInstance().getAidManager().getPackageVersion(prj, "pkgprops"));
		IStringMap saved = new XMLConfiguration(prj.getFile(".jcop")).getAttribute(IJCOPProject.PACKAGE_AID_MAP, (IStringMap) null);
		assertEquals("A0 00 00 01 51 81", saved.get("pkgprops"));
		// The rebuild after the edit must leave no problems in the project.
		assertEquals(List.of(), JcopFixture.problems(prj));
		CapFile cap = new CapFile(JcopFixture.cap(prj, "bin", "pkgprops").toOSString(), "pkgprops");
		assertEquals(new AID("A00000015181"), new AID(cap.pkgId, 0, cap.pkgId.length));
		// Major in the high byte and minor in the low: 2 and 1 give 0x0201.
		assertEquals(0x0201, cap.pkgVersion);
	}

	@Test
	void compilationUnitPage() throws Exception {
		IJavaProject jp = JcopFixture.newProject("cuprops");
		IProject prj = jp.getProject();
		// The applet class is created with a null applet AID, so the page opens invalid.
		ICompilationUnit cu = JcopFixture.addClass(jp, "cuprops", "A0 00 00 01 51 90", "App", null, JcopFixture.applet("App"));
		editProperties(cu, "com.ibm.bluez.jcop.eclipse.propertypages.compunit", (page, t) -> { // applet AID, instance AID, install data
			assertFalse(page.isValid()); // the applet has no AID yet
			t.get(0).setText("A0 00 00 01 51 90 01");
			t.get(1).setText("A0 00 00 01 51 90 01 01");
			t.get(2).setText("C9 00");
			assertTrue(page.isValid());
		});
		JCPlugin.AidManager am = JCPlugin.getInstance().getAidManager();
		// The applet AID comes back as an AID, while the instance AID and install data come back
		// as the strings typed, spaces included.
		assertEquals(new AID("A0000001519001"), am.getAppletAID(prj, "cuprops.App"));
		assertEquals("A0 00 00 01 51 90 01 01", am.getInstanceAID(prj, "cuprops.App"));
		assertEquals("C9 00", am.getInstallData(prj, "cuprops.App"));
		assertEquals("A0 00 00 01 51 90 01",
			new XMLConfiguration(prj.getFile(".jcop")).getAttribute(IJCOPProject.APPLET_AID_MAP, (IStringMap) null).get("cuprops.App"));
		assertEquals(List.of(), JcopFixture.problems(prj));
		CapFile cap = new CapFile(JcopFixture.cap(prj, "bin", "cuprops").toOSString(), "cuprops");
		// The CAP must list exactly one applet AID, the one entered on the page.
		assertArrayEquals(new byte[][] { new AID("A0000001519001").getBytes() }, cap.aids);
	}
}
