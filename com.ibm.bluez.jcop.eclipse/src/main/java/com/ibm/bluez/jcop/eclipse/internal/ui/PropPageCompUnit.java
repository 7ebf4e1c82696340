/*
 * Property page for a Java compilation unit in a JCOP project, with one AppletProperties editor
 * for each applet type found in the unit. createContents checks the element, reads the project's
 * package and applet AID maps once, builds the editors and then marks the page active. Each editor
 * reports changes through updateStatus(IStatusProvider), which gathers every editor's statuses
 * into fStatus so that verify can allow or block OK. performOk saves each editor and the AID
 * manager, then touches the file and runs a full build of the converter builder.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.IParentDialog;
import com.ibm.bluez.jcop.eclipse.IStatusProvider;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 *         Property page editing the applets of a compilation unit
 */
public class PropPageCompUnit extends PropertyPage implements IParentDialog {
	private IProject fProject;

	private AppletProperties[] fApplets;

	/**
	 * Applet and package AIDs read once when the page opens; each AppletProperties checks new
	 * AIDs against these shared maps.
	 */
	private Map fOldAppAids;

	private Map fOldPkgAids;

	private IStatus[] fStatus;

	private ICompilationUnit fCu;

	/**
	 * Set true only after all editors exist, so status callbacks fired while they are built, and
	 * pages that returned early, are ignored by updateStatus and performOk.
	 */
	private boolean active = false;

	protected Control createContents(Composite parent) {
		active = false;
		noDefaultAndApplyButton();
		Composite co = new Composite(parent, SWT.NONE);
		co.setLayout(new GridLayout(1, true));
		// are we called on a file or a class?
		IAdaptable ad = getElement();
		// Each early return shows an error but keeps the page valid, so OK still closes the
		// dialog; active stays false, so performOk saves nothing.
		if (!(ad instanceof ICompilationUnit)) {
			setErrorMessage(JCPlugin.getInstance().getResBundle()
					.getString("ui.common.ResourceDNE"));
			setValid(true);
			return co;
		}
		fCu = (ICompilationUnit) ad;
		if (fCu == null || !fCu.exists()) {
			setErrorMessage(JCPlugin.getInstance().getResBundle()
					.getString("ui.common.ResourceDNE"));
			setValid(true);
			return co;
		}

		fProject = fCu.getJavaProject().getProject();
		if (!JCNature.isJcopProject(fProject)) {
			setErrorMessage(JCPlugin.getString("ui.common.notAJCOPResource"));
			setValid(true);
			return co;
		}
		fOldPkgAids = JCPlugin.getInstance().getAidManager()
				.getAllPackageAIDs(fProject);
		fOldAppAids = JCPlugin.getInstance().getAidManager()
				.getAllAppletAIDs(fProject);
		IProgressMonitor monitor = new NullProgressMonitor();
		IType[] apps = BuilderUtil.getAppletTypes(fCu, monitor);
		fApplets = new AppletProperties[apps.length];
		for (int i = 0; i < apps.length; i++) {
			fApplets[i] = new AppletProperties(co, apps[i], fOldAppAids,
					fOldPkgAids, this);
			fApplets[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
		// With no applets, a label replaces the editors; fStatus then ends up empty and verify
		// leaves the message untouched.
		if (apps.length == 0) {
			Label lbl = new Label(co, SWT.NONE);
			lbl.setText(JCPlugin.getString("ui.PropPageCompUnit.noApplets"));
			lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		}
		active = true;
		// the applets' first status (e.g. no applet AID yet) is shown and blocks OK
		updateStatus(null);
		return co;

	}

	public boolean performOk() {
		if (!active)
			return true;
		for (int i = 0; i < fApplets.length; i++) {
			fApplets[i].save();
		}
		// The AID manager is saved only after every editor has stored its values, so all changes
		// are persisted together.
		JCPlugin.getInstance().getAidManager().save(fProject);
		try {
			// Runs in the UI thread and cannot be cancelled.
			new ProgressMonitorDialog(getShell()).run(false, false,
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							try {
								// The file's resource is touched before the full build of the
								// named builder; a CoreException here is only logged, so OK still
								// succeeds.
								fCu.getResource().touch(monitor);
								fProject
										.build(
												IncrementalProjectBuilder.FULL_BUILD,
												"com.ibm.bluez.jcop.eclipse.ConverterBuilder",
												null, monitor);
							} catch (CoreException e) {
								JCPlugin.log(e);
							}
						}
					});
		} catch (InvocationTargetException e) {
			JCPlugin.log(e);
		} catch (InterruptedException e) {
			JCPlugin.log(e);
		}
		return true;
	}

	private void verify() {
		if (fStatus == null)
			return;

		if (fStatus.length == 0)
			return;
		// Validity depends on the most severe status, and an error blocks OK; the message text and
		// type come from the status picked by getMostSevereNonNull, which may differ.
		IStatus mostSevere = StatusInfo.getMostSevere(fStatus);
		IStatus shown = StatusInfo.getMostSevereNonNull(fStatus);
		setValid(!mostSevere.matches(IStatus.ERROR));
		setMessage(shown.getMessage(), StatusInfo.severityToType(shown
				.getSeverity()));
	}

	private void updateStatus() {
		// Flattens the per-applet status arrays into one array. For example, two applets with 2
		// and 1 statuses give n = 3: the first array is copied at offset 0 and the second at
		// offset 2.
		IStatus[][] stati = new IStatus[fApplets.length][];
		int n = 0;
		for (int i = 0; i < fApplets.length; i++) {
			stati[i] = fApplets[i].getStatus();
			n += stati[i].length;
		}
		fStatus = new IStatus[n];
		n = 0;
		for (int i = 0; i < stati.length; i++) {
			System.arraycopy(stati[i], 0, fStatus, n, stati[i].length);
			n += stati[i].length;
		}
	}

	/**
	 * @see com.ibm.bluez.jcop.eclipse.IParentDialog#updateStatus(IStatusProvider)
	 */
	public void updateStatus(IStatusProvider provider) {
		// Ignores calls before createContents has finished building the editors.
		if (!active)
			return;
		updateStatus();
		verify();
	}
}
