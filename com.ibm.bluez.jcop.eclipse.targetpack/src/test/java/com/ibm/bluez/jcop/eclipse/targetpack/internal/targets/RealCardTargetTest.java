package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.internal.XMLConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.launching.UniversalConfigurationAdapter;
import com.ibm.bluez.jcop.eclipse.targetpack.Fixture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.jupiter.api.Test;

/** In-host tests of the real-card target: terminal and card type settings, the key set's Save and Load. */
class RealCardTargetTest {
	static final String P = "com.ibm.bluez.jcop.eclipse.targetpack.conf.";
	static final String[] KEYS = { "2/1/DES-ECB/000102030405060708090A0B0C0D0E0F", "2/2/DES-ECB/101112131415161718191A1B1C1D1E1F" };

	/** The target's tabs in a shell, run on the UI thread, then closed. */
	static void withTabs(RealCardTarget t, List<Object> told, JcopFixture.UiStep step) {
		JcopFixture.ui(() -> {
			TabFolder f = Fixture.tabs();
			t.contributeTabs(f, Fixture.dialog(told));
			try {
				step.run();
			} finally {
				f.getShell().dispose();
			}
		});
	}

	@Test
	void terminalAndCardTypeRoundTrip() throws Exception {
		RealCardTarget t = (RealCardTarget) Fixture.target("real");
		List<Object> told = new ArrayList<>();
		IConfiguration tcl = conf(), custom = conf(), out = conf();
		tcl.setAttribute(P + "terminal", "tcl:10");
		custom.setAttribute(P + "terminal", "Remote:9025");
		custom.setAttribute(P + "ct_id", "");
		custom.setAttribute(P + "cmaid", "A000000151000000");
		custom.setAttribute(P + "cmplugin", "com.ibm.jc.CardManager");
		withTabs(t, told, () -> {
			// PC/SC readers come from the PC/SC stand-in: none here, only the default entry
			assertEquals(1, t.cmbPCSCReaders.getItemCount());
			t.initializeTabsFrom(tcl);
			t.saveTabsTo(out);
			assertEquals("tcl:10", t.getTerminal(out));
			t.initializeTabsFrom(custom);
			assertTrue(t.optCustom.getSelection() && t.optCustomCard.getSelection());
			t.saveTabsTo(out);
			t.txtTerminal.setText("with space");
			assertEquals(IStatus.ERROR, t.getStatus().getSeverity());
		});
		assertTrue(told.contains(t));
		assertEquals("Remote:9025", t.getTerminal(out));
		assertEquals(" -c com.ibm.jc.CardManager -a A000000151000000", t.getShellEnvironment(out).get("CM_OPTS"));
		// the default card type (realcardTypes): its card manager, keys and kick-off commands
		IConfiguration none = conf();
		assertEquals("PCSC", t.getTerminal(none));
		assertEquals("A000000003000000", t.getCMAid(none));
		assertEquals(255, t.getInitUpdateSet(none));
		assertEquals(3, t.getKeyset(none).length);
		assertArrayEquals(new String[] { "capfile-autoinstall" }, t.getDefaultScriptCommands(none));
	}

	@Test
	void keySetSavedToXmlLoadsBack() throws Exception {
		File file = File.createTempFile("keys", ".xml");
		file.delete(); // a new file, as chosen in the Save dialog
		RealCardTarget t = (RealCardTarget) Fixture.target("real");
		withTabs(t, new ArrayList<>(), () -> {
			t.optCustomKeys.setSelection(true);
			t.txtKeyset.setText(String.join(t.txtKeyset.getLineDelimiter(), KEYS));
			t.txtIUSet.setText("2");
			XMLConfiguration x = new XMLConfiguration(file); // what the Save button does with the chosen file
			t.saveKeySet(new UniversalConfigurationAdapter(x));
			x.commit();
		});
		RealCardTarget u = (RealCardTarget) Fixture.target("real");
		IConfiguration out = conf();
		withTabs(u, new ArrayList<>(), () -> {
			u.initKeySet(new UniversalConfigurationAdapter(new XMLConfiguration(file))); // the Load button
			assertTrue(u.optCustomKeys.getSelection());
			assertEquals("2", u.txtIUSet.getText());
			u.saveTabsTo(out);
		});
		assertArrayEquals(KEYS, u.getKeyset(out));
		assertEquals(2, u.getInitUpdateSet(out));
	}

	static IConfiguration conf() throws Exception {
		return Fixture.conf(Fixture.config("real", null));
	}
}
