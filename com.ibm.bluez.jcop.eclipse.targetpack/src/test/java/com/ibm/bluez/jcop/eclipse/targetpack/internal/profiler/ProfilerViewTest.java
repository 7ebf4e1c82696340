/*
 * Checks, inside a running workbench, a profiled debug launch of a counter applet on the jcop20
 * simulator. The test drives the applet over a remote terminal and suspends the simulator. It then
 * opens the applet's editor and the profiler view, and waits for the profiler's line markers. Next
 * it checks the markers' colours and counts, and the view's row for the process block. Last, it
 * closes the view and checks that the markers go away and that the profiler's own code logs no
 * exceptions.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.Configuration;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.targetpack.Fixture;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.TargetPack;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCTerminal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

/** In-host test: after a profiled debug run the profiler view shows what the applet executed and marks its lines. */
class ProfilerViewTest {

	@Test
	void profiledDebugRunMarksTheExecutedLines() throws Exception {
		// the debugger does not switch perspective (or ask to) when the test suspends the simulator
		InstanceScope.INSTANCE.getNode("org.eclipse.debug.ui").put("org.eclipse.debug.ui.switch_perspective_on_suspend", "never");
		IJavaProject jp = JcopFixture.newProject("tp-prof", "com.ibm.bluez.jcop.eclipse.targetpack.apis.jcop20");
		ICompilationUnit cu = Fixture.counter(jp);
		ILaunchConfigurationWorkingCopy wc = Fixture.config("jcop20", jp.getProject());
		wc.setAttribute("com.ibm.bluez.jcop.eclipse.targetpack.conf.profiling", true);
		Configuration.cmdsToConfig(new String[] { "tp-prof|tp.counter" }, Fixture.conf(wc),
			"com.ibm.bluez.jcop.eclipse.targetpack.conf.maskPackages.");
		ILaunch l = Fixture.launch(wc, "debug", jp.getProject());
		List<IStatus> logged = new ArrayList<>();
		// Only statuses whose exception stack trace passes through a class in a profiler package
		// count; the listener is registered just before the view is closed, so it sees only
		// problems from closing.
		ILogListener log = (s, p) -> { // problems of the profiler's code
			if (s.getException() != null && Arrays.toString(s.getException().getStackTrace()).contains(".profiler.")) logged.add(s);
		};
		try {
			// the applet of the mask: an instance, selected, then INS 10 twice
			JCTerminal term = JcopFixture.remote();
			CardManager cm = Fixture.cardManager(term);
			byte[] pkg = Fixture.hex(Fixture.PKG_AID), app = Fixture.hex(Fixture.APPLET_AID);
			// The applet AID serves as both the module and the instance AID of the installed
			// package.
			cm.installForInstallAndMakeSelectable(pkg, 0, pkg.length, app, 0, app.length, app, 0, app.length, 0, null, 0, 0, null, 0);
			// The SELECT APDU is 5 header bytes plus the 7 AID bytes that Lc 07 announces, hence
			// the length 12.
			assertEquals(0x9000, sw(term.send(0, Fixture.hex("00A4040007" + Fixture.APPLET_AID), 0, 12)));
			for (int i = 0; i < 2; i++)
				assertEquals(0x9000, sw(term.send(0, Fixture.hex("8010000000"), 0, 5)));
			term.close();
			IDebugTarget dt = l.getDebugTarget();
			dt.suspend();
			JcopFixture.await("the simulator to suspend", dt::isSuspended);

			// One-element arrays let the UI lambdas hand back values, since lambdas cannot assign
			// local variables.
			IWorkbenchPage[] pg = { null };
			ProfilerView[] view = { null };
			JcopFixture.ui(() -> {
				IWorkbenchPage page = pg[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				IDE.openEditor(page, (IFile) cu.getResource());
				view[0] = (ProfilerView) page.showView(ProfilerView.VIEW_ID);
			});
			// The markers appear some time after the view opens, so the test polls for them rather
			// than reading once.
			JcopFixture.await("the profile", () -> markers(cu).size() > 0);
			List<String> rows = new ArrayList<>();
			JcopFixture.ui(() -> {
				for (TreeItem i : view[0].fTableTree.getItems())
					rows.add(i.getText(0) + " " + i.getText(1) + " " + i.getText(2));
			});
			Map<Integer, String> m = markers(cu);
			assertEquals("Green Executed 2 times", m.get(line("count++")), m.toString());
			assertEquals("Green Executed 1 times", m.get(line("return;")), m.toString());
			assertEquals("Red Not executed", m.get(line("ISOException.throwIt")), m.toString());
			// a row for the block of process that ran twice, holding the count++ line
			int c = line("count++");
			// A row is expected as method, first line, a hyphen, last line, then the run count, so
			// splitting on blank or hyphen gives four fields, e.g. "process(APDU) 12-20 2" gives
			// r[1]=12, r[2]=20, r[3]=2.
			assertTrue(rows.stream().map(r -> r.split("[ -]")).anyMatch(r -> r[0].equals("process(APDU)") && r[3].equals("2")
				&& Integer.parseInt(r[1]) <= c && c <= Integer.parseInt(r[2])), rows.toString());

			// closed, the view takes its markers with it and no longer follows the editors
			Platform.addLogListener(log);
			IWorkbenchPage page = pg[0];
			JcopFixture.ui(() -> {
				page.hideView(view[0]);
				page.closeAllEditors(false);
				IDE.openEditor(page, (IFile) cu.getResource());
			});
			// Reopening the editor after the view is hidden must bring back no markers.
			assertEquals(Map.of(), markers(cu));
			assertEquals(List.of(), logged);
		} finally {
			Platform.removeLogListener(log);
			JcopFixture.end(l);
		}
	}

	/**
	 * Joins the last two response bytes into the status word; masking with 0xff stops sign
	 * extension, since byte 0x90 is -112 and would make the result negative.
	 */
	static int sw(byte[] r) {
		return (r[r.length - 2] & 0xff) << 8 | r[r.length - 1] & 0xff;
	}

	/** The 1-based line of the counter applet's source holding the text. */
	static int line(String text) {
		// Only the first line holding the text counts; a missing text fails the test.
		List<String> lines = Arrays.asList(Fixture.COUNTER.split("\n"));
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).contains(text)) return i + 1;
		throw new AssertionError(text);
	}

	/** The profiler's markers with a message: line to colour and message. */
	static Map<Integer, String> markers(ICompilationUnit cu) {
		// A TreeMap keys the markers by line in ascending order. Colours are read Red, then
		// Yellow, then Green, so on a shared line the later colour overwrites the earlier one. A
		// marker without a line number lands at key 0.
		Map<Integer, String> m = new TreeMap<>();
		try {
			for (String c : new String[] { "Red", "Yellow", "Green" })
				for (IMarker k : cu.getResource().findMarkers(TargetPack.getPluginId() + ".cocoMarker" + c, false, IResource.DEPTH_ZERO))
					m.put(k.getAttribute(IMarker.LINE_NUMBER, 0), c + " " + k.getAttribute(IMarker.MESSAGE, ""));
		} catch (Exception e) {
			// findMarkers throws a checked exception; wrapping it lets markers be called from the
			// polling lambda.
			throw new AssertionError(e);
		}
		return m;
	}
}
