/*
 * Builds and saves the JCOP property page of a Java package, where the user edits the package AID,
 * its major and minor version, an optional export map directory, the upload choice, and the order
 * and inclusion of its applets. createContents reads the current values from the AID manager and
 * the JCOP project and builds the widgets; it sets the active flag only after every control
 * exists. Each edit of the AID or version fields calls verify, which sets the page's valid state
 * and error message. performOk writes every value back, saves the project, touches the package and
 * runs a full build of the converter builder.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.Helpers;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Properties dialog for packages
 */
public class PropPagePackage
	extends PropertyPage
	implements ModifyListener
{
	private TextAID txtAid;
	private Text txtVersionMajor;
	private Text txtVersionMinor;
	
	Text txtExportMap;
	CascadingEnabler coExportMap;
	
	Table lstApplets;
	
	private Button optUploadNo;
	Button optUploadYes;
	
	/**
	 * Set by createContents from the selected element; the page reads and writes all package
	 * settings through this element, project, jcp and pkgName.
	 */
	private IPackageFragment pf;
	private IProject project;
	private IJCOPProject jcp;
	private String pkgName;
	/**
	 * The AID the package had when the page opened; verify compares against it so that keeping the
	 * current AID is not flagged as a duplicate.
	 */
	private IAID oldAid;
	/**
	 * Snapshots of all applet and package AIDs in the project, taken once in createContents and
	 * only read afterwards by verify's duplicate checks.
	 */
	private Map appAidMap;
	private Map pkgAidMap;
	
	ImageManager imgMan;
	
	private boolean active = false;	// set once all controls have been created

	/**
	 * Constructor
	 */
	public PropPagePackage()
	{
		super();
	}

	/*
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent)
	{
		active = false;
		imgMan = new ImageManager(parent.getDisplay());
		noDefaultAndApplyButton();
		
		Composite co = new Composite(parent, SWT.NONE);
		GridLayout ly = new GridLayout(2, false);
		co.setLayout(ly);
		
		IAdaptable ad = getElement();
		// Each of the early returns leaves active false and the page valid, so the dialog can
		// still close and performOk saves nothing.
		if ( !(ad instanceof IPackageFragment) ) {
			setErrorMessage(JCPlugin.getString("ui.PropPagePackage.notAPackage"));
			setValid(true);
			return co;
		}
		pf = (IPackageFragment) ad;
		if (pf == null || !pf.exists()) {
			setErrorMessage(JCPlugin.getString("ui.common.ResourceDNE"));
			setValid(true);
			return co;
		}
		
		project = pf.getJavaProject().getProject();
		pkgName = pf.getElementName();
		jcp = JCPlugin.getInstance().getJCOPProject(project);
		if (!JCNature.isJcopProject(project)) {
			setErrorMessage(JCPlugin.getString("ui.common.notAJCOPResource"));
			setValid(true);
			return co;
		}
		
		pkgAidMap = JCPlugin.getInstance().getAidManager().getAllPackageAIDs(project);
		appAidMap = JCPlugin.getInstance().getAidManager().getAllAppletAIDs(project);
		IAID aid = JCPlugin.getInstance().getAidManager().getPackageAID(project, pkgName);
		oldAid = aid;
		String exportMap = jcp.getExportMap(pf);
		int uploadPackage = jcp.getPackageUpload(pf);
		
		// Index 0 holds the major version and index 1 the minor version, as the two text fields
		// below show.
		int[] version = JCPlugin.getInstance().getAidManager().getPackageVersion(project, pkgName);
		
		Label lbl;
		GridData gd;
		lbl = new Label(co, SWT.NONE);
		lbl.setText(JCPlugin.getString("ui.PropPagePackage.aidLabel"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		lbl.setLayoutData(gd);
		
		txtAid = new TextAID(co);
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		txtAid.setLayoutData(gd);
		// A package without an AID starts with an empty field, and verify then rejects it through
		// the field's status.
		if (aid != null)
			txtAid.setUnformattedText(aid.toString());
		else
			txtAid.setUnformattedText("");
		
		lbl = new Label(co, SWT.NONE);
		lbl.setText(JCPlugin.getString("ui.PropPagePackage.version"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		lbl.setLayoutData(gd);
		
		txtVersionMajor = new Text(co, SWT.BORDER | SWT.SINGLE);
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.widthHint = 30;
		txtVersionMajor.setLayoutData(gd);
		txtVersionMajor.setText(Integer.toString(version[0]));
		
		txtVersionMinor = new Text(co, SWT.BORDER | SWT.SINGLE);
		gd = new GridData();
		gd.widthHint = 30;
		txtVersionMinor.setLayoutData(gd);
		txtVersionMinor.setText(Integer.toString(version[1])); 

		// The listeners are added only after the initial setText calls, so filling the fields does
		// not run verify before the other controls exist.
		txtAid.addModifyListener(this);
		txtVersionMajor.addModifyListener(this);
		txtVersionMinor.addModifyListener(this);
		
		UIUtil.createDivider(co, 2);

		final Button chkExportMap;
		chkExportMap = new Button(co, SWT.CHECK);
		chkExportMap.setText(JCPlugin.getString("ui.PropPagePackage.exportMap"));
		// A non-null stored export map means the option is on; the same test sets the initial
		// enabled state of the text and Browse row.
		chkExportMap.setSelection(exportMap != null);
		gd = new GridData();
		gd.horizontalSpan = 2;
		chkExportMap.setLayoutData(gd);
		chkExportMap.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				coExportMap.setEnabled(chkExportMap.getSelection());
			}
		});
		
		coExportMap = new CascadingEnabler(co, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		coExportMap.setLayoutData(gd);
		coExportMap.setLayout(new GridLayout(2, false));
		
		txtExportMap = new Text(coExportMap, SWT.BORDER | SWT.SINGLE);
		txtExportMap.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (exportMap != null)
			txtExportMap.setText(exportMap);
		
		Button cmdBrowse;
		cmdBrowse = new Button(coExportMap, SWT.NONE);
		cmdBrowse.setText(JCPlugin.getString("ui.common.Browse"));
		cmdBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				DirectoryDialog d = new DirectoryDialog(getShell());
				d.setMessage(JCPlugin.getString("ui.PropPagePackage.exportMap"));
				String dir = d.open();
				if (dir != null)
					txtExportMap.setText(dir);
			}
		});
		coExportMap.setEnabled(exportMap != null); // the text and Browse, as the option does
		
		UIUtil.createDivider(co, 2);
	
		Group grp = new Group(co, SWT.NONE);
		grp.setText(JCPlugin.getString("ui.PropPagePackage.upload"));
		grp.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 2));
		grp.setLayout(new GridLayout(2, false));
		
		optUploadNo = new Button(grp, SWT.RADIO);
		optUploadNo.setText(JCPlugin.getString("ui.PropPagePackage.uploadNo"));
		optUploadNo.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2));
		// Neither radio button is selected when the stored value matches neither constant, and
		// performOk then writes PACKAGE_UPLOAD_DEFAULT back.
		optUploadNo.setSelection(uploadPackage == IJCOPProject.PACKAGE_UPLOAD_NO);
		
		optUploadYes = new Button(grp, SWT.RADIO);
		optUploadYes.setText(JCPlugin.getString("ui.PropPagePackage.uploadYes"));
		optUploadYes.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2));
		optUploadYes.setSelection(uploadPackage == IJCOPProject.PACKAGE_UPLOAD_YES);
		
		UIUtil.createIndent(grp);
		
		final CascadingEnabler cc;
		cc = new CascadingEnabler(grp, SWT.NONE);
		cc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cc.setLayout(UIUtil.gridLayout(2, 0, 0));
		
		lbl = new Label(cc, SWT.NONE);
		lbl.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2));
		lbl.setText(JCPlugin.getString("ui.PropPagePackage.appOrder"));
		
		lstApplets = new Table(cc, SWT.CHECK | SWT.MULTI | SWT.BORDER);
		lstApplets.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH, 1, 3));
		// Rows follow the order returned here; a row is checked unless its applet name appears in
		// the stored exclude list, so checked means included.
		IType[] apps = BuilderUtil.getSortedApplets(jcp, pf, false, null);
		String[] appExcl = jcp.getAppExcludes(pf);
		for (int i = 0; i < apps.length; i++) {
			String app = apps[i].getElementName();
			TableItem item = new TableItem(lstApplets, SWT.NONE);
			item.setText(app);
			item.setImage(imgMan.getJCImage("java_class.gif"));
			item.setChecked( Helpers.indexOf(appExcl, app) < 0 );
		}
		
		final Button butUp = new Button(cc, SWT.NONE);
		butUp.setText(JCPlugin.getString("ui.common.Up"));
		butUp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		butUp.setEnabled(false);
		
		final Button butDown = new Button(cc, SWT.NONE);
		butDown.setText(JCPlugin.getString("ui.common.Down"));
		butDown.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		butDown.setEnabled(false);

		// The applet table and its Up and Down buttons are usable only while the Yes option is
		// selected, both initially and after each click on it.
		cc.setEnabled(optUploadYes.getSelection());
		optUploadYes.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				cc.setEnabled(optUploadYes.getSelection());
			}
		});
		
		final SelectionListener sli;
		// Up is enabled unless the first row or no row is selected, and Down unless the last row
		// or no row is selected. With four rows and row 2 selected, both are enabled; with row 3
		// selected, only Up is.
		sli = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				int idx = lstApplets.getSelectionIndex();
				butUp.setEnabled(idx > 0);
				butDown.setEnabled((idx >= 0) && (idx < lstApplets.getItemCount() - 1));
			}
		};
		lstApplets.addSelectionListener(sli);
		
		// A table row cannot be moved in place, so its text and check state are copied, the row is
		// removed and a new row is inserted one place higher. For example, moving row 2 of four
		// puts it at index 1, and the selection follows it.
		butUp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				int idx = lstApplets.getSelectionIndex();
				if (idx <= 0)
					return;
				
				TableItem item = lstApplets.getItem(idx);
				String app = item.getText();
				boolean checked = item.getChecked();
				
				lstApplets.remove(idx);
				idx--;
				
				item = new TableItem(lstApplets, SWT.NONE, idx);
				item.setText(app);
				item.setChecked(checked);
				item.setImage(imgMan.getJCImage("java_class.gif"));
				
				lstApplets.setSelection(idx);
				// The event argument is never read by this listener, so null is passed only to
				// refresh the enabled state of the buttons for the new selection.
				sli.widgetSelected(null);
			}
		});
		
		butDown.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				int idx = lstApplets.getSelectionIndex();
				// The last row cannot move down; removing it and inserting at idx + 1 would be
				// past the end of the table.
				if ((idx < 0) || (idx >= lstApplets.getItemCount() - 1))
					return;
				
				TableItem item = lstApplets.getItem(idx);
				String app = item.getText();
				boolean checked = item.getChecked();
				
				lstApplets.remove(idx);
				idx++;
				
				item = new TableItem(lstApplets, SWT.NONE, idx);
				item.setText(app);
				item.setChecked(checked);
				item.setImage(imgMan.getJCImage("java_class.gif"));
				
				lstApplets.setSelection(idx);
				sli.widgetSelected(null);
			}
		});
		
		active = true;
		verify();
		return co;
	}
	
	public boolean performOk()
	{
		if (!active)	// the controls were never created
			return true;
		
		// The AID is stored without a further check here; verify keeps the page invalid while the
		// AID field does not hold an acceptable value.
		JCPlugin.getInstance().getAidManager().setPackageAID(project, pkgName, txtAid.getAID());
		try {
			int maj = Integer.parseInt(txtVersionMajor.getText());
			int min = Integer.parseInt(txtVersionMinor.getText());
			JCPlugin.getInstance().getAidManager().setPackageVersion(project, pkgName, maj, min);
		} catch(NumberFormatException e) {
			JCPlugin.log(e);
		}
		
		// The enabled state of the text field is read as the checkbox state; when the option is
		// off, null is stored and any text in the field is discarded.
		jcp.setExportMap( pf, (txtExportMap.isEnabled() ? txtExportMap.getText() : null) );
		
		int upload = 
			optUploadNo.getSelection() ? IJCOPProject.PACKAGE_UPLOAD_NO :
			optUploadYes.getSelection() ? IJCOPProject.PACKAGE_UPLOAD_YES : IJCOPProject.PACKAGE_UPLOAD_DEFAULT;
		jcp.setPackageUpload(pf, upload);
		
		// update app order
		ArrayList appOrder = new ArrayList();
		ArrayList appExcludes = new ArrayList();
		TableItem[] items = lstApplets.getItems();
		for (int i = 0; i < items.length; i++) {
			appOrder.add(items[i].getText());
			if (!items[i].getChecked())
				appExcludes.add(items[i].getText());
		}
			
		String[] arr = new String[appOrder.size()];
		appOrder.toArray(arr);
		jcp.setAppOrder(pf, arr);
		
		arr = new String[appExcludes.size()];
		appExcludes.toArray(arr);
		jcp.setAppExcludes(pf, arr);
		
		// Saving happens after all setters so that the project settings are written once, before
		// the rebuild below runs on them.
		jcp.save();
		
		try {
			// With fork false the work runs in the UI thread, and with cancelable false the user
			// cannot stop it; build errors are logged and do not stop the page from closing.
			new ProgressMonitorDialog(getShell()).run(false, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException
				{
					try {
						// mark the package as changed
						pf.getResource().touch(monitor);
						
						// trigger the converter, since the package settings have changed
						project.build(
							IncrementalProjectBuilder.FULL_BUILD,
							"com.ibm.bluez.jcop.eclipse.ConverterBuilder",
							null, monitor);
					} catch(CoreException e) {
						JCPlugin.log(e);
					}
				}
			});
		} catch(InvocationTargetException e) {
			JCPlugin.log(e);
		} catch(InterruptedException e1) {
		}

		return true;
	}
	
	public void modifyText(ModifyEvent e)
	{
		verify();
	}
	
	private void verify()
	{
		// Only the low eight bits of the field status are compared with STATUS_OK; any other value
		// makes the page invalid with the field's own message.
		if ((txtAid.getStatus() & 0xff) != IAID.STATUS_OK) {
			setValid(false);
			setErrorMessage(txtAid.getErrorMessage());
			return;
		}
		
		IAID newAid = txtAid.getAID();
		// A new AID must be unused by every other package and applet in the project, checked in
		// that order; the first match sets the error.
		if (oldAid == null || !newAid.equals(oldAid)) {
			if (pkgAidMap.containsValue(newAid)) {
				setValid(false);
				setErrorMessage(JCPlugin.getString("ui.common.DupAidPkg"));
				return;
			}
			
			if (appAidMap.containsValue(newAid)) {
				setValid(false);
				setErrorMessage(JCPlugin.getString("ui.common.DupAidApp"));
				return;
			}
		}
		
		int maj;
		int min;
		try {
			maj = Integer.parseInt(txtVersionMajor.getText());
			min = Integer.parseInt(txtVersionMinor.getText());
			// Zero is allowed, but a negative number or text that does not parse in either field
			// gives the same version error.
			if (maj < 0 || min < 0) {
				setValid(false);
				setErrorMessage(JCPlugin.getString("ui.PropPagePackage.verInvalid"));
				return;
			}
		} catch(NumberFormatException e) {
			setValid(false);
			setErrorMessage(JCPlugin.getString("ui.PropPagePackage.verInvalid"));
			return;
		}
		
		// Reached only when the AID and both version fields pass, which clears any earlier error
		// message.
		setValid(true);
		setErrorMessage(null);
		return;
	}
	
	public void dispose()
	{
		super.dispose();
		// Releases the images created through imgMan for the applet rows.
		imgMan.dispose();
	}

}
