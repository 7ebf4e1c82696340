/*
 * Builds a project with a Purse applet, reads the memory view's private tree by reflection, sets a
 * line breakpoint in process and starts a debug launch on the JCOP20 simulator target. A select
 * command sent through the shell view runs process. The test waits until a thread is suspended and
 * the tree has nine rows, checks the row labels and several figures, resumes the thread and waits
 * for the rows to go. The finally block deletes the breakpoint, ends the launch and deletes the
 * project, whether or not the assertions passed.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.internal.launching.ShellTab;
import com.ibm.bluez.jcop.eclipse.internal.ui.shell.ShellView;

/**
 * In-host test: in a debug run of a JCOP project on the simulator, stopped at a breakpoint in its applet, the memory
 * view shows the simulated card's figures; they go when the applet runs on.
 */
class MemInfoViewTest {
	/**
	 * The fields give the applet memory to show: a 100-byte array for EEPROM and a 32-byte
	 * clear-on-reset transient array.
	 */
	static final String PURSE = "public class Purse extends javacard.framework.Applet {\n"
			+ "\tpublic void process(javacard.framework.APDU apdu) {}\n" // line 4: the breakpoint
			+ "\tbyte[] log = new byte[100];\n"
			+ "\tbyte[] scratch = javacard.framework.JCSystem.makeTransientByteArray((short) 32, javacard.framework.JCSystem.CLEAR_ON_RESET);\n"
			+ "\tpublic static void install(byte[] b, short o, byte l) { new Purse().register(); }\n}\n";

	@Test
	void showsCardFiguresAtABreakpoint() throws Exception {
		// Stops the debugger from switching perspective when the breakpoint suspends.
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", "never"); // no prompt
		IJavaProject jp = JcopFixture.newProject("xmem");
		JcopFixture.addClass(jp, "xmem.purse", "A00000006201", "Purse", "A0000000620101", PURSE);
		JcopFixture.build();
		// A one-element array lets the UI lambda hand the tree back to the test thread.
		Tree[] tree = { null };
		JcopFixture.ui(() -> {
			MemInfoView v = (MemInfoView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(MemInfoView.VIEW_ID);
			// The private field tree is read by reflection so the test can read the view's rows
			// directly.
			Field f = MemInfoView.class.getDeclaredField("tree");
			f.setAccessible(true);
			tree[0] = (Tree) f.get(v);
		});
		// JDIDebugModel is loaded through its bundle and called by reflection; the arguments are
		// the file, the type name, the process line of PURSE, no character range, hit count 0,
		// registered, and no attributes.
		IBreakpoint bp = (IBreakpoint) Platform.getBundle("org.eclipse.jdt.debug").loadClass("org.eclipse.jdt.debug.core.JDIDebugModel")
				.getMethod("createLineBreakpoint", IResource.class, String.class, int.class, int.class, int.class, int.class, boolean.class, Map.class)
				.invoke(null, jp.getProject().getFile("src/xmem/purse/Purse.java"), "xmem.purse.Purse", 4, -1, -1, 0, true, null);
		// Debug on the JCOP20 simulator as the launch dialog sets it up: the shell loads and installs the applet
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.ibm.bluez.jcop.eclipse.launching.jcop").newInstance(null, "xmem");
		// Starts from the shell tab's defaults, then names the project and the target.
		new ShellTab(null).setDefaults(wc);
		wc.setAttribute("com.ibm.bluez.jcop.eclipse.lc.shell.project", "xmem");
		wc.setAttribute("com.ibm.bluez.jcop.eclipse.lc.target.id", "com.ibm.bluez.jcop.eclipse.targetpack.targets.jcop20");
		// Debug mode, so the breakpoint can suspend the applet.
		ILaunch l = wc.launch("debug", null);
		try {
			// The view is expected to have no rows before anything has suspended.
			assertEquals(0, items(tree[0]).size());
			// The Lc byte 07 covers the seven bytes of the applet AID A0000000620101 given to
			// addClass, so this selects the Purse instance.
			JcopFixture.ui(() -> ((ShellView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(ShellView.VIEW_ID))
					.execute("/send 00A4040007A000000062010100", false)); // selecting it runs process
			// Both must hold in the same check: a suspended thread and all nine rows.
			JcopFixture.await("the breakpoint and the figures", () -> Arrays.stream(threads(l)).anyMatch(IThread::isSuspended) && items(tree[0]).size() == 9);
			Map<String, String> m = items(tree[0]);
			assertEquals("[EEPROM used, EEPROM free (largest block), RAM used, clear on reset, RAM used, clear on deselect (max), RAM free, "
					+ "Transaction buffer used, Transaction buffer free, Stack used, Stack free]", m.keySet().toString());
			// Parsed as an integer, so the EEPROM used row must hold a plain number.
			int used = Integer.parseInt(m.get("EEPROM used"));
			assertTrue(used > 100, m.toString()); // the package and the applet with its array
			// The value is free/largest block; the test expects both to equal 16384 minus used,
			// for example 13384/13384 when 3000 bytes are used.
			assertEquals((16384 - used) + "/" + (16384 - used), m.get("EEPROM free (largest block)"), m.toString()); // the target's 16 kB
			// At least the 32 bytes of the scratch array.
			assertTrue(Integer.parseInt(m.get("RAM used, clear on reset")) >= 32, m.toString());
			assertEquals("512", m.get("Stack free"));
			// Resumes the first suspended thread; orElseThrow fails if none is suspended any more.
			Arrays.stream(threads(l)).filter(IThread::isSuspended).findFirst().orElseThrow().resume();
			JcopFixture.await("the figures to go", () -> items(tree[0]).isEmpty());
		} finally {
			bp.delete();
			JcopFixture.end(l);
			jp.getProject().delete(true, null);
		}
	}

	/**
	 * Gives no threads when the launch has no debug target yet or the call fails, so wait
	 * conditions built on it stay false and do not throw.
	 */
	static IThread[] threads(ILaunch l) {
		try {
			return l.getDebugTarget().getThreads();
		} catch (Exception e) {
			return new IThread[0];
		}
	}

	/** The view's rows, property to value. */
	static Map<String, String> items(Tree tree) {
		// Filled inside syncExec, which returns only after the rows are copied, so the map is
		// complete and in tree order when returned.
		Map<String, String> m = new LinkedHashMap<>();
		Display.getDefault().syncExec(() -> {
			for (TreeItem i : tree.getItems())
				m.put(i.getText(0), i.getText(1));
		});
		return m;
	}
}
