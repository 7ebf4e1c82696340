package com.ibm.bluez.jcop.eclipse.signlite.internal;

import static com.ibm.bluez.jcop.eclipse.internal.JcopFixture.find;
import static com.ibm.bluez.jcop.eclipse.internal.JcopFixture.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.jc.JCApplet;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** The SignLite wizard: its PIN rules, and the token made on the simulated card (the CSP check on the sysdir stand-in). */
class InitializationWizardTest {
	static final String STORE = "registry/HKCU/Software/Microsoft/SystemCertificates/My/PhysicalStores/SignLite";

	@Test
	void pinRules() throws Exception {
		ui(() -> {
			Dialog d = new Dialog();
			try {
				d.pin("", "", null, false);
				d.pin("123", "123", "initwizard.errorPinLength", false);
				d.pin("12345678901234567", "12345678901234567", "initwizard.errorPinLength", false);
				d.pin("12a4", "12a4", "initwizard.errorPinNumeric", false);
				d.pin("1234", "1243", "initwizard.errorPinMismatch", false);
				d.pin("1234", "", null, false);
				d.pin("1234", "1234", null, true);
				d.pin("1234567890123456", "1234567890123456", null, true);
			} finally {
				d.close();
			}
		});
	}

	@Test
	void wizardPersonalisesTheAppletWithThePin() throws Exception {
		Path root = Files.createTempDirectory("sysdir");
		System.setProperty("sysdir.root", root.toString());
		Process sim = JcopFixture.simulator();
		try {
			// the provider is not installed: asked, its files copied into the system folder, the installer started
			assertEquals(List.of(SignLiteDemo.getString("cspinstaller.cspNotInstalled"),
				SignLiteDemo.getString("initwizard.personaCompleted")), finish("1234"));
			for (String f : new String[] { "SignLiteCsp.dll", "signlite.dll", "signlite.sig" })
				assertTrue(Files.exists(root.resolve("system32").resolve(f)), f);
			for (int i = 0; i < 100 && !Files.isDirectory(root.resolve(STORE)); i++) Thread.sleep(100);
			assertTrue(Files.isDirectory(root.resolve(STORE)));
			assertEquals(0x9000, verify("1234"));
			assertEquals(0x63C2, verify("4321"));
			// again: nothing asked, the applet made anew with the new PIN
			assertEquals(List.of(SignLiteDemo.getString("initwizard.personaCompleted")), finish("87654321"));
			assertEquals(0x9000, verify("87654321"));
			assertEquals(0x63C2, verify("1234"));
		} finally {
			JcopFixture.end(sim);
		}
	}

	@Test
	void installerStartsFromAFolderWithASpace() throws Exception {
		Path root = Files.createTempDirectory("sysdir");
		System.setProperty("sysdir.root", root.toString());
		Path lib = Files.createDirectories(root.resolve("sign lite/lib"));
		for (File f : SignLiteDemo.getLibPath().toFile().listFiles())
			if (f.isFile()) Files.copy(f.toPath(), lib.resolve(f.getName()), StandardCopyOption.COPY_ATTRIBUTES);
		CSPInstaller c = new CSPInstaller();
		Field f = CSPInstaller.class.getDeclaredField("libPath"); // as if the plug-in were installed there
		f.setAccessible(true);
		f.set(c, new org.eclipse.core.runtime.Path(lib.toString()));
		assertEquals(List.of(SignLiteDemo.getString("cspinstaller.cspNotInstalled")),
			answered(() -> c.checkInstallation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())));
		for (int i = 0; i < 100 && !Files.isDirectory(root.resolve(STORE)); i++) Thread.sleep(100);
		assertTrue(Files.isDirectory(root.resolve(STORE)));
	}

	/** Runs the wizard with the PIN to its end; the texts of the dialogs it showed (each answered with its default). */
	static List<String> finish(String pin) throws Exception {
		return answered(() -> {
			Dialog d = new Dialog();
			try {
				d.pin(pin, pin, null, true);
				d.finish();
			} finally {
				if (d.getShell() != null) d.close();
			}
		});
	}

	/** Runs the UI step, answering each dialog it shows with its default; the texts of those dialogs. */
	static List<String> answered(JcopFixture.UiStep step) throws Exception {
		List<String> told = new ArrayList<>();
		ui(() -> {
			boolean[] on = { true };
			Runnable answer = new Runnable() {
				public void run() {
					if (!on[0]) return; // a later run's dialogs are not this one's
					for (Shell s : Display.getDefault().getShells())
						if (s.getData() instanceof MessageDialog || s.getData() instanceof ErrorDialog) {
							for (Label l : find(s, Label.class))
								if (!l.getText().isEmpty()) told.add(l.getText());
							s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						}
					Display.getDefault().timerExec(100, this);
				}
			};
			Display.getDefault().timerExec(100, answer);
			try {
				step.run();
			} finally {
				on[0] = false;
			}
		});
		return told;
	}

	/** VERIFY of the PIN on the SignLite applet: the status word (6A82 while there is no applet). */
	static int verify(String pin) throws Exception {
		JCTerminal t = JcopFixture.remote();
		try {
			JCard card = new JCard(t, null, 0);
			byte[] aid = HexFormat.of().parseHex("A000000063504B43532D3135");
			byte[] r = t.send(0, 0x00, 0xA4, 0x04, 0x00, aid.length, aid, 0, 0);
			if (r[r.length - 2] == (byte) 0x90) r = new JCApplet(card, aid).send(0x00, 0x20, 0x00, 0x81, pin.getBytes(), 0);
			return (r[r.length - 2] & 0xff) << 8 | r[r.length - 1] & 0xff;
		} finally {
			t.close();
		}
	}

	/** The wizard in its dialog (open, not blocking). */
	static class Dialog extends WizardDialog {
		Dialog() {
			super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard());
			setBlockOnOpen(false);
			open();
		}

		static InitializationWizard wizard() {
			InitializationWizard w = new InitializationWizard();
			w.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			return w;
		}

		/** Types the PIN and its confirmation; the page's error (a message key or none) and whether Finish is on. */
		void pin(String pin, String pin2, String error, boolean complete) {
			List<Text> t = find(getCurrentPage().getControl(), Text.class);
			t.get(0).setText(pin);
			t.get(1).setText(pin2);
			assertEquals(error == null ? null : SignLiteDemo.getString(error), getCurrentPage().getErrorMessage(), pin + "/" + pin2);
			assertEquals(complete, getButton(IDialogConstants.FINISH_ID).isEnabled(), pin + "/" + pin2);
		}

		void finish() {
			finishPressed();
		}
	}
}
