/*
 * Plugin singleton for the demo package, reached by every static helper through getInstance.
 * Strings come from a resource bundle named after the plugin id, statuses are built as ERROR
 * entries for this plugin, errors go to the plugin log, and images are looked up under the bundle
 * root. The helpers depend on the constructor having set the instance.
 */
package com.ibm.bluez.jcop.eclipse.demopack.internal;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.jc.JCException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Common information for the demo package.
 */
public class DemoPack extends Plugin
{

  // To allow components to access the singleton plugin instance
  private static DemoPack instance;

  // Any commonly used libraries / resources, etc...
  private ResourceBundle resBundle;

  public DemoPack()
  {
    super();
    // The instance is set before the bundle lookup because the failure path logs through
    // getInstance.
    instance = this;
    // init the resource bundle
    try
    {
      // The base name is the plugin id plus ".internal.demopack"; if the bundle is missing, the
      // error is logged and construction continues.
      resBundle = ResourceBundle.getBundle(getPluginId()
          + ".internal.demopack");
    }
    catch(MissingResourceException e)
    { // Log it and continue anyway...
      DemoPack.log(new CoreException(DemoPack.newStatus(e)));
    }
  }

  public static DemoPack getInstance()
  {
    return instance;
  }

  public static void log(Throwable e)
  {
    IStatus status = null;
    // A CoreException already carries a status, which is logged as is. Other throwables get a
    // status built from their localized message or, failing that, their plain message.
    if(e instanceof CoreException)
    {
      status = ((CoreException) e).getStatus();
    }
    else
    {
      String message = e.getLocalizedMessage();
      if(message == null)
      {
        message = e.getMessage();
      }
      if(message == null)
      {
        message = "";
      }
      status = newStatus(message, e);
    }
    DemoPack.getInstance().getLog().log(status);
  }

  /**
   * Make 'em all the same...
   */
  public static IStatus newStatus(String message, Throwable t)
  {
    if(message == null)
    {
      // A null message falls back to the common no-further-info text.
      message = JCPlugin.getString("ui.common.NoFurtherInfo");
    }
    return new Status(IStatus.ERROR, DemoPack.getPluginId(), 0, message, t);
  }

  public static IStatus newStatus(Throwable t)
  {
    String msg;
    if(t instanceof JCException)
    {
      // Card errors are shown by code; for example, errorCode 255 gives "Error 0xff".
      msg = "Error 0x" + Integer.toHexString(((JCException) t).errorCode);
    }
    else
    {
      msg = t.getMessage();
    }
    return DemoPack.newStatus(msg, t);
  }

  public static String getString(String key)
  {
    return getInstance().resBundle.getString(key);
  }

  public static String getPluginId()
  {
    return getInstance().getBundle().getSymbolicName();
  }

  public static ImageDescriptor getImageDescriptor(String folder, String image)
  {
    URL url;
    try
    {
      // Paths are relative to the bundle root; for example, ("images", "item.gif") resolves to
      // images/item.gif. A malformed URL yields null instead of a descriptor.
      url = new URL(getInstance().getBundle().getEntry("/"), folder
          + "/" + image);
    }
    catch(MalformedURLException e)
    {
      return null;
    }
    return ImageDescriptor.createFromURL(url);
  }
}
