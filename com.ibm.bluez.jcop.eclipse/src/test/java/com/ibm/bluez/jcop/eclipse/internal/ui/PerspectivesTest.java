/*
 * Checks, inside a running workbench, that the JCOP development and debug perspectives lay out
 * their views and contribute the expected action sets and shortcuts. The test method gives each
 * perspective id with its expected folders and passes them to check. Each folder is a list of view
 * ids that must share one stack. check runs on the UI thread through the fixture, switches the
 * window to the perspective, resets it, and then compares each folder with the stack of its first
 * view. The action-set and shortcut checks use containsAll, so extra contributions do not fail the
 * test.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.internal.WorkbenchPage;
import org.junit.jupiter.api.Test;

import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.internal.ui.explorer.JCOPExplorer;
import com.ibm.bluez.jcop.eclipse.internal.ui.shell.ShellView;

/** In-host test: each JCOP perspective opens with its folders (views stacked together), action sets and shortcuts. */
class PerspectivesTest {

	@Test
	void perspectivesHaveTheirFoldersActionSetsAndShortcuts() throws Exception {
		// Development perspective: four folders, where the packages and type hierarchy views share
		// a stack, and so do the CAP info and properties views.
		check(PerspDevelopment.PERSPECTIVE_ID, List.of(List.of(JavaUI.ID_PACKAGES, JavaUI.ID_TYPE_HIERARCHY),
				List.of(IPageLayout.ID_TASK_LIST), List.of(CapInfoView.VIEW_ID, IPageLayout.ID_PROP_SHEET), List.of(JCOPExplorer.VIEW_ID)));
		// Debug perspective: seven folders; the shell, debug, memory info and console views must
		// each be alone in their stack.
		check(PerspDebug.PERSPECTIVE_ID, List.of(List.of(ShellView.VIEW_ID), List.of(IDebugUIConstants.ID_DEBUG_VIEW),
				List.of(IDebugUIConstants.ID_VARIABLE_VIEW, IDebugUIConstants.ID_BREAKPOINT_VIEW), List.of(JavaUI.ID_PACKAGES, JCOPExplorer.VIEW_ID),
				List.of(CapInfoView.VIEW_ID, IPageLayout.ID_PROP_SHEET), List.of(MemInfoView.VIEW_ID), List.of(IConsoleConstants.ID_CONSOLE_VIEW)));
	}

	/** Opens the perspective fresh; each folder's views must make up one stack, and the shared parts must be there. */
	static void check(String id, List<List<String>> folders) throws Exception {
		JcopFixture.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			PlatformUI.getWorkbench().showPerspective(id, page.getWorkbenchWindow());
			// Resetting drops any layout changed earlier in the same workbench, so the folders
			// checked are the perspective's initial layout.
			page.resetPerspective();
			for (List<String> folder : folders) {
				// Every view of the folder is shown first; findView below returns null for a view
				// that is not open.
				for (String v : folder)
					page.showView(v);
				// Compared as sets: order within the stack is free, but a view stacked elsewhere
				// or an extra view in the stack fails, with the perspective id as the message.
				assertEquals(new HashSet<>(folder), Arrays.stream(page.getViewStack(page.findView(folder.get(0))))
						.map(p -> p.getViewSite().getId()).collect(Collectors.toSet()), id);
			}
			// The cast to the internal WorkbenchPage gives access to getActionSets; the ids are
			// collected into a set for containsAll.
			Set<String> sets = Arrays.stream(((WorkbenchPage) page).getActionSets()).map(a -> a.getId()).collect(Collectors.toSet());
			// The launch and debug sets and the five JDT sets must all be active; the message
			// lists the sets found, so a missing one shows.
			assertTrue(sets.containsAll(List.of(IDebugUIConstants.LAUNCH_ACTION_SET, IDebugUIConstants.DEBUG_ACTION_SET,
					"org.eclipse.jdt.ui.JavaActionSet", "org.eclipse.jdt.ui.JavaElementCreationActionSet", "org.eclipse.jdt.ui.CodingActionSet",
					"org.eclipse.jdt.ui.A_OpenActionSet", "org.eclipse.jdt.ui.SearchActionSet")), id + " " + sets);
			// The four JCOP views must be offered as Show View shortcuts in both perspectives.
			assertTrue(Arrays.asList(page.getShowViewShortcuts()).containsAll(List.of(ShellView.VIEW_ID, CapInfoView.VIEW_ID,
					MemInfoView.VIEW_ID, JCOPExplorer.VIEW_ID)), id);
			// Each perspective must link to both JCOP perspectives, itself included.
			assertTrue(Arrays.asList(page.getPerspectiveShortcuts()).containsAll(List.of(PerspDevelopment.PERSPECTIVE_ID, PerspDebug.PERSPECTIVE_ID)), id);
			assertTrue(Arrays.asList(page.getNewWizardShortcuts()).containsAll(List.of("com.ibm.bluez.jcop.eclipse.wizards.jcproject",
					"com.ibm.bluez.jcop.eclipse.wizards.jcsh", "com.ibm.bluez.jcop.eclipse.wizards.newapp")), id);
		});
	}
}
