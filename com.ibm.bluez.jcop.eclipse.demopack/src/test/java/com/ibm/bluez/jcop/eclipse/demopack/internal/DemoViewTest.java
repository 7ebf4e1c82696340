/*
 * Opens the demo perspective once for the class, with one simulator process that all the tests
 * share through the static fields. Each test sets the terminal through the view's Target dialog
 * and loads a demo with LoadDemoAction. It then drives the buttons by notifying their listeners
 * directly and waits with JcopFixture.await until the status label shows the expected text. Modal
 * dialogs are handled by inDialog, which polls the open shells from timers on the UI thread. The
 * card-failure test ends the simulator and starts a new one, so sim must stay static and
 * reassignable.
 */
package com.ibm.bluez.jcop.eclipse.demopack.internal;

import static com.ibm.bluez.jcop.eclipse.demopack.DemoFixture.find;
import static com.ibm.bluez.jcop.eclipse.internal.JcopFixture.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.demopack.DemoFixture;
import com.ibm.bluez.jcop.eclipse.demopack.internal.demos.QueensDemo;
import com.ibm.bluez.jcop.eclipse.demopack.internal.demos.TSPDemo;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.internal.XMLConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.launching.UniversalConfigurationAdapter;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.targets.RealCardTarget;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** In-host tests of the demo view in the demo perspective, on the targetpack's JCOP20 simulator in a child process. */
class DemoViewTest {
	static Process sim;
	static DemoView view;
	static Shell shell;

	@BeforeAll
	static void openPerspective() throws Exception {
		sim = JcopFixture.simulator();
		ui(() -> {
			IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective(DemoPersp.PERSPECTIVE_ID, w);
			view = (DemoView) page.findView(DemoView.VIEW_ID);
			shell = w.getShell();
		});
	}

	@AfterAll
	static void closeView() throws Exception {
		ui(() -> view.getSite().getPage().hideView(view)); // disposes the demo, which closes its terminal
		JcopFixture.end(sim);
	}

	/** Runs the step (on the UI thread) on a modal dialog that it opens, once the dialog shows a label or title starting with text. */
	static void inDialog(String text, Consumer<Shell> inDialog, Runnable step) {
		// step opens a modal dialog whose event loop blocks here. The probe runs inside that loop
		// every 200 ms until a visible shell matches, then hands the shell to inDialog, which must
		// close it so that step can return.
		ui(() -> {
			boolean[] seen = { false };
			Runnable probe = new Runnable() {
				public void run() {
					for (Shell s : Display.getDefault().getShells())
						if (s.isVisible() && (s.getText().startsWith(text) || find(s, Label.class, text) != null)) {
							seen[0] = true;
							inDialog.accept(s);
							return;
						}
					Display.getDefault().timerExec(200, this);
				}
			};
			Display.getDefault().timerExec(200, probe);
			step.run();
			// A negative delay cancels a probe that is still pending, for example when no dialog
			// ever showed. The assert then fails with text as its message.
			Display.getDefault().timerExec(-1, probe);
			assertTrue(seen[0], text);
		});
	}

	/** Sets the terminal through the view's Target... dialog (the custom terminal option), OK. */
	static void target(String terminal) {
		inDialog(DemoPack.getString("ui.target.dialog.title"), d -> {
			Button custom = find(d, Button.class, "Custom terminal:");
			// Setting a radio button's selection from code does not clear its siblings, so every
			// radio button in the group is set here.
			for (Control c : custom.getParent().getChildren())
				if (c instanceof Button b && (b.getStyle() & SWT.RADIO) != 0) b.setSelection(b == custom);
			// The listeners get an event as if the button had been clicked, so the dialog reacts
			// to the choice of the custom terminal.
			custom.notifyListeners(SWT.Selection, new Event());
			find(custom.getParent(), Text.class, null).setText(terminal);
			click(find(d, Button.class, "OK"));
		}, ((ActionContributionItem) view.getViewSite().getActionBars().getMenuManager().getItems()[0]).getAction()::run);
	}

	static void click(Button b) {
		b.notifyListeners(SWT.Selection, new Event());
	}

	static String text(Control c) {
		// Widgets may only be read on the UI thread, so the text is passed out through a
		// one-element array.
		String[] t = { null };
		ui(() -> t[0] = DemoFixture.text(c));
		return t[0];
	}

	@Test
	void homeListsTheDemosAndTheTargetIsSaved() throws Exception {
		// Disposing the active demo and passing null shows the home page, a DefaultDemo.
		ui(() -> { // what the drop-down's Home does
			view.activeDemo.dispose();
			view.setActiveDemo(null);
		});
		ui(() -> {
			assertTrue(view.activeDemo instanceof DefaultDemo);
			assertNotNull(find(shell, Label.class, "Eight Queens"));
			assertNotNull(find(shell, Label.class, "Travelling Salesman"));
		});
		target(DemoFixture.TERMINAL);
		// The terminal chosen in the dialog is saved in target.conf under the plug-in's state
		// location. It is read back here through the target's own accessor.
		XMLConfiguration conf = new XMLConfiguration(DemoPack.getInstance().getStateLocation().append("target.conf").toFile());
		assertEquals(DemoFixture.TERMINAL, new RealCardTarget().getTerminal(new UniversalConfigurationAdapter(conf)));
	}

	@Test
	void queensReachesSolution92() throws Exception {
		target(DemoFixture.TERMINAL);
		ui(() -> new DemoView.LoadDemoAction(view, DemoFixture.demo("queens")).run());
		assertTrue(view.activeDemo instanceof QueensDemo);
		Button[] b = new Button[2];
		Label[] status = { null };
		ui(() -> {
			b[0] = find(shell, Button.class, "Next");
			b[1] = find(shell, Button.class, "All");
			// The status label is the third child of the composite that holds the Next and All
			// buttons.
			status[0] = (Label) b[0].getParent().getChildren()[2];
			click(b[0]);
		});
		JcopFixture.await("solution 1", () -> text(status[0]).startsWith("Solution #01;"));
		ui(() -> click(b[1]));
		// the best time for a run from solution 1 shows once the card has answered solution 92
		JcopFixture.await("solution 92", () -> text(status[0]).endsWith(" ms)"));
		// After the run to 92, another click on All still leaves the button labelled All.
		ui(() -> click(b[1]));
		assertEquals("All", text(b[1]));
	}

	@Test
	void queensCardFailureInAllModeLeavesTheButtonsWorking() throws Exception {
		target(DemoFixture.TERMINAL);
		ui(() -> new DemoView.LoadDemoAction(view, DemoFixture.demo("queens")).run());
		// The worker thread is read by reflection so that the test can wait for its end.
		Field f = QueensDemo.class.getDeclaredField("runnerThread");
		f.setAccessible(true);
		Thread runner = (Thread) f.get(view.activeDemo);
		try {
			// The step ends the card, starts All and waits at most 5 s for the worker to end. It
			// then dispatches events until the error dialog shows, and the probe closes that
			// dialog. Next is then clicked to check that the buttons still respond.
			inDialog(DemoPack.getString("appConn.errorCommFailed"), Shell::close, () -> {
				boolean ended;
				try {
					JcopFixture.end(sim); // the card goes
					click(find(shell, Button.class, "All"));
					runner.join(5000); // its exchange fails: the worker ends without waiting for this (UI) thread
					ended = !runner.isAlive();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				while (Display.getDefault().readAndDispatch()); // the error shows
				assertTrue(ended);
				click(find(shell, Button.class, "Next"));
			});
		} finally {
			// A new simulator is started for the later tests and for closeView, which ends it.
			sim = JcopFixture.simulator();
		}
	}

	@Test
	void tspEndsWithTheShortestTour() throws Exception {
		// The five points are delivered to the map as mouse-up events, one city per event.
		int[][] cities = { { 20, 20 }, { 180, 30 }, { 200, 170 }, { 30, 160 }, { 110, 90 } };
		target(DemoFixture.TERMINAL);
		ui(() -> new DemoView.LoadDemoAction(view, DemoFixture.demo("tsp")).run());
		TSPDemo tsp = (TSPDemo) view.activeDemo;
		Label[] status = { null };
		ui(() -> {
			Button solve = find(shell, Button.class, "Solve");
			Control map = solve.getParent().getParent().getChildren()[0];
			status[0] = (Label) solve.getParent().getChildren()[2];
			for (int[] c : cities) {
				Event e = new Event();
				e.x = c[0];
				e.y = c[1];
				map.notifyListeners(SWT.MouseUp, e);
			}
			assertTrue(solve.isEnabled());
			click(solve);
		});
		JcopFixture.await("the end of the search", () -> text(status[0]).startsWith("Done."));
		int shortest = Integer.MAX_VALUE;
		// Starting at k = 1 keeps city 0 first, as on the card, which gives 4! = 24 orders. Each
		// tour appears in both directions, which does not change the minimum.
		for (int[] p : permutations(new int[] { 0, 1, 2, 3, 4 }, 1))
			shortest = Math.min(shortest, length(cities, p));
		assertEquals("Done. Shortest path: " + shortest, text(status[0]));
		Field f = TSPDemo.class.getDeclaredField("solution"); // the tour drawn
		f.setAccessible(true);
		// The first five entries of the drawn solution, one per city, must give the same shortest
		// length.
		assertEquals(shortest, length(cities, Arrays.copyOf((int[]) f.get(tsp), 5)));
	}

	@Test
	void terminalThatCannotOpenShowsTheErrorAndHome() throws Exception {
		// No simulator listens on port 1, so opening the terminal fails. The error dialog is
		// closed and the view must fall back to the home page. finally restores the working
		// terminal.
		target("Remote|1");
		try {
			inDialog(DemoPack.getString("appConn.errorOpeningTerminal"), Shell::close,
				() -> new DemoView.LoadDemoAction(view, DemoFixture.demo("queens")).run());
			assertTrue(view.activeDemo instanceof DefaultDemo);
		} finally {
			target(DemoFixture.TERMINAL);
		}
	}

	/** The round trip's length as the demo scales the distances (all below 255 here: not scaled). */
	static int length(int[][] c, int[] tour) {
		int l = 0;
		for (int i = 0; i < tour.length; i++) {
			int[] a = c[tour[i]], b = c[tour[(i + 1) % tour.length]];
			l += (int) (float) Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
		}
		return l;
	}

	/**
	 * Swaps a[k] with each a[i] for i ≥ k, recurses on k + 1, then swaps back so a is restored. At
	 * k == a.length it adds a copy of a.
	 */
	static List<int[]> permutations(int[] a, int k) {
		List<int[]> l = new ArrayList<>();
		if (k == a.length) l.add(a.clone());
		for (int i = k; i < a.length; i++) {
			int t = a[k]; a[k] = a[i]; a[i] = t;
			l.addAll(permutations(a, k + 1));
			t = a[k]; a[k] = a[i]; a[i] = t;
		}
		return l;
	}
}
