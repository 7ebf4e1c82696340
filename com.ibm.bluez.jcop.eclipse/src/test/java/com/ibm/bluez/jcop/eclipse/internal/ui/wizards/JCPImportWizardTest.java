/*
 * Imports the sample purse.jcp through JCPImportWizard and checks the resulting workspace project
 * end to end. The wizard only needs the .jcp path typed into the first Text control of its first
 * page, and finishing it must create a JCOP project named purse. The test then compares the copied
 * source and script with the originals and reads the package AID, applet AID and package version
 * back from the plug-in's AID manager. Last, it builds the workspace and opens the converted CAP
 * file to find the same version and applet AID there.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.jc.CapFile;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** Import of an old .jcp project (src/test/resources/jcp: purse.jcp, its package folder and scripts). */
class JCPImportWizardTest {

	@Test
	void jcpFileBecomesProject() throws Exception {
		// The fixture directory is the test bundle's jcp/ entry turned into a local file URL, so
		// the originals can be read with java.nio and their path typed into the wizard.
		File dir = new File(FileLocator.toFileURL(Platform.getBundle("com.ibm.bluez.jcop.eclipse.tests").getEntry("jcp/")).getPath());
		JcopFixture.ui(() -> {
			JCPImportWizard wizard = new JCPImportWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			JcopFixture.Dialog d = new JcopFixture.Dialog(wizard);
			JcopFixture.find(d.getCurrentPage().getControl(), Text.class).get(0).setText(new File(dir, "purse.jcp").getPath());
			assertTrue(d.finish());
		});
		IProject prj = JcopFixture.ROOT.getProject("purse");
		assertTrue(JCNature.isJcopProject(prj));
		IFile src = prj.getFile("src/purse/Purse.java");
		// The source moves from the package folder of the .jcp tree into the project's src folder
		// with its text unchanged.
		assertEquals(Files.readString(new File(dir, "purse/Purse.java").toPath()), new String(src.getContents().readAllBytes()));
		// The script moves from the package folder's scripts directory to a scripts folder at the
		// project root.
		IFile script = prj.getFile("scripts/purse.jcsh");
		assertEquals(Files.readString(new File(dir, "purse/scripts/purse.jcsh").toPath()), new String(script.getContents().readAllBytes()));
		JCPlugin.AidManager am = JCPlugin.getInstance().getAidManager();
		assertEquals(new AID("A00000015170"), am.getPackageAID(prj, "purse"));
		assertArrayEquals(new int[] { 1, 2 }, am.getPackageVersion(prj, "purse"));
		assertEquals(new AID("A0000001517001"), am.getAppletAID(prj, "purse.Purse"));

		// no jcop-target in the .jcp file: the JCOP20 card API
		assertEquals(JcopFixture.API, JCPlugin.getInstance().getJCOPProject(prj).getApiID());
		JcopFixture.build();
		assertEquals(List.of(), JcopFixture.problems(prj));
		CapFile cap = new CapFile(JcopFixture.cap(prj, "bin", "purse").toOSString(), "purse");
		// The version {1, 2} is packed with major in the high byte and minor in the low byte: 1 <<
		// 8 | 2 = 0x0102.
		assertEquals(0x0102, cap.pkgVersion);
		// The CAP lists exactly one applet AID, the one stored for purse.Purse.
		assertArrayEquals(new byte[][] { new AID("A0000001517001").getBytes() }, cap.aids);
	}
}
