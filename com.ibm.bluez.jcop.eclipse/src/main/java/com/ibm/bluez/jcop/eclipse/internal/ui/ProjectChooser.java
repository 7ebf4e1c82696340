/*
 * Lets the user pick one workspace project that has the JCOP nature, returning it or null when the
 * dialog is cancelled. The chooser also serves as the dialog's label provider: each project shows
 * its name and one lazily created project image, and that image is disposed once the dialog
 * closes.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class ProjectChooser extends LabelProvider {
	
	private Shell shell;
	private String title;
	private String message;
	private Image prjImage;

	public ProjectChooser(Shell shell, String title, String message) {
		this.shell = shell;
		this.title = title;
		this.message = message;
	}
	
	public IProject chooseJCOPProject() {
		ArrayList jcopProjects = new ArrayList();
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (int i=0; i<projects.length; i++) {
			if (JCNature.isJcopProject(projects[i])) {
				jcopProjects.add(projects[i]);
			}
		}
		
		// Copies into a typed IProject array before handing the elements to the dialog.
		projects = new IProject[jcopProjects.size()];
		jcopProjects.toArray(projects);
		
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setElements(projects);
		IProject selection = null;
		if (dialog.open()==ElementListSelectionDialog.OK) {
			// Takes only the first selected element.
			selection = (IProject)dialog.getFirstResult();
		}
		// Frees the project image as soon as the dialog has closed; a later call creates it again
		// on demand.
		dispose();
		
		return selection;
	}
	
	public Image getImage(Object element) {
		if (element instanceof IProject) {
			return getImage();
		}
		return null;
	}

	public String getText(Object element) {
		if (element instanceof IProject) {
			return ((IProject)element).getName();
		}
		return null;
	}
	
	
	/**
	 * Creates the image on first use and returns the same instance to all rows until dispose
	 * clears it.
	 */
	private Image getImage() {
		if (prjImage==null) {
			prjImage = JCImages.getImageDescriptor("project.gif").createImage();
		}
		return prjImage;
	}
	

	public void dispose() {
		if (prjImage!=null) {
			prjImage.dispose();
			prjImage = null;
		}
		super.dispose();
	}

}
