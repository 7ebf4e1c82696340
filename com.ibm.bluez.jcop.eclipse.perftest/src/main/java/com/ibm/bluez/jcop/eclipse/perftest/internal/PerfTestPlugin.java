package com.ibm.bluez.jcop.eclipse.perftest.internal;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Eclipse plugin class that keeps a static handle to the single instance the runtime creates, so
 * static helpers can reach its log, descriptor and message bundle.
 */
public class PerfTestPlugin extends Plugin {

    private static PerfTestPlugin instance;

    private ResourceBundle resBundle;

    /**
     * Creates the performance test plugin and loads its resource bundle.
     */
    public PerfTestPlugin() {
        super();
        // Must be set before the bundle lookup below, because getPluginId() and log() both go
        // through getInstance().
        instance = this;
        try {
            this.resBundle = ResourceBundle
                    .getBundle(getPluginId() + ".internal.perftest"); //$NON-NLS-1$
        } catch (MissingResourceException e) {
            // A missing bundle is only logged; resBundle then stays null and every later getString
            // call fails.
            log(new CoreException(newStatus(e)));
        }
    }

    /**
     * Returns the singleton instance of this plugin.
     */
    public static PerfTestPlugin getInstance() {
        return instance;
    }

    /**
     * Writes a message to the log file.
     */
    public static void log(Throwable e) {
        IStatus status = null;
        // A CoreException already carries its own status, so it is logged as is instead of being
        // wrapped again.
        if (e instanceof CoreException)
            status = ((CoreException) e).getStatus();
        else {
            String message = e.getLocalizedMessage();
            if (message == null)
                message = e.getMessage();
            // Falls back to an empty message so newStatus does not substitute its generic "no
            // further info" text.
            if (message == null)
                message = ""; //$NON-NLS-1$
            status = newStatus(message, e);
        }
        getInstance().getLog().log(status);
    }

    /**
     * Returns an IStatus instance containing the specified message and/or
     * throwable.
     */
    public static IStatus newStatus(String message, Throwable t) {
        // A null message is replaced by the shared JCOP text, so the Status never gets a null
        // message.
        if (message == null)
            message = JCPlugin.getString("ui.common.NoFurtherInfo"); //$NON-NLS-1$
        return new Status(IStatus.ERROR, getPluginId(), 0, message, t);
    }

    /**
     * Returns an IStatus instance containing the specified throwable.
     */
    public static IStatus newStatus(Throwable t) {
        return newStatus(t.getMessage(), t);
    }

    /**
     * Returns the indicated message string.
     */
    public static String getString(String key) {
        // Throws MissingResourceException for an unknown key, and fails on a null bundle if
        // loading failed in the constructor.
        return getInstance().resBundle.getString(key);
    }

    /**
     * Returns the unique id of the plugin.
     */
    public static String getPluginId() {
        return getInstance().getBundle().getSymbolicName();
    }

}
