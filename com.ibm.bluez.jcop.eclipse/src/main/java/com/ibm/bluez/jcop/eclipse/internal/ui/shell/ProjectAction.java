package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownAction;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;

/**
 * An abstract dropdown menu action that shows menu item for each of a project's packages.
 * 
 */
public abstract class ProjectAction extends DynamicDropDownAction {
	private IProject project;

	/**
	 * Instantiates a new project action.
	 * 
	 * @param project
	 *            the project
	 */
	public ProjectAction(IProject project) {
		this.project = project;
		setText(project.getName());
		setImageDescriptor(JCImages.getImageDescriptor("project.gif")); //$NON-NLS-1$
	}

	/* @see com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownAction#populateMenu(org.eclipse.swt.widgets.Menu) */
	/**
	 * Populate menu.
	 * 
	 * @param menu
	 *            the menu
	 */
	protected void populateMenu(Menu menu) {
		// Packages are listed fresh each time the menu opens, so newly added source packages show
		// without rebuilding the action.
		IPackageFragment[] pkgFrags = BuilderUtil.getSourcePackages(project);
		for (int j = 0; j < pkgFrags.length; j++) {
			// An empty project adds nothing, leaving an empty submenu rather than a disabled
			// placeholder.
			UIUtil.addActionToMenu(menu, getAction(pkgFrags[j]));
		}
	}

	/**
	 * Gets the action.
	 * 
	 * @param pkg
	 *            the pkg
	 * 
	 * @return the action
	 */
	protected abstract IAction getAction(IPackageFragment pkg);

}
