/*
 * Opens the licence code wizard without blocking, fills every code field with A characters up to
 * that field's text limit, and checks that finishing fails and brings up exactly one visible
 * dialog, whose title is the wizard's window title.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** In-host test: the licence wizard's code page refuses a wrong activation code. */
class LicenseWizardTest {

	@Test
	void wrongActivationCodeIsRefused() throws Exception {
		List<String> dialogs = new ArrayList<>();
		JcopFixture.ui(() -> {
			Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			LicenseWizard.CodeVerifyWizard wizard = new LicenseWizard.CodeVerifyWizard();
			WizardDialog dialog = new WizardDialog(parent, wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			for (org.eclipse.swt.widgets.Text t : ((LicenseWizard.CodeVerifyWizard.CodePage) wizard.getPage("code.page1")).txtCode)
				t.setText("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".substring(0, t.getTextLimit()));
			// the refusal is a modal error dialog: note it and close it
			Display.getDefault().timerExec(500, () -> {
				// Runs inside the error dialog's event loop while performFinish is blocked on it;
				// any visible shell other than the wizard dialog and the workbench window is taken
				// as that dialog.
				for (Shell s : Display.getDefault().getShells())
					if (s != dialog.getShell() && s != parent && s.isVisible()) {
						dialogs.add(s.getText());
						s.close();
					}
			});
			// Returns only once the timer has closed the error dialog.
			assertFalse(wizard.performFinish());
			dialog.close();
		});
		// Checked after ui has returned, so any failure thrown inside the UI step has already been
		// rethrown.
		assertEquals(List.of(LicenseWizard.WINDOW_TITLE), dialogs);
	}
}
