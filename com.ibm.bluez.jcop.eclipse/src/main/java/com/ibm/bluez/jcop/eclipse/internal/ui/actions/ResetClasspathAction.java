package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import com.ibm.bluez.jcop.eclipse.AbstractCardLibrary;
import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action to reset the Java classpath to its default, then update it to reference
 * the libraries used by the project.
 */
public class ResetClasspathAction implements IObjectActionDelegate {
  
  private IJCOPProject jcp = null;
  private Shell shell;

  public ResetClasspathAction() {
  }

  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    shell = targetPart.getSite().getShell();
  }

  public void run(IAction action) {
    if (jcp != null) {
      try {
        // Runs in the UI thread (fork false) and cannot be cancelled, so reset never sees a
        // cancellation.
        new ProgressMonitorDialog(shell).run(
          false, false,
          new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
              try {
                reset(monitor);
              } catch (CoreException e) {
                // CoreException is wrapped so it can leave the runnable; it is unwrapped below to
                // show its status.
                throw new InvocationTargetException(e);
              }
            }
          }
        );
      } catch (InvocationTargetException e) {
        Throwable t = e.getTargetException();
        if (t instanceof CoreException) {
          IStatus status = ((CoreException) t).getStatus();
          if (status != null)
            ErrorDialog.openError(shell, null, null, status);
        } else {
          // Non-core failures are only logged, not shown to the user.
          JCPlugin.log(e);
        }
      } catch (InterruptedException e) {
      }
    }
  }
  
  private void reset(IProgressMonitor monitor) throws CoreException {
    // Disable auto-build.  This is done after a number of potentially long-running jobs are
    // bunched together to prevent a number of independent builds kicking off.
    IWorkspace ws = jcp.getProject().getWorkspace();
    // The previous setting is saved so the finally block can restore it even if a step fails.
    boolean wasAutoBuilding = ws.isAutoBuilding();
    BuilderUtil.setAutobuild(ws, false);
    try {
      // First, find the Java classpath:
      IJavaProject jp = JavaCore.create(jcp.getProject());
      ArrayList al = new ArrayList();
      IClasspathEntry[] cpes = jp.getRawClasspath();
      // Loop through the rawClasspath (resolving variables), keeping only project and source entries:
      for (int i = 0; i < cpes.length; ++i) {
        IClasspathEntry cpe = cpes[i];
        // Variable entries are resolved only to learn their kind. An unresolvable variable yields
        // null and is dropped.
        if (cpe.getEntryKind() == IClasspathEntry.CPE_VARIABLE) {
          cpe = JavaCore.getResolvedClasspathEntry(cpe);
        }
        if (cpe != null) {
          int kind = cpe.getEntryKind();
          if (    (kind == IClasspathEntry.CPE_PROJECT)
              ||  (kind == IClasspathEntry.CPE_SOURCE)) {
            // Keeping the raw entry preserves the variable reference in the stored classpath.
            al.add(cpes[i]);      // use the original classpath entry, not the resolved one
          }
        }
      }
      // Set the classpath to our cleaned-up classpath (retaining projects and sources)
      cpes = new IClasspathEntry[al.size()];
      al.toArray(cpes);
      // Everything except project and source entries is removed here; libraries re-add their own
      // entries below.
      jp.setRawClasspath(cpes, monitor);
      // Let each library used by the project configure it:
      ExtensionObjectFactory factory = JCPlugin.getInstance().getLibraryFactory();
      String[] libs = BuilderUtil.getLibIds(jcp);
      for (int i = 0; i < libs.length; ++i) {
        AbstractCardLibrary lib = null;
        try {
          // A library id whose class cannot be found is skipped rather than aborting the reset.
          lib = (AbstractCardLibrary) factory.create(libs[i]);
        } catch (ClassNotFoundException e) {
          // no other use, so just set the lib to null:
          lib = null;
        }
        if (lib != null) {
          lib.prjConfigure(jcp.getProject(), monitor);
        }
      }
    } finally {
      // Restore autobuild to previous state:
      try {
        BuilderUtil.setAutobuild(ws, wasAutoBuilding);
      } catch (CoreException e) {
        JCPlugin.log(e);
      }
    }
    // Rebuild the project:
    jcp.getProject().build(IncrementalProjectBuilder.FULL_BUILD, monitor);
  }

  public void selectionChanged(IAction action, ISelection selection) {
    jcp = getJCP(selection);
    action.setEnabled(jcp != null);
  }
  
  private IJCOPProject getJCP(ISelection selection) {
    if (selection instanceof IStructuredSelection) {
      Object obj = ((IStructuredSelection) selection).getFirstElement();
      if (obj instanceof IJavaProject) {
        IProject prj = ((IJavaProject) obj).getProject();
        // Only open JCOP projects qualify, so closed projects disable the action.
        if (prj.isAccessible() && JCNature.isJcopProject(prj)) {
          return JCPlugin.getInstance().getJCOPProject(prj);
        }
      } 
    }
    return null;
  }
}
