/*
 * Runs PerfTest against a simulator card through one applet connection shared by the class. Two
 * small subclasses record what happens during a run: the client keeps the parameters of each
 * command it was asked to build, and the monitor keeps each sub-task trace. connect must run
 * before any test, because perfTest hands the shared connection to every PerfTest. Each test
 * builds a fresh PerfTest with its own recorders and temp output folder, runs one test number, and
 * checks the recorded parameters, the traces, the result and, in one case, the generated
 * navigation page.
 */
package com.ibm.bluez.jcop.eclipse.perftest.internal.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.demopack.AppletConnection;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.perftest.internal.PerfFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PerfTest with MiniPurse on the perftest applet (simulated card): single tests, repetitions, the valuation. */
class PerfTestTest {
	/**
	 * Weights passed to most execute calls; with this array the first test expects test 11 to
	 * yield 0, while the weighted test builds its own array with index 11 set to 1.
	 */
	static final int[] WEIGHTS = { 0, 0, 0, 15, 15, 35, 35 };
	/**
	 * Set once by connect and shared by all tests; close reads both of these fields.
	 */
	static Process sim;
	static AppletConnection ac;

	/** What MiniPurse was asked to build, per test: the parameters of each command. */
	static class Client extends MiniPurse {
		/**
		 * Each entry is {cmd, params[0], params[1]}; the tests read index 0 as the test number and
		 * index 1 as the command's P1.
		 */
		final List<int[]> asked = new ArrayList<>();

		public boolean execute(int cmd, byte[] apdu, boolean complete, int[] params) {
			// Records only calls with complete false and cmd above 2, so commands 0 to 2 and
			// completed calls are left out; the call is still delegated, so MiniPurse behaves as
			// usual.
			if (!complete && cmd > 2) asked.add(new int[] { cmd, params[0], params[1] });
			return super.execute(cmd, apdu, complete, params);
		}
	}

	/** The traces a run shows (the progress monitor's sub-tasks). */
	static class Monitor extends NullProgressMonitor {
		final List<String> traces = new ArrayList<>();

		public void subTask(String name) {
			// Keeps every sub-task name in arrival order; the other monitor methods stay the
			// no-ops of NullProgressMonitor.
			traces.add(name);
		}
	}

	@BeforeAll
	static void connect() throws Exception {
		sim = JcopFixture.simulator();
		// Three key entries, one per key id 1 to 3, all with the same key version 255 and DES-ECB
		// key; the last argument supplies the demo applet from PerfFixture.
		ac = new AppletConnection("Remote", "com.ibm.jc.CardManager", "A000000003000000", false, new String[] {
			"255/1/DES-ECB/404142434445464748494A4B4C4D4E4F", "255/2/DES-ECB/404142434445464748494A4B4C4D4E4F",
			"255/3/DES-ECB/404142434445464748494A4B4C4D4E4F" }, 255, PerfFixture.demo());
		// Must finish before any PerfTest runs, since every test reuses this connection.
		ac.initialize(new NullProgressMonitor());
	}

	@AfterAll
	static void close() throws Exception {
		// ac stays null when connect failed before assigning it; the simulator is still ended in
		// that case.
		if (ac != null) ac.getTerminal().close();
		JcopFixture.end(sim);
	}

	static PerfTest perfTest(Client c, Monitor m, Path out) throws Exception {
		// Resolves each page name by prefixing "html/", so "a.html" becomes "html/a.html".
		PerfTest pt = new PerfTest(ac, "Simulator", 2, c, new UrlResolver() {
			public String resolve(String name) {
				return "html/" + name;
			}
		}, m);
		// The report goes into out; the first test later reads perftest-nav.html from the same
		// folder.
		pt.setupOutput(out.resolve("perftest.html").toString());
		return pt;
	}

	@Test
	void repetitionsFitTheCommandsByteAndNoFactorWithoutWeight() throws Exception {
		Client c = new Client();
		Monitor m = new Monitor();
		Path out = Files.createTempDirectory("perftest");
		PerfTest pt = perfTest(c, m, out);
		long result = pt.execute(11, 3, WEIGHTS, 16); // BCD2bin (Repeat): repeated until the time is long enough
		pt.completeValuation(result, 6600000L);
		int last = 0;
		for (int[] a : c.asked) {
			assertEquals(11, a[0]);
			// Each recorded P1 must fall in 1 to 160; last ends up holding the final count asked
			// for.
			assertTrue(a[1] >= 1 && a[1] <= 160, "repetitions " + a[1]); // P1 of the command
			last = a[1];
		}
		assertTrue(m.traces.stream().anyMatch(t -> t.startsWith("BCD2bin (Repeat) (")), m.traces.toString());
		// Every trace of this test must name that final count, e.g. a last P1 of 40 requires
		// "BCD2bin (Repeat) (40 iterations): ".
		for (String t : m.traces)
			if (t.startsWith("BCD2bin (Repeat) (")) assertTrue(t.startsWith("BCD2bin (Repeat) (" + last + " iterations): "), t);
		assertEquals(0, result); // test 11 has no weight: no factor
		assertTrue(Files.readString(out.resolve("perftest-nav.html")).contains("JCOP Factor: </a>n/a</h2>"));
	}

	@Test
	void weightedRepetitionTestCountsItsTimePerIteration() throws Exception {
		// Twelve entries, so index 11 exists; only test 11 carries a weight.
		int[] weights = new int[12];
		weights[11] = 1;
		long result = perfTest(new Client(), new Monitor(), Files.createTempDirectory("perftest")).execute(11, 3, weights, 16);
		assertTrue(result < 1000000, "result " + result); // usec per iteration, far below a second
	}

	@Test
	void externalAuthenticateRunsAlone() throws Exception {
		Client c = new Client();
		Monitor m = new Monitor();
		PerfTest pt = perfTest(c, m, Files.createTempDirectory("perftest"));
		pt.execute(4, 3, WEIGHTS, 16); // without test 3's INITIALIZE UPDATE: the applet's state after its selection
		// The first command built is test 4's, so no earlier command above 2 was prepared for this
		// run.
		assertEquals(4, c.asked.get(0)[0]);
		assertTrue(m.traces.stream().anyMatch(t -> t.startsWith("External Authenticate : ")), m.traces.toString());
	}
}
