package com.ibm.bluez.jcop.eclipse.demopack;

import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.TargetPack;
import com.ibm.jc.JCTerminal;

import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/** For the in-host tests (not a test): the simulator, the demos' extensions, UI steps. */
public final class DemoFixture {
	/** The simulator's port (the in-host test run gives it one of its own) as a custom terminal of the target dialog. */
	public static final String TERMINAL = "Remote|" + System.getenv("JCOP_REMOTE_PORT");

	private DemoFixture() {
	}

	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step on the UI thread, then lets the UI run what was posted; what it throws reaches the caller. */
	public static void ui(Step step) {
		Throwable[] t = { null };
		Display.getDefault().syncExec(() -> {
			try {
				step.run();
			} catch (Throwable e) {
				t[0] = e;
			}
		});
		Display.getDefault().syncExec(() -> { while (Display.getDefault().readAndDispatch()); });
		if (t[0] instanceof RuntimeException r) throw r;
		if (t[0] instanceof Error e) throw e;
		if (t[0] != null) throw new AssertionError(t[0]);
	}

	/** Waits up to 30 s for the condition, letting the UI run. */
	public static void await(String what, BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
			Display.getDefault().syncExec(() -> { while (Display.getDefault().readAndDispatch()); });
			Thread.sleep(100);
		}
		if (!c.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
	}

	/** The targetpack's JCOP20 simulator (its jcop.exe, on JCOP_REMOTE_PORT) in a child process, once its terminal answers. */
	public static Process simulator() throws Exception {
		Process p = new ProcessBuilder(TargetPack.getResolvedJcopHome().append("targets").append(Platform.getOS())
			.append("JCOP20/jcop.exe").toOSString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0;; i++) {
			JCTerminal t = JCTerminal.getInstance("Remote", null);
			try {
				t.open();
				t.powerUp();
				t.close();
				return p;
			} catch (RuntimeException e) {
				if (i == 50) {
					p.destroyForcibly();
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	/** Ends the simulator. */
	public static void end(Process p) throws Exception {
		if (p != null) p.destroyForcibly().waitFor();
	}

	/** The contributed demo with this id (the last part of it). */
	public static ExtensionObjectFactory.LightWeightObject demo(String id) {
		return new ExtensionObjectFactory("com.ibm.bluez.jcop.eclipse.demopack.demos", "demo", AbstractDemo.class)
			.find("com.ibm.bluez.jcop.eclipse.demopack.demos." + id);
	}

	/** The first control below c of the type whose text (Button, Label) starts with text; null: any. */
	public static <T extends Control> T find(Control c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text(c).startsWith(text))) return type.cast(c);
		if (c instanceof Composite co)
			for (Control k : co.getChildren()) {
				T r = find(k, type, text);
				if (r != null) return r;
			}
		return null;
	}

	public static String text(Control c) {
		return c instanceof Button b ? b.getText() : c instanceof Label l ? l.getText() : "";
	}
}
