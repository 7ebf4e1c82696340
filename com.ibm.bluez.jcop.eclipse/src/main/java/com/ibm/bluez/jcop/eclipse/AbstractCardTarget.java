package com.ibm.bluez.jcop.eclipse;

import com.ibm.bluez.jcop.eclipse.internal.NamedIdentifiedObject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Base class of the card targets (a simulator or a real card) contributed through the extension
 * point com.ibm.bluez.jcop.eclipse.cardtargets. A target starts the launch, tells the JCOP shell
 * how to reach the card and offers its own settings as tabs of the launch configuration.
 */
public abstract class AbstractCardTarget extends NamedIdentifiedObject {

	/**
	 * Whether the target can run code built against the given card library.
	 */
	public abstract boolean isCompatible(String libId);

	/**
	 * Starts the target (and in debug mode attaches the debugger) for a launch.
	 */
	public abstract void runLaunch(ILaunchConfiguration configuration, String mode, ILaunch launch,
		IProgressMonitor monitor) throws CoreException;

	/**
	 * The folder of the target's own shell scripts, added to the shell's path.
	 */
	public abstract IPath getScriptPath(IConfiguration configuration);

	/**
	 * The terminal the shell opens to talk to the target.
	 */
	public abstract String getTerminal(IConfiguration configuration);

	/**
	 * The card manager keys, each as "keyset version/key id/format/key".
	 */
	public abstract String[] getKeyset(IConfiguration configuration);

	/**
	 * The key set used for INITIALIZE UPDATE.
	 */
	public abstract int getInitUpdateSet(IConfiguration configuration);

	/**
	 * The shell commands that @kickoff stands for.
	 */
	public abstract String[] getDefaultScriptCommands(IConfiguration configuration);

	/**
	 * Further shell variables (name to value); none by default.
	 */
	public Map getShellEnvironment(IConfiguration configuration) {
		return new HashMap();
	}

	/**
	 * Adds the target's settings tabs; the target reports its status to the dialog.
	 */
	public abstract void contributeTabs(TabFolder parent, IParentDialog dialog);

	public abstract void initializeTabsFrom(IConfiguration configuration);

	public abstract void saveTabsTo(IConfiguration configuration);
}
