/*
 * Sets up the development perspective. After the base layout, folders are split off the editor
 * area: the package explorer and type hierarchy on the left, the task list and a CAP
 * info/properties folder along the bottom, and an explorer view on the right. Each split divides
 * the area that remains, so the order of the createFolder calls shapes the result.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

public class PerspDevelopment extends AbstractJCOPPerspective {
	
	public static final String PERSPECTIVE_ID = "com.ibm.bluez.jcop.eclipse.perspectives.dev";

	private static final String FOLDER_LEFT         = "com.ibm.bluez.jcop.eclipse.PerspDevelopment.folder.left";
	private static final String FOLDER_BOTTOMMIDDLE = "com.ibm.bluez.jcop.eclipse.PerspDevelopment.folder.bottommiddle";
	private static final String FOLDER_BOTTOMRIGHT  = "com.ibm.bluez.jcop.eclipse.PerspDevelopment.folder.bottomright";
	private static final String FOLDER_RIGHT        = "com.ibm.bluez.jcop.eclipse.PerspDevelopment.folder.right";
	
	public PerspDevelopment() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	public void createInitialLayout(IPageLayout layout) {
		super.createInitialLayout(layout);
		
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(true);
		
		//Left-side
		IFolderLayout fldLeft = layout.createFolder(FOLDER_LEFT, IPageLayout.LEFT, 0.2f, editorArea);
		fldLeft.addView(JavaUI.ID_PACKAGES);
		fldLeft.addView(JavaUI.ID_TYPE_HIERARCHY);
		
		//Bottom-right
		IFolderLayout fldBottomRight = layout.createFolder(FOLDER_BOTTOMRIGHT, IPageLayout.BOTTOM, 0.7f, editorArea);
		fldBottomRight.addView(IPageLayout.ID_TASK_LIST);
		

		
		// Placed relative to the bottom-right folder, which must therefore exist first; it takes
		// the left 30% of that folder's space.
		IFolderLayout fldBottomMiddle = layout.createFolder(FOLDER_BOTTOMMIDDLE, IPageLayout.LEFT, 0.3f, FOLDER_BOTTOMRIGHT);
        fldBottomMiddle.addView("com.ibm.bluez.jcop.eclipse.views.capinfo");
		fldBottomMiddle.addView(IPageLayout.ID_PROP_SHEET);

		//right-side
		IFolderLayout fldRight = layout.createFolder(FOLDER_RIGHT, IPageLayout.RIGHT, 0.8f, editorArea);
		fldRight.addView("com.ibm.bluez.jcop.eclipse.views.explorer");
	}

}
