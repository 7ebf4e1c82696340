/*
 * Fills a new project with AIDs, install data, a package version, simulator properties and
 * per-package settings, saves it, and then closes and reopens the project around a workspace save.
 * Each value is then read back through the AID manager and the JCOP project. The configuration
 * object is compared by identity before and after, so the values read back come through a new
 * configuration and not the cached one.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.ibm.bluez.jcop.eclipse.IJCOPProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.junit.jupiter.api.Test;

/** The .jcop store: a project's AIDs, versions, install data and other settings survive a save and a restart. */
class JcopStoreTest {

	@Test
	void settingsSurviveSaveAndRestart() throws Exception {
		IJavaProject jp = JcopFixture.newProject("store");
		ICompilationUnit cu = JcopFixture.addClass(jp, "store.pkg", null, "S", null, JcopFixture.applet("S"));
		IProject prj = jp.getProject();
		JCPlugin.AidManager am = JCPlugin.getInstance().getAidManager();
		IJCOPProject jcp = JCPlugin.getInstance().getJCOPProject(prj);
		IPackageFragment pf = (IPackageFragment) cu.getParent();
		// An AID made from bytes prints in its colon form, not as typed, so this checks that the
		// stored form parses back into an equal AID.
		AID pkgAid = new AID(new byte[] { (byte) 0xA0, 0, 0, 1, 0x51, 0x40 }, 0, 6); // as read from a CAP file
		am.setPackageAID(prj, "store.pkg", pkgAid);
		// The text between bars gives its characters' bytes, so after the restart this AID
		// compares equal to the plain hex form asserted below.
		am.setAppletAID(prj, "store.pkg.S", new AID("|store|01"));
		am.setInstanceAID(prj, "store.pkg.S", new AID("A0 00 00 01 51 40 01 01"));
		// Install data is kept as text, notation included, and is compared as a string after the
		// restart.
		am.setInstallData(prj, "store.pkg.S", "C9 #(01 02)");
		am.setPackageVersion(prj, "store.pkg", 2, 3);
		// The arguments map in order to ADP, ADD, priorityLevel, maxNumTimers, maxMenuEntryLen,
		// maxNumMenuEntry and menuEntryPosId, as the reads below check.
		am.setSimProperties(cu.getType("S"), 1, new int[] { 2, 3 }, 4, 5, 6, 1, new int[] { 7, 8 });
		jcp.setPackageUpload(pf, IJCOPProject.PACKAGE_UPLOAD_NO);
		// The spaces around the path are expected to be trimmed, so the value read back is
		// /exports/store.
		jcp.setExportMap(pf, " /exports/store ");
		jcp.setAppOrder(pf, new String[] { "S", "T" });
		jcp.setAppExcludes(pf, new String[] { "T" });
		jcp.setApiID(IJCOPProject.CUSTOM_API_ID);
		jcp.setCustomLibIds(new String[] { "lib.one", "lib.two" });
		// Writes the settings, so the reopened project reads them from the store.
		jcp.save();

		// restart: the project closes, the workspace is saved (the cached settings go), the project opens again
		Object cached = JCPlugin.getInstance().getProjectConfigurationManager().getProjectConfig(prj);
		prj.close(null);
		ResourcesPlugin.getWorkspace().save(true, null);
		prj.open(null);

		// A different configuration object shows that the cached one was dropped, so the values
		// below come from reading the store again.
		assertNotSame(cached, JCPlugin.getInstance().getProjectConfigurationManager().getProjectConfig(prj));
		// Fetched again after the reopen instead of reusing the handle taken before the restart.
		jcp = JCPlugin.getInstance().getJCOPProject(prj);
		assertEquals(pkgAid, am.getPackageAID(prj, "store.pkg"));
		assertEquals(pkgAid, am.getAllPackageAIDs(prj).get("store.pkg"));
		assertEquals(new AID("73746f726501"), am.getAppletAID(prj, "store.pkg.S"));
		// The instance AID comes back as text, so it is compared with the string exactly as it was
		// set.
		assertEquals("A0 00 00 01 51 40 01 01", am.getInstanceAID(prj, "store.pkg.S"));
		assertEquals("C9 #(01 02)", am.getInstallData(prj, "store.pkg.S"));
		assertArrayEquals(new int[] { 2, 3 }, am.getPackageVersion(prj, "store.pkg"));
		IType s = cu.getType("S");
		JCPlugin.AidManager.SimProperties sim = am.getSimProperties(s);
		assertEquals(1, sim.ADP);
		assertArrayEquals(new int[] { 2, 3 }, sim.ADD);
		assertArrayEquals(new int[] { 4, 5, 6, 1 }, new int[] { sim.priorityLevel, sim.maxNumTimers, sim.maxMenuEntryLen, sim.maxNumMenuEntry });
		assertArrayEquals(new int[] { 7, 8 }, sim.menuEntryPosId);
		assertEquals(IJCOPProject.PACKAGE_UPLOAD_NO, jcp.getPackageUpload(pf));
		assertEquals("/exports/store", jcp.getExportMap(pf));
		assertArrayEquals(new String[] { "S", "T" }, jcp.getAppOrder(pf));
		assertArrayEquals(new String[] { "T" }, jcp.getAppExcludes(pf));
		assertEquals(IJCOPProject.CUSTOM_API_ID, jcp.getApiID());
		assertArrayEquals(new String[] { "lib.one", "lib.two" }, jcp.getCustomLibIds());
		// The scripts folder that newProject gave the project survives the restart too, although
		// this test never set it.
		assertEquals("scripts", jcp.getScriptDir());
	}
}
