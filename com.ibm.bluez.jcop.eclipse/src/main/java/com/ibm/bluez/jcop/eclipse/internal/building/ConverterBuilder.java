package com.ibm.bluez.jcop.eclipse.internal.building;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.jc.apps.tric.jc.Converter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;

/**
 * The JCOPConverter builder.
 * 
 */
public class ConverterBuilder extends IncrementalProjectBuilder
{

    final public static String CONVERTER_MARKER = "com.ibm.bluez.jcop.eclipse.converterproblem";

    final public static String BUILDER_ID = "com.ibm.bluez.jcop.eclipse.ConverterBuilder";
    
    // ====================================================================
    // Methods
    // ====================================================================

    // ------------------------------------------------------------------------
    /**
     * Runs the Java>JCOP converter. 
     * The method is called whenever a build should be done, though this
     * can of course happen with no changes.
     * 
     * @return
     * @throws CoreException
     */
    protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
        throws CoreException {

        IProject project = getProject();
        if (!JCNature.isJcopProject(project))
            return null;

        // determine if any package_fragment has changed.  Check this only for
        // incremental builds
        if (kind == IncrementalProjectBuilder.INCREMENTAL_BUILD ||
                kind == IncrementalProjectBuilder.AUTO_BUILD)
        {
            // The visitor sets this flag from inside delta.accept, so it needs a mutable holder
            // rather than a local boolean.
            BooleanContainer needsBuild = new BooleanContainer(false);
            IResourceDelta delta = getDelta(project);
	        	// A null delta means no prior build state is known, so the code falls through to a
	        	// full conversion instead of skipping.
	        	if (delta != null)
            {
                delta.accept(new PackageFindingVisitor(needsBuild));
                if (! needsBuild.bool)
                    return null;
            }
        }
        
        // Markers are cleared only after deciding to build, so an unchanged incremental build
        // keeps the problems reported last time.
        BuilderUtil.clearMarkers(project, CONVERTER_MARKER);

        IPackageFragment[] pkgs = BuilderUtil.getSourcePackages(project);
        IJavaProject jp = JavaCore.create(project);
        // determine the build order by scanning all packages for imports.
        // pkgs[i] depends on pkg[j] iff deps[i][j] == true
        boolean[][] deps = BuilderUtil.getDependencyMatrix(pkgs, monitor);
        monitor.beginTask(JCPlugin.getInstance().getResBundle().getString
                ("building.ConverterBuilder.progress.convert"), pkgs.length);
        // Every package is passed to recursiveBuild, but the diagonal of deps marks visited ones,
        // so each package is converted at most once and after the packages it depends on.
        for (int i = 0; i < pkgs.length; i++)
            recursiveBuild(pkgs, deps, i, project, jp, monitor);
        monitor.done();
        
        return null;
    }
    
    // ------------------------------------------------------------------------
    /**
     * Builds the given pkg.
     */
    private boolean convertPackage(IPackageFragment pkg, IProject project,
        IJavaProject jProject, IProgressMonitor monitor) throws CoreException {

        boolean error = false;
        String pkgName = pkg.getElementName();
        monitor.subTask(pkgName);
        IPath cap = BuilderUtil.getOutputPath(pkg);
        try
        {
            // ----------------------------------------------------------------
            // assemble arguments
            // ----------------------------------------------------------------
            ArrayList arguments = new ArrayList();

            // get package aid
            IAID pkgAID = JCPlugin.getInstance().getAidManager().getPackageAID(project, pkgName);
            if (pkgAID == null) {
                BuilderUtil.markPackageAidNotSet(pkg, CONVERTER_MARKER);
                error = true;
            }
            // A missing package AID stops this package before the output directory is cleaned or
            // the converter runs.
            if (error)
                return false;
            // the converter outputs to the build path, which is a folder
            // starting with the project outputroot
            String converterOutputDir = cap.toOSString();

            // get export maps
            String exportMap =
                JCPlugin.getInstance().getJCOPProject(project).
                    getExportMap(pkg);

            // clean up the converter output directory
            try {
                // Only the package's javacard subfolder under the output path is removed, so stale
                // converter output cannot survive a rebuild; a failure to delete is logged and
                // conversion continues.
                File jcdir =
                    cap.append(
                        pkg.getElementName().replace('.', '/')).
                        append("javacard").toFile();
                if (jcdir.exists())
                    BuilderUtil.rmdir(jcdir);
            }
            catch (IOException ioEx) {
                JCPlugin.log(ioEx);
            }

            // Find applet classes; the -a option is added once, followed by
            // the AID and class name of every applet that has an AID.
            boolean appletAidAdded = false;
            ICompilationUnit[] classes = pkg.getCompilationUnits();
            for (int cls = 0; cls < classes.length; cls++) {
                BuilderUtil.AppletAidEntry[] aes =
                    BuilderUtil.getApplets(classes[cls], monitor);
                // Applets without an AID are marked but still allow the loop to continue, so every
                // such applet gets its own marker before the package is abandoned at the later
                // error check.
                if (aes.length > 0) {
                    for (int j = 0; j < aes.length; j++) {
                        IType t = aes[j].getType();
                        IAID aid = aes[j].getAid();
                        // an applet without an AID is marked as a problem
                        if (aid == null) {
                            BuilderUtil.markAppletAidNotSet(t, CONVERTER_MARKER);
                            error = true;
                        }
                        else {
                            // The "-a" switch must appear once, followed by AID and class-name
                            // pairs; if no applet has an AID the switch is omitted entirely.
                            if (! appletAidAdded) {
                                arguments.add("-a");
                                appletAidAdded = true;
                            }
                            arguments.add(aid.toString(IAID.FORMAT_HEX_0xAA));
                            arguments.add(t.getFullyQualifiedName());
                        }
                    }
                }
            }
            // add the arguments
            String[] allExports = null;
            try 
            {
                allExports = BuilderUtil.getAllExportPaths(project);
            }
            catch (CoreException markEx) {
                BuilderUtil.markThrowable(markEx, project, CONVERTER_MARKER);
                error = true;
            }
            // This check also catches applet AID errors set above, so a package with any unset
            // applet AID is never converted.
            if (error) 
                return false;
            arguments.add("-ep");
            arguments.add(BuilderUtil.makeClasspath(allExports, exportMap));
            arguments.add("-dd");
            arguments.add(converterOutputDir);
            arguments.add("-ncv");
            arguments.add("-cp");
            // classpath is the output directory of the project
            arguments.add(converterOutputDir);
            arguments.add("-g");
            arguments.add("-xf");
            arguments.add("-ef");
            arguments.add("-si");
            // "-em" is added only when an export map exists; exportMap is also passed to
            // makeClasspath above, which receives null in the other case.
            if (exportMap != null) {
                arguments.add("-em");
            }

            // The positional arguments must come last and in this order: package name, package
            // AID, then major and minor version, e.g. "1" and "0".
            arguments.add(pkgName);
            // get the package AID
            arguments.add(pkgAID.toString(IAID.FORMAT_HEX_0xAA));
            // get package version
            int[] version = JCPlugin.getInstance().getAidManager().getPackageVersion(
                    getProject(), pkgName);
            arguments.add(Integer.toString(version[0]));
            arguments.add(Integer.toString(version[1]));

            // put the arguments into the array
            String[] argArray = new String[arguments.size()];
            arguments.toArray(argArray);

            // create the converter and assemble
            try {
                // Converter failures are turned into markers on the package rather than thrown, so
                // one failing package does not stop the remaining packages from building.
                Converter c = Converter.createConverter(argArray);
                c.createImage();
            }
            catch (java.lang.Throwable convertEx) {
                BuilderUtil.markThrowable(convertEx, new IPackageFragment[] { pkg }, CONVERTER_MARKER);
            }
            monitor.worked(1);
            // Returning true here does not mean conversion succeeded; converter errors only show
            // up as markers.
            return true;
        }
        catch (CoreException coreEx)
        {
            throw coreEx;
        }
        catch (Throwable thrown)
        {
            // Any non-CoreException is wrapped so the build framework receives a CoreException
            // carrying the original cause.
            throw new CoreException(new Status(
                IStatus.ERROR,
                JCPlugin.getPluginId(),
                0,
                "Converter Error: " + thrown.getMessage(),
                thrown));
        }
        finally
        {
	        	// The output location is refreshed even on early return or failure so the
	        	// workspace sees whatever the converter wrote; refresh errors are ignored.
	        	try
	        	{
		            IContainer capFolder =
		                project.getWorkspace().getRoot().getContainerForLocation(cap);
		            if (capFolder != null)
		                capFolder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
	        	}
	        	catch (Exception exception) {}
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Builds the given pkg represented as pkgs[pkg_index] after the packages
     * it depends on, unless it was visited already. Returns true in both
     * cases, also when the package could not be converted.
     * 
     * @param pkgs all packages of the project
     * @param deps a[i][j] == true iff i depends on j; the diagonal marks
     *             packages that have already been visited
     * @param pkg_index which pkg to build
     */
    private boolean recursiveBuild(IPackageFragment[] pkgs, boolean[][] deps,
                            int pkg_index, IProject project,
                            IJavaProject jProject, 
                            IProgressMonitor monitor) throws CoreException {

	    	// The diagonal of deps is reused as the visited flag, which also stops endless
	    	// recursion on cyclic package dependencies.
	    	if (deps[pkg_index][pkg_index])		// already visited 
	    		return true;
	    		 
        // mark this package as visited
    	deps[pkg_index][pkg_index] = true;
    		
        int n = pkgs.length;

        // build all dependencies recursively
	    for (int i = 0; i < n; i++) 
            if (i != pkg_index) {
                if (deps[pkg_index][i]) {
                    if (!deps[i][i]) {
                        if (!recursiveBuild(pkgs, deps, i, project,
                            jProject, monitor))
                            return false;
                    }
                }
            }

        // The result of convertPackage is ignored, so this method returns true even when the
        // package was not converted.
        convertPackage(pkgs[pkg_index], project, jProject, monitor);

        return true;
    }

    // ========================================================================
    // static classes
    // ========================================================================
    /**
     * A resource delta visitor which tests if a resource has changed.
     * The builder needs to know whether a package fragment has 
     * changed.  
     * This is done by checking whether the delta visitor encounters a
     * resource that is a Java package fragment.
     * 
     */  
    private static class PackageFindingVisitor
      implements IResourceDeltaVisitor
    {

        private BooleanContainer fNeedsBuild;
        
        public PackageFindingVisitor(BooleanContainer needsBuild)
        {
            fNeedsBuild = needsBuild;
        }
        
	    public boolean visit(IResourceDelta delta)
	      throws CoreException
	   {
        IJavaElement e = JavaCore.create(delta.getResource());
        // Visiting stops at the first package fragment found, since one changed package is enough
        // to require a build.
        if ( (e != null) && (e.getElementType() == IJavaElement.PACKAGE_FRAGMENT))
        {
            fNeedsBuild.bool = true;
            return false;
        }
        return true;
	    }
    }

    private static class BooleanContainer
    {
        public boolean bool;
        public BooleanContainer(boolean init) {bool = init;}
    }
 
} // class ConverterBuilder
