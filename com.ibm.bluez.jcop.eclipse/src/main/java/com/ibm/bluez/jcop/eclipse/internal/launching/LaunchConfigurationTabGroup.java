package com.ibm.bluez.jcop.eclipse.internal.launching;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 *  The Tab display for the JCOP Launch configuration menu.
 *  This contains three tabs:
 *  <ul>
 *  <li>TargetTab 
 *  <li>ShellTab 
 *  <li>The CommonTab supplied by the platform
 *  </ul>
 */
public class LaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup
{

	// ------------------------------------------------------------
	/**
	 *  The method called when loading the tab.
	 */
	public void createTabs(ILaunchConfigurationDialog dialog, String mode)
	{
		// The same TargetTab instance is passed to ShellTab so both tabs share it.
		TargetTab target = new TargetTab();
		setTabs(
			new ILaunchConfigurationTab[] {
				target,
				new ShellTab(target),
				new CommonTab() });
	}

	// ------------------------------------------------------------
	/**
	 * setDefaults implementation
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
	{
		super.setDefaults(configuration);
		// Run and debug launches both switch to the same debug perspective.
		configuration.setAttribute(
			IDebugUIConstants.ATTR_TARGET_DEBUG_PERSPECTIVE,
			"com.ibm.bluez.jcop.eclipse.perspectives.debug");
		configuration.setAttribute(
			IDebugUIConstants.ATTR_TARGET_RUN_PERSPECTIVE,
			"com.ibm.bluez.jcop.eclipse.perspectives.debug");

	}

}
