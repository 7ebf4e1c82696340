package com.ibm.bluez.jcop.eclipse.targetpack.internal;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.ClasspathVariableInitializer;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The variable initializer class of the targetpack plug-in. 
 */
public class TPVariableInitializer extends ClasspathVariableInitializer
{
   protected final static String JCOP_TARGETPACK = "JCOP_TARGETPACK";

   public TPVariableInitializer()
   {
      super();
   }

   /**
    * Only JCOP_TARGETPACK is handled; any other variable name is ignored and stays unset.
    */
   public void initialize(String variable)
   { 
      if (JCOP_TARGETPACK.equals(variable)) {
         setTargetPackHome();
      }
   }

   /**
    * Sets the classpath variable <code>JCOP_TARGETPACK</code> according
    * to where the target pack plug-in is internally stored.
    */
   private void setTargetPackHome()
   {
      // The variable points to the "lib" directory below the plug-in's
      // install location.
      IPath path = null;
      final URL url =
         TargetPack.getInstance().getBundle().getEntry("/");
      try {

         // Resolves the plug-in's "lib" directory to a local file path; on failure the error is
         // only logged and the variable is left unset.
         path = new Path(Platform.asLocalURL(new URL(url, "lib")).getFile());
      }
      catch(MalformedURLException e) {
         TargetPack.log(e);
      }
      catch(IOException e) {
         TargetPack.log(e);
      }
      // path stays null when URL resolution failed, so nothing is set in that case.
      if (path!=null) {
         try {
            JavaCore.setClasspathVariable(JCOP_TARGETPACK, path, null);
         } catch (JavaModelException e) {
            TargetPack.log(e);
         }
      }
   }
}
