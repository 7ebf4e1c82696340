/*
 * Sets up a debugging perspective that lays out seven view folders around the editor area. It
 * first applies the base perspective's layout, then carves each folder out of the editor area or
 * out of a folder made earlier. Each ratio is the share kept by the left or top part of the split.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

public class PerspDebug extends AbstractJCOPPerspective {
	
	public static final String PERSPECTIVE_ID = "com.ibm.bluez.jcop.eclipse.perspectives.debug";

	private static final String FOLDER_DEBUG      = "com.ibm.bluez.jcop.eclipse.PerspDebug.folder.debug";
	private static final String FOLDER_SHELL      = "com.ibm.bluez.jcop.eclipse.PerspDebug.folder.shell";
	private static final String FOLDER_PACKAGES   = "com.ibm.bluez.jcop.eclipse.PerspDebug.folder.packages";
	private static final String FOLDER_PROPERTIES = "com.ibm.bluez.jcop.eclipse.PerspDebug.folder.properties";
	private static final String FOLDER_OTHER      = "com.ibm.bluez.jcop.eclipse.PerspDebug.folder.other";
	private static final String FOLDER_VARIABLES  = "com.ibm.bluez.jcop.eclipse.PerspDebug.folder.variables";
	private static final String FOLDER_MEMORY     = "com.ibm.bluez.jcop.eclipse.PerspDebug.folder.memory";

	
	public PerspDebug() {
		super();
	}

	/**
	 * Folders are placed relative to ones created earlier, so this order must be kept.
	 * FOLDER_VARIABLES needs FOLDER_DEBUG, FOLDER_PROPERTIES needs FOLDER_PACKAGES, FOLDER_MEMORY
	 * needs FOLDER_SHELL, and FOLDER_OTHER needs FOLDER_MEMORY.
	 */
	public void createInitialLayout(IPageLayout layout) {
		// The base layout runs first, so whatever it adds is in place before these folders are
		// created.
		super.createInitialLayout(layout);
		
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(true);


		//shell view
		IFolderLayout fldShell = layout.createFolder(FOLDER_SHELL, IPageLayout.RIGHT, 0.6f, editorArea);
		// With RIGHT and 0.6, the editor keeps the left 60% and the shell folder takes the right
		// 40%.
		fldShell.addView("com.ibm.bluez.jcop.eclipse.views.shell");
		
		//debug & variables
		IFolderLayout fldDebug = layout.createFolder(FOLDER_DEBUG, IPageLayout.TOP, 0.25f, editorArea);
		// The debug folder takes the top quarter of the editor area left after the shell split.
		fldDebug.addView(IDebugUIConstants.ID_DEBUG_VIEW);
		
		// The variables folder takes the right half of the debug strip, and breakpoints share its
		// tabs.
		IFolderLayout fldVariables = layout.createFolder(FOLDER_VARIABLES, IPageLayout.RIGHT, 0.5f, FOLDER_DEBUG);
		fldVariables.addView(IDebugUIConstants.ID_VARIABLE_VIEW);
		fldVariables.addView(IDebugUIConstants.ID_BREAKPOINT_VIEW);
		
		//package explorer
		
		IFolderLayout fldPackages = layout.createFolder(FOLDER_PACKAGES, IPageLayout.LEFT, 0.3f, editorArea);
		// The package folder takes the left 30% of the remaining editor area.
		fldPackages.addView(JavaUI.ID_PACKAGES);
		fldPackages.addView("com.ibm.bluez.jcop.eclipse.views.explorer");
		
		//properties
		IFolderLayout fldProperties = layout.createFolder(FOLDER_PROPERTIES, IPageLayout.BOTTOM, 0.6f, FOLDER_PACKAGES);
		// The properties folder gets the bottom 40% of the package column.
		fldProperties.addView("com.ibm.bluez.jcop.eclipse.views.capinfo");
		fldProperties.addView(IPageLayout.ID_PROP_SHEET);
        
        //meminfo
        IFolderLayout fldMemory = layout.createFolder(FOLDER_MEMORY, IPageLayout.BOTTOM, 0.5f, FOLDER_SHELL);
        // The memory folder takes the lower half of the shell column, and this uses the constant
        // the view declares as its own id.
        fldMemory.addView(MemInfoView.VIEW_ID);
		
		//console
		IFolderLayout fldOther = layout.createFolder(FOLDER_OTHER, IPageLayout.BOTTOM, 0.7f, FOLDER_MEMORY);
		// The console gets the bottom 30% of the memory folder.
		fldOther.addView("org.eclipse.ui.console.ConsoleView");
	}
}
