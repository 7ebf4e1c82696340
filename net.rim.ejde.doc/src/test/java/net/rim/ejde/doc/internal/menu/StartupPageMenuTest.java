package net.rim.ejde.doc.internal.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** In-host test (run inside the workbench by host/): Help > Startup Page opens the eJDE startup page. */
class StartupPageMenuTest {

	@Test
	void helpMenuItemOpensStartupPage() {
		int before = Integer.getInteger("net.rim.ejde.startupPage", 0);
		Display.getDefault().syncExec(() -> {
			Menu help = item(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getMenuBar(), "Help").getMenu();
			help.notifyListeners(SWT.Show, new Event()); // the menu fills its items when it opens
			item(help, "Startup Page").notifyListeners(SWT.Selection, new Event());
		});
		assertEquals(before + 1, Integer.getInteger("net.rim.ejde.startupPage", 0));
	}

	private static MenuItem item(Menu menu, String label) {
		for (MenuItem i : menu.getItems())
			if (i.getText().replace("&", "").split("\t")[0].equals(label)) return i;
		throw new AssertionError("no menu item " + label);
	}
}
