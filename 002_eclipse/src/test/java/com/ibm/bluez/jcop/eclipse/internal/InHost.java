package com.ibm.bluez.jcop.eclipse.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;

/** For the in-host tests: UI work on the UI thread, its failure (an assertion too) handed back to the test's thread. */
public class InHost {
	public interface Work {
		void run() throws Exception;
	}

	public static <T> T ui(Callable<T> c) throws Exception {
		AtomicReference<Object> r = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				r.set(c.call());
			} catch (Throwable e) {
				r.set(e);
			}
		});
		if (r.get() instanceof Error e)
			throw e;
		if (r.get() instanceof Exception e)
			throw e;
		@SuppressWarnings("unchecked") T t = (T) r.get();
		return t;
	}

	public static void ui(Work w) throws Exception {
		ui(() -> {
			w.run();
			return null;
		});
	}
}
