/*
 * Builds a custom mask from a project's package for the jcop20 target and starts the simulator
 * with it. The first test checks the mask files, the -rom argument on the launched command line,
 * and that the package appears in the card manager's status. The second test builds a package with
 * a long field, which Java Card does not support, and expects the mask build to fail with an error
 * status that names it.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.Configuration;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.targetpack.Fixture;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.targets.AbstractJCOP;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.SecurityDomain;

import java.util.HexFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.junit.jupiter.api.Test;

/** In-host tests: a custom mask of a project's package is built and the simulator starts with it; a failure is an error. */
class RomizerTest {
	/**
	 * Both tests create their projects on this API and use the jcop20 target.
	 */
	static final String API = "com.ibm.bluez.jcop.eclipse.targetpack.apis.jcop20";

	@Test
	void customMaskBuildsAndTheSimulatorHasItsPackage() throws Exception {
		IJavaProject jp = JcopFixture.newProject("tp-mask", API);
		// The compilation unit's parent is the tp.counter package fragment.
		IPackageFragment pkg = (IPackageFragment) Fixture.counter(jp).getParent();
		AbstractJCOP t = (AbstractJCOP) Fixture.target("jcop20");
		IPath out = jp.getProject().getLocation().append("mask");
		// Builds into the project's mask folder; the key file is named after the package.
		Romizer.buildCustomMask(t, new IPackageFragment[] { pkg }, out, new NullProgressMonitor());
		assertTrue(out.append("jcop.hex").toFile().isFile());
		assertTrue(out.append("tp.counter.key").toFile().isFile());

		ILaunchConfigurationWorkingCopy wc = Fixture.config("jcop20", jp.getProject());
		// Each entry has the form project|package and is stored under the maskPackages prefix.
		Configuration.cmdsToConfig(new String[] { "tp-mask|tp.counter" }, Fixture.conf(wc),
			"com.ibm.bluez.jcop.eclipse.targetpack.conf.maskPackages.");
		ILaunch l = Fixture.launch(wc, "run", jp.getProject());
		try {
			String cmd = l.getProcesses()[0].getAttribute(IProcess.ATTR_CMDLINE);
			// The launch must pass the key from the project's bin/.mask folder, not from the mask
			// folder built above.
			assertTrue(cmd.endsWith(" -rom " + jp.getProject().getLocation().append("bin/.mask/tp.counter.key").toOSString()), cmd);
			JCTerminal term = JcopFixture.remote();
			CardManager cm = Fixture.cardManager(term);
			boolean found = false;
			// |= keeps found true once any entry's upper-case hex AID equals PKG_AID.
			for (SecurityDomain.Entry e : cm.getStatus(0x20))
				found |= HexFormat.of().withUpperCase().formatHex(e.aid).equals(Fixture.PKG_AID);
			assertTrue(found, "the mask package is on the card");
			term.close();
		} finally {
			// Ends the launch even when an assertion fails, so the simulator does not outlive the
			// test.
			JcopFixture.end(l);
		}
	}

	@Test
	void failedMaskBuildIsAnError() throws Exception {
		IJavaProject jp = JcopFixture.newProject("tp-badmask", API);
		// The bad package needs its own AID before the mask build will accept it.
		JCPlugin.getInstance().getAidManager().setPackageAID(jp.getProject(), "tp.bad", new AID("A00000000102"));
		IPackageFragment pkg = jp.getPackageFragmentRoot(jp.getProject().getFolder("src")).createPackageFragment("tp.bad", true, null);
		pkg.createCompilationUnit("Bad.java", "package tp.bad;\n\npublic class Bad {\n\tlong wide;\n}\n", true, null);
		// The build also compiles tp.bad, so the mask build fails on its content rather than on
		// missing classes.
		Fixture.counter(jp); // builds the project
		CoreException e = assertThrows(CoreException.class, () -> Romizer.buildCustomMask((AbstractJCOP) Fixture.target("jcop20"),
			new IPackageFragment[] { pkg }, jp.getProject().getLocation().append("mask"), new NullProgressMonitor()));
		assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
		// The message must mention long, the field type that causes the failure.
		assertTrue(e.getStatus().getMessage().contains("long"), e.getStatus().getMessage());
	}
}
