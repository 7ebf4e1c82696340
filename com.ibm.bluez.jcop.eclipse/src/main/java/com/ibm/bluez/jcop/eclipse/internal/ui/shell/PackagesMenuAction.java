package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DisabledAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownAction;
import com.ibm.jc.tools.JCShell;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Menu;

/**
 * An abstract dropdown menu action for package-based actions.
 * 
 */
public abstract class PackagesMenuAction extends DynamicDropDownAction {
	ShellView fShellView;

	/**
	 * Instantiates a new packages menu action.
	 * 
	 * @param shellView
	 *            the shell view
	 * @param toolTip
	 *            the tool tip
	 * @param image
	 *            the image
	 */
	public PackagesMenuAction(ShellView shellView, String toolTip, ImageDescriptor image) {
		fShellView = shellView;
		setImageDescriptor(image);
		setToolTipText(toolTip);
	}

	/* @see com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownAction#populateMenu(org.eclipse.swt.widgets.Menu) */
	/**
	 * Populate menu.
	 * 
	 * @param menu
	 *            the menu
	 */
	protected void populateMenu(Menu menu) {
		// A non-null reason replaces the whole menu with one disabled entry, so neither the shell
		// packages nor the projects submenu are offered.
		String reason = checkEnabled();
		if (reason != null) {
			UIUtil.addActionToMenu(menu, new DisabledAction(reason));
			return;
		}

		int pkgCount;
		try {
			// A missing or non-numeric PKG_COUNT counts as no packages; parseInt also throws
			// NumberFormatException on null, so an unset variable lands here too.
			pkgCount = Integer.parseInt(JCShell.getVariable("PKG_COUNT")); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			pkgCount = 0;
		}

		if (pkgCount != 0) { 
			ICollectionAction doAll = getNewCA();
			// Shell packages are read as PKG_0 to PKG_{count-1}, each with _AID, _CAP and _FQN
			// variables; a count of 3 reads PKG_0_AID through PKG_2_FQN.
			for (int i = 0; i < pkgCount; i++) {
				IAction action = getAction(fShellView,
				JCShell.getVariable("PKG_" + i + "_AID"), //$NON-NLS-1$ //$NON-NLS-2$
				JCShell.getVariable("PKG_" + i + "_CAP"), //$NON-NLS-1$ //$NON-NLS-2$
				JCShell.getVariable("PKG_" + i + "_FQN")); //$NON-NLS-1$ //$NON-NLS-2$
				UIUtil.addActionToMenu(menu, action);
				doAll.add(action);
			}
			// The run-all entry only appears with two or more packages, since with one it would
			// repeat the single item.
			if (pkgCount > 1) {
				UIUtil.addSeparatorToMenu(menu);
				UIUtil.addActionToMenu(menu, doAll);
			}
		} else {
			UIUtil.addActionToMenu(menu, new DisabledAction(JCPlugin.getString("ui.shell.actions.noPackages"))); //$NON-NLS-1$
		}

		// The projects submenu is always appended, even when the shell has no packages, so
		// workspace packages stay reachable.
		UIUtil.addSeparatorToMenu(menu);
		UIUtil.addActionToMenu(menu, new ProjectsAction() {
			protected IAction getAction(IProject project) {
				return new ProjectAction(project) {
					protected IAction getAction(IPackageFragment pkg) {
						// Workspace packages go through the same getAction as shell packages, with
						// the AID, CAP path and name taken from the project instead of shell
						// variables; a package without an AID gets "[]", as in the applets menu.
						IAID aid = JCPlugin.getInstance().getAidManager().getPackageAID(pkg);
						return PackagesMenuAction.this.getAction(fShellView,
						    aid == null ? "[]" : aid.toString(IAID.FORMAT_HEX_AA),
						    BuilderUtil.getCapFilePath(pkg).toOSString(),
						    pkg.getElementName());
					}
				};
			}
		});
	}

	/**
	 * Gets the default action, which runs the action for every package known to the shell.
	 * 
	 * @return the collection action, or null if there are no packages
	 */
	protected IAction getDefaultAction() {
		// Same PKG_COUNT parsing as populateMenu; the two must stay in step or the default run and
		// the menu will disagree.
		int pkgCount;
		try {
			pkgCount = Integer.parseInt(JCShell.getVariable("PKG_COUNT")); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			pkgCount = 0;
		}

		if (pkgCount != 0) {
			ICollectionAction doAll = getNewCA();
			for (int i = 0; i < pkgCount; i++) {
				IAction action = getAction(fShellView,
				JCShell.getVariable("PKG_" + i + "_AID"), //$NON-NLS-1$ //$NON-NLS-2$
				JCShell.getVariable("PKG_" + i + "_CAP"), //$NON-NLS-1$ //$NON-NLS-2$
				JCShell.getVariable("PKG_" + i + "_FQN")); //$NON-NLS-1$ //$NON-NLS-2$
				doAll.add(action);
			}
			// Every package is included here, even when there is only one, unlike the menu's
			// run-all entry.
			return doAll;
		}
		return null;
	}

	/**
	 * Gets the action.
	 * 
	 * @param shellView
	 *            the shell view
	 * @param packageAID
	 *            the package aid
	 * @param packageCAP
	 *            the package cap
	 * @param packageFQN
	 *            the package fqn
	 * 
	 * @return the action
	 */
	protected abstract IAction getAction(ShellView shellView,
	    String packageAID, String packageCAP, String packageFQN);

	/**
	 * Gets the new collection action.
	 * 
	 * @return the new collection action
	 */
	protected abstract ICollectionAction getNewCA();

	/**
	 * Check enabled.
	 * 
	 * @return the reason why the action is disabled, or null if it is enabled
	 */
	protected abstract String checkEnabled();
}
