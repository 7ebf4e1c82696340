/*
 * A launch configuration tab that lets the user name a JCOP project, typed in or picked with a
 * browse dialog, and choose a card target through an embedded TargetConfiguration. Settings are
 * loaded by initializeFrom and saved by performApply. Both wrap the launch configuration in a
 * UniversalConfigurationAdapter for the target part and keep the project name under the shell
 * project attribute. Each text edit, selection event or child status report runs check. check
 * validates the project and the target's library compatibility, then merges that result with the
 * child statuses to set the completeness flag that isValid reports.
 */
package com.ibm.bluez.jcop.eclipse.internal.launching;

import com.ibm.bluez.jcop.eclipse.AbstractCardTarget;
import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.IParentDialog;
import com.ibm.bluez.jcop.eclipse.IStatusProvider;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.ProjectChooser;
import com.ibm.bluez.jcop.eclipse.internal.ui.StatusInfo;
import com.ibm.bluez.jcop.eclipse.internal.ui.TargetConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Main selection of the target card, together with common launch configuration
 * items like the project settings etc.
 */
public class TargetTab extends AbstractLaunchConfigurationTab 
									implements IParentDialog, SelectionListener, ModifyListener
{
	/**
	 * Default for the project attribute; _check treats a project field equal to this value as no
	 * project chosen.
	 */
	protected static final String DEFAULT_PROJECT = "";
	
	/**
	 * Stays null until createControl runs, which is why getCurrentTarget has a fallback.
	 */
	private TargetConfiguration	targetConfiguration;
	private Text				fTxtProject;
	private Button				fCmdBrowse;
	
	/**
	 * Written only by setPageComplete from update, and read by isValid; it starts true so the tab
	 * counts as valid before the first check.
	 */
	private boolean complete = true;
	
	/**
	 * Created lazily by getImage and released in dispose.
	 */
	private Image tabImage = null;
	
	/**
	 * Holds the latest non-null status reported by each child provider through updateStatus, keyed
	 * by provider.
	 */
	private HashMap fMessages= new HashMap(); // of IStatusProvider, IStatus
	/**
	 * Result of this tab's own project and compatibility check, overwritten by every _check.
	 */
	private StatusInfo	fMyStatus = new StatusInfo();	
	
	/**
	 * Creates the project input field, its browse button and the target
	 * configuration area.
	 */
	public void createControl(Composite parent) 
	{
		Composite co = new Composite(parent, SWT.NONE);
		// Two equal-width columns; the label, project row, divider and target area each span both,
		// so they stack vertically.
		GridLayout ly = new GridLayout(2, true);
		co.setLayout(ly);

		UIUtil.createVerticalSpacer(co, 2);
		
		Label lbl;
		lbl = new Label(co, SWT.NONE);
		lbl.setText(JCPlugin.getString("ui.common.Project"));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 2;
		lbl.setLayoutData(gd);			
		
		// Nested grid with zero margins keeps the text field and the Browse button on one row,
		// flush with the outer content.
		Composite co2 = new Composite(co, SWT.NONE);
		GridLayout ly2 = new GridLayout(2, false);
		ly2.marginHeight = 0;
		ly2.marginWidth = 0;
		co2.setLayout(ly2);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 2;
		co2.setLayoutData(gd);
		
		fTxtProject = new Text(co2, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fTxtProject.setLayoutData(gd);
		// Registering as modify listener means every keystroke in the project field reruns check.
		fTxtProject.addModifyListener(this);
		
		fCmdBrowse = new Button(co2, SWT.NONE);
		fCmdBrowse.setText(JCPlugin.getString("ui.common.Browse"));
		fCmdBrowse.addSelectionListener(this);
		
		UIUtil.createDivider(co, 2);
		
		// The tab passes itself as parent dialog, so status changes inside the target area arrive
		// through updateStatus.
		targetConfiguration = new TargetConfiguration(co, SWT.NONE, this);
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessVerticalSpace = true;
		targetConfiguration.setLayoutData(gd);
		
		setControl(co);
	}

	/**
	 * Set the common default values to this tab.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) 
	{
		// The attribute is written first so it exists even when no JCOP project is found in the
		// workbench context.
		configuration.setAttribute("com.ibm.bluez.jcop.eclipse.lc.shell.project", 
									DEFAULT_PROJECT);
		
		IJavaElement element = getContext();
		if (element != null) {
			IJavaProject jp = element.getJavaProject();
			if (jp != null) {
				IProject p = jp.getProject();
				
				if (JCNature.isJcopProject(p)) {
						
					String name = p.getName();
					configuration.setAttribute("com.ibm.bluez.jcop.eclipse.lc.shell.project", name);
				
					// generateName returns a configuration name derived from the project name that
					// is not yet in use, and the working copy is renamed to it.
					name = getLaunchConfigurationDialog().generateName(name);				
					configuration.rename(name);
					
					/* find a target that matches */
									
					IJCOPProject jcp = JCPlugin.getInstance().getJCOPProject(p);
					// When no registered target suits the project's libraries, the target id
					// attribute is left unset.
					AbstractCardTarget target = findCompatibleTarget(jcp);
					if (target != null) {
						configuration.setAttribute("com.ibm.bluez.jcop.eclipse.lc.target.id", target.getID());
					}
				}
			}
		}
	}
	
	/**
	 * Creates targets from the factory entries in order, skips entries whose create returns null,
	 * and returns the first target that accepts every library id of the project. For example, with
	 * libraries {A, B}, a target supporting only A is dropped when B fails, and a later target
	 * supporting both is returned. With no libraries, the first creatable target wins.
	 */
	private static AbstractCardTarget findCompatibleTarget(IJCOPProject jcp) {
		String[] libs = BuilderUtil.getLibIds(jcp);
		ExtensionObjectFactory.LightWeightObject[] targets =
			JCPlugin.getInstance().getTargetFactory().getObjects();
		AbstractCardTarget target = null;
		
		for (int i = 0; i < targets.length; i++) {
			target = (AbstractCardTarget) targets[i].create();
			if (target != null) {
				int j = 0;
				for (j = 0; j < libs.length; j++) {
					if (!target.isCompatible(libs[j])) {
						target = null;
						break;
					}
				}
				
				if (target != null) {
					return target;
				}
			}		
		}
		
		// Reaching here means no target qualified or the list was empty, so target is null.
		return target;
	}
	
	public void initializeFrom(ILaunchConfiguration configuration) 
	{
		// The target is loaded before the project text because setText fires modifyText, and the
		// resulting check must compare the project against the newly loaded target.
		targetConfiguration.initialize(new UniversalConfigurationAdapter(configuration));
		
		try {						
			fTxtProject.setText(configuration.getAttribute("com.ibm.bluez.jcop.eclipse.lc.shell.project", DEFAULT_PROJECT));
		}
		catch (CoreException e) {
			// On a read failure the field keeps its previous text and the error is only logged.
			JCPlugin.log(e);
		}		
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration) 
	{
		// The adapter writes only when the configuration is a working copy, which this parameter
		// always is.
		targetConfiguration.configure(new UniversalConfigurationAdapter(configuration));
		
		configuration.setAttribute("com.ibm.bluez.jcop.eclipse.lc.shell.project", fTxtProject.getText());
	}

	public String getName() 
	{
		return JCPlugin.getString("launching.LaunchConfigurationTabGroup.TargetTab.name");
	}
	
    private void setPageComplete(boolean complete) {
        this.complete = complete;
        // Asks the dialog to refresh, which leads it to query isValid and pick up the new flag.
        super.updateLaunchConfigurationDialog();
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#isValid(org.eclipse.debug.core.ILaunchConfiguration)
     */
    public boolean isValid(ILaunchConfiguration launchConfig) 
	{
    	// Requires both this tab's own completeness and the base-class validity check.
    	if (complete && super.isValid(launchConfig)) {
    		return true;
    	}
    	
    	return false;
    }
		
	public Image getImage()
	{
		if (tabImage == null) {
			// Created once per tab instance and disposed in dispose, so repeated calls reuse the
			// same image.
			tabImage = JCImages.getImageDescriptor("jcrun.gif").createImage(); //$NON-NLS-1$
		}
		return tabImage;
	}
	
	protected AbstractCardTarget getCurrentTarget()
	{
		// the target configuration is null until the controls have been created

		if (targetConfiguration == null) {
			// Before createControl there is no target area, so a fresh default target from the
			// factory is returned instead.
			return (AbstractCardTarget) JCPlugin.getInstance().getTargetFactory().createDefault();
		}
		else {
			return targetConfiguration.getCurrentTarget();
		}
	}
		
	public void dispose() 
	{	
		if (tabImage != null) {
			tabImage.dispose();
			tabImage = null;
		}
		super.dispose();
	}
	
	public void widgetSelected(SelectionEvent e) 
	{
		if (e.getSource() == fCmdBrowse) {
			ProjectChooser chooser = new ProjectChooser(getShell(), 
							JCPlugin.getString("ui.common.Browse"),
							JCPlugin.getString("launching.LaunchConfigurationTabGroup.TargetTab.selectPrj"));
						
			IProject prj = chooser.chooseJCOPProject();
			// A null result from the chooser leaves the field unchanged; a chosen name fires
			// modifyText, so check also runs from there.
			if (prj != null) {
				fTxtProject.setText(prj.getName());
			}
		}
		// Runs for every selection event, not only the Browse button.
		check();
	}

	public void modifyText(ModifyEvent e) 
	{
		check();
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
		// not used
	}		

	private void check()
	{
		// The own status must be recomputed before update merges it with the child statuses.
		_check();
		update();
	}
		
	private void _check()
	{		
		// Checks run in order: empty name, then an existing open project, then library
		// compatibility; the first failure sets the error and stops.
		if (DEFAULT_PROJECT.equals(fTxtProject.getText())) {
			fMyStatus.setError(JCPlugin.getString("launching.LaunchConfigurationTabGroup.TargetTab.error.noPrj")); 
			return;
		}
		
		// findMember resolves the text as a workspace path, so a name that resolves to a folder or
		// file fails the PROJECT type test below.
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(fTxtProject.getText());
						
		if (resource == null
			|| resource.getType() != IResource.PROJECT
			|| !((IProject) resource).isAccessible()) {
				fMyStatus.setError(MessageFormat.format(JCPlugin.getString("ui.common.ProjectNotFound"), 
													new String[] { fTxtProject.getText() }));
			return;
		}

		/*
		 * Check target compatibility with project
		 */
		
		IProject prj = (IProject) resource;
		IJCOPProject jcp = JCPlugin.getInstance().getJCOPProject(prj);
		String[] libs = BuilderUtil.getLibIds(jcp);
		
		// Uses targetConfiguration directly, so this relies on the controls having been created.
		AbstractCardTarget target = targetConfiguration.getCurrentTarget();
				
		for (int i = 0; i < libs.length; i++) {
			if (!target.isCompatible(libs[i])) {
				ExtensionObjectFactory.LightWeightObject lwo =
					JCPlugin.getInstance().getLibraryFactory().find(libs[i]);

				// mostly for nice names
				if (lwo != null) {
					/*
					 * Show the library's untranslated name instead of its ID.
					 */
					libs[i] = lwo.getName();					
				}
				
				// The message arguments are library, project name and target name.
				fMyStatus.setError(MessageFormat.format(JCPlugin.getString("ui.common.apiNotSupported"),
									new String[] {libs[i], prj.getName(), target.getName()}));
				return;
			}
		}
			
		fMyStatus.setOK();
	}
	
	/**
	 * @see com.ibm.bluez.jcop.eclipse.IParentDialog#updateStatus(com.ibm.bluez.jcop.eclipse.IStatusProvider)
	 */
	public void updateStatus(IStatusProvider provider) 
	{
		IStatus status = provider.getStatus();
		if (status != null) {
			// A non-null status is stored and revalidated; a null status only removes the entry
			// and leaves the page state as it is until the next check.
			fMessages.put(provider, status);
			check();
		} else {
			fMessages.remove(provider);
		}
	}		
	
	/**
	 * Updates all internal states and should update the page.
	 */
	private void update() 
	{
		Collection c= fMessages.values();
		int n= c.size();
		// One slot for each child status plus a last slot for this tab's own status.
		IStatus[] stati= new IStatus[n + 1];
		c.toArray(stati);
		stati[n]= fMyStatus;
			
		// s1 decides completeness by matching ERROR; s2 supplies the text shown as message and,
		// when incomplete, as error message.
		IStatus s1= StatusInfo.getMostSevere(stati);
		IStatus s2= StatusInfo.getMostSevereNonNull(stati);
		setPageComplete(!s1.matches(IStatus.ERROR));
		setMessage(s2.getMessage());
		if (complete) {
			setErrorMessage(null);
		}
		else {
			setErrorMessage(s2.getMessage());
		}
		updateLaunchConfigurationDialog();
	}		

	protected IJavaElement getContext() 
	{
		// Looks at the active page's structured selection first and falls back to the active
		// editor's input.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				ISelection selection= page.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection ss = (IStructuredSelection) selection;
					if (!ss.isEmpty()) {
						Object obj = ss.getFirstElement();
						if (obj instanceof IJavaElement) {
							return (IJavaElement) obj;
						} else {
							if (obj instanceof IResource) {
								// A resource that is not itself a Java element falls back to the
								// Java element for its project.
								IJavaElement je = JavaCore.create((IResource) obj);
								if (je == null) {
									IProject pro = ((IResource) obj).getProject();
									je = JavaCore.create(pro);
								}
								if (je != null) {
									return je;
								}
							}
						}
					}
				}
				// Also reached when the selection is empty, not structured, or yields no Java
				// element.
				IEditorPart part = page.getActiveEditor();
				if (part != null) {
					IEditorInput input= part.getEditorInput();
					// get the element through the editor input's adapter
						// The adapter may return null, which is then returned as the context.
						return input.getAdapter(IJavaElement.class);					
				}
			}

		}
		// Null when there is no active window or page.
		return null;
	}

	
}
