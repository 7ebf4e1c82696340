/*
 * On the UI thread, opens the shell, CAP info, memory and explorer views and checks that each view
 * site carries the requested id. It then switches the active window to the development perspective
 * and then to the debug perspective, checking after each switch that the page reports it.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.ibm.bluez.jcop.eclipse.internal.ui.CapInfoView;
import com.ibm.bluez.jcop.eclipse.internal.ui.MemInfoView;
import com.ibm.bluez.jcop.eclipse.internal.ui.PerspDebug;
import com.ibm.bluez.jcop.eclipse.internal.ui.PerspDevelopment;
import com.ibm.bluez.jcop.eclipse.internal.ui.explorer.JCOPExplorer;
import com.ibm.bluez.jcop.eclipse.internal.ui.shell.ShellView;

/** In-host test: behind the licence (the harness's fixture), the plug-in starts and its views and perspectives open. */
class PluginStartTest {

	@Test
	void viewsAndPerspectivesOpen() throws Exception {
		JcopFixture.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			for (String id : new String[] { ShellView.VIEW_ID, CapInfoView.VIEW_ID, MemInfoView.VIEW_ID, JCOPExplorer.VIEW_ID })
				assertEquals(id, page.showView(id).getViewSite().getId());
			// The plug-in's singleton is expected to be there once its views have opened.
			assertNotNull(JCPlugin.getInstance());
			for (String id : new String[] { PerspDevelopment.PERSPECTIVE_ID, PerspDebug.PERSPECTIVE_ID }) {
				// Switches the perspective of the active window; the same page object is then
				// expected to report the new id.
				PlatformUI.getWorkbench().showPerspective(id, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
				assertEquals(id, page.getPerspective().getId());
			}
			assertNotNull(page.findView(ShellView.VIEW_ID)); // the debug perspective holds the shell
		});
	}
}
