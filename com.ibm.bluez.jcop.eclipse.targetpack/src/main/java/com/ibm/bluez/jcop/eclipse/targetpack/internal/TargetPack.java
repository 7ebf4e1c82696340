/*
 * Plug-in class that keeps a single static instance, loaded with its message bundle in the
 * constructor. Static helpers use this instance: log writes throwables to the plug-in log,
 * getString reads messages, and two methods expose the JCOP_TARGETPACK classpath variable. One
 * method gives the variable's resolved path, the other the unresolved variable path.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaCore;

/**
 * The plug-in class of the target pack.
 */
public class TargetPack extends Plugin
{
   private static TargetPack instance;

   public TargetPack()
   {
      super();
      // The instance is set before the bundle is loaded, so the log call in the catch can already
      // reach getInstance.
      instance = this;
      try {
         resBundle = ResourceBundle.getBundle(
                        "com.ibm.bluez.jcop.eclipse.targetpack.internal.targetpack");
      } catch (MissingResourceException e) {
         TargetPack.log(e);
         resBundle = null;
      }
   }
   
   public static String getPluginId()
   {
      return getInstance().getBundle().getSymbolicName();
   }

   public static void log(Throwable e)
   {
      IStatus status = null;
      // A CoreException is logged with its own status. Anything else becomes an ERROR status under
      // the plug-in id, with an empty message when the throwable has none.
      if (e instanceof CoreException) {
         status = ((CoreException)e).getStatus();
      }
      else {
         String message = e.getLocalizedMessage();
         if (message == null) message = "";
         status = new Status(
            IStatus.ERROR, getPluginId(), 0, message, e);
      }
      getInstance().getLog().log(status);
   }

   /**
    * Returns a text string from the property resource bundle. 
    */
   public static String getString(String key)
   {
      return getInstance().resBundle.getString(key);
   }

   /**
    * Returns a path to the home directory of the target pack.
    */
   public static IPath getResolvedJcopHome()
   {
      // Returns the variable's current resolved value from JavaCore.
      return JavaCore.getClasspathVariable("JCOP_TARGETPACK");
   }
 
   public static IPath getVariableJcopHome()
   {
      // Unresolved path whose first segment is the variable name, used to build variable classpath
      // entries such as CardLibrary's.
      return new Path("JCOP_TARGETPACK");
   }
   
   public static TargetPack getInstance()
   {
      return instance;
   }

   private ResourceBundle resBundle;
}
