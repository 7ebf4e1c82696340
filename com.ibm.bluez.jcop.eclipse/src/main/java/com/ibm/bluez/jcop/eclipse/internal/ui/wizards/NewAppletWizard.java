/*
 * Creates a Java Card applet class through two pages. The first page takes the project, package
 * and class name, with the superclass fixed to javacard.framework.Applet. The second page takes
 * the package, applet and instance AIDs and the install data. Whenever the class page validates as
 * complete, it pushes its package to the applet page, which shows that package's stored AID or
 * lets the user enter one. On Finish, the type is created with generated install and process
 * methods, the AIDs and install data are stored per project through the plugin's AID manager, and
 * the new source file is opened in an editor.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.StatusInfo;
import com.ibm.bluez.jcop.eclipse.internal.ui.TextAID;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.NewElementWizardPage;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage.ImportsManager;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class NewAppletWizard extends Wizard implements INewWizard {

	public static final String WIZARD_ID = "com.ibm.bluez.jcop.eclipse.wizards.newapp"; //$NON-NLS-1$

	/**
	 * Holds a reference to page2 so its validation can pass the chosen package along.
	 */
	private ClassPage page1;

	private AppletPage page2;

	private IWorkbench fWorkbench;

	private IStructuredSelection fSelection;

	/**
	* Creates the wizard for a new Java Card applet.
	*/
	public NewAppletWizard() {
		setNeedsProgressMonitor(true);
		// page2 is built first because the ClassPage constructor takes it as the page that
		// receives package updates.
		page2 = new AppletPage("page2"); //$NON-NLS-1$
		page1 = new ClassPage("page1", page2); //$NON-NLS-1$
		setWindowTitle(JCPlugin.getString("wizards.newapp.title")); //$NON-NLS-1$
	}

	/**
	* Adds the pages to the wizard.
	*/
	public void addPages() {
		addPage(page1);
		addPage(page2);
		// Reads the selection stored by init, which the workbench calls before addPages.
		page1.init(fSelection);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		fWorkbench = workbench;
		fSelection = selection;
	}

	/**
	* Creates the applet class, stores its AIDs and install data and
	* opens the new source file in an editor.
	*/

	protected void finishPage(IProgressMonitor monitor)
			throws InterruptedException, CoreException {

		// createType builds the compilation unit and calls ClassPage.createTypeMembers to add the
		// generated methods; getCreatedType then returns the new type.
		page1.createType(monitor);
		IType type = page1.getCreatedType();

		IProject prj = type.getJavaProject().getProject();
		final String applet = type.getFullyQualifiedName();

		// The package AID is keyed by project and package name, while the applet AID, instance AID
		// and install data below are keyed by project and fully qualified class name.
		JCPlugin.getInstance().getAidManager().setPackageAID(
				prj,
				type.getPackageFragment().getElementName(),
				page2.txtAidPackage.getAID());
		JCPlugin.getInstance().getAidManager().setAppletAID(
				prj,
				applet,
				page2.txtAidApplet.getAID());
		JCPlugin.getInstance().getAidManager().setInstanceAID(
				prj,
				applet,
				page2.txtAidInst.getAID());
		JCPlugin.getInstance().getAidManager().setInstallData(prj, applet, page2.txtInstData.getText());
		
		ICompilationUnit cu = type.getCompilationUnit();
		if (cu != null) {
			if (cu.isWorkingCopy()) {
				// A working copy is swapped for its original so the workspace file can be reached;
				// the original can be null, hence the second null check.
				cu = (ICompilationUnit) cu.getOriginal(cu);
			}
			if (cu != null) {
				IResource resource = cu.getResource();
				if (resource.getType() == IResource.FILE) {
					// open the file
				final IFile file = (IFile)resource;
				// fWorkbench comes from init; without an active page nothing is opened.
				final IWorkbenchPage page = fWorkbench.getActiveWorkbenchWindow().getActivePage();
					if (page != null) {
						final Runnable r = new Runnable() {
							public void run() {
		                        BasicNewResourceWizard.selectAndReveal(
		                        	file,
		                        	fWorkbench.getActiveWorkbenchWindow());
								try {
									IDE.openEditor(page, file);
								} catch (PartInitException e) {
									JCPlugin.log(e);
								}
							}
						};
						// The reveal and editor opening are queued to run later on the UI thread,
						// after the workspace operation running this method has returned.
						getShell().getDisplay().asyncExec(r);
					}
				}
			}
		}
	}

	/**
	 * Performs any actions appropriate in response to the user having pressed the
	 * Finish button, or refuse if finishing now is not permitted.
	 */
	public boolean performFinish() {

		// Maps InterruptedException from finishPage to OperationCanceledException, which
		// JavaCore.run can pass through; the outer runnable maps it back to InterruptedException
		// for the wizard container.
		final IWorkspaceRunnable op = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException, OperationCanceledException {
				try {
					finishPage(monitor);
				} catch (InterruptedException e) {
					throw new OperationCanceledException(e.getMessage());
				}
			}
		};

		try {
			// fork=false runs on the UI thread and cancelable=true enables the Cancel button;
			// JavaCore.run batches all workspace and Java model changes into one operation.
			getContainer().run(false, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						JavaCore.run(op, monitor);
					} catch (OperationCanceledException e) {
						throw new InterruptedException(e.getMessage());
					} catch (CoreException e) {
						throw new InvocationTargetException(e);
					}
				}
			});

		} catch (InvocationTargetException e) {
			// Returning false on failure or cancel keeps the wizard open. The error is logged.
			JCPlugin.log(e.getTargetException());
			return false;
		} catch (InterruptedException e) {
			return false;
		}

		// assume success
		return true;
	}

	/**
	* Wizard page for the applet class of the New Applet Wizard
	*/

	public static class ClassPage extends NewTypeWizardPage {

		/**
		 * Receives the package fragment each time this page becomes complete.
		 */
		private AppletPage appPage;

		public ClassPage(String id, AppletPage appPage) {
			// true makes the base page create a class, not an interface.
			super(true, id);
			this.appPage = appPage;
			setTitle(JCPlugin.getString("wizards.newapp.classpage.title")); //$NON-NLS-1$
			setDescription(
				JCPlugin.getString("wizards.newapp.classpage.desc")); //$NON-NLS-1$
		}


		public void init(IStructuredSelection selection) {
			IJavaElement jelem = getInitialJavaElement(selection);
			initContainerPage(jelem);
			initTypePage(jelem);
			// false locks the superclass field, so every created type extends Applet.
			setSuperClass("javacard.framework.Applet", false);
			doStatusUpdate();
		}

		/**
		 * Called by the base createType; each generator also registers the imports its source
		 * needs through imports.
		 */
		protected void createTypeMembers(IType newType, ImportsManager imports, IProgressMonitor monitor) throws CoreException {
			newType.createMethod(NewAppletWizard.getInstallMethod(newType, imports), null, false, monitor);
			newType.createMethod(NewAppletWizard.getProcessMethod(newType, imports), null, false, monitor);
		}

		public void createControl(Composite parent) {

			initializeDialogUnits(parent);
			
			Composite co = new Composite(parent, SWT.NONE);

			// The JDT create*Controls helpers lay out their widgets across this column count.
			final int nColumns= 4;
			GridLayout layout= new GridLayout();
			layout.numColumns= nColumns;
			co.setLayout(layout);

			createContainerControls(co, nColumns);
			createPackageControls(co, nColumns);

			createSeparator(co, nColumns);

			createTypeNameControls(co, nColumns);
			createSuperClassControls(co, nColumns);
			createSuperInterfacesControls(co, nColumns);
			
			setControl(co);
			
		}

		/**
		 * Copies of the inherited package and container statuses that get the extra errors, so the
		 * inherited fields keep the values the base page set.
		 */
		private StatusInfo fPkg2Status = new StatusInfo();
		private StatusInfo fPrj2Status = new StatusInfo();
		
		private void doStatusUpdate() {
			IPackageFragment pf = getPackageFragment();
			// the default package only gets JDT's warning, so anything short of an error is checked
			if (!fPackageStatus.matches(IStatus.ERROR)) {
				if (pf == null || pf.isDefaultPackage()) {
					fPkg2Status.setError(JCPlugin.getString("wizards.newapp.error.defpkg"));
				} else
					fPkg2Status.setStatus(fPackageStatus);
			} else
				fPkg2Status.setStatus(fPackageStatus);
			
			fPrj2Status.setStatus(fContainerStatus);
			try {
				// findMember returns null for a path with no resource, and then only the container
				// status applies; any exception also leaves fPrj2Status as the container status.
				IPath path = new Path(getPackageFragmentRootText());
				IResource res = getWorkspaceRoot().findMember(path);
				if (res!=null) {
					IProject prj = res.getProject();
					// Only an existing project without the JCOP nature adds this error.
					if (prj != null && !JCNature.isJcopProject(prj))
						fPrj2Status.setError(JCPlugin.getString("wizards.newapp.error.nojcop"));
				}
			} catch (Exception e) {}
			
			// The page shows the most severe of these statuses, and the page is complete only if
			// none is an error.
			IStatus[] stati = {
					fPrj2Status,
					fPkg2Status,
					fTypeNameStatus,
					fModifierStatus,
					fSuperClassStatus,
					fSuperInterfacesStatus };
			updateStatus(stati);
			
			// Only a complete page pushes its package, so the default or a missing package, both
			// errors here, never reaches handleUpdate.
			if (isPageComplete())
				appPage.handleUpdate(getPackageFragment());
		}
		
		
	    /*
	     * @see NewContainerWizardPage#handleFieldChanged(String)
	     */
	    protected void handleFieldChanged(String fieldName) {
			// Every field change in the base page re-runs the full validation.
			doStatusUpdate();
	    }
	}

	/**
	* Wizard page for the AIDs and install data of the New Applet Wizard
	*/

	public static class AppletPage extends NewElementWizardPage {
	    private Text txtPackage;
	    /**
	     * These three AID fields are package-private because finishPage reads them directly.
	     */
	    TextAID txtAidPackage;
	    TextAID txtAidApplet;
	    TextAID txtAidInst;
	    private Text txtInstData;
	    
	    /**
	     * Keeps the package AID the user typed while the field shows an existing package's AID; it
	     * starts empty.
	     */
	    private String newPkgAid = "";
	    
		/**
		* Creates a new AppletPage
		*/

		public AppletPage(String id) {
			super(id);
			setTitle(JCPlugin.getString("wizards.newapp.appletpage.title")); //$NON-NLS-1$
			setDescription(
				JCPlugin.getString("wizards.newapp.appletpage.desc")); //$NON-NLS-1$
		}

		public void handleUpdate(IPackageFragment pkg) {
		    txtPackage.setText(pkg.getElementName());
		    IAID aid = JCPlugin.getInstance().getAidManager().getPackageAID(pkg);
		    // When the package already has an AID, the field is locked to show it, and whatever the
		    // user typed is kept in newPkgAid. It is put back when a package without an AID is
		    // chosen again; another package with an AID shows its own.
		    if (txtAidPackage.getEnabled() != (aid == null)) {
			    txtAidPackage.setEnabled(aid == null);
			    if (aid == null)
			        txtAidPackage.setUnformattedText(newPkgAid);
			    else {
					newPkgAid = txtAidPackage.getText();
					txtAidPackage.setUnformattedText(aid.toString());
			    }
		    } else if (aid != null)
				txtAidPackage.setUnformattedText(aid.toString());
		}
		
		public void createControl(Composite parent) {
		    Composite co = new Composite(parent, SWT.NONE);
		    GridLayout ly = new GridLayout(2, false);
		    co.setLayout(ly);
		    Label lbl;
		    
		    lbl = new Label(co, SWT.NONE);
		    lbl.setText(JCPlugin.getString("ui.common.Package"));
		    lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		    txtPackage = new Text(co, SWT.SINGLE | SWT.BORDER);
		    txtPackage.setText(newPkgAid);
		    txtPackage.setEditable(false);
		    txtPackage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		    lbl = new Label(co, SWT.NONE);
		    lbl.setText(JCPlugin.getString("ui.common.PackageAid"));
		    lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		    txtAidPackage = new TextAID(co);
		    // Each listener re-checks only its own field and then recombines all three statuses.
		    txtAidPackage.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    checkAid(txtAidPackage, fPkgAidStatus); doStatusUpdate();
                }
            });
		    txtAidPackage.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		    
		    UIUtil.createDivider(co, 2);
		    
		    lbl = new Label(co, SWT.NONE);
		    lbl.setText(JCPlugin.getString("ui.common.AppletAid"));
		    lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		    txtAidApplet = new TextAID(co);
		    txtAidApplet.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    checkAid(txtAidApplet, fAppAidStatus); doStatusUpdate();
                }
            });
		    txtAidApplet.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		    
		    lbl = new Label(co, SWT.NONE);
		    lbl.setText(JCPlugin.getString("ui.common.InstanceAid"));
		    lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		    txtAidInst = new TextAID(co);
		    txtAidInst.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    checkAid(txtAidInst, fInsAidStatus); doStatusUpdate();
                }
            });
		    txtAidInst.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		    
		    lbl = new Label(co, SWT.NONE);
		    lbl.setText(JCPlugin.getString("ui.common.InstallData"));
		    lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		    txtInstData = new Text(co, SWT.SINGLE | SWT.BORDER);
		    txtInstData.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		    txtInstData.setFont(JFaceResources.getTextFont());
		    
		    setControl(co);
		    // Runs the checks once on the initial field contents, so the page status is set before
		    // any edit.
		    checkAid(txtAidPackage, fPkgAidStatus);
		    checkAid(txtAidApplet, fAppAidStatus);
		    checkAid(txtAidInst, fInsAidStatus);
		    doStatusUpdate();
		}
		
		StatusInfo fPkgAidStatus = new StatusInfo();
		StatusInfo fAppAidStatus = new StatusInfo();
		StatusInfo fInsAidStatus = new StatusInfo();
		
		final void doStatusUpdate() {
			IStatus[] stati = {
					fPkgAidStatus,
					fAppAidStatus,
					fInsAidStatus };
			// A status with a null message is rebuilt with an empty message and the same severity,
			// so updateStatus always gets a non-null message.
			IStatus status = StatusInfo.getMostSevereNonNull(stati);
			if (status.getMessage() == null)
			    status = new StatusInfo(status.getSeverity(), "");
			updateStatus(status);
		}
		
		final void checkAid(TextAID txtAid, StatusInfo fStatAid) {
		    // Only the low byte of the TextAID status is compared with the IAID codes.
		    int status = txtAid.getStatus() & 0xff;
		    // a valid AID is always accepted, a missing one only for the instance AID
		    if (status == IAID.STATUS_OK || (txtAid == txtAidInst && status == IAID.STATUS_NOAID)) {
		        fStatAid.setOK();
		    } else {
		        fStatAid.setError(txtAid.getErrorMessage());
		    }
		}
		
	}

	/**
	 * The generated install constructs the applet through its simple class name and registers it
	 * with the AID taken from the install parameters: bArray[bOffset] is the AID length and the
	 * AID bytes start at bOffset + 1, so a length byte of 5 registers the 5 bytes that follow it.
	 */
	public static String getInstallMethod(IType type, ImportsManager imports) {
		return "public static void install(byte[] bArray, short bOffset, byte bLength) {\n" //$NON-NLS-1$
			+ "// OP-compliant JavaCard applet registration\n"
			+ "new "  //$NON-NLS-1$
			+ type.getElementName()
			+ "()" //$NON-NLS-1$
			+ ".register(bArray, (short) (bOffset + 1), bArray[bOffset]); " //$NON-NLS-1$	
			+ "}"; //$NON-NLS-1$
	}

	/**
	 * addImport records the import and returns the name to write in the source. The later
	 * ISO7816.SW_INS_NOT_SUPPORTED is written unqualified and relies on the import added for
	 * OFFSET_INS. The body returns at once on SELECT, has one empty case for INS 0xB1, and rejects
	 * any other instruction with SW_INS_NOT_SUPPORTED.
	 */
	public static String getProcessMethod(IType type, ImportsManager imports) {
		return "public void process(" //$NON-NLS-1$
			+ imports.addImport("javacard.framework.APDU") //$NON-NLS-1$
			+ " apdu) {" //$NON-NLS-1$
			+ "\n// Good practice: Return 9000 on SELECT\n"
			+ "if (selectingApplet()) {" //$NON-NLS-1$
			+ "return;" //$NON-NLS-1$
			+ "}"
			+ "\n\nbyte[] buf = apdu.getBuffer();"
			+ "switch (buf["
			+ imports.addImport("javacard.framework.ISO7816")
			+ ".OFFSET_INS" //$NON-NLS-1$
			+ "]) {"
			+ "case (byte) 0xb1:" //$NON-NLS-1$
			+ "break;"
			+ "default :"
			+ "\n// good practice: If you don't know the INStruction, say so:\n" //$NON-NLS-1$
			+ imports.addImport("javacard.framework.ISOException") //$NON-NLS-1$
			+ ".throwIt(ISO7816.SW_INS_NOT_SUPPORTED);" //$NON-NLS-1$
			+ "}" //$NON-NLS-1$
			+ "}"; //$NON-NLS-1$
	}

}
