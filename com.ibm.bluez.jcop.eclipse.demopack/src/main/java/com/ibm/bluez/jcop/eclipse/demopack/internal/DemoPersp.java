/*
 * Lays out the demo perspective: the editor area is hidden, the demo view is added above it with a
 * 0.25 split ratio, and a show-view shortcut is added for that view.
 */
package com.ibm.bluez.jcop.eclipse.demopack.internal;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class DemoPersp implements IPerspectiveFactory
{
	public static final String PERSPECTIVE_ID = "com.ibm.bluez.jcop.eclipse.demopack.perspectives.demo"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout)
	{
		layout.addShowViewShortcut("com.ibm.bluez.jcop.eclipse.demopack.views.demoview"); //$NON-NLS-1$
		String editorArea = layout.getEditorArea();
		// The hidden editor area still serves as the reference part for placing the view.
		layout.setEditorAreaVisible(false);
		layout.addView("com.ibm.bluez.jcop.eclipse.demopack.views.demoview", IPageLayout.TOP, 0.25f, editorArea); //$NON-NLS-1$
	}
}
