/*
 * Builds a ROM image for a card by turning a set of mask packages into a command line for the
 * converter and running it. Global options, export paths, the mask path and the class path come
 * first. Then each package adds a group giving its applets, name, AID and version. A missing
 * applet or package AID aborts with a CoreException before the converter runs. Any converter
 * failure is wrapped into a CoreException, and the progress monitor is closed in every case.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.targets.AbstractJCOP;
import com.ibm.jc.apps.tric.jc.Converter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;

/**
 * The class supporting the building of so-called ROM images to be loaded into
 * the card's memory.
 */
public class Romizer
{
   /**
    * The target supplies the machine type and mask path; the image is written as jcop.hex into
    * outputPath.
    */
   public static void buildCustomMask(AbstractJCOP target, 
                                      IPackageFragment[] maskPackages,
                                      IPath outputPath,
                                      IProgressMonitor monitor)
      throws CoreException
   {
      monitor.beginTask(TargetPack.getString("romizer.progress.task"), 1);
      try {
         ArrayList args = new ArrayList();
         args.add("-ma"); args.add(target.getMachineType());
         args.add("-g");
         args.add("-ncv");
         args.add("-dd"); args.add(outputPath.toOSString());
         args.add("-o"); args.add("jcop.hex");

         // Export paths are gathered per package, so a project that holds several mask packages
         // contributes its paths once for each of them.
         ArrayList exportPath = new ArrayList();
         for (int i=0; i<maskPackages.length; i++) {
            exportPath.addAll(
               Arrays.asList(BuilderUtil.getAllExportPaths(
               maskPackages[i].getJavaProject().getProject())));
         }
         args.add("-ep");
         args.add(BuilderUtil.makeClasspath2(exportPath, null));

         args.add("-mp");
         args.add(target.getMaskPath().toOSString());
         
         args.add("-cp");
         // One output folder per mask package, in the same order as maskPackages.
         ArrayList classPath = new ArrayList();
         for (int i=0; i<maskPackages.length; i++) {
            classPath.add(BuilderUtil.getOutputPath(maskPackages[i]));
         }
         args.add(BuilderUtil.makeClasspath2(classPath, null));

         // Each package adds "-p", then "-a <aid> <class>" for every applet in its compilation
         // units, then its name, package AID, and the two version numbers. For example, package p
         // with applet p.A and version {1, 0} yields -p -a <aid> p.A p <pkgAid> 1 0.
         for (int i=0; i<maskPackages.length; i++) {
            IPackageFragment pf = maskPackages[i];
            IJavaProject jprj = pf.getJavaProject();
            IProject prj = jprj.getProject();
            args.add("-p");
            ICompilationUnit[] units = pf.getCompilationUnits();
            for (int j=0; j<units.length; j++) {
               BuilderUtil.AppletAidEntry[] applets = 
                  BuilderUtil.getApplets(units[j], monitor);         
               for (int k=0; k<applets.length; k++) {
                  IType type = applets[k].getType();
                  IAID aid = applets[k].getAid();
                  // An applet without an assigned AID stops the whole build, naming the applet
                  // class in the error.
                  if (aid==null) {
                     throw new CoreException(new Status(
                        IStatus.ERROR, JCPlugin.getPluginId(), 0, 
                        MessageFormat.format(
                           JCPlugin.getString(
                              "building.BuilderUtil.appletAidNotSet"),
                           new String[] { type.getFullyQualifiedName() }),
                        null));
                  }
                  args.add("-a"); 
                  args.add(aid.toString(IAID.FORMAT_HEX_0xAA));
                  args.add(type.getFullyQualifiedName()); 
               }
            }
            String pn = pf.getElementName();
            args.add(pn);
            IAID pkgAid = JCPlugin.getInstance().getAidManager().getPackageAID(prj, pn);
            // The package AID is looked up by project and package name; if none is set, the build
            // stops with an error naming the package.
            if (pkgAid==null) {
               throw new CoreException(new Status(
                  IStatus.ERROR, JCPlugin.getPluginId(), 0, 
                  MessageFormat.format(
                     JCPlugin.getString(
                        "building.BuilderUtil.packageAidNotSet"),
                        new String[] { pn }),
                  null));
            } 
            args.add(pkgAid.toString(IAID.FORMAT_HEX_0xAA));
            // Only elements 0 and 1 of the version are used, each passed as its own argument.
            int[] version = 
                     JCPlugin.getInstance().getAidManager().getPackageVersion(prj, pn);
            args.add(Integer.toString(version[0]));
            args.add(Integer.toString(version[1]));
         }

         String[] sa = new String[args.size()];
         args.toArray(sa);
      	 try {
	         // Any Throwable from creating or running the converter, including errors, is reported
	         // as a CoreException carrying its message and cause.
	         Converter c = Converter.createConverter(sa, true);
	         c.createImage();
         }
         catch(Throwable e) {
            throw new CoreException(new Status(
               IStatus.ERROR, JCPlugin.getPluginId(), 0,
               MessageFormat.format(
                  TargetPack.getString("romizer.error.building"),
                  new String[] { e.getMessage() }),
               e));     	
         }
      }
      catch(CoreException e) {
         throw e;
      }
      finally {
         // Runs on success and on failure, so the one-unit task begun above is always finished.
         monitor.done();
      }
   }   
}
