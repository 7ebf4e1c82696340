/*
 * Starts the simulator and checks AppletConnection against the queens applet. A send before
 * initialize fails with the no-terminal status, and a key that does not parse makes initialize
 * fail. Once connected, INS B0 answers the first solution followed by 9000, and any other status
 * word raises DemoException. The simulator is ended in finally, whatever the outcome.
 */
package com.ibm.bluez.jcop.eclipse.demopack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ibm.bluez.jcop.eclipse.demopack.internal.DemoPack;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;

import java.time.Duration;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/** In-host test of AppletConnection against the simulator: the status words it refuses, the terminal on failures. */
class AppletConnectionTest {
	/**
	 * The %d takes 1, 2 or 3 through formatted, which gives the connection three keys that differ
	 * only in that number.
	 */
	static final String KEY = "255/%d/DES-ECB/404142434445464748494A4B4C4D4E4F";

	static AppletConnection connection(String... keys) {
		return new AppletConnection(DemoFixture.TERMINAL, "com.ibm.jc.CardManager", "A000000003000000", false, keys, 255,
			DemoFixture.demo("queens"));
	}

	@Test
	void refusesStatusWordsOtherThan9000() throws Exception {
		Process sim = JcopFixture.simulator();
		try {
			AppletConnection ac = connection(KEY.formatted(1), KEY.formatted(2), KEY.formatted(3));
			DemoException e = assertThrows(DemoException.class, () -> ac.send(0, 0, 0xB0, 0, 0, 0, null, 0, 9));
			assertEquals(DemoPack.getString("appConn.errorTermNull"), e.getStatus().getMessage()); // not connected yet
			// a key that does not parse: refused, and the terminal is closed again (the simulator serves one client)
			e = assertThrows(DemoException.class, () -> connection("255/1/DES-ECB/00").initialize(new NullProgressMonitor()));
			assertEquals(DemoPack.getString("appConn.errorKey"), e.getMessage());
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> ac.initialize(new NullProgressMonitor()));
			// Select restarts the applet's search, so the 9th byte is solution number 1. The 11
			// bytes are the 9 data bytes plus the two status bytes.
			byte[] r = ac.send(0, 0, 0xB0, 0, 0, 0, null, 0, 9); // the first solution and 9000
			assertEquals(1, r[8]);
			assertEquals(11, r.length);
			// The applet knows only INS B0, so C0 is answered with 6D00.
			e = assertThrows(DemoException.class, () -> ac.send(0, 0, 0xC0, 0, 0, 0, null, 0, 9));
			assertEquals(DemoPack.getString("appConn.errorApplet"), e.getMessage());
			assertEquals("Error 0x6d00", e.getStatus().getMessage());
			// The applet accepts only CLA 00, so CLA 80 is answered with 6E00.
			e = assertThrows(DemoException.class, () -> ac.send(0, 0x80, 0xB0, 0, 0, 0, null, 0, 9));
			assertEquals("Error 0x6e00", e.getStatus().getMessage());
			// The simulator serves one client, so the terminal is closed before the simulator
			// ends.
			ac.getTerminal().close();
		} finally {
			JcopFixture.end(sim);
		}
	}
}
