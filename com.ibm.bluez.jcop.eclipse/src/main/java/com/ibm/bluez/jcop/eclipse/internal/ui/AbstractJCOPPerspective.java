/*
 * Supplies a shared starting layout for JCOP perspectives. It adds new-wizard shortcuts for three
 * JCOP wizards, the platform launch and debug action sets, shortcuts to two JCOP perspectives and
 * four JCOP views, and the JDT Java action sets. Concrete subclasses get this layout unless they
 * override createInitialLayout.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public abstract class AbstractJCOPPerspective
implements IPerspectiveFactory
{
    /* (non-Javadoc)
     * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
     */
    public void createInitialLayout(IPageLayout layout)
    {
		// Wizards, perspectives and views are referenced by their extension id strings, so
		// renaming any of those ids means updating it here as well.
		layout.addNewWizardShortcut("com.ibm.bluez.jcop.eclipse.wizards.jcproject");
		layout.addNewWizardShortcut("com.ibm.bluez.jcop.eclipse.wizards.jcsh");
		layout.addNewWizardShortcut("com.ibm.bluez.jcop.eclipse.wizards.newapp");
		layout.addActionSet(IDebugUIConstants.LAUNCH_ACTION_SET);
		layout.addActionSet(IDebugUIConstants.DEBUG_ACTION_SET);
		layout.addPerspectiveShortcut("com.ibm.bluez.jcop.eclipse.perspectives.debug");
		layout.addPerspectiveShortcut("com.ibm.bluez.jcop.eclipse.perspectives.dev");
		layout.addShowViewShortcut("com.ibm.bluez.jcop.eclipse.views.shell");
		layout.addShowViewShortcut("com.ibm.bluez.jcop.eclipse.views.capinfo");
		layout.addShowViewShortcut("com.ibm.bluez.jcop.eclipse.views.meminfo");
		layout.addShowViewShortcut("com.ibm.bluez.jcop.eclipse.views.explorer");
		layout.addActionSet("org.eclipse.jdt.ui.JavaActionSet");
		layout.addActionSet("org.eclipse.jdt.ui.JavaElementCreationActionSet");
		layout.addActionSet("org.eclipse.jdt.ui.CodingActionSet");
		layout.addActionSet("org.eclipse.jdt.ui.A_OpenActionSet");
		layout.addActionSet("org.eclipse.jdt.ui.SearchActionSet");
    }
}
