/*
 * Adds a SIM tab to a JCOP target's configuration dialog, holding an init-file path with a browse
 * button and a radio choice between two download modes. initializeTabsFrom loads the widgets from
 * a configuration and saveTabsTo writes them back under two attribute keys. When the widgets are
 * disposed, their values are kept in transient fields so that init() restores them the next time
 * the tab is built. Edits ask the parent dialog to refresh its status, and getStatus adds an error
 * when the init file does not exist. getShellEnvironment exports the same two values as
 * environment variables.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.StatusInfo;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.TargetPack;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * AbstractJCOPsim
 *
 * Generic representation of a JCOP SIM card simulation.
 *
 */
public abstract class AbstractJCOPsim extends AbstractJCOP {


  /**
   * Attribute key for the init-file path; getInitFile falls back to the sample file under the
   * resolved JCOP home when the key is absent.
   */
  protected static final String CONF_STRING_SIM_INIT_FILE       = "com.ibm.bluez.jcop.eclipse.targetpack.conf.sim.initFile";
	/**
	 * Attribute key for the download mode; it stores DL_GP or DL_GSM_0348, as written by
	 * saveTabsTo.
	 */
	protected static final String CONF_STRING_SIM_DOWNLOAD 		  = "com.ibm.bluez.jcop.eclipse.targetpack.conf.sim.download";




	private static final String DL_GSM_0348 = "GSM-03.48";
	private static final String DL_GP	= "GlobalPlatform";




	// Transient to remember between dialog invocations
	private String  fSavedInitFile = getDefaultInitFile();
	/**
	 * True means the GSM radio starts selected, so a freshly built tab defaults to the GSM-03.48
	 * mode.
	 */
	private boolean fSavedDlTypeGsm = true;

	/**
	 * Package-private, unlike its sibling widgets; the listeners and getStatus all read it.
	 */
	Text fTxtSimInitFile;
	private Button fOptSimDlGSM;
	private Button fOptSimDlGP;





	protected void contributeTabs(TabFolder parent) {
		// The inherited tabs are built first, so the SIM tab is appended after them.
		super.contributeTabs(parent);	
		
		createSimTab(parent);


		// Must run after createSimTab, because init writes into widgets that exist only once the
		// tab is built.
		init();
	}

  
	private void createSimTab(TabFolder parent) {
		final TabItem ti = new TabItem(parent, SWT.NONE);
		ti.setText(TargetPack.getString("tabs.sim.name"));

		final Composite co = new Composite(parent, SWT.NONE);
		GridLayout ly = new GridLayout(2,false);
		co.setLayout(ly);
		
		Label lbl = new Label(co, SWT.NONE);
		lbl.setText(TargetPack.getString("tabs.sim.initFile"));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan=2;
		lbl.setLayoutData(gd);

		fTxtSimInitFile = new Text(co, SWT.BORDER);
		fTxtSimInitFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Keeps the text when the dialog closes, so a reopened tab shows the last entry even if it
		// was never saved.
		fTxtSimInitFile.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				fSavedInitFile = fTxtSimInitFile.getText();
			}});
		// Each keystroke re-runs validation, which lets getStatus flag a missing file at once.
		fTxtSimInitFile.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) { 
				getParentDialog().updateStatus(AbstractJCOPsim.this);
			}});


		Button cmdBrowse = new Button(co, SWT.NONE);
		cmdBrowse.setText(JCPlugin.getString("ui.common.Browse"));
		cmdBrowse.setLayoutData(new GridData());
		cmdBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			  FileDialog d = new FileDialog(co.getShell(), SWT.OPEN);
				d.setFilterExtensions(new String[] {"*.xml"});
				d.setFilterNames(new String[] {TargetPack.getString("tabs.sim.initFileDesc")} );
				String inFile = d.open();
				// open() returns null when the user cancels, and the field is then left unchanged.
				if (inFile == null) return;
				fTxtSimInitFile.setText(inFile);
			}
		});

// Download Mode
//
		Group grp  = new Group(co, 2);
		grp.setLayout(new RowLayout(SWT.VERTICAL));
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan=2;
		grp.setLayoutData(gd);
		grp.setText(TargetPack.getString("tabs.sim.download"));
		
		fOptSimDlGSM = new Button(grp, SWT.RADIO);
		fOptSimDlGSM.setText(TargetPack.getString("tabs.sim.dl.GSM"));
		// Only the GSM radio's state is saved; the GP choice is always rebuilt as its complement
		// in init().
		fOptSimDlGSM.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				fSavedDlTypeGsm = fOptSimDlGSM.getSelection();
			}});
		fOptSimDlGSM.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { 
				getParentDialog().updateStatus(AbstractJCOPsim.this); 
			}});		
		
		fOptSimDlGP = new Button(grp, SWT.RADIO);
		fOptSimDlGP.setText(TargetPack.getString("tabs.sim.dl.GP"));		
		
		// Tab done
		ti.setControl(co);
	}
	


  //
  // Tab initializations
  //


	private void init() {

	  // Startup initializations 
		fTxtSimInitFile.setText(fSavedInitFile);
	
		// Exactly one radio ends up selected, since the two calls take opposite values.
		fOptSimDlGSM.setSelection(fSavedDlTypeGsm);
		fOptSimDlGP.setSelection(!fSavedDlTypeGsm);
		
  }
	

  public void initializeTabsFrom(IConfiguration configuration) {
  	super.initializeTabsFrom(configuration); 
  	
  	// getDlType yields DL_GSM_0348 when the attribute is missing or cannot be read.
  	String dlType  = getDlType(configuration);
  	
  	fTxtSimInitFile.setText(getInitFile(configuration));
  	// Both radios are cleared first, so a value left from an earlier load cannot leave both
  	// selected. For example, "GlobalPlatform" selects GP, while a missing value or an unrecognised
  	// one such as "foo" selects GSM.
  	fOptSimDlGP.setSelection(false);
  	fOptSimDlGSM.setSelection(false);

		if (DL_GP.equals(dlType)) fOptSimDlGP.setSelection(true);		
		else if (DL_GSM_0348.equals(dlType)) fOptSimDlGSM.setSelection(true);
		else fOptSimDlGSM.setSelection(true);
  	
  }

  public void saveTabsTo(IConfiguration configuration) {
  	super.saveTabsTo(configuration);

		configuration.setAttribute(CONF_STRING_SIM_INIT_FILE, fTxtSimInitFile.getText());

		// Any state other than GP selected is saved as GSM-03.48.
		configuration.setAttribute(CONF_STRING_SIM_DOWNLOAD, fOptSimDlGP.getSelection() ? DL_GP : DL_GSM_0348);
  }


 
  public Map getShellEnvironment(IConfiguration configuration) {
  	// The inherited map is copied into a new HashMap, so the entries added here do not change the
  	// map the superclass returned.
  	Map map = new HashMap(super.getShellEnvironment(configuration));
		  	
  	map.put("SIM_DOWNLOAD", getDlType(configuration));
		String simInitFile = getInitFile(configuration);
  	map.put("SIM_INIT_FILE",simInitFile);
		// Strips the file name to give its folder, so "/a/b/sim.xml" becomes "/a/b".
		map.put("SIM_INIT_FILE_PATH",(new Path(simInitFile)).removeLastSegments(1).toString());
  	
  	return map;
  }


 private String getDefaultInitFile() {
		IPath p = TargetPack.getResolvedJcopHome();
		// If the JCOP home resolves to "/opt/jcop", this gives
		// "/opt/jcop/targets/shared/sim/samples/sim.xml" in the platform's separator form.
		return p.append("targets/shared/sim/samples").append("sim").addFileExtension("xml").toOSString();
	}
	
	/**
	 * If reading the attribute fails, the exception is logged and the default path is returned
	 * instead of propagating.
	 */
	private String getInitFile(IConfiguration configuration) {
		String initFile=getDefaultInitFile();
		try {
			initFile=configuration.getAttribute(CONF_STRING_SIM_INIT_FILE,initFile);
		} catch (CoreException e) {
			JCPlugin.log(e);
		}
		return initFile;
	}

	/**
	 * Same fallback as getInitFile: the error is logged and GSM-03.48 is returned.
	 */
	private String getDlType(IConfiguration configuration) {
		String dlType=DL_GSM_0348;
		try {
			dlType=configuration.getAttribute(CONF_STRING_SIM_DOWNLOAD,dlType);
		} catch (CoreException e) {
			JCPlugin.log(e);
		}
		return dlType;
	}
 

  /**
   * Fixed commands that ignore the configuration.
   */
  public String[] getDefaultScriptCommands(IConfiguration configuration) {
    return new String[] {
        "/register SWIM A0000000090001FFFFFFFF89 com.ibm.jc.tools.SWIMPlugin",
        "sim-simul-capfile-autoinstall",
    };
  }


	public IStatus getStatus() {
		IStatus status=super.getStatus();
		// A null status from the superclass is passed through unchanged.
		if (status==null)
			return null;
		// The file is checked only when the inherited status is OK, so an error from the
		// superclass takes precedence over the missing-file error.
		if (status.isOK())
			if (!(new File(fTxtSimInitFile.getText()).isFile())) {
				status=new StatusInfo(IStatus.ERROR,
									MessageFormat.format(JCPlugin.getString("ui.common.fileDNE"),
											 new String[] {fTxtSimInitFile.getText()}));
			}
		return status;
	}
  
  /**
   * Simulation KeySet
   */
  public String[] getKeyset(IConfiguration configuration) {
    // Returns three fixed keyset entries and ignores the configuration.
    return new String[] {
        "1/3/DES-ECB/0123456789ABCDEF0123456789ABCDEF", 
        "1/1/DES-ECB/0123456789ABCDEF0123456789ABCDEF", 
        "1/2/DES-ECB/0123456789ABCDEF0123456789ABCDEF"  	
    };
  }

  /**
   * Always 1, whatever the configuration.
   */
  public int getInitUpdateSet(IConfiguration configuration) {
    return 1;
  }
}
