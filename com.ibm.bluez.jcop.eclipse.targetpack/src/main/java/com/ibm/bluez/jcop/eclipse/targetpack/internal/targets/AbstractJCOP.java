/*
 * Defines a base debug target that starts a jcop executable from a per-target directory under the
 * resolved JCOP home, and contributes General and custom-mask tabs that edit the settings it later
 * reads. Settings pass through an IConfiguration: initializeTabsFrom loads them into widgets,
 * saveTabsTo writes them back, and startVM and getShellEnvironment read the same keys again to
 * build the command line and the environment. The mask-package list lives in MaskPackageEntryList,
 * which both feeds the table viewer and tracks whether every stored project|package entry still
 * resolves, while PackageEntryLabelProvider draws those entries. Dispose listeners copy widget
 * state into saved fields so that init() can restore it when the tabs are created again.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.Configuration;
import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.launching.UniversalConfigurationAdapter;
import com.ibm.bluez.jcop.eclipse.internal.ui.StatusInfo;
import com.ibm.bluez.jcop.eclipse.targetpack.AbstractJDWPTarget;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.Romizer;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.TargetPack;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.TwoPaneElementSelector;

/**
 * Subclasses supply getJCOPToken, getCompatibleLibs and getMachineType; the first two are called
 * while this class's own fields are being initialized.
 */
public abstract class AbstractJCOP extends AbstractJDWPTarget {

    /**
     * Key for the combo's selection index into EEPROM_SIZE_ARGS; a stored value outside the array
     * range falls back to index 0 whenever it is read.
     */
    protected static final String CONF_INT_EEPROM_SIZE =
            "com.ibm.bluez.jcop.eclipse.targetpack.conf.eepromSize";
    /**
     * Key for the slow-speed flag; when it is true, startVM adds -s to the command line.
     */
    protected static final String CONF_BOOLEAN_SLOW_SPEED =
            "com.ibm.bluez.jcop.eclipse.targetpack.conf.slowSpeed";
    
    /**
     * Key for the code coverage checkbox; startVM honours it only in debug mode, and only when the
     * launch names a shell project.
     */
    protected static final String CONF_BOOLEAN_PROFILING =
            "com.ibm.bluez.jcop.eclipse.targetpack.conf.profiling";
    
    /**
     * Prefix under which Configuration.cmdsToConfig stores the project|package strings of the mask
     * list, and from which configToCmds reads them back.
     */
    protected static final String CONF_PREFIX_MASK_PACKAGES =
    		"com.ibm.bluez.jcop.eclipse.targetpack.conf.maskPackages.";
    
    /**
     * Launch attribute that startVM sets to the portable string form of the directory it passed
     * with -coco.
     */
    public static final String LAUNCH_ATTR_COCO_PATH =
            "com.ibm.bluez.jcop.eclipse.targetpack.launch.cocoPath";
    
    /**
     * Combo labels whose order must match EEPROM_SIZE_ARGS, because the combo's selection index is
     * what gets stored and later indexes that array; index 0, labelled 16kb, yields -eeprom=4.
     */
    private static final String[] eepromSizes = {
        "16kb EEPROM",
        " 8kb EEPROM",
        "32kb EEPROM"
    };
    /**
     * Values appended after -eeprom= in startVM, chosen by the stored combo index.
     */
    protected static final String[] EEPROM_SIZE_ARGS = {
        "4",
        "3",
        "5"
    };
    /**
     * Defaults used when reading a configuration fails and as the initial saved widget state.
     */
    private static final boolean DEFAULT_SLOW_SPEED = false;
    private static final boolean DEFAULT_CODE_COVERAGE = false;
    private static final boolean DEFAULT_JCDWP_VERBOSE = false; 
    public AbstractJCOP()
    {
        super();
    }

    /**
     * Default combo index, used when nothing is stored, when the stored index is out of range, or
     * when reading it fails.
     */
    private static final int DEFAULT_EEPROM_SIZE_IDX = 0;

    /**
     * Snapshots of widget state taken by the dispose listeners, so that init() can put them into
     * freshly created controls; they start at the defaults.
     */
    private boolean savedSlowSpeed = DEFAULT_SLOW_SPEED;
    private boolean savedCodeCoverage = DEFAULT_CODE_COVERAGE;
    private boolean savedJcdwpVerbose = DEFAULT_JCDWP_VERBOSE;
    private int savedEepromSizeIdx = DEFAULT_EEPROM_SIZE_IDX;
    /**
     * Stays empty until the mask table is disposed for the first time.
     */
    private PackageEntry[] savedMaskPackages = new PackageEntry[0];
    
    // controls:
    private Button chkSlowSpeed;
    private Button chkCodeCoverage;
    private Button chkJcdwpVerbose;
    private Combo cmbEepromSize;
    /**
     * Table of mask packages; modelMaskPackages registers itself as its content provider.
     */
    TableViewer lstMaskPackages;
    Button cmdAdd;
    private Button cmdRemove;

    /**
     * Created at the end of createROMTab; initializeTabsFrom, saveTabsTo, update and init all
     * dereference it, so they require the tabs to exist first.
     */
    MaskPackageEntryList modelMaskPackages;
    
    // Status info
	private IStatus fStatus = new StatusInfo();
	
	/**
	 * Both calls run during construction of this class, before any subclass field initializer or
	 * constructor body, so implementations must return their values without relying on subclass
	 * instance state.
	 */
	private final String JCOP_ID = getJCOPToken();
	private final String[] COMPATIBLE_LIBS = getCompatibleLibs();
	/**
	 * Key for the verbose JCDWP flag, loaded into and saved from the hidden checkbox.
	 */
	private static final String CONF_BOOLEAN_JCDWP_VERBOSE =
			"com.ibm.bluez.jcop.eclipse.targetpack.internal.conf.jcdwp_verbose";
	protected abstract String getJCOPToken();
	protected abstract String[] getCompatibleLibs();
	
    /**
     * Linear search using String.equals, so only an exact, case-sensitive match returns true, and
     * a null apiID returns false.
     */
    public boolean isCompatible(String apiID)
    {
    	for(int i=0; i<COMPATIBLE_LIBS.length; i++)
        	if(COMPATIBLE_LIBS[i].equals(apiID)) return true;
        return false;
    }
    
    public abstract String  getMachineType();

    /**
     * Returned by getKeyset for every configuration, whatever the argument.
     */
    protected static final String[] JCOP_DEFAULT_KEYSET = {
    	"255/1/DES-ECB/404142434445464748494a4b4c4d4e4f",
    	"255/2/DES-ECB/404142434445464748494a4b4c4d4e4f",
    	"255/3/DES-ECB/404142434445464748494a4b4c4d4e4f",
    	
    	"1/1/DES-ECB/707172737475767778797a7b7c7d7e7f",
    	"1/2/DES-ECB/606162636465666768696a6b6c6d6e6f",
    	"1/3/DES-ECB/505152535455565758595a5b5c5d5e5f",
    };
    
    /**
     * Returned by getDefaultScriptCommands for every configuration.
     */
    protected static final String[] JCOP_DEFAULT_SCRIPTCMDS = {
    	"capfile-autoinstall",
    };
    /**
     * Returned by getInitUpdateSet for every configuration.
     */
    protected static final int JCOP_DEFAULT_IUSET = 0x00ff;
	/**
	 * Reads the settings with defaults, then assembles the command line in a fixed order
	 * (executable, debug options, -s, -eeprom, custom mask), building the custom mask first when
	 * one is set, and wraps the started OS process for the debug framework. With default settings
	 * in run mode the command is just the executable followed by -eeprom=4.
	 */
	protected IProcess startVM(String mode, int port, ILaunch launch,
            ILaunchConfiguration launchConfig, IProgressMonitor monitor)
            throws CoreException
    {
        int i;
        // Parse the configuration
        boolean slowSpeed = DEFAULT_SLOW_SPEED;
        boolean codeCoverage = DEFAULT_CODE_COVERAGE;
        boolean jcdwpVerbose = DEFAULT_JCDWP_VERBOSE;
        String eepromSize = EEPROM_SIZE_ARGS[DEFAULT_EEPROM_SIZE_IDX];
        try
        {
            slowSpeed = launchConfig.getAttribute(CONF_BOOLEAN_SLOW_SPEED,
                    slowSpeed);
        }
        catch (CoreException e)
        {
            TargetPack.log(e);
        }
        try
        {
            codeCoverage = launchConfig.getAttribute(CONF_BOOLEAN_PROFILING,
                    codeCoverage);
        }
        catch (CoreException e)
        {
            TargetPack.log(e);
        }
        try
        {
            int idx = launchConfig.getAttribute(CONF_INT_EEPROM_SIZE,
                    DEFAULT_EEPROM_SIZE_IDX);
            // Guards against stale or hand-edited configurations: with three sizes, a stored 7 or
            // -1 becomes index 0.
            if (idx < 0 || idx >= EEPROM_SIZE_ARGS.length)
                idx = DEFAULT_EEPROM_SIZE_IDX;
            eepromSize = EEPROM_SIZE_ARGS[idx];
        }
        catch (CoreException e)
        {
            TargetPack.log(e);
        }
        // Generate command line arguments
        ArrayList al = new ArrayList();
        // 1. Exe & options
        IPath base = getBasePath();
        // For example, with base H/targets/<os>/<token> the executable is
        // H/targets/<os>/<token>/jcop.exe.
        al.add(base.append("jcop").addFileExtension("exe").toOSString());
        if (mode.equals(ILaunchManager.DEBUG_MODE))
        {
            // For example, port 5000 with base B gives "-jcdwp:port=5000,rompath=B,infopath=B".
            al.add("-jcdwp:port=" + port + ",rompath=" +
                    base.toOSString() + ",infopath=" + base.toOSString());
            // Coverage is nested inside the debug branch, so a run-mode launch never passes -coco
            // even when profiling is checked.
            if (codeCoverage)
            {
                IPath path = null;
                String s = null;
                try
                {
                    // The shell project attribute defaults to null when absent, which skips
                    // coverage entirely.
                    s = launchConfig.getAttribute(
                            "com.ibm.bluez.jcop.eclipse.lc.shell.project", s);
                }
                catch (CoreException e)
                {
                    TargetPack.log(e);
                }
                if (s != null)
                {
                    // getCocoPath returns null when the project has no location, in which case
                    // neither the -coco argument nor the launch attribute is added.
                    path = getCocoPath(ResourcesPlugin.getWorkspace().getRoot()
                            .getProject(s));
                    if (path != null)
                    {
                        al.add("-coco=" +
                                path.toOSString());
                        // Save coco path to the launch
                        launch.setAttribute(LAUNCH_ATTR_COCO_PATH, path.toString());
                    }
                }
            }
        }
        // 2. Slow speed?
        if (slowSpeed)
            al.add("-s");
        // 3. EEPROM size
        al.add("-eeprom=" + eepromSize);
        // 4. Custom Mask?
        MaskPackageEntryList maskPkgs = new MaskPackageEntryList(null);
        // A viewer-less list is read through the launch configuration adapter; a stored entry
        // without the separator throws IllegalArgumentException out of startVM.
        maskPkgs.initFrom(new UniversalConfigurationAdapter(launchConfig));
        if (maskPkgs.size() > 0)
        {
            // An entry whose project or package no longer resolves aborts the launch before any
            // mask is built, since its fragment would be null.
            if (!maskPkgs.isValid())
            {
            	throw new CoreException(new Status(
            			IStatus.ERROR,
            			TargetPack.getPluginId(),
                        0,
                        TargetPack.getString("target.customMask.error"),
                        null)); //$NON-NLS-1$
            }
            PackageEntry[] list = maskPkgs.getList();
            IPackageFragment[] fragments = new IPackageFragment[list.length];
            for(i=0; i<list.length; i++)
                fragments[i] = list[i].getFragment();
            // The mask is built into a .mask folder under the builder output directory recorded on
            // the launch.
            IPath maskOut = new Path(launch
                    .getAttribute("com.ibm.bluez.jcop.eclipse.launch.builderOut")).append(".mask"); 
            Romizer.buildCustomMask(this, fragments, maskOut, monitor);
            // -rom is followed by every .key file found in that folder, in listFiles order, which
            // the platform does not define.
            al.add("-rom");
            File[] fa = maskOut.toFile().listFiles(new FileFilter()
            {
                /* (non-Javadoc)
                 * @see java.io.FileFilter#accept(java.io.File)
                 */
                public boolean accept(File pathname)
                {
                    return pathname.getAbsolutePath().endsWith(".key");
                }
            });
            for(i=0; i<fa.length; i++)
            {
                al.add(fa[i].getAbsolutePath());
            }
        }
        String[] cmdLine = new String[al.size()];
        al.toArray(cmdLine);
        try
        {
            // The array form of exec passes each element as its own argument, so paths containing
            // spaces are not split.
            Process p = Runtime.getRuntime().exec(cmdLine);
            IProcess ip = DebugPlugin.newProcess(launch, p, getName());
            // Stored as one space-joined string, so arguments that contain spaces cannot be told
            // apart in it.
            ip.setAttribute(IProcess.ATTR_CMDLINE, BuilderUtil.join(" ", cmdLine)); //$NON-NLS-1$
            return ip;
        }
        catch (IOException e)
        {
            // An IOException, for example from a missing executable, becomes a CoreException so
            // the launch fails with an error status.
            throw new CoreException(new Status(IStatus.ERROR, getName(), 0,
                    "VM launch failed", //$NON-NLS-1$
                    e));
        }
    }

    /**
     * Resolves to <JCOP home>/targets/<os>/<token>, e.g. H/targets/win32/T for home H, OS win32
     * and token T; both startVM and getMaskPath depend on it.
     */
    protected IPath getBasePath() throws CoreException
    {

        IPath path = TargetPack.getResolvedJcopHome();
        if(path == null)
            throw new CoreException(new Status(IStatus.ERROR, TargetPack
                    .getPluginId(), 0, "JCOP_HOME is not defined!", null));
        return path.append("targets").append(Platform.getOS())
                .append(JCOP_ID);
    }

    /**
     * Order matters: both tabs must create their widgets and modelMaskPackages before init()
     * restores the saved values into them.
     */
    protected void contributeTabs(TabFolder parent)
    {
        createGeneralTab(parent);
        createROMTab(parent);
        init();
    }

    /**
     * Loads each setting into its widget, falling back to defaults on failure, then replaces the
     * mask list and refreshes the status; contributeTabs must have run first because every widget
     * is dereferenced.
     */
    public void initializeTabsFrom(IConfiguration configuration)
    {
        boolean b = DEFAULT_SLOW_SPEED;
        try
        {
            b = configuration.getAttribute(CONF_BOOLEAN_SLOW_SPEED, b);
        }
        catch (CoreException e)
        {
            TargetPack.log(e);
        }
        chkSlowSpeed.setSelection(b);

        b = DEFAULT_CODE_COVERAGE;
        try
        {
            b = configuration.getAttribute(CONF_BOOLEAN_PROFILING, b);
        }
        catch (CoreException e)
        {
            TargetPack.log(e);
        }
        chkCodeCoverage.setSelection(b);
        
        b = DEFAULT_JCDWP_VERBOSE;
        try
        {
            b = configuration.getAttribute(CONF_BOOLEAN_JCDWP_VERBOSE, b);
        }
        catch (CoreException e)
        {
            TargetPack.log(e);
        }
        chkJcdwpVerbose.setSelection(b);
        
        int idx = DEFAULT_EEPROM_SIZE_IDX;
        try
        {
            idx = configuration.getAttribute(CONF_INT_EEPROM_SIZE, idx);
            // Same range guard as startVM, so the combo never receives an index outside its three
            // items.
            if (idx < 0 || idx >= EEPROM_SIZE_ARGS.length)
                idx = DEFAULT_EEPROM_SIZE_IDX;
        }
        catch (CoreException e)
        {
            TargetPack.log(e);
        }
        cmbEepromSize.select(idx);

        // Replaces the whole list, so entries from an earlier configuration are dropped;
        // unresolved entries remain listed with an error tag.
        modelMaskPackages.initFrom(configuration);
        
        update();
    }

    /**
     * The status depends only on mask validity: one unresolved package gives the custom-mask
     * error, while the checkboxes and the combo trigger this refresh but cannot cause an error
     * themselves.
     */
    final void update()
    {
        // Update status line
        if(!modelMaskPackages.isValid()) setErrorMessage(TargetPack.getString("target.customMask.error"), IStatus.ERROR);
        else setErrorMessage(null, IStatus.OK);
    }

	/**
	 * Replaces the status object and asks the parent dialog to query getStatus again, so the
	 * target must already be attached to a dialog.
	 */
	private void setErrorMessage(String message, int type) {
		fStatus = new StatusInfo(type, message);
		getParentDialog().updateStatus(this);
	}

	public IStatus getStatus() {
		return fStatus;
	}

    /**
     * Writes the live widget values; the combo index is stored rather than its label, so
     * reordering eepromSizes would change the meaning of saved configurations.
     */
    public void saveTabsTo(IConfiguration configuration)
    {
        configuration.setAttribute(CONF_BOOLEAN_SLOW_SPEED, chkSlowSpeed
                .getSelection());
        configuration.setAttribute(CONF_BOOLEAN_PROFILING, chkCodeCoverage
                .getSelection());
        configuration.setAttribute(CONF_BOOLEAN_JCDWP_VERBOSE, chkJcdwpVerbose
                .getSelection());
        configuration.setAttribute(CONF_INT_EEPROM_SIZE, cmbEepromSize
                .getSelectionIndex());
        modelMaskPackages.commitTo(configuration);
    }

    /**
     * The keyset, init-update set and default script commands are constants and ignore the
     * configuration argument.
     */
    public String[] getKeyset(IConfiguration configuration)
    {
    	return JCOP_DEFAULT_KEYSET;
    }

	public int getInitUpdateSet(IConfiguration configuration) {
		return JCOP_DEFAULT_IUSET;
	}

    /**
     * Mask files are looked up in the same target directory as the executable.
     */
    public IPath getMaskPath() throws CoreException
    {
        return getBasePath();
    }

	/**
	 * Unlike getBasePath, this returns null instead of throwing when JCOP home is unresolved, and
	 * the path is the same for every target.
	 */
	public IPath getScriptPath(IConfiguration configuration) {
        
		IPath path = TargetPack.getResolvedJcopHome();
		if(path == null) return null;
		return path.append("scripts");
	}

	public String[] getDefaultScriptCommands(IConfiguration configuration) {
		return JCOP_DEFAULT_SCRIPTCMDS;
	}

	/**
	 * Builds the General tab with two visible checkboxes, the verbose checkbox and the EEPROM
	 * combo; every control reruns update on change and copies its state into a saved field when
	 * disposed.
	 */
	private void createGeneralTab(TabFolder parent)
    {
        TabItem ti = new TabItem(parent, SWT.NONE);
        ti.setText(TargetPack.getString("target.general"));
        Composite co = new Composite(parent, SWT.NONE);
        GridLayout ly = new GridLayout(1, true);
        co.setLayout(ly);
        chkSlowSpeed = new Button(co, SWT.CHECK);
        chkSlowSpeed.setText(TargetPack.getString("target.general.slowSpeed"));
        chkSlowSpeed.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        chkSlowSpeed.addSelectionListener(new SelectionAdapter() {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetSelected(SelectionEvent e)
            {
                update();
            }
        });
        chkSlowSpeed.addDisposeListener(new DisposeListener() {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
             */
            public void widgetDisposed(DisposeEvent e)
            {
                // Runs when the control is torn down, keeping the last selection for init() on the
                // next contributeTabs.
                savedSlowSpeed = chkSlowSpeed.getSelection();
            }
        });
        chkCodeCoverage = new Button(co, SWT.CHECK);
        chkCodeCoverage.setText(TargetPack.getString("target.general.profiling"));
        chkCodeCoverage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        chkCodeCoverage.addSelectionListener(new SelectionAdapter() {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetSelected(SelectionEvent e)
            {
                update();
            }
        });
        chkCodeCoverage.addDisposeListener(new DisposeListener() {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
             */
            public void widgetDisposed(DisposeEvent e)
            {
                savedCodeCoverage = chkCodeCoverage.getSelection();
            }
        });
        
        // Checkbox for verbose JCDWP trace output (kept hidden and disabled)
        chkJcdwpVerbose = new Button(co, SWT.CHECK);
        chkJcdwpVerbose.setText(TargetPack.getString("target.internal.jcdwpVerbose"));
        chkJcdwpVerbose.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        chkJcdwpVerbose.addSelectionListener(new SelectionAdapter() {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetSelected(SelectionEvent e)
            {
                update();
            }
        });
        chkJcdwpVerbose.addDisposeListener(new DisposeListener() {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
             */
            public void widgetDisposed(DisposeEvent e)
            {
            	savedJcdwpVerbose = chkJcdwpVerbose.getSelection();
            }
        });
        chkJcdwpVerbose.setVisible(false);
        chkJcdwpVerbose.setEnabled(false);
        
        // READ_ONLY limits the combo to the listed sizes; if nothing were selected, saveTabsTo
        // would store -1, which is read back as index 0.
        cmbEepromSize = new Combo(co, SWT.READ_ONLY);
        cmbEepromSize.setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL));
        cmbEepromSize.setItems(eepromSizes);
        cmbEepromSize.addSelectionListener(new SelectionAdapter() {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetSelected(SelectionEvent e)
            {
                update();
            }
        });
        cmbEepromSize.addDisposeListener(new DisposeListener() {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
             */
            public void widgetDisposed(DisposeEvent e)
            {
                savedEepromSizeIdx = cmbEepromSize.getSelectionIndex();
            }
        });
        // Disposing the tab item clears the status and notifies the dialog, so getStatus returns
        // null until update runs again.
        ti.addDisposeListener(new DisposeListener() {

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
             */
            public void widgetDisposed(DisposeEvent e) {
           		fStatus = null;
                getParentDialog().updateStatus(AbstractJCOP.this);
            }
        });
        ti.setControl(co);
    }

    /**
     * Builds the mask tab as a two-column grid: the label spans both columns, the package table
     * spans two rows on the left, and Add and Remove stack on the right.
     */
    private void createROMTab(TabFolder parent)
    {
        TabItem ti = new TabItem(parent, SWT.NONE);
        ti.setText(TargetPack.getString("target.customMask"));
        Composite co = new Composite(parent, SWT.NONE);
        GridLayout ly = new GridLayout(2, false);
        co.setLayout(ly);

        // Description label
        Label lbl = new Label(co, SWT.NONE);
        lbl.setText(TargetPack.getString("target.customMask.label"));
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.horizontalSpan = 2;
        lbl.setLayoutData(gd);
        
        // Packages
        lstMaskPackages = new TableViewer(co);
        // STYLE_BOTH shows a valid entry as package name followed by the project name in
        // parentheses.
        lstMaskPackages.setLabelProvider(
                new AbstractJCOP.PackageEntryLabelProvider(
                		AbstractJCOP.PackageEntryLabelProvider.STYLE_BOTH));
        gd = new GridData(GridData.FILL_BOTH);
        gd.verticalSpan = 2;
        lstMaskPackages.getTable().setLayoutData(gd);
        lstMaskPackages.getTable().addDisposeListener(new DisposeListener() {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
             */
            public void widgetDisposed(DisposeEvent e)
            {
                // getList returns a fresh array, so later edits to the model do not alter this
                // snapshot.
                savedMaskPackages = modelMaskPackages.getList();
            }
        });

        // Add
        cmdAdd = new Button(co, SWT.NONE);
        cmdAdd.setText(JCPlugin.getString("ui.common.Add"));
        cmdAdd.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_BEGINNING));
        cmdAdd.addSelectionListener(new SelectionAdapter() {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetSelected(SelectionEvent e)
            {
                // The selector labels elements by package and qualifiers by project, and is
                // offered only workspace packages not already in the model.
                TwoPaneElementSelector tpes = new TwoPaneElementSelector(cmdAdd
                        .getShell(), new PackageEntryLabelProvider(
                        PackageEntryLabelProvider.STYLE_PACKAGE),
                        new PackageEntryLabelProvider(
                                PackageEntryLabelProvider.STYLE_PROJECT));
                tpes.setElements(modelMaskPackages.getFromWorkspace(true));
                tpes.setTitle(JCPlugin.getString("ui.common.Browse"));
                tpes.setMessage(TargetPack.getString("target.customMask.selectPackages"));
                tpes.open();
                Object[] ans = tpes.getResult();
                // getResult is null when the dialog is cancelled; the chosen entries come from the
                // workspace, so adding them keeps the list's validity unchanged.
                if (ans != null)
                {
                    for (int i = 0; i < ans.length; i++)
                        modelMaskPackages.add((PackageEntry) ans[i]);
                }
                update();
            }
        });
        
        // Remove
        cmdRemove = new Button(co, SWT.NONE);
        cmdRemove.setText(JCPlugin.getString("ui.common.Remove"));
        cmdRemove.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_BEGINNING));
        cmdRemove.addSelectionListener(new SelectionAdapter() {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetSelected(SelectionEvent e)
            {
                // Removes every selected entry; remove recomputes validity, so deleting the last
                // broken entry clears the error status.
                Object[] ans = 
                	((IStructuredSelection) lstMaskPackages.getSelection()).toArray();
                for(int i=0; i<ans.length; i++)
                    modelMaskPackages.remove((PackageEntry)ans[i]);
                update();
            }
        });
        
        // The model registers itself as the table's content provider here, so it must be created
        // after the table.
        modelMaskPackages = new MaskPackageEntryList(lstMaskPackages);
        ti.setControl(co);
    }

    /**
     * Restores the snapshots taken when the controls were last disposed, or the defaults the first
     * time.
     */
    private void init()
    {
        chkSlowSpeed.setSelection(savedSlowSpeed);
        chkCodeCoverage.setSelection(savedCodeCoverage);
        chkJcdwpVerbose.setSelection(savedJcdwpVerbose);
        cmbEepromSize.select(savedEepromSizeIdx);
        modelMaskPackages.initFrom(savedMaskPackages);
    }

    /**
     * A single mask package identified by rep, the project name and package name joined by SEP;
     * equality and hashing use only rep, so a resolved and an unresolved entry for the same pair
     * are equal.
     */
    private static class PackageEntry
    {
        private static final char SEP = '|';

        private String rep;

        private String niceRep;

        private IProject project;

        private IPackageFragment fragment;

        private boolean valid;

        /**
         * Used for packages found in the workspace, so the entry is valid from the start; project
         * and fragment must be non-null because their names are read at once.
         */
        public PackageEntry(IProject project, IPackageFragment fragment)
        {
            super();
            this.project = project;
            this.fragment = fragment;
            valid = true;
            rep = project.getName() + SEP +
                    fragment.getElementName();
            niceRep = fragment.getElementName() + " ("
                    + project.getName() + ")";
        }

        /**
         * Splits a stored string at the first SEP: "p1|a.b" gives project p1, package a.b and
         * display text "a.b (p1)".
         */
        public PackageEntry(String representation)
        {
            super();
            int idx = representation.indexOf(SEP);
            if (idx == -1)
                throw new IllegalArgumentException(
                        "Invalid PackageEntry: " + representation);
            this.rep = representation;
            String prj = rep.substring(0, idx);
            String pkg = rep.substring(idx + 1);
            niceRep = pkg + " (" + prj + ")";
            // Valid only if the project exists, is accessible, has the JCOP nature and contains a
            // fragment with exactly that name; otherwise rep is kept so the entry can still be
            // shown with an error and saved back unchanged.
            IResource resource = ResourcesPlugin.getWorkspace().getRoot()
                    .findMember(prj);
            if (resource == null || resource.getType() != IResource.PROJECT
                    || !((IProject) resource).isAccessible())
            {
                project = null;
                fragment = null;
                valid = false;
            }
            else
            {
                this.project = (IProject) resource;
                this.fragment = null;
                if (JCNature.isJcopProject(project))
                {
                    IJavaProject jp = JavaCore.create(project);
                    IPackageFragment[] pfs = null;
                    try
                    {
                        pfs = jp.getPackageFragments();
                    }
                    catch (JavaModelException e)
                    {
                        // A Java model failure is logged and treated as no packages, which leaves
                        // the entry invalid.
                        JCPlugin.log(e);
                        pfs = new IPackageFragment[0];
                    }
                    // Takes the first fragment whose name matches, since several package roots may
                    // hold fragments with the same name.
                    for (int i = 0; i < pfs.length; i++)
                        if (pfs[i].getElementName().equals(pkg))
                        {
                            this.fragment = pfs[i];
                            break;
                        }
                }
                valid = fragment != null;
            }
        }

        public IPackageFragment getFragment()
        {
            return this.fragment;
        }

        public IProject getProject()
        {
            return project;
        }

        public boolean isValid()
        {
            return valid;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj instanceof PackageEntry
                    && ((PackageEntry) obj).rep.equals(rep))
                return true;
            return false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        public int hashCode()
        {
            return rep.hashCode();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            // niceRep exists even for unresolved entries, which the label provider uses for the
            // error text.
            return niceRep;
        }
    }

    /**
     * Holds the mask entries in insertion order and, when given a viewer, mirrors each change into
     * it and serves as its content provider; valid stays true only while every entry has resolved.
     * With a null viewer it is a plain model, as used by startVM and getShellEnvironment.
     */
    private static class MaskPackageEntryList
    implements IStructuredContentProvider
    {
        private ArrayList list;

        private TableViewer viewer;
        
        private boolean valid;

        public MaskPackageEntryList(TableViewer tableViewer)
        {
            super();
            this.viewer = tableViewer;
            list = new ArrayList();
            if (viewer != null) viewer.setContentProvider(this);
            valid = true;
        }

        public void dispose()
        {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }

        /**
         * Duplicates are not checked; adding can only keep or lower validity, so combining the
         * flags with AND is enough.
         */
        public void add(PackageEntry entry)
        {
            list.add(entry);
            if (viewer != null)
                viewer.add(entry);
            valid = valid && entry.isValid();
        }

        /**
         * Rescans every entry, since removing one invalid entry may still leave another behind.
         */
        private void refreshValidity()
        {
            Iterator it = list.iterator();
            while (it.hasNext())
            {
                PackageEntry pe = (PackageEntry) it.next();
                if (!pe.isValid())
                {
                    valid = false;
                    return;
                }
            }
            valid = true;
        }

        /**
         * List.remove drops only the first entry equal by rep.
         */
        public void remove(PackageEntry entry)
        {
            list.remove(entry);
            if (viewer != null)
                viewer.remove(entry);
            refreshValidity();
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
         */
        public Object[] getElements(Object inputElement)
        {
            return getList();
        }
        
        public PackageEntry[] getList()
        {
            PackageEntry[] ans = new PackageEntry[list.size()];
            list.toArray(ans);
            return ans;
        }

        /**
         * Removes the elements from the viewer before clearing the list, because the viewer needs
         * the same objects; an empty list counts as valid.
         */
        private void removeAll()
        {
            if (viewer != null)
                viewer.remove(list.toArray());
            list.clear();
            valid = true;
        }

        /**
         * Used by init() with the snapshot taken at dispose time.
         */
        public void initFrom(PackageEntry[] entries)
        {
            removeAll();
            for (int i = 0; i < entries.length; i++)
                add(entries[i]);
        }

        /**
         * Rebuilds the list from the prefixed configuration keys; an empty configuration gives an
         * empty, valid list, and a stored string without the separator throws
         * IllegalArgumentException.
         */
        public void initFrom(IConfiguration configuration)
        {
            removeAll();
            String[] pkgs = Configuration.configToCmds(configuration,
                    CONF_PREFIX_MASK_PACKAGES);
            for (int i = 0; i < pkgs.length; i++)
            {
                add(new PackageEntry(pkgs[i]));
            }
        }

        /**
         * Creates an entry for every source package of every accessible JCOP project; with
         * excludeOwn, each entry already in the model removes its first equal match from the
         * result, so the Add dialog offers only packages not yet chosen.
         */
        public PackageEntry[] getFromWorkspace(boolean excludeOwn)
        {
            ArrayList ans = new ArrayList();
            // Go through all the projects
            IProject[] prjs = ResourcesPlugin.getWorkspace().getRoot()
                    .getProjects();
            for (int i = 0; i < prjs.length; i++)
            {
                IProject prj = prjs[i];
                if (prj.isAccessible() && JCNature.isJcopProject(prj))
                {
                    // Scan packages
                    IPackageFragment[] pfs = BuilderUtil.getSourcePackages(prj);
                    for (int j = 0; j < pfs.length; j++)
                    {
                        IPackageFragment pf = pfs[j];
                        ans.add(new PackageEntry(prj, pf));
                    }
                }
            }
            // Exclude these which are active
            if (excludeOwn)
            {
                Iterator it = list.iterator();
                while (it.hasNext())
                {
                    int idx = ans.indexOf(it.next());
                    if (idx != -1)
                        ans.remove(idx);
                }
            }
            PackageEntry[] entries = new PackageEntry[ans.size()];
            ans.toArray(entries);
            return entries;
        }

        /**
         * Uses rep rather than the display text, so unresolved entries are written back exactly as
         * they were read.
         */
        private String[] getRepList()
        {
            String[] ans = new String[list.size()];
            for (int i = 0; i < ans.length; i++)
                ans[i] = ((PackageEntry) list.get(i)).rep;
            return ans;
        }

        public void commitTo(IConfiguration configuration)
        {
            Configuration.cmdsToConfig(getRepList(), configuration,
                    CONF_PREFIX_MASK_PACKAGES);
        }

        public boolean isValid()
        {
            return valid;
        }

        public int size()
        {
            return list.size();
        }

    }

    /**
     * Produces labels and icons for PackageEntry values in one of three styles; images are created
     * lazily, one set per provider instance, and freed in dispose.
     */
    private static class PackageEntryLabelProvider extends LabelProvider
    {
        public static final int STYLE_PACKAGE = 1;

        public static final int STYLE_PROJECT = 2;
        
        private static final int STYLE_BOTH = 3;

        private int style;

        private Image imgProject;

        private Image imgPackage;

        private Image imgPackageError;

        public PackageEntryLabelProvider(int style)
        {
            super();
            imgProject = null;
            imgPackage = null;
            imgPackageError = null;
            this.style = style;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
         */
        public void dispose()
        {
            if (imgProject != null)
            {
                imgProject.dispose();
                imgProject = null;
            }
            if (imgPackage != null)
            {
                imgPackage.dispose();
                imgPackage = null;
            }
            if (imgPackageError != null)
            {
                imgPackageError.dispose();
                imgPackageError = null;
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
         */
        public String getText(Object element)
        {
            // Unresolved entries always get niceRep plus the error tag, because their project or
            // fragment may be null; for resolved entries the style picks package, project or both.
            // Any other style or element type falls back to LabelProvider's toString-based text.
            if (element instanceof PackageEntry)
            {
                PackageEntry entry = (PackageEntry) element;
                if (!entry.isValid())
                {
                    return entry.toString() + " "
                            + TargetPack.getString("target.customMask.errorTag");
                }
                if (style == STYLE_PROJECT)
                    return entry.getProject().getName();
                if (style == STYLE_PACKAGE)
                    return entry.getFragment().getElementName();
                if (style == STYLE_BOTH)
                    return entry.getFragment().getElementName() + " ("
                    + entry.getProject().getName() + ")";
            }
            return super.getText(element);
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
         */
        public Image getImage(Object element)
        {
            // Unresolved entries show the error icon in every style, and only STYLE_PROJECT shows
            // the project icon.
            if (element instanceof PackageEntry)
            {
                PackageEntry entry = (PackageEntry) element;
                if (!entry.isValid())
                    return getErrorImage();
                if (style == STYLE_PROJECT)
                    return getProjectImage();
                return getPackageImage();
            }
            return super.getImage(element);
        }

        /**
         * Each image is created on first use and reused until dispose, which must run to release
         * it.
         */
        private Image getErrorImage()
        {
            if (imgPackageError == null)
                imgPackageError = JCImages
                        .getImageDescriptor("java_pkg_error.gif")
                        .createImage();
            return imgPackageError;
        }

        private Image getPackageImage()
        {
            if (imgPackage == null)
                imgPackage = JCImages
                        .getImageDescriptor("java_pkg.gif")
                        .createImage();
            return imgPackage;
        }

        private Image getProjectImage()
        {
            if (imgProject == null)
                imgProject = JCImages
                        .getImageDescriptor("project.gif")
                        .createImage();
            return imgProject;
        }
    }

    /**
     * When custom mask packages are set, adds MASK_PKG_<aid>=true to the inherited environment for
     * each package that has an AID. Packages that did not resolve have no AID here.
     */
    public Map getShellEnvironment(IConfiguration configuration)
    {
        // Parses the mask list from this configuration; when it is empty the inherited environment
        // is returned as is, otherwise a copy of it is extended, leaving the map returned by the
        // superclass unchanged.
        MaskPackageEntryList maskPkgs = new MaskPackageEntryList(null);
        maskPkgs.initFrom(configuration);
        if (maskPkgs.size() > 0)
        {
            HashMap map = new HashMap(super.getShellEnvironment(configuration));
            PackageEntry[] list = maskPkgs.getList();
            for (int i = 0; i < list.length; i++)
            {
                IAID aid = list[i].getFragment() == null ? null : JCPlugin.getInstance().getAidManager().getPackageAID(
                        list[i].getFragment());
                if (aid != null)
                {
                    // The key uses the AID in FORMAT_HEX_AA form, so two packages sharing an AID
                    // produce a single key.
                    map.put("MASK_PKG_" +
                            aid.toString(IAID.FORMAT_HEX_AA), "true");
                }
            }
            return map;
        }
        return super.getShellEnvironment(configuration);
    }

    /**
     * Returns <project location>/.coco, or null for a null project or one without a location;
     * startVM passes the result as -coco and records it on the launch.
     */
    public static IPath getCocoPath(IProject prj)
    {
        if (prj != null)
        {
            IPath path = prj.getLocation();
            if (path != null)
            {
                return path.append(".coco");
            }
        }
        return null;    	
    }
}
