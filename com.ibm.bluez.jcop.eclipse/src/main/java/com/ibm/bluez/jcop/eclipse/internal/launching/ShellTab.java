/*
 * Provides a launch-configuration tab for shell start-up settings, and the routine that turns
 * those settings into a batch of shell commands. The settings are an init flag, a clear flag, five
 * mode flags, an upload block size and a list of commands. createControl builds the widgets,
 * initializeFrom loads the configuration's attributes into them and performApply writes them back.
 * Every checkbox and text edit goes through check, which validates the block size and refreshes
 * the dialog. The static initShell reads the same attribute keys, collects packages through
 * getAllUploadPackages, and sends the assembled script to the shell view in one call.
 */
package com.ibm.bluez.jcop.eclipse.internal.launching;

import com.ibm.bluez.jcop.eclipse.AbstractCardTarget;
import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.Configuration;
import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.CascadingEnabler;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.shell.ShellView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.resource.JFaceResources;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Command Line Tab.
 */
public class ShellTab extends AbstractLaunchConfigurationTab
    implements ModifyListener, SelectionListener
{
    /**
     * Placeholder allowed in the command list; initShell replaces every occurrence with the
     * target's default script commands, and it is the only entry of the default command list.
     */
    private static final String KICKOFF_COMMAND = "@kickoff";

    /**
     * Defaults used by setDefaults and initializeFrom; initShell has its own fallback literals,
     * which match these except for init, where a missing attribute there means false.
     */
    private static final boolean DEFAULT_INIT = true;
    private static final boolean DEFAULT_CLEAR = true;
    private static final boolean DEFAULT_TRACE = true;
    private static final boolean DEFAULT_ECHO = true;
    private static final boolean DEFAULT_VERBOSE = true;
    private static final boolean DEFAULT_DEBUG = true;
    private static final boolean DEFAULT_CONTINUOUS = false;
    /**
     * Kept as a string because it is stored and edited as text; _check accepts only whole numbers
     * from 1 to 1024.
     */
    private static final String DEFAULT_BLOCK_SIZE = "128";
    private static final String[] DEFAULT_COMMANDS = { KICKOFF_COMMAND };

    /**
     * Tooltip for the commands label and text box, built by substituting the kickoff placeholder
     * into the first argument of the localized pattern.
     */
    private static final String CMD_HOVER = MessageFormat.format(
        JCPlugin.getString("launching.LaunchConfigurationTabGroup.ShellTab.cmdHover"),
        new String[] { KICKOFF_COMMAND }
    );

    /**
     * Created lazily by getImage and released in dispose, so the tab owns this image.
     */
    private Image tabImage = null;
    
    /** Associated target tab */
    private TargetTab fTargetTab;

    // main components
    private Button fChkInit;

    // sub components
    private Button fChkClear;

    /**
     * Each mode checkbox maps to one lc.shell.mode.* attribute and becomes both a /mode command
     * and a *_MODE variable in initShell.
     */
    private Button fChkModeTrace;
    private Button fChkModeEcho;
    private Button fChkModeVerbose;
    private Button fChkModeDebug;
    private Button fChkModeContinuous;

    private Text fTxtCommands;
    private Text fTxtBlockSize;

    /**
     * Holds every setting except fChkInit; its enabled state is resynchronized with fChkInit in
     * initializeFrom and widgetSelected.
     */
    private Composite fInitComposite;

    /**
     * Constructor for ShellTab
     */
    public ShellTab(TargetTab targetTab)
    {
        this.fTargetTab = targetTab;
    }

    /**
     * Create the Shell tab controls.
     */
    public void createControl(Composite parent)
    {
        // Single-column root: the init checkbox and a divider come first, then the two-column
        // settings area below them.
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, true));
        createVerticalSpacer(composite, 1);

        // Created directly in the root rather than in fInitComposite, so it stays usable when the
        // rest of the settings are disabled.
        fChkInit = new Button(composite, SWT.CHECK);
        fChkInit.setText(JCPlugin.getString(
            "launching.LaunchConfigurationTabGroup.ShellTab.init"));
        fChkInit.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        fChkInit.addSelectionListener(this);
        UIUtil.createDivider(composite, 1);

        // Two equal columns: the mode-flag group on the left and the miscellaneous group on the
        // right, with the clear checkbox and the commands spanning both columns below.
        fInitComposite = new CascadingEnabler(composite, SWT.NONE);
        fInitComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        fInitComposite.setLayout(new GridLayout(2, true));

        // group: mode flags
        Group grp = new Group(fInitComposite, SWT.NONE);
        grp.setText(JCPlugin.getString(
            "launching.LaunchConfigurationTabGroup.ShellTab.modeFlags"));
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        grp.setLayoutData(gd);
        grp.setLayout(new GridLayout(1, false));
        fChkModeTrace = new Button(grp, SWT.CHECK);
        fChkModeTrace.setText(JCPlugin.getString(
            "launching.LaunchConfigurationTabGroup.ShellTab.mode.trace"));
        fChkModeTrace.addSelectionListener(this);
        fChkModeEcho = new Button(grp, SWT.CHECK);
        fChkModeEcho.setText(JCPlugin.getString(
            "launching.LaunchConfigurationTabGroup.ShellTab.mode.echo"));
        fChkModeEcho.addSelectionListener(this);
        fChkModeVerbose = new Button(grp, SWT.CHECK);
        fChkModeVerbose.setText(JCPlugin.getString(
            "launching.LaunchConfigurationTabGroup.ShellTab.mode.verbose"));
        fChkModeVerbose.addSelectionListener(this);
        fChkModeDebug = new Button(grp, SWT.CHECK);
        fChkModeDebug.setText(JCPlugin.getString(
            "launching.LaunchConfigurationTabGroup.ShellTab.mode.debug"));
        fChkModeDebug.addSelectionListener(this);
        fChkModeContinuous = new Button(grp, SWT.CHECK);
        fChkModeContinuous.setText(JCPlugin.getString(
            "launching.LaunchConfigurationTabGroup.ShellTab.mode.cont"));
        fChkModeContinuous.addSelectionListener(this);
        
        // group: miscellaneous
        grp = new Group(fInitComposite, SWT.NONE);
        grp.setText(JCPlugin.getString(
            "launching.LaunchConfigurationTabGroup.ShellTab.misc"));
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
        grp.setLayoutData(gd);
        grp.setLayout(new GridLayout(2, false));

        // Block size
        Label lbl = new Label(grp, SWT.NONE);
        lbl.setText(JCPlugin.getString(
            "launching.LaunchConfigurationTabGroup.ShellTab.blockSize"));
        // Its modify listener runs check, so an invalid block size shows an error while the user
        // types.
        fTxtBlockSize = new Text(grp, SWT.SINGLE | SWT.BORDER);
        fTxtBlockSize.addModifyListener(this);
        gd = new GridData();
        gd.widthHint = 40;
        fTxtBlockSize.setLayoutData(gd);
        
        // clear
        fChkClear = new Button(fInitComposite, SWT.CHECK);
        fChkClear.setText(JCPlugin.getString(
            "launching.LaunchConfigurationTabGroup.ShellTab.clear"));
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.horizontalSpan = 2;
        fChkClear.setLayoutData(gd);
        fChkClear.addSelectionListener(this);

        // Commands
        lbl = new Label(fInitComposite, SWT.NONE);
        lbl.setText(JCPlugin.getString(
            "launching.LaunchConfigurationTabGroup.ShellTab.commands"));
        lbl.setToolTipText(CMD_HOVER);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.horizontalSpan = 2;
        lbl.setLayoutData(gd);
        // One command per line; performApply splits on the widget's line delimiter, and the text
        // font keeps command columns aligned.
        fTxtCommands = new Text(fInitComposite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        fTxtCommands.setToolTipText(CMD_HOVER);
        fTxtCommands.setFont(JFaceResources.getTextFont());
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.horizontalSpan = 2;
        gd.heightHint = 50;
        fTxtCommands.setLayoutData(gd);
        fTxtCommands.addModifyListener(this);

        // Registers the root so the launch dialog can show this tab; without it the framework has
        // no control to display.
        setControl(composite);
    }

    /**
     * @see ILaunchConfigurationTab#setDefaults(ILaunchConfigurationWorkingCopy)
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
    {
        // Writes exactly the keys that initializeFrom, performApply and initShell read, so a key
        // renamed here must be renamed in all four places.
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.initialize", DEFAULT_INIT);
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.clear", DEFAULT_CLEAR);
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.mode.trace", DEFAULT_TRACE);
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.mode.echo", DEFAULT_ECHO);
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.mode.verbose", DEFAULT_VERBOSE);
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.mode.debug", DEFAULT_DEBUG);
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.mode.continuous", DEFAULT_CONTINUOUS);
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.blockSize", DEFAULT_BLOCK_SIZE);
        // The commands are stored through the shared commands prefix; initializeFrom, performApply
        // and initShell must all use the same prefix or the list will not round-trip.
        Configuration.cmdsToConfig(DEFAULT_COMMANDS,
            new UniversalConfigurationAdapter(configuration),
            "com.ibm.bluez.jcop.eclipse.lc.shell.commands.");
    }

    /**
     * @see ILaunchConfigurationTab#initializeFrom(ILaunchConfiguration)
     */
    public void initializeFrom(ILaunchConfiguration configuration)
    {
        // Each attribute is read in its own try block, so a failure is logged and leaves only that
        // widget unchanged while the rest still load.
        try {
            fChkInit.setSelection(
                configuration.getAttribute(
                    "com.ibm.bluez.jcop.eclipse.lc.shell.initialize", DEFAULT_INIT));
        } catch (CoreException ce) {
            JCPlugin.log(ce);
        }
        fInitComposite.setEnabled(fChkInit.getSelection()); // setSelection fires no event
        try {
            fChkClear.setSelection(
                configuration.getAttribute(
                    "com.ibm.bluez.jcop.eclipse.lc.shell.clear", DEFAULT_CLEAR));
        } catch (CoreException ce) {
            JCPlugin.log(ce);
        }
        try {
            fChkModeTrace.setSelection(
                configuration.getAttribute(
                    "com.ibm.bluez.jcop.eclipse.lc.shell.mode.trace", DEFAULT_TRACE));
        } catch (CoreException ce) {
            JCPlugin.log(ce);
        }
        try {
            fChkModeEcho.setSelection(
                configuration.getAttribute(
                    "com.ibm.bluez.jcop.eclipse.lc.shell.mode.echo", DEFAULT_ECHO));
        } catch (CoreException ce) {
            JCPlugin.log(ce);
        }
        try {
            fChkModeVerbose.setSelection(
                configuration.getAttribute(
                    "com.ibm.bluez.jcop.eclipse.lc.shell.mode.verbose", DEFAULT_VERBOSE));
        } catch (CoreException ce) {
            JCPlugin.log(ce);
        }
        try {
            fChkModeDebug.setSelection(
                configuration.getAttribute(
                    "com.ibm.bluez.jcop.eclipse.lc.shell.mode.debug", DEFAULT_DEBUG));
        } catch (CoreException ce) {
            JCPlugin.log(ce);
        }
        try {
            fChkModeContinuous.setSelection(
                configuration.getAttribute(
                    "com.ibm.bluez.jcop.eclipse.lc.shell.mode.continuous", DEFAULT_CONTINUOUS));
        } catch (CoreException ce) {
            JCPlugin.log(ce);
        }
        try {
            // Setting this text fires modifyText, which runs check, so validation runs as part of
            // loading even though initializeFrom never calls check itself.
            fTxtBlockSize.setText(
                configuration.getAttribute(
                    "com.ibm.bluez.jcop.eclipse.lc.shell.blockSize", DEFAULT_BLOCK_SIZE));
        } catch (CoreException ce) {
            JCPlugin.log(ce);
        }
        // The stored commands are joined with the text box's own line delimiter, which is the same
        // delimiter performApply uses to split them again.
        String[] commands = Configuration.configToCmds(
            new UniversalConfigurationAdapter(configuration),
            "com.ibm.bluez.jcop.eclipse.lc.shell.commands.");
        fTxtCommands.setText(Configuration.cmdsToText(
            commands, fTxtCommands.getLineDelimiter()));
    }

    /**
     * @see ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
     */
    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
        // All settings are saved even when init is unchecked, so they survive switching
        // initialization off and back on.
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.initialize", fChkInit.getSelection());
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.clear", fChkClear.getSelection());
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.mode.trace", fChkModeTrace.getSelection());
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.mode.echo", fChkModeEcho.getSelection());
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.mode.verbose", fChkModeVerbose.getSelection());
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.mode.debug", fChkModeDebug.getSelection());
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.mode.continuous", fChkModeContinuous.getSelection());
        configuration.setAttribute(
            "com.ibm.bluez.jcop.eclipse.lc.shell.blockSize", fTxtBlockSize.getText());
        // Splitting uses the delimiter that initializeFrom joined with, which makes display and
        // storage a round trip.
        String[] commands = Configuration.textToCmds(
            fTxtCommands.getText(),
            fTxtCommands.getLineDelimiter());
        Configuration.cmdsToConfig(commands,
            new UniversalConfigurationAdapter(configuration),
            "com.ibm.bluez.jcop.eclipse.lc.shell.commands.");
    }

    /**
     * @see ILaunchConfigurationTab#getName()
     */
    public String getName()
    {
        return JCPlugin.getString("launching.LaunchConfigurationTabGroup.ShellTab.name");
    }

    /**
     * @see ILaunchConfigurationTab#getImage()
     */
    public Image getImage()
    {
        // Created on the first call and reused afterwards; dispose is the only place it is
        // released.
        if (tabImage == null) {
            tabImage = JCImages.getImageDescriptor("shell.gif").createImage();
        }
        return tabImage;
    }

    /**
     * @see ILaunchConfigurationTab#dispose()
     */
    public void dispose()
    {
        // Nulling the field after disposal lets a later getImage call create a fresh image instead
        // of returning a disposed one.
        if (tabImage != null) {
            tabImage.dispose();
            tabImage = null;
        }
        super.dispose();
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Interface(s)
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Handle widget selection.
     */
    public void widgetSelected(SelectionEvent e)
    {
        // Every checkbox shares this listener, so the enabled state is recomputed from fChkInit
        // whichever box changed, and then the settings are revalidated.
        fInitComposite.setEnabled(fChkInit.getSelection());
        check();
    }

    /**
     * Default selection (for example Enter on a button) needs no handling beyond what
     * widgetSelected does.
     */
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    /**
     * Handle widget modification.
     */
    public void modifyText(ModifyEvent e)
    {
        check();
    }

    private void check()
    {
        // Sets or clears the error message first, so the dialog update that follows sees the
        // current validation state.
        _check();
        updateLaunchConfigurationDialog();
    }

    private void _check()
    {
        // With init off the block size is not checked at all, since the field is disabled and
        // initShell returns before using it.
        if (!fChkInit.getSelection()) {
            setErrorMessage(null);
            return;
        }
        
        // For example "128" or "1024" pass, while "0", "2048", an empty field or "12a" show the
        // block-size error.
        if (!checkInt(fTxtBlockSize.getText(), 1, 1024)) {
            setErrorMessage(
                JCPlugin.getString("launching.LaunchConfigurationTabGroup.ShellTab.error.block"));
            return;
        }
        
        setErrorMessage(null);
    }
    
    /**
     * Bounds are inclusive; text that is not an int, including numbers too large for an int,
     * raises NumberFormatException and yields false.
     */
    private static boolean checkInt(String str, int lower, int upper)
    {
        try {
            int num = Integer.parseInt(str);
            if ((num >= lower) && (num <= upper)) {
                return true;
            }
        } catch (NumberFormatException nfe) {
        }
        return false;
    }

    /**
     * Works from an IConfiguration instead of widgets, so it can run at launch time without this
     * tab. Order matters: read settings, build the whole list, validate the project, clear the
     * shell and execute. A missing project throws before anything in the shell changes.
     */
    public static void initShell(
        final IConfiguration configuration,
        final AbstractCardTarget target)
        throws CoreException
    {
        // check for init flag
        boolean init;
        // An unreadable or absent init attribute counts as off, so the shell is touched only when
        // initialization was explicitly enabled.
        try {
            init = configuration.getAttribute(
                "com.ibm.bluez.jcop.eclipse.lc.shell.initialize", false);
        } catch (CoreException ce) {
            init = false;
        }
        if (!init) {
            return;
        }
        // find shell view
        ShellView shellView = (ShellView)UIUtil.findAndShowView("com.ibm.bluez.jcop.eclipse.views.shell");
        // No shell view means nothing to run commands in; the method returns silently without
        // error.
        if (shellView == null) {
            return;
        }
        // clear flag
        boolean clear;
        try {
            clear = configuration.getAttribute(
                "com.ibm.bluez.jcop.eclipse.lc.shell.clear", true);
        } catch (CoreException ce) {
            clear = true;
        }

        // prepare commands from configuration
        // sub fields
        String projectName;
        // This project attribute is not edited by the tab; an unreadable value falls through to
        // the lookup below, which accepts only an accessible project.
        try {
            projectName = configuration.getAttribute(
                "com.ibm.bluez.jcop.eclipse.lc.shell.project", ""
            );
        } catch (CoreException ce) {
            JCPlugin.log(ce);
            projectName = "";
        }
        boolean modeTrace;
        try {
            modeTrace = configuration.getAttribute(
                "com.ibm.bluez.jcop.eclipse.lc.shell.mode.trace", true
            );
        } catch (CoreException ce) {
            JCPlugin.log(ce);
            modeTrace = true;
        }
        boolean modeEcho;
        try {
            modeEcho = configuration.getAttribute(
                "com.ibm.bluez.jcop.eclipse.lc.shell.mode.echo", true
            );
        } catch (CoreException ce) {
            JCPlugin.log(ce);
            modeEcho = true;
        }
        boolean modeVerbose;
        try {
            modeVerbose = configuration.getAttribute(
                "com.ibm.bluez.jcop.eclipse.lc.shell.mode.verbose", true
            );
        } catch (CoreException ce) {
            JCPlugin.log(ce);
            modeVerbose = true;
        }
        boolean modeDebug;
        try {
            modeDebug = configuration.getAttribute(
                "com.ibm.bluez.jcop.eclipse.lc.shell.mode.debug", true
            );
        } catch (CoreException ce) {
            JCPlugin.log(ce);
            modeDebug = true;
        }
        boolean modeContinuous;
        try {
            modeContinuous = configuration.getAttribute(
                "com.ibm.bluez.jcop.eclipse.lc.shell.mode.continuous", false
            );
        } catch (CoreException ce) {
            JCPlugin.log(ce);
            modeContinuous = false;
        }
        String blockSize;
        try {
            blockSize = configuration.getAttribute(
                "com.ibm.bluez.jcop.eclipse.lc.shell.blockSize", DEFAULT_BLOCK_SIZE
            );
        } catch (CoreException ce) {
            JCPlugin.log(ce);
            blockSize = DEFAULT_BLOCK_SIZE;
        }
        // actual commands
        String[] commands = Configuration.configToCmds(
            configuration, "com.ibm.bluez.jcop.eclipse.lc.shell.commands.");
        // iterate
        ArrayList list = new ArrayList();
        // prepare session (clear previous value)
        list.add("/clear-vars session");
        // define eclipse environment
        list.add("/set-var -s ECLIPSE \"true\"");
        // append terminal script path
        list.add("/set-var -s path \"${path};"+
            target.getScriptPath(configuration) +"\"");

        // add mode flags
        list.add("/mode trace=" +
            (modeTrace ? "on" : "off"));
        list.add("/mode echo=" +
            (modeEcho ? "on" : "off"));
        list.add("/mode verbose=" +
            (modeVerbose ? "on" : "off"));
        list.add("/mode debug=" +
            (modeDebug ? "on" : "off"));
        list.add("/mode continuous=" +
            (modeContinuous ? "on" : "off"));

        // The same five flags are mirrored as string variables so scripts can test them; a flag is
        // on in both forms or off in both.
        list.add("/set-var -s TRACE_MODE " +
            (modeTrace ? "on" : "off"));
        list.add("/set-var -s ECHO_MODE " +
            (modeEcho ? "on" : "off"));
        list.add("/set-var -s VERBOSE_MODE " +
            (modeVerbose ? "on" : "off"));
        list.add("/set-var -s DEBUG_MODE " +
            (modeDebug ? "on" : "off"));
        list.add("/set-var -s CONTINUOUS_MODE " +
            (modeContinuous ? "on" : "off"));
        
        // add smart card parameters
        list.add("/set-var -s CURR_TERM \""+
            target.getTerminal(configuration) +"\"");
        
        // add block size
        list.add("/set-var -s UPLOAD_BLOCK_SIZE "+ blockSize);

        // add project-specific statements
        IJCOPProject jcpPrj = null;
        
        // find and activate associated project
        IResource prjResource = ResourcesPlugin.getWorkspace().
            getRoot().findMember(projectName);
        // The project check runs after the generic variables are queued but before the shell is
        // cleared or any command runs, so failure leaves the shell as it was.
        if ((prjResource == null) ||
            (prjResource.getType() != IResource.PROJECT) ||
            !prjResource.isAccessible()) {
            // error if project can't be found
            throw new CoreException(
                new Status(Status.ERROR, JCPlugin.getPluginId(), 0,
                    MessageFormat.format(
                        JCPlugin.getString("ui.common.ProjectNotFound"),
                        new String[] {projectName}),
                    null
                )
            );
        }
        IProject prj = (IProject)prjResource;
        // Supplies the script directory here and the applet ordering for each package below.
        jcpPrj = JCPlugin.getInstance().getJCOPProject(prj);
        // add project path
        list.add("/set-var -s PROJECT_PATH \""+
            prj.getLocation().toOSString() +"\"");
        String scriptPath = jcpPrj.getScriptDir();
        // A project script directory is added only when one is set, and it is resolved relative to
        // PROJECT_PATH.
        if (!"".equals(scriptPath)) {
            list.add("/set-var -s path \"${path};${PROJECT_PATH}/"+ scriptPath +"\"");
        }
        // add packages
        IPackageFragment[] pkgs = getAllUploadPackages(prj);
        // add count
        list.add("/set-var -s PKG_COUNT "+ pkgs.length);
        // add descriptors
        for (int pIdx = 0; pIdx < pkgs.length; pIdx++) {
            IPackageFragment pkg = pkgs[pIdx];
            // capfile
            String capFile = BuilderUtil.getCapFilePath(pkg).toOSString();
            list.add("/set-var -s PKG_"+ pIdx + "_CAP \""+
                capFile.toString() +"\"");
            // aid ("[]" when the package has none, as in the applets menu)
            IAID pkgAid = JCPlugin.getInstance().getAidManager().
                getPackageAID(pkg);
            String pkgAID = pkgAid == null ? "[]" : pkgAid.toString(IAID.FORMAT_HEX_AA);
            list.add("/set-var -s PKG_"+ pIdx + "_AID \""+
                pkgAID +"\"");
            // fully qualified name
            list.add("/set-var -s PKG_"+ pIdx + "_FQN \""+
                pkg.getElementName() +"\"");
            // add applet instance counter
            int appCount = 0;
            // add applet info
            IProgressMonitor monitor = new NullProgressMonitor();
            IType[] uploadApps = BuilderUtil.getSortedApplets(jcpPrj, pkg, true, monitor);
            // AID lookups use the package's own project, which differs from prj when the package
            // was collected from a referenced project.
            IProject cprj = pkg.getJavaProject().getProject(); 
            for (int aIdx = 0; aIdx < uploadApps.length; aIdx++) {
                // fully qualified name of each applet
                final String qName = uploadApps[aIdx].getFullyQualifiedName();
                // aid
                IAID appAID = JCPlugin.getInstance().getAidManager().
                    getAppletAID(cprj, qName);
                // Applets without an AID are skipped and take no index; for example, three applets
                // where the middle one lacks an AID produce APP_0 and APP_1 with APP_COUNT 2.
                if (appAID == null) {
                    continue;
                }
                // instance aid
                String instAIDStr = JCPlugin.getInstance().getAidManager().
                    getInstanceAID(cprj, qName);
                IAID instAID;
                // The instance AID falls back to the applet AID when none is set or the stored
                // text cannot be parsed.
                if ((instAIDStr == null) || "".equals(instAIDStr)) {
                    instAID = appAID;
                } else {
                    try {
                        instAID = new AID(instAIDStr);
                    } catch (NumberFormatException e) {
                        JCPlugin.log(e);
                        instAID = appAID;
                    }
                }
                // instance data
                String instData = JCPlugin.getInstance().getAidManager().
                    getInstallData(cprj, qName);

                // store applet aid
                list.add("/set-var -s PKG_"+ pIdx +"_APP_"+ appCount +"_AID "+
                    appAID.toString(IAID.FORMAT_HEX_AA));
                // store instance aid
                list.add("/set-var -s PKG_"+ pIdx +"_APP_"+ appCount +"_INST_AID "+
                    instAID.toString(IAID.FORMAT_HEX_AA));
                // store instance data
                list.add("/set-var -s PKG_"+ pIdx +"_APP_"+ appCount +"_INST_DATA \""+
                    instData +"\"");
                // store name
                list.add("/set-var -s PKG_"+ pIdx +"_APP_"+ appCount +"_NAME "+
                    uploadApps[aIdx].getElementName());
                // store sim properties
                if (BuilderUtil.isSimApplet(uploadApps[aIdx], monitor)) {
                    // SIM_DATA is emitted only for SIM applets, so scripts cannot assume it exists
                    // for every applet index.
                    list.add("/set-var -s PKG_"+ pIdx +"_APP_"+ appCount +"_SIM_DATA "+
                        JCPlugin.getInstance().getAidManager().getSimProperties(uploadApps[aIdx]).
                            toString());
                }
                // increment counter
                appCount++;
            }
            // Counts only the applets actually emitted, so it always matches the highest APP index
            // plus one.
            list.add("/set-var -s PKG_"+ pIdx +"_APP_COUNT "+
                appCount);
        }
            
        // define keys
        int initUpdateSet = target.getInitUpdateSet(configuration);
        // Each key string becomes CURRKEY_i and is also added to the space-separated CURRKEYS; for
        // two keys k0 and k1, CURRKEYS is "k0 k1".
        String[] keys = target.getKeyset(configuration);
        String keyset = "";
        for (int i=0; i<keys.length; i++) {
            list.add("/set-var -s CURRKEY_"+ i +" "+ keys[i]);
            if (i > 0) {
                keyset += " ";
            }
            keyset += keys[i];
            // parse list ID and ID
            try {
                // Expects at least four slash-separated fields; for example "a/b/c/d" yields
                // CMKEY_a_b d. With fewer fields nextToken throws, which is logged, and the key's
                // CURRKEY and CURRKEYS entries are still kept.
                StringTokenizer st = new StringTokenizer(keys[i], "/");
                String listID = st.nextToken();
                String id     = st.nextToken();
                // skip format ID
                st.nextToken();
                String cmKey  = st.nextToken();
                list.add("/set-var -s CMKEY_"+ listID +'_'+ id +' '+ cmKey);
            } catch (Exception e) {
                JCPlugin.log(e);
            }
        }
        list.add("/set-var -s CURRKEYS \""+ keyset +"\"");
        list.add("/set-var -s CURR_IUSET "+ initUpdateSet);

        // add shell environment
        Map vars = target.getShellEnvironment(configuration);
        // Every entry of the target's environment becomes a quoted string variable, in the order
        // the map's entry set iterates.
        Set entries = vars.entrySet();
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            list.add("/set-var -s "+ e.getKey() +" \""+ e.getValue() +'"');
        }

        // clear shell
        if (clear) {
            // Clearing happens only after every lookup above has succeeded, immediately before the
            // new batch runs.
            shellView.clear();
        }
        
        // add user commands, expanding the kickoff placeholder wherever it appears
        for (int i = 0; i < commands.length; i ++) {
            // Each kickoff placeholder expands in place into the target's default commands; all
            // other lines pass through verbatim and in order.
            if (KICKOFF_COMMAND.equals(commands[i])) {
                String[] ss = target.getDefaultScriptCommands(configuration);
                for (int j = 0; j < ss.length; j++) {
                    list.add(ss[j]);
                }
            } else {
                list.add(commands[i]);
            }
        }

        // enqueue
        String[] cmds = new String[list.size()];
        list.toArray(cmds);
        // execute
        shellView.execute(cmds);
    }

    /**
     * Starts a fresh visited set for each call, so results never depend on an earlier traversal.
     */
    public static IPackageFragment[] getAllUploadPackages(IProject project)
    {
        ArrayList packages = new ArrayList();
        getAllUploadPackages(project, packages, new HashSet());
        IPackageFragment[] result = new IPackageFragment[packages.size()];
        packages.toArray(result);
        return result;
    }

    private static void getAllUploadPackages(IProject project, List pkgs, Set seen)
    {
        // The project is marked as visited before any other check, so reference cycles terminate
        // and a project reached by two paths contributes its packages only once.
        if (seen.contains(project)) {
            return;
        }
        seen.add(project);

        // must be accessible java(jcop) project
        if (!project.isAccessible() || !JCNature.isJcopProject(project)) {
            return;
        }

        // collect packages of referenced projects first
        IJavaProject jprj = JavaCore.create(project);
        try {
            // Only project entries of the resolved classpath are followed, depth-first, so
            // dependencies' packages land in the list ahead of the packages that use them.
            IClasspathEntry[] entries = jprj.getResolvedClasspath(true);
            for (int i = 0; i < entries.length; i ++) {
                IClasspathEntry entry = entries[i];
                if (entry.getEntryKind() == IClasspathEntry.CPE_PROJECT) {
                    IResource res = project.getWorkspace().getRoot().findMember(entry.getPath());
                    if (res instanceof IProject) {
                        getAllUploadPackages((IProject) res, pkgs, seen);
                    }
                }
            }
        } catch (JavaModelException e) {
            // A Java model failure is logged, and this project's own packages are still added
            // below.
            JCPlugin.log(e);
        }

        // add this project's upload packages
        pkgs.addAll(Arrays.asList(JCPlugin.getInstance().getJCOPProject(project).getUploadPackages(IJCOPProject.PACKAGE_UPLOAD_YES)));
    }
};
