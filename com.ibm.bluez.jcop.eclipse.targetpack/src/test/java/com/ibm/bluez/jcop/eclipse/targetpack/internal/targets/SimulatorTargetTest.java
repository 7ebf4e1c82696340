/*
 * Tests the simulator targets inside a running workbench. One test passes settings through each
 * target's tabs into a fresh configuration. Another checks that a mask package naming an unknown
 * project makes the tabs report an error and leaves no shell variable built from a null name. The
 * remaining two start real run and debug launches, checking the simulator's command line and that
 * a terminal can reach the card; each ends its launch in a finally block.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.Configuration;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.targetpack.AbstractJDWPTarget;
import com.ibm.bluez.jcop.eclipse.targetpack.Fixture;
import com.ibm.jc.JCTerminal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.jupiter.api.Test;

/** In-host tests of the simulator targets: their settings, the simulator's command line, run and debug launches. */
class SimulatorTargetTest {
	static final String P = "com.ibm.bluez.jcop.eclipse.targetpack.conf.";

	@Test
	void settingsRoundTripThroughTheTabs() throws Exception {
		// Of the three ids only "jcop21sim" ends in "sim", so only that target gets the init-file
		// and download checks below.
		for (String id : new String[] { "jcop20", "jcop21sim", "njcop" }) {
			AbstractJDWPTarget t = (AbstractJDWPTarget) Fixture.target(id);
			IConfiguration in = Fixture.conf(Fixture.config(id, null)), out = Fixture.conf(Fixture.config(id, null));
			in.setAttribute(P + "slowSpeed", true);
			in.setAttribute(P + "profiling", true);
			in.setAttribute(P + "eepromSize", 2);
			// A real temporary file, so the path names a file that exists.
			String sim = File.createTempFile("sim", ".xml").getPath();
			in.setAttribute(P + "sim.initFile", sim);
			in.setAttribute(P + "sim.download", "GlobalPlatform");
			List<Object> told = new ArrayList<>();
			JcopFixture.ui(() -> {
				TabFolder f = Fixture.tabs();
				// The dialog records each status provider that reports to it; this is checked
				// after the UI step.
				t.contributeTabs(f, Fixture.dialog(told));
				t.initializeTabsFrom(in);
				t.saveTabsTo(out);
				assertTrue(t.getStatus().isOK(), id);
				// The shell is disposed inside the UI step, because its widgets belong to the UI
				// thread.
				f.getShell().dispose();
			});
			assertTrue(told.contains(t), id);
			assertTrue(out.getAttribute(P + "slowSpeed", false), id);
			assertTrue(out.getAttribute(P + "profiling", false), id);
			assertEquals(2, out.getAttribute(P + "eepromSize", 0), id);
			if (id.endsWith("sim")) {
				assertEquals(sim, out.getAttribute(P + "sim.initFile", ""));
				assertEquals("GlobalPlatform", out.getAttribute(P + "sim.download", ""));
				Map env = t.getShellEnvironment(out);
				// The shell variable holds the folder of the init file, not the file's own path.
				assertEquals(new File(sim).getParent(), env.get("SIM_INIT_FILE_PATH"));
				assertEquals("GlobalPlatform", env.get("SIM_DOWNLOAD"));
			}
		}
	}

	@Test
	void staleMaskPackageIsAnErrorButNoShellFailure() throws Exception {
		AbstractJCOP t = (AbstractJCOP) Fixture.target("jcop20");
		IConfiguration c = Fixture.conf(Fixture.config("jcop20", null));
		// The entry names a project and a package joined by "|", here a project the workspace does
		// not hold.
		Configuration.cmdsToConfig(new String[] { "nosuchproject|a.b" }, c, P + "maskPackages.");
		JcopFixture.ui(() -> {
			TabFolder f = Fixture.tabs();
			// This dialog ignores status reports; the error is read straight from the target.
			t.contributeTabs(f, p -> {});
			t.initializeTabsFrom(c);
			assertEquals(IStatus.ERROR, t.getStatus().getSeverity());
			f.getShell().dispose();
		});
		// The target must not turn the unresolved package into a variable named with "null".
		assertFalse(t.getShellEnvironment(c).containsKey("MASK_PKG_null"));
	}

	@Test
	void runLaunchStartsTheSimulatorWithItsSettings() throws Exception {
		var wc = Fixture.config("jcop20", null);
		wc.setAttribute(P + "slowSpeed", true);
		wc.setAttribute(P + "eepromSize", 2);
		ILaunch l = Fixture.launch(wc, "run", null);
		try {
			IProcess p = l.getProcesses()[0];
			String base = ((AbstractJCOP) Fixture.target("jcop20")).getBasePath().toOSString();
			// The whole command line is compared, joined with "/" on every OS, so a change to
			// option order or spelling breaks this.
			assertEquals(base + "/jcop.exe -s -eeprom=5", p.getAttribute(IProcess.ATTR_CMDLINE));
			JCTerminal term = JcopFixture.remote();
			// An ATR longer than two bytes shows that the simulator started and answers power-up.
			assertTrue(term.powerUp().length > 2); // the card's ATR
			term.close();
		} finally {
			JcopFixture.end(l);
		}
	}

	@Test
	void debugLaunchAttachesAndRegistersTheVm() throws Exception {
		ILaunch l = Fixture.launch(Fixture.config("jcop21sim", null), "debug", null);
		try {
			// A debug launch adds the debug port option to the simulator's command line.
			assertTrue(l.getProcesses()[0].getAttribute(IProcess.ATTR_CMDLINE).contains(" -jcdwp:port="));
			IDebugTarget dt = l.getDebugTarget();
			assertNotNull(dt);
			// The attached debug target must be registered with the plug-in's VM manager.
			assertNotNull(JCPlugin.getInstance().getVMManager().getVM(dt));
			JCTerminal term = JcopFixture.remote(); // the debugger resumed the simulator
			term.close();
		} finally {
			JcopFixture.end(l);
		}
		// Ending the launch must also stop the simulator process.
		assertTrue(l.getProcesses()[0].isTerminated());
	}
}
