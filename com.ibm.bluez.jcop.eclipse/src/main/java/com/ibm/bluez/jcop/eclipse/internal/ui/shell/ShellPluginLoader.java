package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.jc.tools.JCShell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import org.eclipse.core.runtime.Path;

/**
 * A class loader for shell plugins, searching the paths in the shell variable plugin_lib_path.
 */
public class ShellPluginLoader extends ClassLoader {

	/**
	 * Instantiates a new shell plugin loader.
	 * 
	 * @throws ClassNotFoundException
	 *             the class not found exception
	 */
	protected ShellPluginLoader() throws ClassNotFoundException {
		// The JCShell class loader is the parent, so plugin classes see the same shell classes the
		// tool uses, and delegation reaches the shell before findClass.
		super(getJCShellClass().getClassLoader());
	}

	private static Class jcShellClass = null;

	private static Class getJCShellClass() {
		if (jcShellClass == null) {
			try {
				jcShellClass = Class.forName("com.ibm.jc.tools.JCShell"); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				// Rethrown as an Error so the static helper can be called in the super constructor
				// argument without a checked exception.
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		return jcShellClass;
	}

	/* @see java.lang.ClassLoader#findClass(java.lang.String) */
	protected Class findClass(String name) throws ClassNotFoundException {
		ArrayList urllist = new ArrayList();
		// The path is read on every lookup, so changes to plugin_lib_path apply to the next class
		// loaded.
		String lib_path = JCShell.getVariable("plugin_lib_path");//$NON-NLS-1$
		if (lib_path != null) {
			String[] libs = lib_path.split(File.pathSeparator);
			for (int i = 0; i < libs.length; i++) {
				try {
					// Entries that cannot become URLs are dropped silently; the others are still
					// searched.
					urllist.add(new Path(libs[i]).toFile().toURL());
				} catch (MalformedURLException e) {
				}
			}
		}

		URL[] urls = new URL[urllist.size()];
		urllist.toArray(urls);
		// The class is read through a URLClassLoader on the current path, closed after the read,
		// and defined by this loader, so a class asked for again is the one loaded before.
		try (URLClassLoader l = new URLClassLoader(urls, null)) {
			InputStream in = l.getResourceAsStream(name.replace('.', '/') + ".class"); //$NON-NLS-1$
			if (in == null)
				throw new ClassNotFoundException(name);
			byte[] b = in.readAllBytes();
			return defineClass(name, b, 0, b.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}
}
