/*
 * Provides a new-file wizard that accepts only a target folder inside the script directory of a
 * JCOP project, then creates the file with a .jcsh extension, selects it and opens it in an
 * editor. The anonymous page's validatePage runs the JCOP checks first and only then falls back to
 * the standard file-name and container checks. performFinish fixes the extension on the page
 * before createNewFile, because the page creates the file from its own stored name.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * Wizard to create a new JCSH script file in the JCOP project
 */
public class NewScriptWizard extends BasicNewResourceWizard implements INewWizard{
    public static final String WIZARD_ID="com.ibm.bluez.jcop.eclipse.wizards.jcsh";
    /**
     * Matched case-sensitively in performFinish.
     */
    private static final String JCSH_EXTENSION=".jcsh";
    private WizardNewFileCreationPage mainPage;
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    public void addPages() {
        // The superclass pages are added first, and this page is then appended after them.
        super.addPages();
        mainPage=new WizardNewFileCreationPage("newScriptPage1",getSelection()){
            /* (non-Javadoc)
             * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#validatePage()
             */
            protected boolean validatePage() {
                //Check that the directory is inside the script directory
                //of a JCOP project.
                IPath container=getContainerFullPath();
                // If there is no container path, or it does not resolve to an existing workspace
                // resource, the JCOP checks are skipped and only the superclass validation
                // applies.
                if(container!=null){
                    IWorkspaceRoot root=ResourcesPlugin.getWorkspace().getRoot();
                    IResource resource=root.findMember(container);
                    if(resource!=null){
                         IProject prj=resource.getProject();
                         if(!JCNature.isJcopProject(prj)){
                             this.setErrorMessage(JCPlugin.getString("ui.common.notAJCOPProject"));
                            return false;
                         }
                         IJCOPProject jcp=JCPlugin.getInstance().getJCOPProject(prj);
                         // Both paths are made absolute under the workspace root location. For
                         // example, with script dir "scripts", container /P/scripts/sub gives np
                         // <root>/P/scripts/sub and sp <root>/P/scripts, so the prefix test
                         // passes, while /P/src fails.
                         IPath np=root.getLocation().append(container);
                         IPath sp=root.getLocation().append(prj.getFullPath()).append(jcp.getScriptDir());
                         if(!sp.isPrefixOf(np)){
                             this.setErrorMessage(JCPlugin.getString("wizards.NewScriptWizard.errorDirectory"));
                             return false;
                         }
                    }
                }
                // Reached only when the JCOP checks pass or do not apply, so superclass errors can
                // never hide the JCOP messages.
                return super.validatePage();
            }
        };
        mainPage.setTitle(JCPlugin.getString("wizards.NewScriptWizard.title"));
        mainPage.setDescription(JCPlugin.getString("wizards.NewScriptWizard.desc"));
        addPage(mainPage);
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.INewWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
        super.init(workbench,currentSelection);
        setWindowTitle(JCPlugin.getString("wizards.NewScriptWizard.title"));
        setNeedsProgressMonitor(true);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish(){
        String fileName=mainPage.getFileName();
        //Check that .jcsh is appended
        if(!fileName.endsWith(JCSH_EXTENSION)){
            fileName=fileName + JCSH_EXTENSION;
            // Written back to the page because createNewFile takes the name from the page, not
            // from this local variable.
            mainPage.setFileName(fileName);
        }

        IFile file=mainPage.createNewFile();
        // A null file means creation did not succeed; returning false keeps the wizard open.
        if(file==null)
            return false;
        
        selectAndReveal(file);
        
        //Open Editor
        IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
        // Failing to open the editor is only logged, and the wizard still finishes because the
        // file already exists.
        try {
            if (window != null) {
                IWorkbenchPage page = window.getActivePage();
                if (page != null) {
                    IDE.openEditor(page, file);
                }
            }
        } catch (PartInitException e) {
            JCPlugin.log(e);
        }
        return true;
    }
}
