/*
 * Builds the perftest demo outside the demo view, in a shell of its own, with a target
 * configuration in a temporary folder that names the Remote terminal. One test checks when Start
 * is enabled for a given card name, scope and test number. Another runs test 3 on the simulator
 * and checks the report folder it writes: the frames of the index, the measured value in the data
 * and nav pages, and the weighted overall result and factor. The last test checks the demo view's
 * home page. Each test that needs the card starts and ends its own simulator.
 */
package com.ibm.bluez.jcop.eclipse.perftest.internal.demo;

import static com.ibm.bluez.jcop.eclipse.internal.JcopFixture.find;
import static com.ibm.bluez.jcop.eclipse.internal.JcopFixture.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.internal.XMLConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.launching.UniversalConfigurationAdapter;
import com.ibm.bluez.jcop.eclipse.perftest.internal.PerfFixture;
import com.ibm.bluez.jcop.eclipse.perftest.internal.PerfTestPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** The perftest demo's page on the simulated card: a run and its report, the test numbers it takes; the home page. */
class PerfTestDemoTest {

	/** The demo as the demo view loads it (its extension, a target configuration on the simulator), in a shell. */
	static PerfTestDemo open(Shell[] shell) throws Exception {
		// The demo is built the way the demo view builds it: created from its extension, given
		// that extension through setDemo, and then given a target configuration.
		ExtensionObjectFactory.LightWeightObject lwo = PerfFixture.demo();
		PerfTestDemo d = (PerfTestDemo) lwo.create();
		d.setDemo(lwo);
		IConfiguration c = new UniversalConfigurationAdapter(
			new XMLConfiguration(Files.createTempDirectory("perftest").resolve("target.conf").toFile()));
		c.setAttribute("com.ibm.bluez.jcop.eclipse.targetpack.conf.terminal", "Remote");
		d.setConfig(c);
		// The shell is a child of the workbench window's shell, and FillLayout lets the demo's
		// page fill it.
		shell[0] = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		shell[0].setLayout(new FillLayout());
		d.createControl(new Composite(shell[0], SWT.NONE), new NullProgressMonitor());
		shell[0].open();
		return d;
	}

	/** Chooses the scope (its radio button's text) and types the test number. */
	static void scope(Composite page, String key, String number) {
		// Only the radio button whose text equals the key's string stays selected, and only that
		// one gets a selection event.
		for (Button b : find(page, Button.class)) {
			if ((b.getStyle() & SWT.RADIO) == 0) continue;
			b.setSelection(b.getText().equals(PerfTestPlugin.getString(key)));
			if (b.getSelection()) b.notifyListeners(SWT.Selection, new Event());
		}
		// The first Text holds the card name. The spec scope's number goes into the second Text
		// and the until scope's into the third.
		List<Text> t = find(page, Text.class);
		(key.equals("ui.scope.spec") ? t.get(1) : t.get(2)).setText(number);
	}

	static Button start(Composite page) {
		for (Button b : find(page, Button.class))
			if (b.getText().equals(PerfTestPlugin.getString("ui.start.button"))) return b;
		throw new AssertionError("no Start button");
	}

	@Test
	void testNumbersAreThoseOfTheTests() throws Exception {
		Process sim = JcopFixture.simulator();
		Shell[] shell = { null };
		try {
			ui(() -> {
				PerfTestDemo d = open(shell);
				Composite page = shell[0];
				Button start = start(page);
				assertFalse(start.isEnabled()); // no card name
				find(page, Text.class).get(0).setText("Simulator");
				assertTrue(start.isEnabled());
				// Each row gives the scope, the typed number and whether Start must be enabled (a
				// non-empty third entry). For spec, 3 and 16 enable it while 2 and 17 do not. For
				// until, 16 enables it while 250 and x do not.
				for (String[] c : new String[][] { { "ui.scope.spec", "2", "" }, { "ui.scope.spec", "3", "ok" },
					{ "ui.scope.spec", "16", "ok" }, { "ui.scope.spec", "17", "" }, { "ui.scope.until", "250", "" },
					{ "ui.scope.until", "x", "" }, { "ui.scope.until", "16", "ok" } }) {
					scope(page, c[0], c[1]);
					assertEquals(!c[2].isEmpty(), start.isEnabled(), c[0] + " " + c[1]);
				}
				d.dispose();
			});
		} finally {
			ui(() -> shell[0].dispose());
			JcopFixture.end(sim);
		}
	}

	@Test
	void oneTestGivesAReportWithItsMeasuredValue() throws Exception {
		Process sim = JcopFixture.simulator();
		Shell[] shell = { null };
		List<Path> before = PerfFixture.reports();
		// The UI thread adds to this list and the test thread reads it in await, so the list is
		// synchronized.
		List<String> told = Collections.synchronizedList(new ArrayList<>());
		try {
			ui(() -> {
				// the dialogs the run shows are answered (their texts kept) until the launcher's
				Display.getDefault().timerExec(100, new Runnable() {
					public void run() {
						for (Shell s : Display.getDefault().getShells())
							if (s.getData() instanceof MessageDialog || s.getData() instanceof ErrorDialog) {
								for (Label l : find(s, Label.class))
									if (!l.getText().isEmpty()) told.add(l.getText());
								s.close();
							}
						// The probe stops after the first dialog with non-empty labels has been
						// recorded, so only the first such message is kept.
						if (told.isEmpty()) Display.getDefault().timerExec(100, this);
					}
				});
				PerfTestDemo d = open(shell);
				find(shell[0], Text.class).get(0).setText("Simulator");
				scope(shell[0], "ui.scope.spec", "3");
				start(shell[0]).notifyListeners(SWT.Selection, new Event()); // runs to its end in a progress dialog
				d.dispose();
			});
			// then the index is opened: on this machine, without the browsers the launcher knows, it says so
			JcopFixture.await("the launcher's message", () -> !told.isEmpty());
		} finally {
			ui(() -> shell[0].dispose());
			JcopFixture.end(sim);
		}
		// The browser message must be the only text the run showed in a dialog.
		assertEquals(List.of(JCPlugin.getString("LinkLauncher.unableToOpenWebBrowser")), told);
		// Comparing with the folders that existed before the run shows that exactly one report
		// folder was added.
		List<Path> made = PerfFixture.reports();
		made.removeAll(before);
		assertEquals(1, made.size());
		String index = Files.readString(made.get(0).resolve("perftest-index.html"));
		String data = Files.readString(made.get(0).resolve("perftest.html"));
		String nav = Files.readString(made.get(0).resolve("perftest-nav.html"));
		assertTrue(index.contains("-nav.html\" name=\"nav\">") && index.contains("perftest.html\" name=\"data\">"), index);
		// test 3 (Initialize Update), its time less the transfer's: the same in the data page and the summary
		Matcher m = Pattern.compile("Initialize Update</th></tr><tr><td align=center>(?:<font color=\"red\">)?(-?\\d+)").matcher(data);
		assertTrue(m.find(), data);
		long us = Long.parseLong(m.group(1));
		// A negative value appears in red in the nav summary, a non-negative one as plain digits.
		String shown = us < 0 ? "<font color=\"red\">" + us + "</font>" : m.group(1);
		assertTrue(nav.contains("#3</a></th><td>&raquo;</td><td align=right>" + shown + "</td></tr>"), nav);
		// weighted 15 for the overall result and the factor of 6600000 (the reference card's)
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		// Test 3 has weight 15, and the overall result is 15 × us / 100 in long division. For
		// example, us = 1000 gives 150.
		assertTrue(data.contains("Overall Result:</th><td>" + 15 * us / 100 + "</td></tr>"), data);
		// The factor is 6600000 / (15 × us) with at most two fraction digits, or n/a when us is 0.
		// For example, us = 1000 gives 440.
		assertTrue(data.contains(">" + (us == 0 ? "n/a" : nf.format(6600000.0 / (15 * us))) + "</font></td></tr></table><p>"), data);
		assertTrue(data.contains("<h3>Tests #1 & #2</h3>") && data.contains("<font size=-1>ATR: "), data); // the transfer figures
	}

	@Test
	void homePageListsTheDemoAndSignLite() throws Exception {
		ui(() -> {
			// The home page's labels must include both the performance test demo and SignLite. The
			// view is hidden again afterwards.
			IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective("com.ibm.bluez.jcop.eclipse.demopack.perspectives.demo",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			var view = page.showView("com.ibm.bluez.jcop.eclipse.demopack.views.demoview");
			List<String> labels = new ArrayList<>();
			for (Label l : find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Label.class)) labels.add(l.getText());
			assertTrue(labels.contains("Card Performance Test"), labels.toString());
			assertTrue(labels.contains("SignLite"), labels.toString());
			page.hideView(view);
		});
	}
}
