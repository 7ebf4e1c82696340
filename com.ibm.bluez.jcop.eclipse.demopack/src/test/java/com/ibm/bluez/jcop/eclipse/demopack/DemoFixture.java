package com.ibm.bluez.jcop.eclipse.demopack;

import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** For the in-host tests (not a test): the simulator's terminal, the demos' extensions, their controls. */
public final class DemoFixture {
	/** The simulator's port (the in-host test run gives it one of its own) as a custom terminal of the target dialog. */
	public static final String TERMINAL = "Remote|" + System.getenv("JCOP_REMOTE_PORT");

	private DemoFixture() {
	}

	/** The contributed demo with this id (the last part of it). */
	public static ExtensionObjectFactory.LightWeightObject demo(String id) {
		return new ExtensionObjectFactory("com.ibm.bluez.jcop.eclipse.demopack.demos", "demo", AbstractDemo.class)
			.find("com.ibm.bluez.jcop.eclipse.demopack.demos." + id);
	}

	/** The first control below c of the type whose text (Button, Label) starts with text; null: any. */
	public static <T extends Control> T find(Control c, Class<T> type, String text) {
		return JcopFixture.find(c, type).stream().filter(k -> text == null || text(k).startsWith(text)).findFirst().orElse(null);
	}

	public static String text(Control c) {
		return c instanceof Button b ? b.getText() : c instanceof Label l ? l.getText() : "";
	}
}
