package com.ibm.bluez.jcop.eclipse.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.Launch;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.ibm.bluez.jcop.eclipse.AbstractCardTarget;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.jc.CapFile;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;
import com.ibm.jc.OPKey;

/** In-host test: during a debug run of a simulator target the memory view shows the card's figures while it is suspended. */
class MemInfoViewTest {
	static final String PURSE = "public class Purse extends javacard.framework.Applet {\n"
			+ "\tbyte[] log = new byte[100];\n"
			+ "\tbyte[] scratch = javacard.framework.JCSystem.makeTransientByteArray((short) 32, javacard.framework.JCSystem.CLEAR_ON_RESET);\n"
			+ "\tpublic static void install(byte[] b, short o, byte l) { new Purse().register(); }\n"
			+ "\tpublic void process(javacard.framework.APDU apdu) {}\n}\n";

	@Test
	void showsSimulatorFiguresWhileSuspended() throws Exception {
		IJavaProject jp = JcopFixture.newProject("xmem");
		JcopFixture.addClass(jp, "xmem.purse", "A00000006201", "Purse", "A0000000620101", PURSE);
		JcopFixture.build();
		CapFile cap = new CapFile(JcopFixture.cap(jp.getProject(), "bin", "xmem.purse").toOSString(), "xmem.purse");
		MemInfoView[] view = { null };
		JcopFixture.ui(() -> view[0] = (MemInfoView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(MemInfoView.VIEW_ID));
		Field f = MemInfoView.class.getDeclaredField("tree");
		f.setAccessible(true);
		Tree tree = (Tree) f.get(view[0]);

		// the simulator target's debug start, as the launch delegate makes it
		String target = "com.ibm.bluez.jcop.eclipse.targetpack.targets.jcop21sim";
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.ibm.bluez.jcop.eclipse.launching.jcop").newInstance(null, "xmem");
		wc.setAttribute("com.ibm.bluez.jcop.eclipse.lc.target.id", target);
		ILaunch l = new Launch(wc, "debug", null);
		DebugPlugin.getDefault().getLaunchManager().addLaunch(l);
		((AbstractCardTarget) JCPlugin.getInstance().getTargetFactory().create(target)).runLaunch(wc, "debug", l, new NullProgressMonitor());
		try {
			JCTerminal t = JCTerminal.getInstance("Remote", null);
			for (int i = 0;; i++) // the simulator serves once the debugger has resumed it
				try {
					t.open();
					t.powerUp();
					break;
				} catch (RuntimeException e) {
					if (i == 50) throw e;
					Thread.sleep(200);
				}
			Map<String, String> empty = figures(l, tree);
			assertEquals("[EEPROM used, EEPROM free (largest block), RAM used, clear on reset, RAM used, clear on deselect (max), RAM free, "
					+ "Transaction buffer used, Transaction buffer free, Stack used, Stack free]", empty.keySet().toString());
			assertEquals("0", empty.get("EEPROM used"));
			assertEquals("16384/16384", empty.get("EEPROM free (largest block)")); // the target's default 16 kB
			assertEquals("512", empty.get("Transaction buffer free"));

			CardManager cm = new CardManager(new JCard(t, null, 0), CardManager.daid);
			cm.select();
			for (int id = 1; id <= 3; id++)
				cm.setKey(new OPKey(255, id, 1, HexFormat.of().parseHex("404142434445464748494A4B4C4D4E4F")));
			cm.initializeUpdate(255, 0);
			cm.externalAuthenticate(0);
			cm.installForLoad(cap.pkgId, 0, cap.pkgId.length, null, 0, 0, null, 0, null, 0, 0, null, 0);
			cm.load(cap, null, 0, null, 0);
			byte[] app = HexFormat.of().parseHex("A0000000620101");
			cm.installForInstallAndMakeSelectable(cap.pkgId, 0, cap.pkgId.length, app, 0, app.length, app, 0, app.length, 0, null, 0, 0, null, 0);
			t.close();

			Map<String, String> loaded = figures(l, tree);
			int used = Integer.parseInt(loaded.get("EEPROM used"));
			assertTrue(used > 100, loaded.toString()); // the package and the applet with its array
			assertEquals((16384 - used) + "/" + (16384 - used), loaded.get("EEPROM free (largest block)"));
			assertTrue(Integer.parseInt(loaded.get("RAM used, clear on reset")) >= 32, loaded.toString());
		} finally {
			l.terminate();
			await(l::isTerminated);
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(l);
			jp.getProject().delete(true, null);
		}
	}

	/** Suspends the simulator's VM and reads the view's rows; after the resume the view must be empty again. */
	static Map<String, String> figures(ILaunch l, Tree tree) throws Exception {
		l.getDebugTarget().suspend();
		await(() -> tree.getItemCount() == 9);
		Map<String, String> m = new LinkedHashMap<>();
		Display.getDefault().syncExec(() -> {
			for (TreeItem i : tree.getItems())
				m.put(i.getText(0), i.getText(1));
		});
		l.getDebugTarget().resume();
		await(() -> tree.getItemCount() == 0);
		return m;
	}

	/** Waits up to 20 s for the condition, letting the UI run. */
	static void await(BooleanSupplier c) throws Exception {
		boolean[] ok = { false };
		for (int i = 0; i < 200 && !ok[0]; i++) {
			Display.getDefault().syncExec(() -> {
				while (Display.getDefault().readAndDispatch());
				ok[0] = c.getAsBoolean();
			});
			if (!ok[0])
				Thread.sleep(100);
		}
		assertTrue(ok[0], "timed out");
	}
}
