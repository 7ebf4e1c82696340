package com.ibm.bluez.jcop.eclipse.internal;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens links in an external program, depending on the platform.
 */
public class LinkLauncher {

	/**
	 * True while a browser started by the launcher thread is running; later links are then sent to
	 * it with -remote instead of starting another process.
	 */
	boolean fWebBrowserOpened;
	/**
	 * Browser command chosen by openWebBrowser; it stays null until the first launch on a platform
	 * that is neither win32 nor carbon.
	 */
	String fWebBrowser = null;
	private Shell fShell;
	private Display fDisplay;

/**
 * Creates a new LinkLauncher.
 */
public LinkLauncher(Shell shell) {
	super();
	fShell = shell;
	// Without a shell, falls back to the display of the calling thread.
	if (fShell == null)
		fDisplay = Display.getCurrent();
	else
		fDisplay = fShell.getDisplay();
}
/**
 * Create a new instance of a web browser (Netscape, or Mozilla as fallback).
 * Returns the <code>Process</code> object if the browser is launched
 * successfully; otherwise, <code>null</code> is returned.
 */
final Process openWebBrowser(String href) throws IOException {
	Process p = null;
	// The first call tries netscape. If that cannot be started, mozilla is remembered and tried
	// below. Later calls go straight to the remembered command.
	if (fWebBrowser == null) {
		try {
			fWebBrowser = "netscape";
			p = Runtime.getRuntime().exec(new String[] { fWebBrowser, href });
		} catch (IOException e) {
			p = null;
			fWebBrowser = "mozilla";
		}
	}
	if (p == null) {
		try {
			p = Runtime.getRuntime().exec(new String[] { fWebBrowser, href });
		} catch (IOException e) {
			p = null;
			throw e;
		}
	}
	return p;
}
/**
 * Opens an error dialog indicating that the web browser could not be launched.
 */
final void openWebBrowserError()
{
	// Queued on the UI thread, because failures may be reported from the launcher thread.
	fDisplay.asyncExec(new Runnable() {
		public void run() {
			MessageDialog.openError(fShell, 
									JCPlugin.getString("LinkLauncher.errorTitle"), 
									JCPlugin.getString("LinkLauncher.unableToOpenWebBrowser")); //$NON-NLS-1$ 
		}
	});
}
/**
 *	Opens the URL by delegating to an external program
 */
public void openLink(String url) {
	if (url.startsWith("file:"))
	{
		url = url.substring(5);
		while (url.startsWith("/"))
			url = url.substring(1);
		url = "file:///" + url;
	}
	final String localHref = url;
		
	String platform = SWT.getPlatform();
	if ("win32".equals(platform)) { //$NON-NLS-1$
		Program.launch(localHref);
	}
	else 
		if ("carbon".equals(platform)) { //$NON-NLS-1$
			try {
				Runtime.getRuntime().exec(new String[] { "/usr/bin/open", localHref }); //$NON-NLS-1$
			} catch (IOException e) {
				openWebBrowserError();
			}
		} else {
			Thread launcher = new Thread("Link Launcher") { //$NON-NLS-1$
				public void run() {
					try {  
						if (fWebBrowserOpened) {
							Runtime.getRuntime().exec(new String[] { fWebBrowser, "-remote", "openURL("+localHref+")" }); //$NON-NLS-2$ //$NON-NLS-1$
						} else {
							// Blocks this thread until the browser exits, so fWebBrowserOpened is
							// cleared only when the process ends.
							Process p = openWebBrowser(localHref);
							fWebBrowserOpened = true;
							try {
								if (p != null)
									p.waitFor();
							} catch (InterruptedException e) {
								openWebBrowserError();
							} finally {
								fWebBrowserOpened = false;
							}
						}
					} catch (IOException e) {
						openWebBrowserError();
					}
				}
			};
			launcher.start();
		}
}

}
