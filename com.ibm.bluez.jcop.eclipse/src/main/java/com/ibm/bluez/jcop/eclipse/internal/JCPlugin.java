/*
 * Acts as the plug-in singleton for the JCOP tools, reached through getInstance() by every nested
 * manager. The constructor repeatedly shows a license wizard until a stored preference matches a
 * fixed value, and only then builds the managers. Per-project settings (package, applet and
 * instance AIDs, install data, package versions and SIM properties) are kept as string maps in one
 * cached configuration per project. They are written back when the workspace saves: the workspace
 * save participant forwards to registered mini participants, and one of those commits the cached
 * configurations. Other helpers hold the PC/SC context for listing readers, the VM of the current
 * debug target and a fan-out of debug events, while createNew sets up a new project.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.AbstractCardLibrary;
import com.ibm.bluez.jcop.eclipse.AbstractCardTarget;
import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.IStringMap;
import com.linuxnet.jpcsc.Context;
import com.linuxnet.jpcsc.PCSC;
import com.sun.jdi.VirtualMachine;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IElementChangedListener;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

/**
 * Plugin class for the JCOP tools for Eclipse.  It is designed to be a
 * singleton, which can be accessed via {@link #getInstance()}.
 */
public class JCPlugin
	extends Plugin {

	/**
	 * Extension point id, paired with EXPOINT_TARGETS_KEY in the constructor to build
	 * targetFactory with AbstractCardTarget as the expected class.
	 */
	private static final String EXPOINT_TARGETS =
		"com.ibm.bluez.jcop.eclipse.cardtargets"; //$NON-NLS-1$

	/**
	 * Element name passed to targetFactory together with EXPOINT_TARGETS.
	 */
	private static final String EXPOINT_TARGETS_KEY = "cardtarget"; //$NON-NLS-1$

	/**
	 * Extension point id for apiFactory; unlike the other two factories, that one is built with a
	 * null class argument.
	 */
	private static final String EXPOINT_APIS =
		"com.ibm.bluez.jcop.eclipse.cardapis"; //$NON-NLS-1$

	private static final String EXPOINT_APIS_KEY = "cardapi"; //$NON-NLS-1$

	/**
	 * Extension point id for libraryFactory, built with AbstractCardLibrary as the expected class.
	 */
	private static final String EXPOINT_LIBRARIES =
		"com.ibm.bluez.jcop.eclipse.cardlibraries"; //$NON-NLS-1$

	private static final String EXPOINT_LIBRARIES_KEY = "cardlibrary"; //$NON-NLS-1$

	/** JCPlugin singleton */
	private static JCPlugin instance;

	/** resource bundle for localized strings */
	private ResourceBundle resBundle;

	/**
	 * Created in the constructor and set to null again by shutdown().
	 */
	private VMManager vmManager;

	/**
	 * Must be created before projectConfigurationManager, because that manager's constructor
	 * registers itself through getMiniSaveParticipantManager().
	 */
	private MiniSaveParticipantManager miniSaveParticipantManager;

	/**
	 * Holds the per-project configuration cache that every AidManager lookup goes through.
	 */
	private ProjectConfigurationManager projectConfigurationManager;

	/**
	 * Registers itself as a Java element change listener on creation; shutdown() unregisters it.
	 */
	private AidManager aidManager;

	private ExtensionObjectFactory targetFactory;

	private ExtensionObjectFactory apiFactory;

	private ExtensionObjectFactory libraryFactory;

	/**
	 * Registers itself with the DebugPlugin on creation and unregisters in shutdown().
	 */
	private DebugEventBroker debugEventBroker;

	/**
	 * Set up lazily by getContext() and released by disposeContext(); null means no context is
	 * held.
	 */
	private Context context;

	/**
	 * Constructor used to initialize the plug-in.  This constructor is
	 * for Eclipse's use only (the bundle activator).  Others should use {@link #getInstance()}.
	 */
	public JCPlugin() {
		super();
		// Set first because the rest of the constructor reaches the plug-in through getInstance():
		// the preference lookup in the license loop and the ProjectConfigurationManager
		// constructor both depend on it.
		instance = this;
		try {
			// When the bundle is missing, the failure is logged and resBundle stays null, so
			// getResBundle() returns null.
			resBundle = ResourceBundle.getBundle(
				"com.ibm.bluez.jcop.eclipse.internal.jcresources" //$NON-NLS-1$
				);
		} catch (MissingResourceException e) {
			log(e);
			resBundle = null;
		}

		//
		// Keep showing the license wizard until the license token is stored
		//
        boolean disp[] = new boolean[2];
        // The first pass opens the wizard directly; every later pass first shows an Abort/Retry
        // warning.
        boolean first = true;

        // grabShell fills disp with two flags: disp[0] means the shell was created here, disp[1]
        // means the Display was; only those objects are disposed later.
        Shell fshell = grabShell(disp);
        Display fdisp = fshell.getDisplay();
		// The loop only ends when the stored preference equals the expected value, so the
		// constructor blocks until the wizard has stored it or the user aborts.
		while (!"23cb832f9bc9c8bffe21d53e8f02e5bc".equals(getInstance().getPluginPreferences().getString("com.ibm.bluez.jcop.eclipse.token")))
		{
		    if (!first) {
		        // Retry is enabled, so the user can reopen the wizard; the dialog runs through
		        // syncExec, which blocks until the dialog closes, so wr.goahead is final when it
		        // is read below.
		        WarningRunner wr = new WarningRunner(true, "license.warning");
		        wr.shell = fshell;
		        fshell.getDisplay().syncExec(wr);

		        // Abort stops plug-in construction by throwing, after releasing any shell or
		        // display that grabShell created.
		        if (wr.goahead == false) {
		            if (disp[0])
		                fshell.dispose();
		            if (disp[1])
		                fdisp.dispose();
		            throw new RuntimeException("Disabling JCOP Tools"); //$NON-NLS-1$
		        }
		    } else {
		        first = false;
		    }

		    // The wizard is opened on the UI thread and blocks until closed; the loop condition
		    // then re-reads the preference.
		    fshell.getDisplay().syncExec(
		        new Runnable() {
                public void run() {
		            WizardDialog dialog =
		                new WizardDialog(
		                    fshell,
		                    new LicenseWizard());
		            dialog.open();
                }
		    });
		}
		// Clean-up on the success path, mirroring the abort path above; borrowed workbench shells
		// are left alone.
		if (disp[0]) {
		    fshell.dispose();
		}
		if (disp[1]) {
		    fdisp.dispose();
		}

		// Order matters: the mini save participant manager must exist before
		// ProjectConfigurationManager, whose constructor adds a participant to it.
		miniSaveParticipantManager = new MiniSaveParticipantManager();
		vmManager = new VMManager();
		projectConfigurationManager = new ProjectConfigurationManager();
		aidManager = new AidManager();
		targetFactory = new ExtensionObjectFactory(EXPOINT_TARGETS,
						EXPOINT_TARGETS_KEY, AbstractCardTarget.class
				);
		libraryFactory =
			new ExtensionObjectFactory(
				EXPOINT_LIBRARIES,
				EXPOINT_LIBRARIES_KEY,
				AbstractCardLibrary.class
				);
		apiFactory =
			new ExtensionObjectFactory(EXPOINT_APIS, EXPOINT_APIS_KEY, null);
		debugEventBroker = new DebugEventBroker();
		// Hooks miniSaveParticipantManager into workspace saves; if registration fails it is only
		// logged, and project configurations are then not committed on workspace save.
		try {
			ResourcesPlugin
				.getWorkspace()
				.addSaveParticipant(this, miniSaveParticipantManager);
		} catch (CoreException e) {
			log(e);
		}
	}
	
	/**
	 * Runs a warning dialog on the UI thread and records whether the user chose to go on; shell
	 * must be set before the runnable is executed.
	 */
	private static class WarningRunner implements Runnable {
	    /**
	     * Starts true and is cleared only when the first button (Abort) is pressed.
	     */
	    private boolean goahead = true;
	    private boolean retry;
	    private Shell shell;
	    private String res;
	    
	    public WarningRunner(boolean allowRetry, String resString) {
	        retry = allowRetry;
	        res = resString; 
	    }
	    
	    /**
	     * With retry, the buttons are Abort (index 0) and Retry (index 1, the default); without
	     * it, Abort alone. Only return code 0 counts as giving up, so any other code leaves
	     * goahead true.
	     */
	    public void run() {
	        MessageDialog md = new MessageDialog(
	                shell,
	                LicenseWizard.WINDOW_TITLE,
	                null,
	                getString(res),
	                MessageDialog.WARNING,
	                retry ? new String[] {
	                        IDialogConstants.ABORT_LABEL,
	                        IDialogConstants.RETRY_LABEL
	                } : new String[] {
	                        IDialogConstants.ABORT_LABEL
	                },
	                retry ? 1 : 0);
	        if (md.open() == 0) {
	            // Tells the user the tools are being disabled before the caller throws.
	            MessageDialog.openError(shell, LicenseWizard.WINDOW_TITLE, getString("license.disable"));
	            goahead = false;
	        }
	    }
	}
	
	/**
	 * Picks a shell for dialogs in this order: the active workbench window, then the first open
	 * workbench window, and only then a new Shell. That Shell sits on the current Display, or on a
	 * new Display if the thread has none. dispPtr must have at least two elements; they report
	 * which objects the caller owns and must dispose.
	 */
	private static Shell grabShell(boolean[] dispPtr) {
        IWorkbenchWindow pwin =
            PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        Shell fshell = null;
        Display fdisp = null;
        boolean[] disp = dispPtr;
        boolean disposeShell = false;
        boolean disposeDisp = false;

        if (pwin != null)
            fshell = pwin.getShell();
        else {
            // just pick first...
            IWorkbenchWindow w[] =
                PlatformUI.getWorkbench().getWorkbenchWindows();
            if (w.length != 0)
                fshell = w[0].getShell();
            else {
                fdisp = Display.getCurrent();
                if (fdisp == null) {
                    fdisp = new Display();
                    disposeDisp = true;
                }
                fshell = new Shell(fdisp);
                disposeShell = true;
            }
        }
        // For example, with no workbench window and no current Display, both flags become true and
        // the caller disposes both the shell and the display.
        disp[0] = disposeShell;
        disp[1] = disposeDisp;

        return fshell;
	}

	/**
	 * Shuts down the plugin.
	 * @see org.eclipse.core.runtime.Plugin#shutdown()
	 */
	@Override
    public void shutdown() throws CoreException {
		// Removed first so no workspace save can reach the managers after they are cleared below.
		ResourcesPlugin.getWorkspace().removeSaveParticipant(this);
		miniSaveParticipantManager = null;
		vmManager = null;
		// Unregisters the Java element change listener before the reference is dropped.
		aidManager.shutdown();
		aidManager = null;
		/*
		 * Dispose explicitly list of extenders
		 */
		targetFactory = null;
		apiFactory = null;
		// Unregisters from the DebugPlugin and clears the listener list.
		debugEventBroker.shutdown();
		debugEventBroker = null;

		// Releases the PC/SC context if one was established.
		disposeContext();

		// After this, getInstance() returns null.
		instance = null;
		super.shutdown();
	}

	/**
	 * Stops the bundle: the plug-in's {@link #shutdown()} runs first.
	 */
	@Override
	public void stop(BundleContext bc) throws Exception {
		// Runs the plug-in's own teardown before the bundle's stop.
		shutdown();
		super.stop(bc);
	}

	/**
	 * Creates and establishes a system-scope PC/SC context on first use and reuses it on later
	 * calls; an exception while creating or establishing it is only logged.
	 */
	private Context getContext() {
		if (context == null) {
			try {
				context = new Context();
				context.EstablishContext(PCSC.SCOPE_SYSTEM, null, null);
			} catch (Exception e) {
				log(e);
			}
		}
		return context;
	}

	private void disposeContext() {
		if (context != null) {
			try {
				// A failed release is logged, and the field is cleared either way so the next
				// getContext() starts afresh.
				context.ReleaseContext();
			} catch (Exception e) {
				log(e);
			}
		}
		context = null;
	}

	/**
	 * Get a list of PCSC readers.
	 */
	public static String[] getPCSCReaders() {
		String sa[];

		try {
			// Any failure, whether from the context or from listing, is logged and gives an empty
			// array, never null.
			sa = getInstance().getContext().ListReaders();
		} catch (Exception e) {
			log(e);
			sa = new String[0];
		}
		return sa;
	}

	/**
	 * Get the JCOP Plugin singleton
	 * @return a JCPlugin object representing the JCOP Plugin
	 */
	public static JCPlugin getInstance() {
		return instance;
	}

	/**
	 * This method is a convenience method for getting the JCOP Plugin ID
	 * @return a String object with the JCOP Plugin ID
	 */
	public static String getPluginId() {
		// Derived from the bundle's symbolic name, so it needs a live singleton; log() depends on
		// this too.
		return getInstance().getBundle().getSymbolicName();
	}

	/**
	 * This method is a convenience method for logging an exception to the
	 * Eclipse error log.  The exception may be of type Exception or CoreException.
	 * @param e an exception to log to the Eclipse error log
	 * @see Plugin#getLog()
	 */
	public static void log(Throwable e) {
		// A CoreException is logged with its own status; any other Throwable is wrapped in an
		// ERROR status with code 0, this plug-in's id and its localized message.
		IStatus status = null;

		if (e instanceof CoreException)
			status = ((CoreException) e).getStatus();
		else {
			String message = e.getLocalizedMessage();
			// A missing message is replaced with an empty string before the Status is built.
			if (message == null)
				message = ""; //$NON-NLS-1$
			status = new Status(
					IStatus.ERROR,
					getPluginId(),
					0,
					message,
					e);
		}
		// Writes to this plug-in's log, so log() itself requires getInstance() to be non-null.
		getInstance().getLog().log(status);
	}

	/**
	 * Get the ResourceBundle containing localized strings used
	 * by the JCOP Tool.
	 * @return the applicable ResourceBundle
	 */
	public ResourceBundle getResBundle() {
		return resBundle;
	}

	/**
	 * Get a string from the JCOP Tool ResourceBundle.  This method
	 * is a convenience method and is equivalent to
	 * <code>getInstance().getResBundle().getString( key )</code>.
	 * @param key the key of the string to retrieve
	 * @return the corresponding string
	 */
	public static String getString(String key) {
		// Shortcut through the singleton; it throws MissingResourceException when the key is
		// absent from the bundle.
		return getInstance().getResBundle().getString(key);
	}

	public VMManager getVMManager() {
		return vmManager;
	}

	public MiniSaveParticipantManager getMiniSaveParticipantManager() {
		return miniSaveParticipantManager;
	}

	/**
	 * Protected, so code outside reaches project configurations through AidManager or IJCOPProject
	 * instead.
	 */
	protected ProjectConfigurationManager getProjectConfigurationManager() {
		return projectConfigurationManager;
	}

	public AidManager getAidManager() {
		return aidManager;
	}

	public ExtensionObjectFactory getTargetFactory() {
		return targetFactory;
	}

	public ExtensionObjectFactory getApiFactory() {
		return apiFactory;
	}

	public ExtensionObjectFactory getLibraryFactory() {
		return libraryFactory;
	}

	public DebugEventBroker getDebugEventBroker() {
		return debugEventBroker;
	}

	/**
	 * A CoreException from creating the project wrapper is logged and yields null.
	 */
	public IJCOPProject getJCOPProject(IProject project) {
		try {
			return JCOPProject.create(project);
		} catch (CoreException e) {
			log(e);
		}

		return null;
	}

	/**
	 * Builds a project at projectPath with the Java and JCOP natures, the converter builder, a
	 * source folder on the classpath, an output folder and a script folder stored in the JCOP
	 * settings. Any CoreException along the way is rethrown with the prefix "Error initializing
	 * project:"; only the final refresh may fail silently.
	 */
	public IJCOPProject createNew(
			IProject project,
			IPath projectPath,
			String srcFolderName,
			String outFolderName,
			String jcshFolderName,
			IProgressMonitor monitor
			) throws CoreException {

		try {
			IProjectDescription desc
				= ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());

			desc.setLocation(projectPath);

			// The project must be created and opened before its description can be read back and
			// changed below.
			project.create(desc, monitor);
			project.open(monitor);

			IProjectDescription d = project.getDescription();
			String[] natures = d.getNatureIds();
			// The two natures are appended after any existing ones: with one existing nature,
			// newNatures has three slots, with indices 1 and 2 filled here.
			String[] newNatures = new String[natures.length + 2];

			System.arraycopy(natures, 0, newNatures, 0, natures.length);
			newNatures[natures.length] = "org.eclipse.jdt.core.javanature"; //$NON-NLS-1$
			newNatures[natures.length + 1] =
				"com.ibm.bluez.jcop.eclipse.jcopnature"; //$NON-NLS-1$
			d.setNatureIds(newNatures);
			ICommand[] cmds = d.getBuildSpec();
			boolean builderFound = false;

			// Looks for the converter builder by name so it is added only once.
			for (int i = 0; i < cmds.length; ++i)
				if (cmds[i].getBuilderName().equals(
							"com.ibm.bluez.jcop.eclipse.ConverterBuilder" //$NON-NLS-1$
							)) {
					builderFound = true;
					break;
				}
			if (!builderFound) {
				ICommand cmd = d.newCommand();

				cmd.setBuilderName(
					"com.ibm.bluez.jcop.eclipse.ConverterBuilder" //$NON-NLS-1$
					);
				// Appended as the last command, so it runs after any builders already in the build
				// spec.
				ICommand[] newCmds = new ICommand[cmds.length + 1];

				System.arraycopy(cmds, 0, newCmds, 0, cmds.length);
				newCmds[cmds.length] = cmd;
				d.setBuildSpec(newCmds);
			}
			// The natures and the build spec take effect only once the description is set back on
			// the project.
			project.setDescription(d, monitor);

			IJavaProject jprj = JavaCore.create(project);
			IFolder srcFolder = project.getFolder(srcFolderName);
			IFolder builderOut = project.getFolder(outFolderName);

			// Arguments are force=false and local=true; creating a folder that already exists
			// fails with a CoreException, which ends up wrapped below.
			srcFolder.create(false, true, monitor);

			IClasspathEntry[] cpe = new IClasspathEntry[] {
					JavaCore.newSourceEntry(srcFolder.getFullPath())
			};

			// The classpath holds only the source folder; outFolderName becomes the Java output
			// location.
			jprj.setRawClasspath(cpe, builderOut.getFullPath(), monitor);

			IJCOPProject jcp = JCPlugin.getInstance().getJCOPProject(project);
			IFolder jcshFolder = project.getFolder(jcshFolderName);
			jcshFolder.create(false, true, monitor);
			// Only the folder name is stored, not its path; save() persists it with the JCOP
			// settings.
			jcp.setScriptDir(jcshFolderName);
			jcp.save();

			try {
				// A refresh failure is only logged, because the project is already fully set up at
				// this point.
				project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			return jcp;
		} catch (CoreException e) {
			throw new CoreException(
					new Status(
							IStatus.ERROR,
							getPluginId(),
							0,
							"Error initializing project: " + e.getMessage(),
							e
							)
					);
		}
	}

	/**
	 * Remembers the VM belonging to the current debug target.
	 */
	public static class VMManager {

		/**
		 * Holds one VM at a time; setVM replaces both the VM and its target.
		 */
		private VirtualMachine vm;

		private IDebugTarget dt;

		private VMManager() {
			vm = null;
		}

		public void setVM(VirtualMachine machine, IDebugTarget target) {
			vm = machine;
			dt = target;
		}

		public VirtualMachine getVM(IDebugTarget target) {
			// Compares by identity, so a VM is returned only for the exact target last passed to
			// setVM; for any other target the result is null.
			return (target == dt) ? vm : null;
		}
	}

	/**
	 * Forwards debug event sets to the registered
	 * {@link org.eclipse.debug.core.IDebugEventSetListener} objects and
	 * remembers the last event set.
	 */
	public static class DebugEventBroker
		implements IDebugEventSetListener {

		/**
		 * Raw list of IDebugEventSetListener objects; addListener keeps it free of duplicates.
		 */
		private ArrayList listeners;

		/**
		 * The most recent event set, or null before any event arrives and after shutdown.
		 */
		private DebugEvent[] last;

		private DebugEventBroker() {
			listeners = new ArrayList();
			last = null;
			// Registers with the global debug plug-in as soon as the broker exists.
			DebugPlugin.getDefault().addDebugEventListener(this);
		}

		public void handleDebugEvents(DebugEvent[] events) {
			notifyListeners(events);
		}

		private void shutdown() {
			listeners.clear();
			DebugPlugin.getDefault().removeDebugEventListener(this);
			listeners = null;
			last = null;
		}

		public void addListener(IDebugEventSetListener listener) {
			// Duplicates are detected with equals(), so a listener added twice is still notified
			// once per event set.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}

		public boolean removeListener(IDebugEventSetListener listener) {
			return listeners.remove(listener);
		}

		public DebugEvent[] getLastEventSet() {
			return last;
		}

		/**
		 * Listeners are called in the order they were added, on the thread that delivers the debug
		 * events. They must not add or remove listeners while being notified, since the list is
		 * iterated directly. last is updated only after every listener has returned.
		 */
		private void notifyListeners(DebugEvent[] events) {
			Iterator it = listeners.iterator();

			while (it.hasNext()) {
				IDebugEventSetListener listener =
					(IDebugEventSetListener) it.next();
				listener.handleDebugEvents(events);
			}
			last = events;
		}
	}

	/**
	 * Forwards only the saving phase of workspace saves to IMiniSaveParticipant objects; the other
	 * phases do nothing.
	 */
	public static class MiniSaveParticipantManager
		implements ISaveParticipant {

		private ArrayList miniSaveParticipants;

		private MiniSaveParticipantManager() {
			miniSaveParticipants = new ArrayList();
		}

		public void addMiniSaveParticipant(IMiniSaveParticipant p) {
			// No duplicate check: a participant added twice is called twice, and remove() drops
			// only one occurrence.
			miniSaveParticipants.add(p);
		}

		public void removeMiniSaveParticipant(IMiniSaveParticipant p) {
			miniSaveParticipants.remove(p);
		}

		public void prepareToSave(ISaveContext context)
			throws CoreException {
		}

		/**
		 * Participants run in the order they were added; a CoreException from one stops the rest
		 * and passes on to the workspace save.
		 */
		public void saving(ISaveContext context)
			throws CoreException {
			Iterator it = miniSaveParticipants.iterator();

			while (it.hasNext()) {
				IMiniSaveParticipant msp = (IMiniSaveParticipant) it.next();
				msp.saving(context);
			}
		}

		public void doneSaving(ISaveContext context) {
		}

		public void rollback(ISaveContext context) {
		}
	}

	public static class ProjectConfigurationManager {

		/**
		 * Name of the per-project file that backs each cached XMLConfiguration.
		 */
		public static final String JCOP_CONFIG_FILE = ".jcop"; //$NON-NLS-1$

		/**
		 * Raw map from IProject to its cached configuration; entries are created by
		 * getProjectConfig and removed only for inaccessible projects.
		 */
		private HashMap prjConfigs;

		private ProjectConfigurationManager() {
			prjConfigs = new HashMap();
			// Needs the plug-in's miniSaveParticipantManager to exist already, which the JCPlugin
			// constructor ensures by creating it first.
			JCPlugin
				.getInstance()
				.getMiniSaveParticipantManager()
				.addMiniSaveParticipant(
				new IMiniSaveParticipant() {

					public void saving(ISaveContext context)
						throws CoreException {
						// A full save commits every cached configuration and a project save
						// commits only that project's; any other kind of save is ignored.
						switch (context.getKind()) {
							case ISaveContext.FULL_SAVE :
								JCPlugin
									.getInstance()
									.getProjectConfigurationManager()
									.saveAllProjectConfigs();
								break;

							case ISaveContext.PROJECT_SAVE :
								JCPlugin
									.getInstance()
									.getProjectConfigurationManager()
									.saveProjectConfig(
										context.getProject()
									);
								break;

							default :
								break;
						}
					}
				});
		}

		/**
		 * Returns the cached configuration for the project or creates an XMLConfiguration over its
		 * .jcop file on first request, so repeated calls share one object and changes stay in
		 * memory until saved.
		 */
		public IConfiguration getProjectConfig(IProject project) {
			IConfiguration pc = null;
			Object o = prjConfigs.get(project);

			if (o != null && o instanceof IConfiguration)
				pc = (IConfiguration) o;
			if (pc == null) {
				pc =
					new XMLConfiguration(
							project
								.getFile(JCOP_CONFIG_FILE)
						);
				prjConfigs.put(project, pc);
			}

			return pc;
		}

		final void saveAllProjectConfigs() {
			// Keys are copied to an array first, because saveProjectConfig may remove entries for
			// inaccessible projects while the loop runs.
			Object[] keys = prjConfigs.keySet().toArray();

			for (int i = 0; i < keys.length; i++) {
				saveProjectConfig((IProject) keys[i]);
			}
		}

		public void saveProjectConfig(IProject project) {
			// A closed or deleted project is dropped from the cache without committing, so its
			// pending changes are lost.
			if (!project.isAccessible()) {
				prjConfigs.remove(project);
				return;
			}

			XMLConfiguration pc =
				(XMLConfiguration) prjConfigs.get(project);

			// Nothing to commit when the project's configuration was never loaded.
			if (pc != null)
				pc.commit();
		}

	}

	public static class AidManager
		implements IElementChangedListener {

		/**
		 * Configuration attribute holding each applet's SIM properties, keyed by fully qualified
		 * type name and encoded by SimProperties.toString().
		 */
		public static final String SIM_PROPERTIES_MAP =
			"com.ibm.bluez.jcop.eclipse.config.simPropertiesMap"; //$NON-NLS-1$

		private AidManager() {
			JavaCore.addElementChangedListener(this);
		}

		private void shutdown() {
			JavaCore.removeElementChangedListener(this);
		}

		/**
		 * @see org.eclipse.jdt.core.IElementChangedListener#elementChanged(ElementChangedEvent)
		 */
		public void elementChanged(ElementChangedEvent event) {
			// Get the delta
			IJavaElementDelta delta = event.getDelta();
			if (delta == null)
				return;

			// The root delta is wrapped in an array so the recursive walk can treat it like any
			// list of children.
			processDeltas(new IJavaElementDelta[] { delta });

		}

		/**
		 * Walks the delta tree depth first. When a package fragment is reported as removed, its
		 * AID entry is dropped and its children are skipped; every other delta is walked into. The
		 * removal changes only the cached configuration, which is persisted at the next save.
		 */
		private void processDeltas(IJavaElementDelta[] deltas) {
			for (int i = 0, n = deltas.length; i < n; ++i) {
				IJavaElementDelta d = deltas[i];
				IJavaElement elem = d.getElement();

				// A removed package fragment also loses its package AID mapping; the walk goes on with
				// the remaining sibling deltas.
				if (elem.getElementType() == IJavaElement.PACKAGE_FRAGMENT
						&& d.getKind() == IJavaElementDelta.REMOVED) {
					removePackageAID(
						elem.getJavaProject().getProject(),
						elem.getElementName()
					);
					continue;
				}
				processDeltas(d.getAffectedChildren());
			}
		}

		public IAID getPackageAID(IPackageFragment pkg) {
			return getPackageAID(pkg.getJavaProject().getProject(), pkg.getElementName());
		}

		/**
		 * The lookup chain is project configuration, then the package AID string map, then the
		 * entry for pkgName. A missing map, a missing entry or a string that AID rejects with
		 * NumberFormatException all give null; a CoreException from the lookup is logged and
		 * treated as no map.
		 */
		public IAID getPackageAID(IProject prj, String pkgName) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.packageAidMap", //$NON-NLS-1$
							(IStringMap) null
						);

			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			if (map == null)
				return null;

			String str = map.get(pkgName);

			if (str == null)
				return null;
			try {
				return new AID(str);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/**
		 * Returns a new HashMap of package name to AID built from the stored strings, so changing
		 * it does not touch the configuration. When there is no map the result is empty, never
		 * null.
		 */
		public Map getAllPackageAIDs(IProject prj) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.packageAidMap", //$NON-NLS-1$
							(IStringMap) null
						);

			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			if (map == null)
				return new HashMap(0);

			Map oldMap = map.getMap();
			HashMap newMap = new HashMap(oldMap.size());
			Set set = oldMap.entrySet();
			Iterator it = set.iterator();

			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				newMap.put(entry.getKey(), new AID((String) entry.getValue()));
			}
			return newMap;
		}

		/**
		 * Same conversion as getAllPackageAIDs, but over the applet AID map.
		 */
		public Map getAllAppletAIDs(IProject prj) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.appletAidMap", //$NON-NLS-1$
							(IStringMap) null
						);

			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			if (map == null)
				return new HashMap(0);

			Map oldMap = map.getMap();
			HashMap newMap = new HashMap(oldMap.size());
			Set set = oldMap.entrySet();
			Iterator it = set.iterator();

			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				newMap.put(entry.getKey(), new AID((String) entry.getValue()));
			}
			return newMap;
		}

		/**
		 * Unlike the other bulk getters, values stay as the stored strings, which can be empty
		 * when setInstanceAID was given a null AID.
		 */
		public Map getAllInstanceAIDs(IProject prj) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.instAidMap", //$NON-NLS-1$
							(IStringMap) null
						);

			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			if (map == null)
				return new HashMap(0);

			Map oldMap = map.getMap();
			HashMap newMap = new HashMap(oldMap.size());
			Set set = oldMap.entrySet();
			Iterator it = set.iterator();

			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				newMap.put(
					entry.getKey(),
					(String) entry.getValue()
				);
			}
			return newMap;
		}

		public IAID getAppletAID(IProject prj, String appletName) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.appletAidMap", //$NON-NLS-1$
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			if (map == null)
				return null;

			String str = map.get(appletName);

			if (str == null)
				return null;
			try {
				return new AID(str);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/**
		 * Returns the raw stored string without parsing; null when either the map or the entry is
		 * missing.
		 */
		public String getInstanceAID(IProject prj, String appletName) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.instAidMap", //$NON-NLS-1$
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			if (map == null)
				return null;

			return map.get(appletName);
		}

		/**
		 * Returns an empty string instead of null when no install data is stored.
		 */
		public String getInstallData(IProject prj, String appletName) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.instDataMap", //$NON-NLS-1$
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			if (map == null)
				return ""; //$NON-NLS-1$

			String str = map.get(appletName);

			if (str == null)
				return ""; //$NON-NLS-1$
			return str;
		}

		/**
		 * Does nothing if the map does not exist; otherwise the change stays in memory until the
		 * project's configuration is saved.
		 */
		public void removePackageAID(IProject prj, String pkgName) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.packageAidMap", //$NON-NLS-1$
							(IStringMap) null
						);

			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			if (map == null)
				return;

			map.remove(pkgName);
		}

		public void removeAppletAID(IProject prj, String appletName) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.appletAidMap", //$NON-NLS-1$
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			if (map == null)
				return;

			map.remove(appletName);
		}

		public void removeInstanceAID(IProject prj, String appletName) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.instAidMap", //$NON-NLS-1$
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			if (map == null)
				return;

			map.remove(appletName);
		}

		public void removeInstallData(IProject prj, String appletName) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.instDataMap", //$NON-NLS-1$
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}

			if (map == null)
				return;

			map.remove(appletName);
		}

		public void setPackageAID(
			IProject prj,
				String pkgName,
				IAID aid) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.packageAidMap", //$NON-NLS-1$
							(IStringMap) null
						);

			} catch (CoreException e) {
				JCPlugin.log(e);
			}
			// The first write to a project creates the map and attaches it to the configuration;
			// later calls find it through getAttribute.
			if (map == null) {
				map = new StringMap();
				JCPlugin
					.getInstance()
					.getProjectConfigurationManager()
					.getProjectConfig(prj)
					.setAttribute("com.ibm.bluez.jcop.eclipse.config.packageAidMap", map); //$NON-NLS-1$
			}
			// Stores the AID in its string form; aid must not be null here, unlike in
			// setInstanceAID.
			map.put(pkgName, aid.toString());
		}

		public void setAppletAID(IProject prj, String appletName, IAID aid) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.appletAidMap", //$NON-NLS-1$
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}
			if (map == null) {
				map = new StringMap();
				JCPlugin
					.getInstance()
					.getProjectConfigurationManager()
					.getProjectConfig(prj)
					.setAttribute("com.ibm.bluez.jcop.eclipse.config.appletAidMap", map); //$NON-NLS-1$
			}
			map.put(appletName, aid.toString());
		}

		public void setInstanceAID(IProject prj, String appletName, IAID aid) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.instAidMap", //$NON-NLS-1$
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}
			if (map == null) {
				map = new StringMap();
				JCPlugin
					.getInstance()
					.getProjectConfigurationManager()
					.getProjectConfig(prj)
					.setAttribute("com.ibm.bluez.jcop.eclipse.config.instAidMap", map); //$NON-NLS-1$
			}
			// A null AID is stored as an empty string, so the applet keeps an entry in the map.
			map.put(appletName, aid == null ? "" : aid.toString());
		}

		public void setInstallData(
			IProject prj,
				String appletName,
				String data) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(prj)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.instDataMap", //$NON-NLS-1$
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}
			if (map == null) {
				map = new StringMap();
				JCPlugin
					.getInstance()
					.getProjectConfigurationManager()
					.getProjectConfig(prj)
					.setAttribute(
						"com.ibm.bluez.jcop.eclipse.config.instDataMap", map //$NON-NLS-1$
					);
			}
			// The data is stored exactly as given.
			map.put(appletName, data);
		}

		public void setPackageVersion(
			IProject project,
				String pkg,
				int major,
				int minor) {
			// Encoded as "major.minor"; for example, major 1 and minor 2 are stored as "1.2".
			String version =
				Integer.toString(major)
					+ "." //$NON-NLS-1$
					+ Integer.toString(minor);
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(project)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.packageVersionMap", //$NON-NLS-1$
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}
			if (map == null) {
				map = new StringMap();
				JCPlugin
					.getInstance()
					.getProjectConfigurationManager()
					.getProjectConfig(project)
					.setAttribute(
						"com.ibm.bluez.jcop.eclipse.config.packageVersionMap", //$NON-NLS-1$
						map
					);
			}
			map.put(pkg, version);
		}

		public int[] getPackageVersion(IProject project, String pkg) {
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(project)
						.getAttribute(
							"com.ibm.bluez.jcop.eclipse.config.packageVersionMap", //$NON-NLS-1$
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}
			if (map == null)
				return IJCOPProject.PACKAGE_VERSION_DEFAULT;

			String s = map.get(pkg);

			if (s == null)
				return IJCOPProject.PACKAGE_VERSION_DEFAULT;

			// Splits at the first dot: "1.2" gives {1, 2}. A part that is not a number is logged
			// and the default version is returned instead.
			int idx = s.indexOf('.');

			try {
				return new int[] {
					Integer.parseInt(s.substring(0, idx)),
					Integer.parseInt(s.substring(idx + 1))
				};
			} catch (NumberFormatException e) {
				JCPlugin.log(e);
			}
			return IJCOPProject.PACKAGE_VERSION_DEFAULT;
		}

		/**
		 * Commits this project's configuration now rather than waiting for a workspace save.
		 */
		public void save(IProject project) {
			JCPlugin
				.getInstance()
				.getProjectConfigurationManager()
				.saveProjectConfig(project);
		}

		/**
		 * Packs the arguments into a SimProperties and stores its hex encoding under the applet's
		 * fully qualified name. Each value must fit in one byte (0 to 0xFF) and menuEntryPosId
		 * must hold exactly 2 * maxNumMenuEntry values, or parse() will not read the string back
		 * the same way.
		 */
		public void setSimProperties(
			IType applet,
				int ADP,
				int[] ADD,
				int priorityLevel,
				int maxNumTimers,
				int maxMenuEntryLen,
				int maxNumMenuEntry,
				int[] menuEntryPosId) {
			SimProperties props = new SimProperties();

			props.ADP = ADP;
			props.ADD = ADD;
			props.priorityLevel = priorityLevel;
			props.maxNumTimers = maxNumTimers;
			props.maxMenuEntryLen = maxMenuEntryLen;
			props.maxNumMenuEntry = maxNumMenuEntry;
			props.menuEntryPosId = menuEntryPosId;
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(applet.getJavaProject().getProject())
						.getAttribute(
							AidManager.SIM_PROPERTIES_MAP,
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}
			if (map == null) {
				map = new StringMap();
				JCPlugin
					.getInstance()
					.getProjectConfigurationManager()
					.getProjectConfig(applet.getJavaProject().getProject())
					.setAttribute(
						AidManager.SIM_PROPERTIES_MAP,
						map
					);
			}
			map.put(applet.getFullyQualifiedName(), props.toString());
		}

		/**
		 * Starts from the defaults and overwrites them only when a stored string exists; a string
		 * that parse() rejects is logged and does not stop the method from returning.
		 */
		public SimProperties getSimProperties(IType applet) {
			SimProperties ans = new SimProperties();
			IStringMap map = null;

			try {
				map =
					JCPlugin
						.getInstance()
						.getProjectConfigurationManager()
						.getProjectConfig(applet.getJavaProject().getProject())
						.getAttribute(
							AidManager.SIM_PROPERTIES_MAP,
							(IStringMap) null
						);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}
			if (map != null) {
				String props = map.get(applet.getFullyQualifiedName());

				if (props != null) {
					try {
						ans.parse(props);
					} catch (NumberFormatException e) {
						JCPlugin.log(e);
					}
				}
			}
			return ans;
		}

		/**
		 * Settings encoded as one string of two-digit hex bytes in this order: a count equal to 1
		 * + ADD.length, ADP, the ADD bytes, priorityLevel, maxNumTimers, maxMenuEntryLen,
		 * maxNumMenuEntry, then two bytes per menu entry.
		 */
		public static class SimProperties {

			public int ADP;

			public int[] ADD;

			public int priorityLevel;

			public int maxNumTimers;

			public int maxMenuEntryLen;

			public int maxNumMenuEntry;

			public int[] menuEntryPosId;

			/**
			 * With these defaults toString() gives "0100ff002000": count 1, ADP 0, priority 0xff,
			 * no timers, menu length 0x20 and no menu entries.
			 */
			private SimProperties() {
				ADP = 0x0;
				ADD = new int[0];
				priorityLevel = 0xFF;
				maxNumTimers = 0x0;
				maxMenuEntryLen = 32;
				maxNumMenuEntry = 0x0;
				menuEntryPosId = new int[0];
			}

			/**
			 * A read that returns fewer characters than the buffer holds means the string ended
			 * early, and is reported as NumberFormatException.
			 */
			private void checkedRead(Reader reader, char[] buffer)
				throws IOException {
				if (reader.read(buffer, 0, buffer.length) != buffer.length)
					throw new NumberFormatException();
			}

			/**
			 * Reads fields in the toString() order and fails with NumberFormatException on short,
			 * non-hex or over-long input. Example: "0201abff0020011122" gives count 2, so ADP 1
			 * and ADD {0xab}; then priority 0xff, 0 timers, menu length 32, 1 menu entry and
			 * menuEntryPosId {0x11, 0x22}. Fields are assigned as they are read.
			 */
			public void parse(String str) throws NumberFormatException {
				Reader r = new CharArrayReader(str.toCharArray());
				char[] buf2 = new char[2];

				try {
					checkedRead(r, buf2);
					int lad = Integer.parseInt(new String(buf2), 0x10);
					// The count includes ADP, so it must be at least 1.
					if (lad < 0x1)
						throw new NumberFormatException();
					char[] vbuf = new char[lad * 2];
					checkedRead(r, vbuf);
					ADP = Integer.parseInt(new String(vbuf, 0, 2), 0x10);
					ADD = new int[lad - 1];
					for (int i = 0; i < ADD.length; ++i)
						ADD[i] = Integer.parseInt(new String(vbuf, (i + 1) * 2, 2), 0x10);
					checkedRead(r, buf2);
					priorityLevel = Integer.parseInt(new String(buf2), 0x10);
					checkedRead(r, buf2);
					maxNumTimers = Integer.parseInt(new String(buf2), 0x10);
					checkedRead(r, buf2);
					maxMenuEntryLen = Integer.parseInt(new String(buf2), 0x10);
					checkedRead(r, buf2);
					maxNumMenuEntry = Integer.parseInt(new String(buf2), 0x10);
					// Each menu entry takes two bytes, that is four hex characters.
					vbuf = new char[maxNumMenuEntry * 4];
					checkedRead(r, vbuf);
					menuEntryPosId = new int[maxNumMenuEntry * 2];
					for (int i = 0; i < menuEntryPosId.length; ++i)
						menuEntryPosId[i] = Integer.parseInt(new String(vbuf, i * 2, 2), 0x10);
					// Any characters left after the last field make the whole string invalid.
					if (r.read() != -1) 
						throw new NumberFormatException();
				} catch (IOException e) {
					// Read errors are reported to callers the same way as bad data.
					throw new NumberFormatException();
				}
			}

			public String toString() {
				StringBuffer buf = new StringBuffer(30);

				// Writes the count first so parse() knows how many bytes the ADP/ADD block has.
				buf.append(toHex(1 + ADD.length));
				buf.append(toHex(ADP));
				for (int i = 0; i < ADD.length; ++i)
					buf.append(toHex(ADD[i]));
				buf.append(toHex(priorityLevel));
				buf.append(toHex(maxNumTimers));
				buf.append(toHex(maxMenuEntryLen));
				buf.append(toHex(maxNumMenuEntry));
				for (int i = 0; i < menuEntryPosId.length; ++i)
					buf.append(toHex(menuEntryPosId[i]));
				return buf.toString();
			}

			/**
			 * Pads odd-length hex to an even length, so 0 becomes "00" and 0x5 becomes "05".
			 * Output is lowercase, which parse() accepts.
			 */
			private String toHex(int n) {
				String s = Integer.toHexString(n);

				if (s.length() % 2 != 0)
					return ("0" + s); //$NON-NLS-1$
				return s;
			}
		}
	}

}
