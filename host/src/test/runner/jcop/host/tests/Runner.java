package jcop.host.tests;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;

/**
 * Runs the in-host tests once the workbench is up (in the early-startup job, off the UI thread): the classes
 * named by -Djcop.host.tests=BSN/CLASS,... (loaded through their plug-in BSN, whose fragments hold them) on
 * the JUnit Platform with the Jupiter engine. Prints "TEST> " lines per test, the closing lines
 * "Tests run: N, Failures: F, Errors: E, Skipped: S" and "N passed, N failed", then closes the workbench.
 */
public class Runner implements IStartup, TestExecutionListener {
	private int passed, failures, errors, skipped;

	@Override
	public void earlyStartup() {
		String spec = System.getProperty("jcop.host.tests");
		if (spec == null) return;
		List<DiscoverySelector> classes = new ArrayList<>();
		for (String t : spec.split(",")) {
			String[] a = t.split("/");
			try {
				classes.add(DiscoverySelectors.selectClass(Platform.getBundle(a[0]).loadClass(a[1])));
			} catch (Throwable e) {
				errors++;
				out("ERROR loading " + t + ": " + e);
			}
		}
		try { // the engine is registered by hand: ServiceLoader does not see it across bundles
			LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
					.enableLauncherSessionListenerAutoRegistration(false).enableLauncherDiscoveryListenerAutoRegistration(false)
					.enablePostDiscoveryFilterAutoRegistration(false).enableTestExecutionListenerAutoRegistration(false)
					.addTestEngines(new JupiterTestEngine()).build())
				.execute(LauncherDiscoveryRequestBuilder.request().selectors(classes).build(), this);
		} catch (Throwable e) {
			errors++;
			out("ERROR " + e);
			e.printStackTrace(System.out);
		}
		out("Tests run: " + (passed + failures + errors + skipped) + ", Failures: " + failures + ", Errors: " + errors
				+ ", Skipped: " + skipped);
		System.out.println(passed + " passed, " + (failures + errors) + " failed");
		System.out.flush();
		IWorkbench wb = PlatformUI.getWorkbench();
		wb.getDisplay().asyncExec(wb::close);
	}

	@Override
	public void executionSkipped(TestIdentifier id, String reason) {
		if (id.isTest()) { skipped++; out("SKIPPED " + name(id) + ": " + reason); }
	}

	@Override
	public void executionFinished(TestIdentifier id, TestExecutionResult result) {
		Throwable t = result.getThrowable().orElse(null);
		if (result.getStatus() == TestExecutionResult.Status.SUCCESSFUL) {
			if (id.isTest()) { passed++; out("PASS " + name(id)); }
		} else if (result.getStatus() == TestExecutionResult.Status.ABORTED) {
			skipped++;
			out("SKIPPED " + name(id) + ": " + t);
		} else {
			if (t instanceof AssertionError) failures++; else errors++;
			out("FAIL " + name(id) + ": " + t);
			if (t != null) t.printStackTrace(System.out);
		}
	}

	private static String name(TestIdentifier id) {
		return id.getSource().orElse(null) instanceof MethodSource m ? m.getClassName() + "." + m.getMethodName()
				: id.getDisplayName();
	}

	private static void out(String s) {
		System.out.println("TEST> " + s);
		System.out.flush();
	}
}
