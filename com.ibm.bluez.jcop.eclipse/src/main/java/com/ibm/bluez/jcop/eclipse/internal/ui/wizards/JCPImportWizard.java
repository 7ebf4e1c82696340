/*
 * Imports a JCOP project from a .jcp properties file into the workspace. The single wizard page
 * collects a file path. performFinish then checks the file and its directory, and
 * JCOPProjectGenerator parses the properties, checks the package directory layout and reads every
 * .java source and .jcsh script into descriptors. Only after all of that succeeds does a progress
 * dialog create a project named after the package, configure its API with autobuild suspended, let
 * the generator write the content, apply the file's package version and save. A failure at any
 * stage shows a dialog and returns false, which keeps the wizard open.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.AbstractCardLibrary;
import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard that imports a JCOP project described by a .jcp file into the workspace.
 */
public class JCPImportWizard extends Wizard implements IImportWizard {

	/**
	 * Used both to check the chosen file and to strip the name before comparing it with
	 * package-name, e.g. "app.pkg.jcp" becomes "app.pkg".
	 */
	private static String JCOP_PROJ_SUFFIX = ".jcp";
	/**
	 * Prepended to the lowercased target name to form the API id looked up in initApi, e.g.
	 * jcop-target "DEFAULT" yields this prefix + "jcop20".
	 */
	private static final String TARGET_PREFIX = "com.ibm.bluez.jcop.eclipse.targetpack.apis.";
	
	private IWorkbench workbench;
	
	/**
	 * The wizard's only page; performFinish reads its text field directly.
	 */
	private Page1 page1;
	
	public JCPImportWizard() {
		super();
		super.setWindowTitle(JCPlugin.getString("wizards.JCPImportWizard.title"));
		
		page1 = new Page1();
		super.addPage(page1);
	}

	@Override
	public boolean performFinish() {
		// The page allows Finish once the path names an existing file, but importProject checks
		// again, including suffix and readability.
		return importProject(page1.fTxtFileName.getText());
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
	}

	/**
	 * Returns false on any validation, parsing or workspace error, which leaves the wizard open.
	 * Returns true on success and also when the progress run is interrupted.
	 */
	private boolean importProject(String fileName) {
		File projFile = new File(fileName);
		// The package directory is resolved under this parent, e.g. /w/app.pkg.jcp with
		// package-name app.pkg requires /w/app/pkg and /w/app/pkg/scripts.
		File baseDir = projFile.getAbsoluteFile().getParentFile();

		// The comparison is case-sensitive, so ".JCP" is rejected. It must pass before the
		// generator strips the suffix length from the name.
		if (!fileName.endsWith(JCOP_PROJ_SUFFIX))
		{
			MessageDialog.openError(this.getShell(), "Invalid Project File",
				"Invalid project file suffix of"
					+ fileName);
			return false;
		}
		
		if (!projFile.exists() || !projFile.isFile() || !projFile.canRead())
		{
			MessageDialog.openError(this.getShell(), "Invalid Project File",
				"Invalid project file "
					+ fileName);
			return false;
		}

		// A bare relative name has the working directory as its parent.
		if (!baseDir.exists() || !baseDir.isDirectory() || !baseDir.canRead())
		{
			MessageDialog.openError(this.getShell(), "Invalid Project Directory",
				"Invalid project directory "
					+ baseDir);
			return false;
		}

		// The constructor only reads files, so a malformed project file is rejected before the
		// workspace is touched.
		JCOPProjectGenerator jcopProj = null;
		try {
			jcopProj = new JCOPProjectGenerator(this.getShell(), baseDir, projFile);
		} catch (Exception x) {
			MessageDialog.openError(this.getShell(), "Invalid Project File", 
				"Project loading failed: "
					+ x.getMessage());
			return false;
		}
		// The project is named by package-name from the file, not by the file name, although the
		// constructor has already checked that the two match.
		final IProject prj = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(jcopProj.pkgName);
		final JCOPProjectGenerator generator = jcopProj;
		
		try {
			IRunnableWithProgress op = 
				new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							// The project must exist first, because initApi looks it up through
							// getJCOPProject to set its API id; only then does the generator write
							// content into it.
							IJCOPProject jcp = JCPlugin.getInstance().createNew(prj, null, "src", "bin", "scripts", monitor);
							initApi(prj, generator.jcopTarget, monitor);
							
							generator.generate(prj, monitor);
							// the generator sets version 1.0; the .jcp file's version replaces it
							JCPlugin.getInstance().getAidManager().setPackageVersion(prj, generator.pkgName,
								Integer.parseInt(generator.pkgMajor.trim()), Integer.parseInt(generator.pkgMinor.trim()));

							// Saved last, after the API, libraries, content and version are all in
							// place.
							jcp.saveAndUpdate(monitor);
						}
						catch (CoreException x) {
							// Wrapped to fit the IRunnableWithProgress signature; the handler
							// below unwraps it to show its own status.
							throw new InvocationTargetException(x);
						}						
					}
				};
			// fork=false runs the operation in the UI thread, and cancelable=false shows no cancel
			// button.
			new ProgressMonitorDialog(this.getShell()).run(false, false, op);			
		} catch (InvocationTargetException e) {
			Throwable s = e.getTargetException();
			IStatus status;
			// A CoreException keeps its own status; any other cause gets an ERROR status carrying
			// the plugin id and the cause's message.
			if (s instanceof CoreException)
				status = ((CoreException)s).getStatus();
			else
				status = new Status(IStatus.ERROR, JCPlugin.getPluginId(), 0, s.getMessage(), s);
			ErrorDialog.openError(this.getShell(), null, null, status);
			return false;
		} catch (InterruptedException e) {
			// ignore
		}

		
		return true;
	}

	/**
	 * Turns autobuild off while libraries configure the project and restores the previous setting
	 * in finally, even if configuration throws. A failure while restoring is only logged, so it
	 * cannot replace the original exception.
	 */
	private void initApi(IProject prj, String apiId, IProgressMonitor monitor) throws CoreException {
		IWorkspace ws = prj.getWorkspace();
		boolean wasAutoBuilding = ws.isAutoBuilding();
		BuilderUtil.setAutobuild(ws, false);
	
		try {
			//
			// Read tooling API
			//
			ExtensionObjectFactory.LightWeightObject lwApi = JCPlugin.getInstance().getApiFactory().find(
					apiId);
			// An unknown target falls back to the jcop20 API, e.g. jcop-target "XYZ" gives prefix
			// + "xyz"; if that is not found, jcop20 is used. If jcop20 is missing too, no API id
			// is set and no library runs.
			if (lwApi == null) {
				lwApi = JCPlugin.getInstance().getApiFactory().find(
					"com.ibm.bluez.jcop.eclipse.targetpack.apis.jcop20");
			}
	
			if (lwApi != null) {
				JCPlugin
					.getInstance()
					.getJCOPProject(prj)
					.setApiID(lwApi.getID());
				// Let each library of the API configure the project
				String[] libs = BuilderUtil.getLibIds(lwApi);
				for (int i = 0; i < libs.length; i++) {
					AbstractCardLibrary heavyLib;
					// A library whose class cannot be loaded is skipped; the remaining libraries
					// still configure the project.
					try {
						heavyLib = (AbstractCardLibrary) JCPlugin.getInstance()
								.getLibraryFactory().create(libs[i]);
					} catch (ClassNotFoundException e) {
						heavyLib = null;
					}
					if (heavyLib != null) {
						heavyLib.prjConfigure(prj, monitor);
					}
				}
			}
		}
		finally {
			try {
				BuilderUtil.setAutobuild(ws, wasAutoBuilding);
			} catch (CoreException x) {
				JCPlugin.log(x);
			}
		}

	}

	/**
	 * Page completeness drives the wizard's Finish button, and check() updates it on every edit.
	 */
	static class Page1 extends WizardPage implements ModifyListener {
		private static final String PAGE_ID = "wizards.JCPImportWizard.Page1";
		
		private Text fTxtFileName;
		
		public Page1() {
			super(PAGE_ID);
			super.setTitle(JCPlugin.getString("wizards.JCPImportWizard.Page1.title"));
			super.setDescription(JCPlugin.getString("wizards.JCPImportWizard.Page1.desc"));
		}
		
		public void createControl(Composite parent) {
			Composite co = new Composite(parent, SWT.NONE);
			GridLayout ly = new GridLayout(2, false);
			co.setLayout(ly);
			
			Label lbl = new Label(co, SWT.NONE);
			lbl.setText(JCPlugin.getString("ui.common.fileName"));
			GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			gd.horizontalSpan = 2;
			lbl.setLayoutData(gd);
			
			this.fTxtFileName = new Text(co, SWT.BORDER|SWT.SINGLE);
			this.fTxtFileName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Each keystroke calls check(), so the message and completeness follow the typed path.
			this.fTxtFileName.addModifyListener(this);
			
			Button cmd = new Button(co, SWT.NONE);
			cmd.setText(JCPlugin.getString("ui.common.Browse"));
			cmd.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					browse();
				}
			});
			
			// Run once with the empty field so Finish starts disabled and no error is shown yet.
			check();
			super.setControl(co);
		}

		/**
		 * Limits the dialog to *.jcp files. A cancelled dialog returns null and leaves the field
		 * unchanged.
		 */
		final void browse() {
			FileDialog d = new FileDialog(getShell(), SWT.OPEN);
			d.setFilterExtensions(new String[] { "*.jcp" });
			d.setFilterNames(new String[] { JCPlugin.getString("ui.common.JcpFiles") });
			String inFile = d.open();
			if (inFile != null) {
				this.fTxtFileName.setText(inFile);
				check();
			}
		}

		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
		 */
		public void modifyText(ModifyEvent e) {
			check();
		}

		/**
		 * Three outcomes. An empty field clears the message and marks the page incomplete. An
		 * existing regular file marks it complete. Anything else, including a directory, shows the
		 * formatted error and stays incomplete. Suffix and readability are not checked here.
		 */
		private void check() {
			String fileName = this.fTxtFileName.getText();
			if ("".equals(fileName)) {
				setMessage(null);
				setPageComplete(false);
				return;
			}
			File file = new File(fileName);
			if (file.exists() && file.isFile()) {
				setMessage(null);
				setPageComplete(true);
				return;
			}

			setMessage(MessageFormat.format(JCPlugin.getString("ui.common.fileDNE"), new String[] { fileName }), ERROR);
			setPageComplete(false);
		}
	}
	
	/**
	 * All parsing happens in the constructor. importProject reads pkgName, jcopTarget, pkgMajor
	 * and pkgMinor afterwards, and the class and script descriptors go to the superclass for
	 * generate.
	 */
	private static class JCOPProjectGenerator extends AbstractProjectGenerator {
		final public static String defaultSimTargetName = "SIM";
		final public static String defaultJCOPTargetName = "DEFAULT";
		
		final public static String sourceSuffix = ".java";
		final public static String scriptSuffix = ".jcsh";

		/**
		 * These values index projectTypes; the package-type range check uses its length.
		 */
		final public static int SHARED_LIB_PROJ = 0;
		final public static int VOP_APPLET_PROJ = 1;		
		final public static int SIM_APPLET_PROJ = 2;
		public static String[] projectTypes = { "Shared Library", "JCOP JavaCard Applet", "JCOP SIM Toolkit Applet" };

		// package jcp-file keys and values
		final public static java.lang.String PROJ_PKGNAME_KEY = "package-name";
		final public static java.lang.String PROJ_PKGAID_KEY = "package-aid";
		final public static java.lang.String PROJ_PKGMAJOR_KEY = "package-major";
		final public static java.lang.String PROJ_PKGMINOR_KEY = "package-minor";
		final public static java.lang.String PROJ_IDEVERSION_KEY = "ide-version";
		public static final java.lang.String PROJ_COMPOPTS_KEY = "compiler-options";
		public static final java.lang.String PROJ_CONVOPTS_KEY = "converter-options";
		final public static java.lang.String PROJ_LIBPATH_KEY = "lib-path";
		final public static java.lang.String PROJ_SHAREDLIB_KEY = "package-is-shared-lib";
		final public static java.lang.String PROJ_TYPE_KEY = "package-type";
		final public static java.lang.String PROJ_JCOPTARGET_KEY = "jcop-target";
		final public static java.lang.String PROJ_JCOPOPTIONS_KEY = "jcop-options";
		final public static java.lang.String PROJ_JCOPSPEED_KEY = "jcop-speed-emul";
		final public static java.lang.String PROJ_JCOPCOCO_KEY = "jcop-coco-mode";
		final public static java.lang.String PROJ_APPLETTARGET_KEY = "applet-target";
		final public static java.lang.String PROJ_KEYSTARGET_KEY = "keys-target";
		final public static java.lang.String PROJ_TERMTARGET_KEY = "term-target";
		final public static java.lang.String PROJ_SIMXML_KEY = "sim-xml-file";
		final public static java.lang.String PROJ_SIMDOWNLOAD_KEY = "sim-download-method";

		// class jcp keys and values
		final public static java.lang.String PROJ_AIDSUFFIX_KEY = "-aid";
		/**
		 * Per-class keys are formed by appending to the full class name, e.g.
		 * "app.pkg.Wallet-aid". The install keys have no hyphen:
		 * "app.pkg.Walletinstall-instance-aid" and "app.pkg.Walletinstall-data".
		 */
		final public static java.lang.String PROJ_INSTALLAIDSUFFIX_KEY = "install-instance-aid";
		final public static java.lang.String PROJ_INSTALLDATASUFFIX_KEY = "install-data";

		private File projFile;
		private File baseDir;
		private File pkgDir;
		private String pkgName, pkgAid, pkgMajor, pkgMinor, libPath, jcopTarget, jcopOptions; 
		private int projType;
		private boolean jcopCocoMode, jcopSpeedEmul;
		private ArrayList javaFiles, scriptFiles;
		
		/**
		 * Throws IOException when package-name, package-aid, package-major or package-minor is
		 * missing, when the name does not match the file, when package-type is bad, or when the
		 * package or scripts directory is missing.
		 */
		JCOPProjectGenerator(Shell shell, File baseDir, File projFile) throws IOException {
			this.baseDir = baseDir;
			
			Properties props = new Properties();
			InputStream is = null;
			try {
				is = new FileInputStream(projFile);
				props.load(new BufferedInputStream(is));
			} finally {
				if (is != null) {
					// Close errors are ignored so they cannot hide a load error or a successful
					// load.
					try { is.close(); } catch (Exception x) {}
				}
			}
			
			this.pkgName = props.getProperty(PROJ_PKGNAME_KEY);
			if (this.pkgName == null) {
				throw new IOException("No package-name specified");
			}
			String projName = projFile.getName();
			// Safe to strip blindly because importProject already required the suffix.
			projName = projName.substring(0, projName.length() - JCOP_PROJ_SUFFIX.length());
			if (!projName.equals(this.pkgName)) {
				throw new IOException("Project file"
					+ projFile + " denotes invalid package " + this.pkgName);
			}

			this.pkgAid = props.getProperty(PROJ_PKGAID_KEY);
			if (this.pkgAid == null) {
				throw new IOException("no package-aid in project file"
					+ projFile);
			}

			this.pkgMajor = props.getProperty(PROJ_PKGMAJOR_KEY);
			this.pkgMinor = props.getProperty(PROJ_PKGMINOR_KEY);
			if (this.pkgMajor == null || this.pkgMinor == null) {
				throw new IOException("no package-version in project file "
					+ projFile);
			}

			this.libPath = props.getProperty(PROJ_LIBPATH_KEY);
			
			if (this.libPath == null) {
				// ignore
			} else {
				// Only a warning is shown, through the shell passed in; loading continues.
				MessageDialog.openWarning(shell, "Warning",
					"Libary path " + this.libPath + " ignored");
			}
			
			
			String target = props.getProperty(PROJ_JCOPTARGET_KEY);
			this.jcopOptions = props.getProperty(PROJ_JCOPOPTIONS_KEY);
			
			// Defaults to applet (1). package-is-shared-lib "true" in any case gives 0.
			// package-type overrides both and is read with Integer.decode, so "2" and "0x2" both
			// give 2, and it must lie in 0..2.
			this.projType = VOP_APPLET_PROJ;
			String v = props.getProperty(PROJ_SHAREDLIB_KEY);
			if (v != null && v.toUpperCase().equals("TRUE")) {
				this.projType = SHARED_LIB_PROJ;
			}
			v = props.getProperty(PROJ_TYPE_KEY);
			if (v != null) {
				try {
					projType = Integer.decode(v).intValue();
				} catch (Exception x) {
					throw new IOException("invalid project type " + v
						+ " in  " + projFile);
				}
				if (projType < 0 || projType >= projectTypes.length) {
					throw new IOException("invalid project type " + v
						+ " in  " + projFile);
				}
			}
			
			// A missing or empty target, or "DEFAULT", maps to jcop20, and "SIM" to jcop21sim;
			// both names must match exactly. Any other name is lowercased, e.g. "JCOP31" becomes
			// "jcop31".
			if (target == null)
				target = "jcop20";
			else if (target.equals(""))
				target = "jcop20";
			else if (target.equals(defaultJCOPTargetName))
				target = "jcop20";
			else if (target.equals(defaultSimTargetName))
				target = "jcop21sim";
			else
				target = target.toLowerCase(); 
			
			this.jcopTarget = TARGET_PREFIX + target;

			// A missing key makes getProperty return null, so trim throws and the flag becomes
			// false. A present value is trimmed and compared case-insensitively with "true".
			try {
				v = props.getProperty(PROJ_JCOPSPEED_KEY).trim();
				if (v.toLowerCase().equals("true"))
					jcopSpeedEmul = true;
			} catch (Exception x) {				
				jcopSpeedEmul = false;
			}
			
			try {
				v = props.getProperty(PROJ_JCOPCOCO_KEY).trim();
				if (v.toLowerCase().equals("true"))
					jcopCocoMode = true;
			} catch (Exception x) {				
				jcopCocoMode = false;
			}
			
			// Dots in the package name become directory levels, e.g. app.pkg becomes
			// baseDir/app/pkg.
			this.pkgDir = new File(baseDir, pkgName.replace('.', File.separatorChar));
			if (!pkgDir.exists() || !pkgDir.isDirectory()) {
				throw new IOException("Package subdirectory " + pkgDir
					+ " does not exist");
			}
			
			// enumerate java files
			this.javaFiles = new ArrayList();
			File[] files = (File[]) null;
			files = pkgDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				// Only direct children ending in .java are taken, and subdirectories are not
				// searched. Descriptor order follows listFiles, which guarantees no order.
				if (f.getName().endsWith(sourceSuffix)) {
					String cn = f.getName();
					cn = cn.substring(0, cn.length() - sourceSuffix.length());
					cn = this.pkgName + '.' + cn;
					this.javaFiles.add(f);
				}
			}

			// enumerate scripts
			File d = new File(pkgDir, "scripts");
			// The scripts directory is required even when it holds no scripts.
			if (!d.exists() || !d.isDirectory()) {
				throw new IOException("Scripts subdirectory " + d.getAbsolutePath()
					+ " does not exist");
			}
			this.scriptFiles = new ArrayList();
			files = d.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.getName().endsWith(scriptSuffix)) {
					String sn = f.getName();
					sn = sn.substring(0, sn.length() - scriptSuffix.length());
					this.scriptFiles.add(f);
				}
			}
			
			// create class descriptors
			IAID pkgIAid = new AID(this.pkgAid);
			ClassDescr[] cds = new ClassDescr[this.javaFiles.size()];
			for (int i = 0; i < this.javaFiles.size(); i++)
			{
				File f = (File) this.javaFiles.get(i);
				String fn = f.getName();
				String shortcn = fn.substring(0, fn.length() - sourceSuffix.length());
				String fullcn = this.pkgName + '.' + shortcn;
				IAID cIAid = null;
				IAID iIAid = null;
				// The class AID, instance AID and install data are each optional and stay null
				// when their key is absent.
				String s = props.getProperty(fullcn + PROJ_AIDSUFFIX_KEY);
				if (s != null)
					cIAid = new AID(s);
				s = props.getProperty(fullcn + PROJ_INSTALLAIDSUFFIX_KEY);
				if (s != null)
					iIAid = new AID(s);
				s = props.getProperty(fullcn + PROJ_INSTALLDATASUFFIX_KEY);
				ClassDescr cd = new ClassDescr(this.pkgName, pkgIAid, shortcn, cIAid, iIAid, s);
				// getContents logs and returns null on a read error, so a descriptor can carry
				// null source instead of failing the load.
				cd.sourceCode = getContents(new File(this.pkgDir, cd.fClassName + sourceSuffix));
				cds[i] = cd;
			}
			
			// create script descriptors
			ScriptDescr[] sds = new ScriptDescr[scriptFiles.size()];
			for (int i = 0; i < scriptFiles.size(); i++)
			{
				File f = (File) scriptFiles.get(i);
				ScriptDescr sd = new ScriptDescr();
				sd.scriptName = f.getName();
				sd.contents = getContents(new File(pkgDir.getAbsolutePath()
						+ "/scripts/"
						+ sd.scriptName));
				sds[i] = sd;
			}

			// Descriptors reach the superclass only after every file has been read and every check
			// has passed.
			super.setClassDescrs(cds);
			super.setScriptDescrs(sds);
		} 
		
		/**
		 * Reads line by line and ends every line with '\n', including the last, e.g. "a\r\nb"
		 * becomes "a\nb\n". FileReader uses the platform default charset.
		 */
		private String getContents(File f) {
			LineNumberReader lnr = null;
			try {
				lnr = new LineNumberReader(new BufferedReader(new FileReader(f)));
				StringBuffer sb = new StringBuffer();
				
				String l;
				while ((l = lnr.readLine()) != null) {
					sb.append(l).append('\n');
				}
				
				return sb.toString();
				
			} catch (IOException x) {
				JCPlugin.log(x);
			} finally {
				if (lnr != null) {
					try { lnr.close(); } catch (Exception x) {}
				}
			}
			
			return null;
		}
		
		/**
		 * Resolves pkgDir/scripts/<scriptName>.jcsh and reads it the same way, returning null
		 * after logging an IOException.
		 */
		private String getContents(ScriptDescr sd) {
			String fn = this.pkgDir.getAbsolutePath()
				+ "/scripts/" + sd.scriptName + scriptSuffix;
			File f = new File(fn);
			LineNumberReader lnr = null;
			try {
				lnr = new LineNumberReader(new BufferedReader(new FileReader(f)));
				StringBuffer sb = new StringBuffer();
				
				String l;
				while ((l = lnr.readLine()) != null) {
					sb.append(l).append('\n');
				}
				
				return sb.toString();
				
			} catch (IOException x) {
				JCPlugin.log(x);
			}
			
			return null;
		}
	}
}
