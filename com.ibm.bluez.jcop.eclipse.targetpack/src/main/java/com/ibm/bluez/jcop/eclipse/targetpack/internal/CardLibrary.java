/*
 * Base for card API libraries, each contributing one jar to a project's classpath. The jar is
 * addressed through the JCOP_TARGETPACK classpath variable as JCOP_TARGETPACK/apis/ followed by
 * the file name from getLib, for example JCOP_TARGETPACK/apis/x.jar.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal;

import com.ibm.bluez.jcop.eclipse.AbstractCardLibrary;

import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 * The abstract base class for all card API libraries.
 */
public abstract class CardLibrary extends AbstractCardLibrary
{
   public IClasspathEntry[] getAPIEntries()
   {
      return new IClasspathEntry[] { getEntry() };
   }

   protected abstract String getLib();

   /**
    * Read once when the object is constructed; later results of getLib are never used.
    */
   private final String LIB = getLib();   

   private IClasspathEntry getEntry()
   {
      // Both attachment arguments are null, so the entry carries no source attachment.
      return JavaCore.newVariableEntry(
         TargetPack.getVariableJcopHome().append("apis").append(LIB),
         null ,null);
   }

}
