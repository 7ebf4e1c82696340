/*
 * Adds or removes a library's classpath entries, which subclasses supply through getAPIEntries, on
 * the raw classpath of a Java project. prjConfigure merges the entries in and lets failures
 * propagate, while prjDeconfigure strips them out and only logs a JavaModelException. Both helpers
 * wrap each current and requested entry in CPWrapper, which compares entries by path, resolved
 * where JavaCore can, so entry kind and attributes play no part in matching. Each helper reads the
 * raw classpath, edits a list and writes the whole array back.
 */
package com.ibm.bluez.jcop.eclipse;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.NamedIdentifiedObject;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Representation of card libraries that should be included with the project
 *
 */
public abstract class AbstractCardLibrary extends NamedIdentifiedObject {
    
    /**
     * Adds the API entries of this library to the project's classpath.
     *
     * @param project
     * @param monitor
     * @throws CoreException
     */
    public void prjConfigure(final IProject project, final IProgressMonitor monitor) throws CoreException {
        final IJavaProject jprj = JavaCore.create(project);
        final IClasspathEntry[] cpEntries = getAPIEntries();
        AbstractCardLibrary.addToClasspath(jprj, cpEntries, monitor);

    }

    public void prjDeconfigure(final IProject project, final IProgressMonitor monitor) {
        try {
            final IJavaProject jprj = JavaCore.create(project);
            final IClasspathEntry[] cpEntries = getAPIEntries();
            AbstractCardLibrary.removeFromClasspath(jprj, cpEntries, monitor);
        } catch (final JavaModelException e) {
            JCPlugin.log(e);
        }
    }

    /**
     * Get the classpath entries that must be added to project to gain access to
     * the API
     */
    public abstract IClasspathEntry[] getAPIEntries();

    /**
     * Helper: add the classpath entries to the project
     *
     * @param jprj
     * @param entries
     * @param monitor
     * @throws JavaModelException
     */
    protected static void addToClasspath(final IJavaProject jprj, final IClasspathEntry[] entries, final IProgressMonitor monitor)
            throws JavaModelException {
        IClasspathEntry[] cpe = jprj.getRawClasspath();
        final ArrayList<CPWrapper> al = new ArrayList<CPWrapper>(cpe.length);
        for(int i = 0; i < cpe.length; i++ ) al.add(new CPWrapper(cpe[i]));
        for(int i = 0; i < entries.length; i++ ) {
            final CPWrapper cpw = new CPWrapper(entries[i]);
            // Dedups by path against both the existing classpath and the entries added earlier in
            // this loop; e.g. raw [src, JRE] plus requested [lib.jar, lib.jar] yields [src, JRE,
            // lib.jar].
            if (!al.contains(cpw)) {
                al.add(cpw);
            }
        }
        // The original order is kept and new entries land at the end; the unwrapped entries, not
        // the resolved ones, are written back.
        cpe = new IClasspathEntry[al.size()];
        for(int i = 0; i < cpe.length; i++ ) cpe[i] = al.get(i).entry;
        jprj.setRawClasspath(cpe, monitor);
    }

    private static class CPWrapper {
        private IClasspathEntry entry;
        private IPath path;

        CPWrapper(final IClasspathEntry entry) {
            this.entry = entry;
            // Resolving lets a variable entry match the entry it points to; when resolution yields
            // null, the entry's own path is used instead.
            final IClasspathEntry resolved = JavaCore.getResolvedClasspathEntry( entry );
            if( resolved != null ) {
                this.path = resolved.getPath();
            }
            else {
                this.path = entry.getPath();
            }
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof CPWrapper) return this.path.equals(((CPWrapper) obj).path);
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same path that equals compares, which keeps the two consistent.
            return this.path.hashCode();
        }
    }

    /**
     * Helper: remove the classpath entries from the project
     *
     * @param jprj
     * @param entries
     * @param monitor
     * @throws JavaModelException
     */
    protected static void removeFromClasspath(final IJavaProject jprj, final IClasspathEntry[] entries, final IProgressMonitor monitor)
            throws JavaModelException {
        IClasspathEntry[] cpe = jprj.getRawClasspath();
        final ArrayList<CPWrapper> al = new ArrayList<CPWrapper>(cpe.length);
        for (int i = 0; i < cpe.length; i++) {
            al.add(new CPWrapper(cpe[i]));
        }
        for (int i = 0; i < entries.length; i++) {
            // ArrayList.remove drops only the first wrapper with an equal path, so a path listed
            // twice on the classpath loses one copy per requested entry; paths that are not
            // present are ignored.
            al.remove(new CPWrapper(entries[i]));
        }

        cpe = new IClasspathEntry[al.size()];
        for (int i = 0; i < cpe.length; i++) {
            cpe[i] = al.get(i).entry;
        }

        jprj.setRawClasspath(cpe, monitor);
    }
}
