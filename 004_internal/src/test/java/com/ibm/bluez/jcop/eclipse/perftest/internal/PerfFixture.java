package com.ibm.bluez.jcop.eclipse.perftest.internal;

import com.ibm.bluez.jcop.eclipse.demopack.AbstractDemo;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.jc.JCTerminal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;

/** For the in-host tests (not a test): the simulator, the perftest demo's extension, the reports, UI steps. */
public final class PerfFixture {
	private PerfFixture() {
	}

	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step on the UI thread; what it throws reaches the caller. */
	public static void ui(Step step) {
		Throwable[] t = { null };
		Display.getDefault().syncExec(() -> {
			try {
				step.run();
			} catch (Throwable e) {
				t[0] = e;
			}
		});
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

	/** The targetpack's JCOP20 simulator (on JCOP_REMOTE_PORT) in a child process, once its terminal answers. */
	public static Process simulator() throws Exception {
		Process p = new ProcessBuilder(FileLocator.toFileURL(Platform.getBundle("com.ibm.bluez.jcop.eclipse.targetpack")
			.getEntry("lib/targets/" + Platform.getOS() + "/JCOP20/jcop.exe")).getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0;; i++) {
			JCTerminal t = JCTerminal.getInstance("Remote", null);
			try {
				t.open();
				t.powerUp();
				return p;
			} catch (RuntimeException e) {
				if (i == 50) {
					p.destroyForcibly();
					throw e;
				}
				Thread.sleep(200);
			} finally {
				t.close();
			}
		}
	}

	public static void end(Process p) throws Exception {
		if (p != null) p.destroyForcibly().waitFor();
	}

	/** The perftest demo's extension. */
	public static ExtensionObjectFactory.LightWeightObject demo() {
		return new ExtensionObjectFactory("com.ibm.bluez.jcop.eclipse.demopack.demos", "demo", AbstractDemo.class)
			.find("com.ibm.bluez.jcop.eclipse.perftest.demos.perftest");
	}

	/** The report folders the demo made (in its state location). */
	public static List<Path> reports() throws Exception {
		List<Path> l = new ArrayList<>();
		try (var s = Files.list(PerfTestPlugin.getInstance().getStateLocation().toFile().toPath())) {
			s.filter(Files::isDirectory).forEach(l::add);
		}
		return l;
	}
}
