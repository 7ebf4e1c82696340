/*
 * Plain stand-in for RIM's eJDE help delegate (net.rim.ejde.delegate.HelpPreferencesDelegate), of
 * which net.rim.ejde.doc calls getInstance().openStartupPage(). The eJDE is a host program that can't be had: this
 * "opens" the startup page by reporting it on standard output and in the system property
 * net.rim.ejde.startupPage, which counts the pages opened.
 */
package net.rim.ejde.delegate;

public class HelpPreferencesDelegate {
	private static final HelpPreferencesDelegate INSTANCE = new HelpPreferencesDelegate();

	public static HelpPreferencesDelegate getInstance() {
		return INSTANCE;
	}

	public synchronized void openStartupPage() {
		int opened = Integer.getInteger("net.rim.ejde.startupPage", 0) + 1;
		System.setProperty("net.rim.ejde.startupPage", String.valueOf(opened));
		System.out.println("eJDE startup page opened (" + opened + ")");
	}
}
