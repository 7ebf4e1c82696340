/*
 * The plugin class, kept as a static singleton that the other classes use for localized strings,
 * error logging, status objects, the plugin's lib directory and its display name. The instance is
 * stored when the platform constructs the plugin, so every static helper depends on that
 * construction having happened first.
 */
package com.ibm.bluez.jcop.eclipse.signlite.internal;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class SignLiteDemo extends Plugin {

    private static SignLiteDemo instance;
    private ResourceBundle resBundle;
    
    /**
     * The constructor.
     */
    public SignLiteDemo() {
        super();
        // Set before the bundle lookup so that log can reach the plugin log if the lookup fails.
        instance = this;
        try {
            resBundle = ResourceBundle.getBundle("com.ibm.bluez.jcop.eclipse.signlite.internal.signlite"); //NON-NLS-1
        } catch (MissingResourceException e) {
            log(e);
            resBundle = null;
        }
    }

    public static String getPluginId() {
        return getInstance().getBundle().getSymbolicName();
    }

    /**
     * A CoreException keeps its own status. Any other throwable gets an error status whose message
     * falls back from the localized message to the plain message, then to an empty string.
     */
    public static void log(Throwable e) {
        IStatus status;
        if (e instanceof CoreException) {
            status = ((CoreException)e).getStatus();
        } else {
            String message = e.getLocalizedMessage();
            if (message == null)
                message = e.getMessage();
            if (message == null)
                message = ""; //$NON-NLS-1$
            status = newStatus(message, e);
        }
        getInstance().getLog().log(status);
    }

    public static IStatus newStatus(String message, Throwable t) {
        // A null message, as from an exception without one, is replaced by a shared fallback text
        // from JCPlugin.
        if (message == null)
            message = JCPlugin.getString("ui.common.NoFurtherInfo"); //$NON-NLS-1$
        return new Status(IStatus.ERROR, getPluginId(), 0, message, t);
    }

    public static IStatus newStatus(Throwable t) {
        return newStatus(t.getMessage(), t);
    }
    
    public static String getString(String key) {
        return getInstance().resBundle.getString(key);
    }

    public static SignLiteDemo getInstance() {
        return instance;
    }

    /**
     * Resolves the lib folder against the bundle root and converts it to a local file URL, so the
     * result is a file system path. On failure the error is logged and null is returned.
     */
    public static IPath getLibPath() {
        IPath path = null;
        URL url = getInstance().getBundle().getEntry("/");
        try {
            path = new Path(Platform.asLocalURL(new URL(url, "lib")).getFile()); //NON-NLS-1
        } catch (MalformedURLException e) {
            log(e);
        } catch (IOException e) {
            log(e);
        }
        return path;
    }
    
	public static String getLabel() {
		// Reads the Bundle-Name manifest header of this plugin.
		return getInstance().getBundle().getHeaders().get("Bundle-Name");
	}
}
