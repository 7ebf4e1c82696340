/*
 * Launches built JCOP projects on a simulator target and drives the JCOP Shell view the way a user
 * would, checking the transcript the shell prints. project creates and builds a project with one
 * applet per package. launch creates a launch configuration with the Shell tab's defaults and
 * starts it in run or debug mode. step runs a UI action, queues a numbered comment line after it
 * and waits for that line's echo, then returns the transcript text between the old end and the
 * marker. The static marks counter keeps each marker unique across tests. type, action and menu
 * reach the view's command line, toolbar and drop-down menus directly.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.AbstractCardTarget;
import com.ibm.bluez.jcop.eclipse.internal.Configuration;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.internal.TextUtil;
import com.ibm.bluez.jcop.eclipse.internal.launching.ShellTab;
import com.ibm.bluez.jcop.eclipse.internal.launching.UniversalConfigurationAdapter;
import com.ibm.bluez.jcop.eclipse.internal.ui.PerspDebug;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownAction;
import com.ibm.jc.tools.JCShell;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * Launching a JCOP project on a simulator target (the launch sets the JCOP Shell up, which uploads and installs the
 * applets) and the JCOP Shell view: typed commands, history, toolbar actions, authentication.
 */
class ShellLaunchTest {
	/**
	 * The simulator target used by launch unless another target id is passed.
	 */
	static final String TARGET = "com.ibm.bluez.jcop.eclipse.targetpack.targets.jcop20";
	/**
	 * The JCOP launch configuration type, looked up once for all tests.
	 */
	static final ILaunchConfigurationType TYPE = DebugPlugin.getDefault().getLaunchManager()
		.getLaunchConfigurationType("com.ibm.bluez.jcop.eclipse.launching.jcop");
	/**
	 * Counter for step's marker comments; it is incremented before use, so the first marker is "#
	 * 1".
	 */
	static int marks;

	@Test
	void runLaunchOpensTheShellAndInstallsTheApplet() throws Exception {
		IProject prj = project("shrun", "sh.run");
		JcopFixture.ui(() -> {
			IViewPart v = page().findView(ShellView.VIEW_ID);
			// Hidden first, so the test shows that the launch opens the view itself.
			if (v != null) page().hideView(v); // closed: the launch opens it
		});
		// Run launches of this type are set to switch to the JCOP debug perspective.
		assertEquals(PerspDebug.PERSPECTIVE_ID, DebugUITools.getLaunchPerspective(TYPE, "run"));
		ILaunch l = launch(prj, "run");
		try {
			// An empty step only waits until the launch's own commands, upload and install, have
			// run.
			step(() -> {});
			assertTrue(transcript().contains("Installed A0 00 00 01 51 70 01 (applet A0 00 00 01 51 70 01")); // the launch cleared the shell
			String out = step(() -> type("card-info"));
			// card-info lists the installed applet as SELECTABLE under its AID.
			assertTrue(out.matches("(?s).*Application: +SELECTABLE +\\w+ +A0 00 00 01 51 70 01 .*"), out);
			step(() -> type("/send 00A4040007A000000151700100"));
			out = step(() -> type("/send 00B1000000"));
			// The shell echoes each command APDU after => and the card's response after <=; 90 00
			// is the success status word.
			assertTrue(out.contains("=> 00 B1 00 00 00\n<= 90 00"), out);
		} finally {
			// Ending the launch in finally keeps a failing test from leaving its launch running
			// for the next test.
			JcopFixture.end(l);
		}
	}

	@Test
	void toolbarActionsDoTheirPart() throws Exception {
		// Two packages: sh.one gets package AID A00000015170 and sh.two gets A00000015171, each
		// with applet AID ...01.
		ILaunch l = launch(project("shtools", "sh.one", "sh.two"), "run");
		try {
			step(() -> {});
			// Clear leaves only the prompt and the marker comment, hence the exact match.
			step(() -> action(ClearAction.class).run());
			assertTrue(transcript().matches("cm> # \\d+\n"), transcript());
			String out = step(() -> action(DeleteAppletsAction.class).run());
			// Each of the two applets must be deleted exactly once.
			assertEquals(1, count(out, "Deleted A0 00 00 01 51 70 01\n"), out);
			assertEquals(1, count(out, "Deleted A0 00 00 01 51 71 01\n"), out);
			out = step(() -> action(DeletePkgsAction.class).run()); // dependants first
			// The regex fixes the order: package 71 must be deleted before package 70.
			assertTrue(out.matches("(?s).*Deleted A0 00 00 01 51 71\n.*Deleted A0 00 00 01 51 70\n.*"), out);
			out = step(() -> action(UploadPkgsAction.class).run());
			assertTrue(out.matches("(?s).*Loaded package A0 00 00 01 51 70 .*Loaded package A0 00 00 01 51 71 .*"), out);
			// Install is a drop-down action; its install-all entry is chosen by its localized
			// label.
			out = step(() -> menu(action(InstallAction.class), JCPlugin.getString("ui.shell.actions.installAll")));
			assertEquals(1, count(out, "Installed A0 00 00 01 51 70 01 "), out); // install all, each applet once
			assertEquals(1, count(out, "Installed A0 00 00 01 51 71 01 "), out);
			out = step(() -> action(CardInfoAction.class).run());
			assertTrue(out.matches("(?s).*SELECTABLE +\\w+ +A0 00 00 01 51 70 01 .*SELECTABLE +\\w+ +A0 00 00 01 51 71 01 .*"), out);
			out = step(() -> action(LoadKeysAction.class).run());
			assertTrue(out.contains("Key 255/1 DES-ECB 404142434445464748494A4B4C4D4E4F"), out);
			out = step(() -> action(AuthenticateAction.class).run());
			// With the keys just loaded, both the card cryptogram check and the authentication
			// succeed.
			assertTrue(out.contains("card cryptogram verified") && out.contains("Authenticated"), out);
		} finally {
			JcopFixture.end(l);
		}
	}

	@Test
	void wrongKeysFailAsTheCardAnswers() throws Exception {
		ILaunch l = launch(project("shkeys", "sh.keys"), "run");
		try {
			step(() -> {});
			String k = "/DES-ECB/000102030405060708090A0B0C0D0E0F";
			// CURRKEYS is replaced with three keys in the same slot/version/algorithm/value form;
			// the authentication below must then fail.
			step(() -> type("/set-var -s CURRKEYS \"255/1" + k + " 255/2" + k + " 255/3" + k + "\""));
			String out = step(() -> action(AuthenticateAction.class).run());
			assertTrue(out.contains("Error: Card cryptogram does not verify"), out);
			assertFalse(out.contains("Authenticated"), out);
			out = step(() -> type("card-info")); // the card refuses: not authenticated
			assertTrue(out.contains("<= 69 82"), out);
		} finally {
			JcopFixture.end(l);
		}
	}

	@Test
	void debugLaunchEndsTheRunningOneAndStopsInTheApplet() throws Exception {
		// Without this, a prompt about switching perspective on suspend could block the test.
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", "never"); // no prompt
		IProject prj = project("shdebug", "sh.dbg");
		ILaunch run = launch(prj, "run"), dbg = null;
		IBreakpoint bp = null;
		try {
			step(() -> {});
			dbg = launch(prj, "debug");
			assertTrue(run.isTerminated()); // on gtk without asking
			step(() -> {});
			String out = transcript(); // the launch cleared the shell
			assertTrue(out.contains("Installed A0 00 00 01 51 70 01 "), out);
			bp = (IBreakpoint) Platform.getBundle("org.eclipse.jdt.debug").loadClass("org.eclipse.jdt.debug.core.JDIDebugModel")
				.getMethod("createLineBreakpoint", IResource.class, String.class, int.class, int.class, int.class, int.class, boolean.class, Map.class)
				.invoke(null, prj.getFile("src/sh/dbg/App.java"), "sh.dbg.App", 5, -1, -1, 0, true, null); // in process
			IThread[] th = dbg.getDebugTarget().getThreads();
			JcopFixture.ui(() -> type("/send 00A4040007A000000151700100"));
			// Polls up to 100 times at 100 ms, about 10 s, until a thread is suspended; th is
			// refreshed on each poll.
			for (int i = 0; i < 100 && Arrays.stream(th = dbg.getDebugTarget().getThreads()).noneMatch(IThread::isSuspended); i++) Thread.sleep(100);
			IThread t = Arrays.stream(th).filter(IThread::isSuspended).findFirst().orElseThrow();
			assertTrue(DebugUITools.newDebugModelPresentation().getText(t.getTopStackFrame()).startsWith("App.process(APDU) line: 5"));
			// Resumed so that the APDU completes and its response is echoed.
			t.resume();
			step(() -> {});
			assertTrue(transcript().contains("=> 00 A4 04 00 07 A0 00 00 01 51 70 01 00\n<= 90 00"), transcript());
		} finally {
			// Removes the breakpoint so that later debug launches do not stop on it.
			if (bp != null) bp.delete();
			JcopFixture.end(run);
			JcopFixture.end(dbg);
		}
	}

	@Test
	void firstLaunchWritesNoCompilerSettingAndKeepsTheCapFiles() throws Exception {
		IProject prj = project("shfirst", "sh.first", "sh.second");
		ILaunch l = launch(prj, "debug"); // in a new workspace, JDT finds its JRE at the first launch
		try {
			String out = step(() -> {});
			assertTrue(out.contains("Installed A0 00 00 01 51 70 01 ") && out.contains("Installed A0 00 00 01 51 71 01 "), out);
			// Waits for any build the launch started before reading the JDT preference and the
			// output files.
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			assertNull(InstanceScope.INSTANCE.getNode(JavaCore.PLUGIN_ID).get(JavaCore.COMPILER_COMPLIANCE, null)); // a new one rebuilds every project
			// The second package's CAP file must still exist after the first launch.
			assertTrue(JcopFixture.cap(prj, "bin", "sh.second").toFile().exists());
		} finally {
			JcopFixture.end(l);
		}
	}

	@Test
	void realCardRunAfterASimulatorRunUsesItsOwnTerminal() throws Exception {
		IProject prj = project("shreal", "sh.real");
		ILaunch sim = launch(prj, "run");
		try {
			step(() -> {});
			launch(prj, "run", "com.ibm.bluez.jcop.eclipse.targetpack.targets.real"); // the target removes its launch at once
			step(() -> {});
			String out = transcript(); // the launch cleared the shell
			assertTrue(out.contains("Error: No PC/SC reader") && !out.contains("simulator"), out); // none here
		} finally {
			JcopFixture.end(sim);
		}
	}

	@Test
	void historyKeepsTheNewestCommands() throws Exception {
		JcopFixture.ui(() -> page().showView(ShellView.VIEW_ID));
		// 120 commands, more than the history keeps, so the oldest must drop out and the newest
		// stay.
		step(() -> { for (int i = 0; i < 120; i++) type("# h" + i); });
		// The history file is read only after a workspace save.
		ResourcesPlugin.getWorkspace().save(true, null);
		List<String> h = Files.readAllLines(JCPlugin.getInstance().getStateLocation().append(".jcsh_history").toFile().toPath());
		// h0 is the first command typed and h119 the last; the history may hold at most 100 lines.
		assertTrue(h.size() <= 100 && h.contains("# h119") && !h.contains("# h0"), h.toString());
	}

	@Test
	void packageWithoutAidStillSetsTheShellUp() throws Exception {
		IJavaProject jp = JcopFixture.newProject("shnoaid");
		// A package with no AID (null) and an ordinary class, not an applet.
		JcopFixture.addClass(jp, "sh.noaid", null, "Util", null, "public class Util {}\n");
		ILaunchConfigurationWorkingCopy wc = TYPE.newInstance(null, "shnoaid");
		new ShellTab(null).setDefaults(wc);
		wc.setAttribute("com.ibm.bluez.jcop.eclipse.lc.shell.project", "shnoaid");
		UniversalConfigurationAdapter c = new UniversalConfigurationAdapter(wc);
		// Stores the command in the configuration under the shell-commands prefix, where the Shell
		// tab keeps its commands.
		Configuration.cmdsToConfig(new String[] { "/set-var -s NOAID done" }, c, "com.ibm.bluez.jcop.eclipse.lc.shell.commands.");
		// The shell is set up directly, without a launch; the empty step below waits for what this
		// queued.
		ShellTab.initShell(c, (AbstractCardTarget) JCPlugin.getInstance().getTargetFactory().create(TARGET));
		step(() -> {});
		// The package without an AID gives an empty PKG_0_AID, and setup still goes on to run the
		// configured command.
		assertEquals("[]", JCShell.getVariable("PKG_0_AID"));
		assertEquals("done", JCShell.getVariable("NOAID"));
	}

	@Test
	void clientServerProjectClientCallsTheServer() throws Exception {
		JcopFixture.ui(() -> {
			JcopFixture.Dialog d = JcopFixture.projectWizard("shcs");
			d.next(); // the card API and folders as they are
			d.generator("Client and server applets with a shareable interface");
			List<Text> t = JcopFixture.find(d.getCurrentPage().getControl(), Text.class); // server package, applet, interface; client
			// Only four fields are set: the server's package and applet AIDs at indices 1 and 3,
			// and the client's at 6 and 8.
			t.get(1).setText("A0 00 00 01 51 90");
			t.get(3).setText("A0 00 00 01 51 90 01");
			t.get(6).setText("A0 00 00 01 51 91");
			t.get(8).setText("A0 00 00 01 51 91 01");
			assertTrue(d.finish());
		});
		// Builds the generated project before it is launched.
		JcopFixture.build();
		ILaunch l = launch(JcopFixture.ROOT.getProject("shcs"), "run");
		try {
			step(() -> {});
			// Selects the client applet by its AID, A0 00 00 01 51 91 01, so the next APDU goes to
			// it.
			step(() -> type("/send 00A4040007A000000151910100"));
			String out = step(() -> type("/send 00010000021234")); // the client asks the server's service, which echoes
			assertTrue(out.contains("<= 12 34 90 00"), out);
		} finally {
			JcopFixture.end(l);
		}
	}

	@Test
	void findGoesBackwardFromTheEnd() throws Exception {
		JcopFixture.ui(() -> page().showView(ShellView.VIEW_ID));
		step(() -> type("# needle"));
		String t = transcript();
		// Searching backward from the text's end must find the last occurrence of needle.
		assertEquals(t.lastIndexOf("needle"), TextUtil.find(t, t.length(), "needle", false, true, false)); // as the view's findAndSelect asks
		// A term that does not occur must give -1; the preemptive timeout stops a search that does
		// not end within 10 seconds.
		assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> TextUtil.find(t, t.length(), "haystack", false, true, false)));
	}

	@Test
	void shellPluginClassIsLoadedOnce() throws Exception {
		IJavaProject jp = JcopFixture.newProject("shplugin"); // a user's plugin, on the plugin path
		JcopFixture.addClass(jp, "shplugin", null, "Probe", null, "public class Probe {}\n");
		JcopFixture.build();
		// The project's bin folder goes on the shell's plugin path, where the loader looks for
		// shplugin.Probe.
		JCShell.lineInput("/set-var plugin_lib_path " + jp.getProject().getFolder("bin").getLocation().toOSString());
		ClassLoader loader = new ShellPluginLoader();
		// Two loads of the same name must return the same Class object.
		assertSame(loader.loadClass("shplugin.Probe"), loader.loadClass("shplugin.Probe"));
	}

	/** A built JCOP project, in package i an applet App with package AID A00000015170+i and applet AID ...01. */
	static IProject project(String name, String... pkgs) throws Exception {
		IJavaProject jp = JcopFixture.newProject(name);
		for (int i = 0; i < pkgs.length; i++)
			JcopFixture.addClass(jp, pkgs[i], "A0000001517" + i, "App", "A0000001517" + i + "01", JcopFixture.applet("App"));
		JcopFixture.build();
		return jp.getProject();
	}

	/** Launches the project on the JCOP20 simulator with the Shell tab's defaults (the target's default commands). */
	static ILaunch launch(IProject prj, String mode) throws Exception {
		return launch(prj, mode, TARGET);
	}

	static ILaunch launch(IProject prj, String mode, String target) throws Exception {
		ILaunchConfigurationWorkingCopy wc = TYPE.newInstance(null, prj.getName());
		// The tab's defaults supply the target's default commands; the project and the target are
		// then set over them.
		new ShellTab(null).setDefaults(wc);
		wc.setAttribute("com.ibm.bluez.jcop.eclipse.lc.shell.project", prj.getName());
		wc.setAttribute("com.ibm.bluez.jcop.eclipse.lc.target.id", target);
		return wc.launch(mode, null);
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static ShellView view() {
		return (ShellView) page().findView(ShellView.VIEW_ID);
	}

	static String transcript() {
		String[] s = { "" };
		// The Text widget is read on the display thread through syncExec; the one-element array
		// carries the text out of the lambda.
		Display.getDefault().syncExec(() -> s[0] = view().txtShell.getText());
		return s[0];
	}

	/**
	 * Runs the UI step, then waits until the shell has run everything queued so far (a comment line queued after it
	 * is echoed); returns the transcript the step added (what a launch's commands print may come before it starts).
	 */
	static String step(JcopFixture.UiStep s) throws Exception {
		// The transcript's end before the step; the returned slice normally starts here.
		int from = transcript().length();
		String mark = "# " + ++marks;
		JcopFixture.ui(s);
		// The marker is queued after whatever the step queued, so its echo shows that everything
		// before it has run.
		Display.getDefault().syncExec(() -> view().execute(mark, false));
		// Polls up to 300 times at 100 ms, about 30 s.
		for (int i = 0; i < 300 && !transcript().contains(mark + "\n"); i++) Thread.sleep(100);
		String t = transcript();
		assertTrue(t.contains(mark + "\n"), t);
		// If the step cleared the shell, the marker lies before from and the slice is empty; this
		// is why some tests read transcript() instead.
		return t.substring(Math.min(from, t.indexOf(mark)), t.indexOf(mark));
	}

	/** Types a command into the command line and presses Enter. */
	static void type(String cmd) {
		view().txtCmdLine.setText(cmd);
		Event e = new Event();
		e.keyCode = 13;
		// The command line reacts to a key-up with key code 13, the carriage return.
		view().txtCmdLine.notifyListeners(SWT.KeyUp, e);
	}

	/** The view's toolbar action of that class. */
	static IAction action(Class<?> c) {
		for (IContributionItem i : view().getViewSite().getActionBars().getToolBarManager().getItems())
			if (i instanceof ActionContributionItem a && c.isInstance(a.getAction())) return a.getAction();
		throw new AssertionError("no " + c);
	}

	/** Chooses the entry of the drop-down action's menu. */
	static void menu(IAction a, String entry) {
		// The drop-down's menu is obtained for the shell's text control and searched by label.
		for (MenuItem m : ((DynamicDropDownAction) a).getMenu(view().txtShell).getItems())
			if (m.getText().equals(entry)) {
				m.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no menu entry " + entry);
	}

	static int count(String s, String part) {
		// Quoted so the text matches literally and not as a regex; find resumes after each match,
		// so overlapping occurrences are not counted.
		Matcher m = Pattern.compile(Pattern.quote(part)).matcher(s);
		int n = 0;
		while (m.find()) n++;
		return n;
	}
}
