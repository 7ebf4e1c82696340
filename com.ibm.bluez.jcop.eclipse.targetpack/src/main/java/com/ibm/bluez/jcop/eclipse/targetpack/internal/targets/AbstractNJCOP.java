/*
 * Defines the shared behaviour of the NJCOP simulator targets: launching the target executable, a
 * settings tab, and the defaults handed to the shell. startVM builds the command line under
 * JCOP_HOME/targets/<os>/<token>, adds the JCDWP port and a coverage path in debug mode, and
 * refuses to launch when a configured mask package cannot be resolved. The general tab's widgets
 * are loaded by initializeTabsFrom and written back by saveTabsTo. Dispose listeners copy their
 * values into the saved* fields, which init restores when the tab is built again. Mask packages
 * are stored as "project|package" strings under a key prefix and parsed back into PackageEntry
 * objects, which MaskPackageEntryList collects and validates.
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
import com.ibm.bluez.jcop.eclipse.targetpack.internal.TargetPack;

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

/**
 * Abstract superclass with features common to the different NJCOP targets
 */
public abstract class AbstractNJCOP extends AbstractJDWPTarget {
	/**
	 * The EEPROM attribute holds the combo selection index, not a size; the index selects both the
	 * label in eepromSizes and the argument in EEPROM_SIZE_ARGS.
	 */
	protected static final String CONF_INT_EEPROM_SIZE = "com.ibm.bluez.jcop.eclipse.targetpack.conf.eepromSize";
	protected static final String CONF_BOOLEAN_SLOW_SPEED = "com.ibm.bluez.jcop.eclipse.targetpack.conf.slowSpeed";
	protected static final String CONF_BOOLEAN_PROFILING = "com.ibm.bluez.jcop.eclipse.targetpack.conf.profiling";
	/**
	 * Each mask package is stored by Configuration.cmdsToConfig under this prefix, with the
	 * entry's "project|package" string as its value.
	 */
	protected static final String CONF_PREFIX_MASK_PACKAGES = "com.ibm.bluez.jcop.eclipse.targetpack.conf.maskPackages.";
	/**
	 * Set on the launch by startVM only when a coverage path was resolved, in IPath.toString form
	 * rather than OS form.
	 */
	public static final String LAUNCH_ATTR_COCO_PATH = "com.ibm.bluez.jcop.eclipse.targetpack.launch.cocoPath";

	/**
	 * Parallel to EEPROM_SIZE_ARGS by index: index 0 shows "16kb EEPROM" and pairs with "4", index
	 * 1 shows " 8kb EEPROM" and pairs with "3". Reordering one array requires reordering the
	 * other.
	 */
	private static final String[] eepromSizes = { "16kb EEPROM", " 8kb EEPROM", "32kb EEPROM" };
	protected static final String[] EEPROM_SIZE_ARGS = { "4", "3", "5" };
	private static final boolean DEFAULT_SLOW_SPEED = false;
	private static final boolean DEFAULT_CODE_COVERAGE = false;
	private static final boolean DEFAULT_JCDWP_VERBOSE = false;
	/**
	 * Used both as the initial combo selection and as the fallback when a stored index is out of
	 * range.
	 */
	private static final int DEFAULT_EEPROM_SIZE_IDX = 0;
	
	/**
	 * The saved* fields outlive the widgets. Dispose listeners write them and init reads them, so
	 * the values survive when the tab controls are destroyed and rebuilt.
	 */
	private boolean savedSlowSpeed = DEFAULT_SLOW_SPEED;
	private boolean savedCodeCoverage = DEFAULT_CODE_COVERAGE;
	private boolean savedJcdwpVerbose = DEFAULT_JCDWP_VERBOSE;
	private int savedEepromSizeIdx = DEFAULT_EEPROM_SIZE_IDX;

	private Button chkSlowSpeed;
	private Button chkCodeCoverage;
	private Button chkJcdwpVerbose;
	private Combo cmbEepromSize;
	
	private TableViewer lstMaskPackages;
	private Button cmdAdd;
	private Button cmdRemove;

	/**
	 * Replaced on each update() and set to null when the general tab item is disposed, so
	 * getStatus can return null.
	 */
	private IStatus fStatus = new StatusInfo();

	/**
	 * These initializers call abstract methods while this class is being constructed, before the
	 * subclass's own field initializers run. Implementations must therefore return values that do
	 * not depend on subclass instance fields.
	 */
	private final String JCOP_ID = getJCOPToken();
	private final String[] COMPATIBLE_LIBS = getCompatibleLibs();

	/**
	 * Returns the token naming this JCOP's directory below the targets folder
	 */
	protected abstract String getJCOPToken();
	/**
	 * Returns the list of compatible libraries.
	 */
	protected abstract String[] getCompatibleLibs();

	/**
	 * Linear scan for an exact, case-sensitive match against the subclass's library list; an empty
	 * list makes every ID incompatible.
	 */
	public boolean isCompatible(String apiID) {
		for (int i = 0; i < COMPATIBLE_LIBS.length; i++) {
			if (COMPATIBLE_LIBS[i].equals(apiID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the machine type of this target
	 */
	public abstract String getMachineType();

	/**
	 * Returned by getInitUpdateSet whatever the configuration.
	 */
	protected static final int JCOP_DEFAULT_IUSET = 255;

	/**
	 * Returned as the same array instance by getKeyset for every configuration, so a caller that
	 * changes an element changes it for all callers.
	 */
	protected static final String[] JCOP_DEFAULT_KEYSET = {
		"255/1/DES-ECB/404142434445464748494a4b4c4d4e4f",
		"255/2/DES-ECB/404142434445464748494a4b4c4d4e4f",
		"255/3/DES-ECB/404142434445464748494a4b4c4d4e4f",
		"1/1/DES-ECB/707172737475767778797a7b7c7d7e7f",
		"1/2/DES-ECB/606162636465666768696a6b6c6d6e6f",
		"1/3/DES-ECB/505152535455565758595a5b5c5d5e5f"
	};
	
	/**
	 * Returned as the same shared array instance by getDefaultScriptCommands.
	 */
	protected static final String[] JCOP_DEFAULT_SCRIPTCMDS = {
		"capfile-autoinstall",
	};

	/**
	 * Each attribute read that fails is logged and its default kept, so an unreadable
	 * configuration still launches with defaults rather than failing.
	 */
	protected IProcess startVM(String mode, int port, ILaunch launch, ILaunchConfiguration launchConfig, IProgressMonitor monitor) throws CoreException {
		boolean slowSpeed = DEFAULT_SLOW_SPEED;
		boolean codeCoverage = DEFAULT_CODE_COVERAGE;
		boolean jcdwpVerbose = DEFAULT_JCDWP_VERBOSE;
		try {
			slowSpeed = launchConfig.getAttribute(CONF_BOOLEAN_SLOW_SPEED, slowSpeed);
		} catch (CoreException e) {
			TargetPack.log(e);
		}
		try {
			codeCoverage = launchConfig.getAttribute(CONF_BOOLEAN_PROFILING, codeCoverage);
		} catch (CoreException e) {
			TargetPack.log(e);
		}
		
		ArrayList al = new ArrayList();
		IPath base = getBasePath();
		// The executable path is base/jcop.exe. For example, JCOP_HOME /opt/jcop on win32 gives
		// /opt/jcop/targets/win32/<token>/jcop.exe.
		al.add(base.append("jcop").addFileExtension("exe").toOSString());
		// In any mode other than debug, the command line holds only the executable.
		if (mode.equals(ILaunchManager.DEBUG_MODE)) {
			// We still have JCDWP arguments here
			al.add("-jcdwp:port=" + port);
			// Coverage also needs the shell's project attribute. If it is absent, or the project
			// has no resolvable location, no -coco argument is added and the launch attribute
			// stays unset.
			if (codeCoverage) {
				String s = null;
				try {
					s = launchConfig.getAttribute("com.ibm.bluez.jcop.eclipse.lc.shell.project", s);
				} catch (CoreException e) {
					TargetPack.log(e);
				}
				if (s != null) {
					IPath path = getCocoPath(ResourcesPlugin.getWorkspace().getRoot().getProject(s));
					if (path != null) {						
						al.add("-coco=" + path.toOSString());
						// Store variable used
						launch.setAttribute(LAUNCH_ATTR_COCO_PATH, path.toString());
					}
				}
			}
		}
		// Custom mask
		MaskPackageEntryList maskPkgs = new MaskPackageEntryList(null);
		// initFrom throws IllegalArgumentException for a stored entry with no '|' separator, and
		// that exception leaves this method uncaught.
		maskPkgs.initFrom(new UniversalConfigurationAdapter(launchConfig));
		// An empty mask list skips validation entirely. Otherwise a single unresolved package
		// aborts the launch before any process starts.
		if (maskPkgs.size() > 0) {
			// Check mask packages
			if (!maskPkgs.isValid()) {
				throw new CoreException(new Status(IStatus.ERROR, TargetPack.getPluginId(), IStatus.OK, TargetPack.getString("target.customMask.error"), null));
			}
			PackageEntry[] list = maskPkgs.getList();
			IPackageFragment[] fragments = new IPackageFragment[list.length];
			for (int i = 0; i < list.length; i++) {
				fragments[i] = list[i].getFragment();
			}
		}
		// Runtime.exec with a String array passes each element as one argument, so paths
		// containing spaces are not split.
		String[] cmdLine = new String[al.size()];
		al.toArray(cmdLine);
		try {
			Process p = Runtime.getRuntime().exec(cmdLine);
			// The process is registered with the debug framework under the target's name. The
			// joined command line is stored only for display.
			IProcess ip = DebugPlugin.newProcess(launch, p, getName());
			ip.setAttribute(IProcess.ATTR_CMDLINE, BuilderUtil.join(" ", cmdLine));
			return ip;
		} catch (IOException e) {
			// An IOException, such as a missing executable, is rethrown as a CoreException
			// carrying the cause.
			throw new CoreException(new Status(IStatus.ERROR, getName(), IStatus.OK, "VM launch failed", e));
		}
	}

	/**
	 * Throws when JCOP_HOME cannot be resolved, so every caller of this method, including
	 * getMaskPath, fails instead of getting a partial path.
	 */
	protected IPath getBasePath() throws CoreException {
		IPath path = TargetPack.getResolvedJcopHome();
		if (path == null) {
			throw new CoreException(new Status(IStatus.ERROR, TargetPack.getPluginId(), IStatus.OK, "JCOP_HOME is not defined!", null));
		}
		return path.append("targets").append(Platform.getOS()).append(JCOP_ID);
	}

	/**
	 * The order matters: init dereferences the widgets that createGeneralTab creates.
	 */
	protected void contributeTabs(TabFolder parent) {
		createGeneralTab(parent);
		init();
	}

	/**
	 * Requires contributeTabs to have run, since it writes straight into the widgets. Each
	 * attribute is read independently, so one failed read leaves only that widget at false or
	 * index 0.
	 */
	public void initializeTabsFrom(IConfiguration configuration) {
		boolean b = false;
		try {
			b = configuration.getAttribute(CONF_BOOLEAN_SLOW_SPEED, b);
		} catch (CoreException e) {
			TargetPack.log(e);
		}
		chkSlowSpeed.setSelection(b);

		b = false;
		try {
			b = configuration.getAttribute(CONF_BOOLEAN_PROFILING, b);
		} catch (CoreException e) {
			TargetPack.log(e);
		}
		chkCodeCoverage.setSelection(b);

		b = false;
		try {
			b = configuration.getAttribute(CONF_BOOLEAN_JCDWP_VERBOSE, b);
		} catch (CoreException e) {
			TargetPack.log(e);
		}
		chkJcdwpVerbose.setSelection(b);

		int idx = 0;
		try {
			idx = configuration.getAttribute(CONF_INT_EEPROM_SIZE, DEFAULT_EEPROM_SIZE_IDX);
			// For example, a stored index of 3 or -1 falls back to index 0, keeping the combo
			// selection within the label array.
			if ((idx < 0) || (idx >= EEPROM_SIZE_ARGS.length)) {
				idx = DEFAULT_EEPROM_SIZE_IDX;
			}
		} catch (CoreException e) {
			TargetPack.log(e);
		}
		cmbEepromSize.select(idx);

		// Pushes a fresh OK status to the dialog after loading.
		update();
	}

	/**
	 * Always reports OK. Each widget selection listener calls it, so any change re-notifies the
	 * parent dialog.
	 */
	final void update() {
		setErrorMessage(null, IStatus.OK);
	}

	/**
	 * Replaces the status object and then asks the dialog to re-read it through getStatus, so the
	 * assignment must come first.
	 */
	private void setErrorMessage(String message, int type) {
		fStatus = new StatusInfo(type, message);
		getParentDialog().updateStatus(this);
	}

	public IStatus getStatus() {
		return fStatus;
	}

	/**
	 * Writes the current widget state. An empty combo selection is stored as -1, which
	 * initializeTabsFrom later maps back to the default index.
	 */
	public void saveTabsTo(IConfiguration configuration) {
		configuration.setAttribute(CONF_BOOLEAN_SLOW_SPEED, chkSlowSpeed.getSelection());
		configuration.setAttribute(CONF_BOOLEAN_PROFILING, chkCodeCoverage.getSelection());
		configuration.setAttribute(CONF_BOOLEAN_JCDWP_VERBOSE, chkJcdwpVerbose.getSelection());
		configuration.setAttribute(CONF_INT_EEPROM_SIZE, cmbEepromSize.getSelectionIndex());
	}

	public String[] getKeyset(IConfiguration configuration) {
		return JCOP_DEFAULT_KEYSET;
	}

	public int getInitUpdateSet(IConfiguration configuration) {
		return JCOP_DEFAULT_IUSET;
	}

	/**
	 * Mask files live in the same directory as the executable, so this fails under the same
	 * condition as getBasePath.
	 */
	public IPath getMaskPath() throws CoreException {
		return getBasePath();
	}

	/**
	 * Unlike getBasePath, returns null instead of throwing when JCOP_HOME cannot be resolved.
	 */
	public IPath getScriptPath(IConfiguration configuration) {
		IPath path = TargetPack.getResolvedJcopHome();
		if (path == null) {
			return null;
		}
		return path.append("scripts");
	}

	public String[] getDefaultScriptCommands(IConfiguration configuration) {
		return JCOP_DEFAULT_SCRIPTCMDS;
	}

	/**
	 * Builds a one-column tab. Every control notifies the dialog on selection and copies its value
	 * into its saved* field when disposed.
	 */
	private void createGeneralTab(TabFolder parent) {
		TabItem ti = new TabItem(parent, SWT.NONE);
		ti.setText(TargetPack.getString("target.general"));
		Composite co = new Composite(parent, SWT.NONE);
		GridLayout ly = new GridLayout(1, true);
		co.setLayout(ly);
		chkSlowSpeed = new Button(co, SWT.CHECK);
		chkSlowSpeed.setText(TargetPack.getString("target.general.slowSpeed"));
		chkSlowSpeed.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		chkSlowSpeed.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		chkSlowSpeed.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				savedSlowSpeed = chkSlowSpeed.getSelection();
			}			
		});
		// Disabled controls still show their value and still take part in loading, saving and the
		// saved* round trip.
		chkSlowSpeed.setEnabled(false);
		chkCodeCoverage = new Button(co, SWT.CHECK);
		chkCodeCoverage.setText(TargetPack.getString("target.general.profiling"));
		chkCodeCoverage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		chkCodeCoverage.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		chkCodeCoverage.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				savedCodeCoverage = chkCodeCoverage.getSelection();
			}			
		});
		chkCodeCoverage.setEnabled(false);
		chkJcdwpVerbose = new Button(co, SWT.CHECK);
		chkJcdwpVerbose.setText(TargetPack.getString("target.internal.jcdwpVerbose"));
		chkJcdwpVerbose.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		chkJcdwpVerbose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		chkJcdwpVerbose.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				savedJcdwpVerbose = chkJcdwpVerbose.getSelection();
			}			
		});
		// The verbose option is both hidden and disabled, but its value is still read and written
		// like the others.
		chkJcdwpVerbose.setVisible(false); // Internal use only
		chkJcdwpVerbose.setEnabled(false);
		cmbEepromSize = new Combo(co, SWT.READ_ONLY);
		cmbEepromSize.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Item order must match EEPROM_SIZE_ARGS, because saveTabsTo stores the selection index.
		cmbEepromSize.setItems(eepromSizes);
		cmbEepromSize.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		cmbEepromSize.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				savedEepromSizeIdx = cmbEepromSize.getSelectionIndex();
			}			
		});
		cmbEepromSize.setEnabled(false);
		// Once the tab item is gone, the status is cleared and the dialog is told, so it no longer
		// shows this target's last status.
		ti.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				fStatus = null;
				getParentDialog().updateStatus(AbstractNJCOP.this);
			}			
		});
		ti.setControl(co);
	}

	/**
	 * Two-column layout: the label spans both columns, the table fills the left column across two
	 * rows, and the Add and Remove buttons stack in the right column.
	 */
	private void createROMTab(TabFolder parent) {
		TabItem ti = new TabItem(parent, SWT.NONE);
		ti.setText(TargetPack.getString("target.customMask"));
		Composite co = new Composite(parent, SWT.NONE);
		GridLayout ly = new GridLayout(2, false);
		co.setLayout(ly);
		Label lbl = new Label(co, SWT.NONE);
		lbl.setText(TargetPack.getString("target.customMask.label"));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 2;
		lbl.setLayoutData(gd);
		lstMaskPackages = new TableViewer(co);
		lstMaskPackages.setLabelProvider(new PackageEntryLabelProvider(PackageEntryLabelProvider.STYLE_BOTH));
		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalSpan = 2;
		lstMaskPackages.getTable().setLayoutData(gd);
		lstMaskPackages.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
			}			
		});
		cmdAdd = new Button(co, SWT.NONE);
		cmdAdd.setText(JCPlugin.getString("ui.common.Add"));
		cmdAdd.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
		cmdRemove = new Button(co, SWT.NONE);
		cmdRemove.setText(JCPlugin.getString("ui.common.Remove"));
		cmdRemove.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
		ti.setControl(co);
	}

	/**
	 * Restores the values last captured by the dispose listeners, or the defaults on first
	 * creation.
	 */
	private void init() {
		chkSlowSpeed.setSelection(savedSlowSpeed);
		chkCodeCoverage.setSelection(savedCodeCoverage);
		chkJcdwpVerbose.setSelection(savedJcdwpVerbose);
		cmbEepromSize.select(savedEepromSizeIdx);
	}

	/**
	 * rep is the persisted "project|package" form used for equality; niceRep is the display form.
	 * For example, project demo with package com.x gives rep "demo|com.x" and niceRep "com.x
	 * (demo)".
	 */
	private static class PackageEntry {
		private static final char SEP = '|';

		private String rep;
		private String niceRep;
		private IProject project;
		private IPackageFragment fragment;
		private boolean valid;

		public PackageEntry(IProject project, IPackageFragment fragment) {
			this.project = project;
			this.fragment = fragment;
			this.valid = true;
			// Entries built from live workspace objects are always valid; only the parsing
			// constructor can produce invalid ones.
			this.rep = project.getName() + SEP + fragment.getElementName();
			this.niceRep = fragment.getElementName() + " (" + project.getName() + ")";
		}

		/**
		 * Splits at the first '|', so the project part cannot contain '|'. Input with no separator
		 * throws IllegalArgumentException.
		 */
		public PackageEntry(String representation) {
			int idx = representation.indexOf(SEP);
			if (idx == -1) {
				throw new IllegalArgumentException("Invalid PackageEntry: " + representation);
			}
			this.rep = representation;
			String prj = rep.substring(0, idx);
			String pkg = rep.substring(idx+1);
			this.niceRep = pkg + " (" + prj + ")";
			IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(prj);
			// A missing name, a non-project resource, or a closed project yields an entry with
			// null project and fragment that is marked invalid.
			if ((resource == null) || (resource.getType() != IResource.PROJECT) ||
				!((IProject)resource).isAccessible()) {
				this.project = null;
				this.fragment = null;
				this.valid = false;
			}
			else {
				this.project = (IProject)resource;
				this.fragment = null;
				// A project without the JCOP nature keeps a null fragment and is therefore
				// invalid, even when the package exists.
				if (JCNature.isJcopProject(this.project)) {
					IJavaProject jp = JavaCore.create(project);
					IPackageFragment[] pfs;
					try {
						pfs = jp.getPackageFragments();
					} catch (JavaModelException e) {
						JCPlugin.log(e);
						// A failed Java model query is logged and treated as having no packages,
						// which leaves the entry invalid.
						pfs = new IPackageFragment[0];
					}
					for (int i = 0; i < pfs.length; i++) {
						// Matching is by exact package name against every fragment of the project,
						// and the first fragment with that name wins.
						if (pfs[i].getElementName().equals(pkg)) {
							this.fragment = pfs[i];
							break;
						}
					}
				}
				this.valid = (this.fragment != null);
			}
		}

		public IPackageFragment getFragment() {
			return fragment;
		}
		public IProject getProject() {
			return project;
		}
		public boolean isValid() {
			return valid;
		}
		
		/**
		 * Equality compares only rep, so a valid and an invalid entry for the same name are equal.
		 * The indexOf and remove calls in the list rely on this.
		 */
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof PackageEntry)) {
				return false;
			}
			return ((PackageEntry)obj).rep.equals(this.rep);
		}
		public int hashCode() {
			return rep.hashCode();
		}
		public String toString() {
			return this.niceRep;
		}
	}

	/**
	 * Keeps entries in insertion order and mirrors changes into the viewer when one is given,
	 * registering itself as that viewer's content provider. valid is the AND of every entry's
	 * validity.
	 */
	private static class MaskPackageEntryList implements IStructuredContentProvider {
		private ArrayList list;
		private TableViewer viewer;
		private boolean valid;

		public MaskPackageEntryList(TableViewer tableViewer) {
			viewer = tableViewer;
			list = new ArrayList();
			if (viewer != null) {
				viewer.setContentProvider(this);
			}
			valid = true;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Does nothing
		}

		/**
		 * Duplicates are accepted. Validity is updated incrementally: once false, it stays false
		 * until remove or removeAll recomputes it.
		 */
		public void add(PackageEntry entry) {
			list.add(entry);
			if (viewer != null) {
				viewer.add(entry);
			}
			valid = (valid && entry.isValid());
		}

		/**
		 * Recomputes validity from scratch; an empty list counts as valid.
		 */
		private void refreshValidity() {
			for (Iterator it = list.iterator(); it.hasNext(); ) {
				PackageEntry pe = (PackageEntry)it.next();
				if (!pe.isValid()) {
					valid = false;
					return;
				}
			}
			valid = true;
		}
		
		/**
		 * Removes only the first element whose rep matches, then rescans, because the removed
		 * entry may have been the only invalid one.
		 */
		public void remove(PackageEntry entry) {
			list.remove(entry);
			if (viewer != null) {
				viewer.remove(entry);
			}
			refreshValidity();
		}

		/**
		 * Ignores the viewer input and returns a fresh snapshot of the list.
		 */
		public Object[] getElements(Object inputElement) {
			return getList();
		}

		public PackageEntry[] getList() {
			PackageEntry[] ans = new PackageEntry[list.size()];
			list.toArray(ans);
			return ans;
		}

		/**
		 * The viewer is cleared before the list, because its remove call needs the elements that
		 * are about to be discarded.
		 */
		private void removeAll() {
			if (viewer != null) {
				viewer.remove(list.toArray());
			}
			list.clear();
			valid = true;
		}

		public void initFrom(PackageEntry[] entries) {
			removeAll();
			for (int i = 0; i < entries.length; i++) {
				add(entries[i]);
			}
		}

		/**
		 * Replaces the current contents with the entries stored under the mask prefix. Each string
		 * is parsed and resolved against the workspace on every call.
		 */
		public void initFrom(IConfiguration configuration) {
			removeAll();
			String[] pkgs = Configuration.configToCmds(configuration, CONF_PREFIX_MASK_PACKAGES);
			for (int i = 0; i < pkgs.length; i++) {
				add(new PackageEntry(pkgs[i]));
			}
		}

		/**
		 * Collects every source package of each accessible JCOP project. With excludeOwn, entries
		 * already in the list are dropped by rep, one match per listed entry.
		 */
		public PackageEntry[] getFromWorkspace(boolean excludeOwn) {
			ArrayList ans = new ArrayList();
			IProject[] prjs = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			for (int i = 0; i < prjs.length; i++) {
				IProject prj = prjs[i];
				if (prj.isAccessible() && JCNature.isJcopProject(prj)) {
					IPackageFragment[] pfs = BuilderUtil.getSourcePackages(prj);
					for (int j = 0; j < pfs.length; j++) {
						IPackageFragment pf = pfs[j];
						ans.add(new PackageEntry(prj, pf));
					}
				}
			}
			if (excludeOwn) {
				for (Iterator it = list.iterator(); it.hasNext(); ) {
					int idx = ans.indexOf(it.next());
					if (idx != -1) {
						ans.remove(idx);
					}
				}
			}
			PackageEntry[] entries = new PackageEntry[ans.size()];
			ans.toArray(entries);
			return entries;
		}

		/**
		 * Keeps list order, so commitTo stores entries in the order they were added.
		 */
		private String[] getRepList() {
			String[] ans = new String[list.size()];
			for (int i = 0; i < ans.length; i++) {
				ans[i] = ((PackageEntry)list.get(i)).rep;
			}
			return ans;
		}

		/**
		 * Writes the rep strings under the mask prefix, the same layout that initFrom reads back.
		 */
		public void commitTo(IConfiguration configuration) {
			Configuration.cmdsToConfig(getRepList(), configuration, CONF_PREFIX_MASK_PACKAGES);
		}
		
		public boolean isValid() {
			return valid;
		}

		public int size() {
			return list.size();
		}
	}

	/**
	 * The package entry label provider.
	 */
	private static class PackageEntryLabelProvider extends LabelProvider {
		
		/**
		 * Show only the package (no project)
		 */
		public static final int STYLE_PACKAGE = 1;
		/**
		 * Show only the project (no package)
		 */
		public static final int STYLE_PROJECT = 2;
		private static final int STYLE_BOTH = 3;
		
		private int style;
		/**
		 * Images are created lazily on first use and released in dispose, which nulls them so they
		 * can be created again.
		 */
		private Image imgProject = null;
		private Image imgPackage = null;
		private Image imgPackageError = null;

		/**
		 * The only supported constructor.
		 */
		public PackageEntryLabelProvider(int style) {
			this.style = style;
		}

		public void dispose() {
			if (imgProject != null) {
				imgProject.dispose();
				imgProject = null;
			}
			if (imgPackage != null) {
				imgPackage.dispose();
				imgPackage = null;
			}
			if (imgPackageError != null) {
				imgPackageError.dispose();
				imgPackageError = null;
			}
		}

		/**
		 * Invalid entries are labelled from niceRep plus an error tag, because their project and
		 * fragment may be null. Any other style value falls through to the superclass label.
		 */
		public String getText(Object element) {
			if (element instanceof PackageEntry) {
				PackageEntry entry = (PackageEntry)element;
				if (!entry.isValid()) {
					return entry.toString() + " " +
						TargetPack.getString("target.customMask.errorTag");
				}
				if (style == STYLE_PROJECT) {
					return entry.getProject().getName();
				}
				else if (style == STYLE_PACKAGE) {
					return entry.getFragment().getElementName();
				}
				else if (style == STYLE_BOTH) {
					return entry.getFragment().getElementName() + " (" +
						entry.getProject().getName() + ")";
				}
			}
			return super.getText(element);
		}

		/**
		 * An invalid entry gets the error image whatever the style. Only STYLE_PROJECT uses the
		 * project image.
		 */
		public Image getImage(Object element) {
			if (element instanceof PackageEntry) {
				PackageEntry entry = (PackageEntry)element;
				if (!entry.isValid()) {
					return getErrorImage();
				}
				else if (style == STYLE_PROJECT) {
					return getProjectImage();
				}
				return getPackageImage();
			}
			return super.getImage(element);
		}
		
		/**
		 * Each image is created once per provider instance and reused until dispose.
		 */
		private Image getErrorImage() {
			if (imgPackageError == null) {
				imgPackageError = JCImages.getImageDescriptor("java_pkg_error.gif").createImage();
			}
			return imgPackageError;
		}
		
		private Image getPackageImage() {
			if (imgPackage == null) {
				imgPackage = JCImages.getImageDescriptor("java_pkg.gif").createImage(); 
			}
			return imgPackage;
		}
		
		private Image getProjectImage() {
			if (imgProject == null) {
				imgProject = JCImages.getImageDescriptor("project.gif").createImage();  
			}
			return imgProject;
		}
	}

	private static final String CONF_BOOLEAN_JCDWP_VERBOSE = "com.ibm.bluez.jcop.eclipse.targetpack.internal.conf.jcdwp_verbose";

	/**
	 * Adds one variable per mask package whose AID is known, named "MASK_PKG_" followed by
	 * aid.toString(IAID.FORMAT_HEX_AA), with the value "true". The superclass map is copied rather than modified.
	 * With no mask packages, the superclass result is returned unchanged.
	 */
	public Map getShellEnvironment(IConfiguration configuration) {
		// Iterate list to extract IAIDs
		MaskPackageEntryList maskPkgs = new MaskPackageEntryList(null);
		// May throw IllegalArgumentException when a stored entry lacks the '|' separator.
		maskPkgs.initFrom(configuration);
		if (maskPkgs.size() > 0) {
			HashMap map = new HashMap(super.getShellEnvironment(configuration));
			PackageEntry[] list = maskPkgs.getList();
			for (int i = 0; i < list.length; i++) {
				// Invalid entries have a null fragment and so no AID.
				IAID aid = list[i].getFragment() == null ? null : JCPlugin.getInstance().getAidManager().getPackageAID(list[i].getFragment());
				// Packages with no AID assigned are skipped, and several packages with the same
				// AID produce a single key.
				if (aid != null) {
					map.put("MASK_PKG_" + aid.toString(IAID.FORMAT_HEX_AA), "true");
				}
			}
			return map;
		}
		return super.getShellEnvironment(configuration);
	}

	/**
	 * Returns the .coco path inside the project's location, or null for a null project or one
	 * whose location cannot be resolved.
	 */
	public static IPath getCocoPath(IProject prj) {
		if (prj != null) {
			IPath path = prj.getLocation();
			if (path != null) {
				return path.append(".coco");
			}
		}
		return null;
	}
}
