/*
 * Drives the new project wizard through three pages: the standard project name and location page,
 * the structure page, and the code generation page, in that order. performFinish first copies
 * every page value into final locals. It then runs the creation steps inside a progress dialog on
 * the UI thread: create the project, apply the API configuration, run the optional code generator,
 * save. Afterwards it tries to switch to the development perspective. Any CoreException from
 * creation is wrapped, logged and turns into a false result, which keeps the wizard open.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.ICodeGenerator;
import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class WizardNewProject extends Wizard implements INewWizard {

  /**
   * Created with the field and added first, so it is the opening page of the wizard.
   */
  private WizardNewProjectCreationPage prjPage = new WizardNewProjectCreationPage("prjPage");
  private WizPageCodeGen jcCodeGenPage;
  private WizPageStruct jcStructPage;
  private IWorkbench workbench;
  
  public final static String WIZARD_ID = "com.ibm.bluez.jcop.eclipse.wizards.jcproject";
  
  public WizardNewProject() {
    super();
    prjPage.setTitle(JCPlugin.getString("ui.WizardNewProject.prjPage.title"));
    prjPage.setDescription(JCPlugin.getString("ui.WizardNewProject.prjPage.desc"));
    addPage(prjPage);
    jcStructPage = new WizPageStruct();
    addPage(jcStructPage);
    jcCodeGenPage = new WizPageCodeGen();
    addPage(jcCodeGenPage);
    setWindowTitle(JCPlugin.getString("ui.WizardNewProject.title"));
  }
  /* (non-Javadoc)
   * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
   */
  public void init(IWorkbench workbench, IStructuredSelection selection) {
    // Kept so performFinish can switch perspective on the same workbench.
    this.workbench = workbench;
  }
  
  /**
   * Creates a JCOP project
   */
  public boolean performFinish(){
    final IProject project = prjPage.getProjectHandle();
    // null means the project goes into the default workspace location; otherwise the user's chosen
    // path is used.
    final IPath projectPath = (prjPage.useDefaults()) ? null :  prjPage.getLocationPath();
    final String srcFolderName = jcStructPage.getSrcFolder();
    final String outFolderName = jcStructPage.getBuilderOut();
    final String jcshFolderName = jcStructPage.getScriptFolder();
    // Pages are read before the runnable starts, so the runnable works only on these captured
    // values; a null generator means blank project.
    final ICodeGenerator codeGen = jcCodeGenPage.getCodeGen();
    try {
      // fork false runs the steps on the UI thread, which the page getters and the perspective
      // switch require; cancelable false means the user cannot stop a half-built project.
      new ProgressMonitorDialog(getShell()).run(false,false,new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
          try {
            IJCOPProject jcp = JCPlugin.getInstance().createNew(
                project,projectPath,srcFolderName,outFolderName,jcshFolderName,monitor);
            // Order matters: the project must exist before APIs are configured and code is
            // generated, and saveAndUpdate comes last so it persists all of it.
            jcStructPage.configure(jcp,monitor);
            if ( codeGen != null) {
              codeGen.generate(project,monitor);
            }
            jcp.saveAndUpdate(monitor);
            // switch to the development perspective
            try {
              // A failed perspective switch is only logged; the project has already been created
              // and saved, so finish still succeeds.
              workbench.showPerspective(
                "com.ibm.bluez.jcop.eclipse.perspectives.dev",workbench.getActiveWorkbenchWindow());
            } catch (CoreException e) {
              // well at least we tried
              JCPlugin.log(e);
            }
          } catch (CoreException e) {
            // CoreException cannot leave run directly, so it is wrapped with an error status whose
            // message carries the original text and cause.
            throw new InvocationTargetException(
              new CoreException(new Status(Status.ERROR,JCPlugin.getPluginId(),0,
                "Error initializing project: " + e.getMessage(),e)));
          }
        }
      });
      return true;
    } catch (InvocationTargetException e) {
      // Logs the wrapped CoreException rather than the wrapper, then falls through to false so the
      // wizard stays open.
      JCPlugin.log(e.getTargetException());
    } catch (InterruptedException e) {
      JCPlugin.log(e);
    }
    return false;
  }
  
}
