package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DisabledAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownAction;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;

/**
 * An abstract dropdown menu action that shows menu item for each open JCOP project.
 * 
 */
public abstract class ProjectsAction extends DynamicDropDownAction {

	/**
	 * Instantiates a new projects action.
	 */
	public ProjectsAction() {
		setText(JCPlugin.getString("ui.shell.actions.allProjects")); //$NON-NLS-1$
	}

	/* @see com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownAction#populateMenu(org.eclipse.swt.widgets.Menu) */
	/**
	 * Populate menu.
	 * 
	 * @param menu
	 *            the menu
	 */
	protected void populateMenu(Menu menu) {
		// Projects are read each time the menu opens, so opening, closing or adding projects shows
		// on the next open.
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		boolean found = false;
		for (int i = 0; i < projects.length; i++) {
			IProject project = projects[i];
			// isAccessible skips closed or missing projects before the nature check, which needs
			// an open project.
			if (project.isAccessible() && JCNature.isJcopProject(project)) {
				found = true;
				UIUtil.addActionToMenu(menu, getAction(project));
			}
		}
		// With no open JCOP project the submenu holds one disabled entry explaining why, rather
		// than staying empty.
		if (!found) {
			UIUtil.addActionToMenu(menu, new DisabledAction(JCPlugin.getString("ui.shell.actions.noProjects"))); //$NON-NLS-1$
		}
	}

	/**
	 * Gets the action.
	 * 
	 * @param project
	 *            the project
	 * 
	 * @return the action
	 */
	protected abstract IAction getAction(IProject project);

}
