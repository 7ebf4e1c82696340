package com.ibm.bluez.jcop.eclipse.perftest.internal;

import com.ibm.bluez.jcop.eclipse.demopack.AbstractDemo;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** For the in-host tests (not a test): the perftest demo's extension, the reports. */
public final class PerfFixture {
	private PerfFixture() {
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
