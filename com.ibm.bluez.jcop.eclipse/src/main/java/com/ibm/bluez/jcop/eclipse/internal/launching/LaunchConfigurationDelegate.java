package com.ibm.bluez.jcop.eclipse.internal.launching;

import com.ibm.bluez.jcop.eclipse.AbstractCardTarget;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.sourcelookup.JavaSourceLocator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * The delegate calling for every "Run" or "Debug" of a JCOP run configuration.  
 * 
 */
public class LaunchConfigurationDelegate implements ILaunchConfigurationDelegate
{
    public final static String LAUNCH_ATTR_JCOP =
        "com.ibm.bluez.jcop.eclipse.launch.jcop";
    public static final String ROMIZER_MARKER =
        "com.ibm.bluez.jcop.eclipse.romizerproblem";

    // ------------------------------------------------------------------------
    /**
     * Creates the JCOP target and delegates the launch to it.  
     * 
     * @param configuration the ILaunchConfiguration
     * @param mode either "run" or "debug"
     * @param launch the ILaunch 
     */
    public void launch(ILaunchConfiguration configuration, String mode,
            ILaunch launch, IProgressMonitor monitor) throws CoreException
    {
        // get the project
        String strProject;
        try {
            strProject = configuration.getAttribute(
                "com.ibm.bluez.jcop.eclipse.lc.shell.project", "");
        }
        catch (CoreException e) {
            JCPlugin.log(e);
            // An unreadable attribute falls back to an empty name, which is then reported as
            // project not found below.
            strProject = "";
        }
        IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(strProject);
        // The launch needs an open project, because its location and Java output location are read
        // further down.
        if (resource == null || resource.getType() != IResource.PROJECT || !((IProject) resource).isAccessible()) {
            throw new CoreException(
                new Status(
                    IStatus.ERROR,
                    JCPlugin.getPluginId(),
                    0,
                    MessageFormat.format(
                            JCPlugin.getString("ui.common.ProjectNotFound"),
                            new String[] { strProject } ),
                    null));
        }
        IProject prj = (IProject) resource;

        // get target id, if not defined -> error
        String targetID = null;
        try {
            targetID = configuration.getAttribute(
                "com.ibm.bluez.jcop.eclipse.lc.target.id", (String) null);
        }
        catch (CoreException e) {
            JCPlugin.log(e);
        }
        if (targetID == null)
            throw new CoreException(
                new Status(
                    IStatus.ERROR,
                    JCPlugin.getPluginId(),
                    0,
                    JCPlugin.getString("launching.LaunchConfigurationDelegate.targetNotFound"),
                    new NullPointerException()));

        // create target to communicate with from the factory
        AbstractCardTarget target = null;
        try {
            target =
                (AbstractCardTarget) JCPlugin.getInstance().getTargetFactory().
                    create(targetID);
        }
        catch (ClassNotFoundException e) {
            throw new CoreException(
                new Status(
                    IStatus.ERROR,
                    JCPlugin.getPluginId(),
                    0,
                    JCPlugin.getString("launching.LaunchConfigurationDelegate.targetNotFound"),
                    null));
        }
        if (target == null)
            throw new CoreException(
                new Status(
                    IStatus.ERROR,
                    JCPlugin.getPluginId(),
                    0,
                    JCPlugin.getString("launching.LaunchConfigurationDelegate.targetInstError"),
                    null));

        // check for another JCOP target still running
        //
        boolean stopLaunch = checkForRunningJcop();
        // The user chose to cancel, so the launch already registered with the manager is removed
        // rather than left empty.
        if (stopLaunch)
        {
            DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
            return;
        }

        // for debug launches, add a source locator
        if (mode.equals("debug"))
        {
            IJavaProject jp = JavaCore.create(prj);
            launch.setSourceLocator(new JavaSourceLocator(jp));
        }
        //
        // Launch attributes
        //
        launch.setAttribute(LAUNCH_ATTR_JCOP, target.getName());
        launch.setAttribute("com.ibm.bluez.jcop.eclipse.launch.prjHome", 
                prj.getLocation().toString());
        // the output location of all files
        launch.setAttribute("com.ibm.bluez.jcop.eclipse.launch.builderOut",
                prj.getWorkspace().getRoot().getLocation().
                    append(JavaCore.create(prj).getOutputLocation()).toString());
        // delegate remaining launch to the target
        target.runLaunch(configuration, mode, launch, monitor);
        // pass this configuration and launch on to the shell tab for re-running
        ShellTab.initShell(new UniversalConfigurationAdapter(configuration), target);
    }
    
    // ------------------------------------------------------------------------
    /**
     * Determines whether a JCOP target is running.  If there is such a JCOP 
     * target, the user is presented with options to terminate the JCOP target,
     * return without launching, or launch anyway.
     * 
     * @return true if the launch should be stopped
     */
    private boolean checkForRunningJcop()
    {
        // get all currently existing launches
        ILaunch[] launches = 
            DebugPlugin.getDefault().getLaunchManager().getLaunches();
        // search for a JCOP target
        for (int i=0; i < launches.length; i++)
        {
            ILaunch l = launches[i];
            // Only launches that are still running and carry the JCOP attribute count as a
            // conflict.
            if (!l.isTerminated()
                && l.getAttribute(LAUNCH_ATTR_JCOP) != null)
            {
                int ans;
                // on gtk the running target is terminated without asking
                if ("gtk".equals(SWT.getPlatform()))
                    ans = 0;
                else
                {
                    // A Display is created when the calling thread has none, since the dialog
                    // needs one.
                    if (Display.getCurrent() == null) {
                        new Display();
                    }
                    MessageDialog md = new MessageDialog(
                        null,
                        JCPlugin.getString("launching.LaunchConfigurationDelegate.jcopStillRunningTitle"),
                        null,
                        MessageFormat.format(
                            JCPlugin.getString("launching.LaunchConfigurationDelegate.jcopStillRunningMsg"),
                            new String[] { 
                                    l.getAttribute(LAUNCH_ATTR_JCOP) } ),
                        MessageDialog.QUESTION,
                        new String [] {
                            JCPlugin.getString("ui.common.Terminate"),
                            JCPlugin.getString("ui.common.Ignore"),
                            JCPlugin.getString("ui.common.Cancel") },
                        0);
                    // The answer is the index of the pressed button: 0 terminate, 1 ignore, 2
                    // cancel; closing the dialog gives a value none of the cases match, which acts
                    // like ignore.
                    ans = md.open();
                }
                switch (ans)
                {
                // If terminating fails, the launch is stopped rather than running beside the old
                // target.
                case 0:
                    try
                    {
                        l.terminate();
                    }
                    catch (DebugException e)
                    {
                        JCPlugin.log(e);
                        return true;
                    }
                    break;
                case 2:
                    return true;
                case 1:
                    break;
                }
            }
        }
        // Reached after every running JCOP launch was terminated or ignored, so the new launch
        // goes ahead.
        return false;
    }
    
} // class LaunchConfigurationDelegate
