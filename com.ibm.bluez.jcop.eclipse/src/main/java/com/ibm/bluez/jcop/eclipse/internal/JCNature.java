package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.internal.building.ConverterBuilder;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The JCOP project nature: it puts the converter builder into the project's build spec and takes
 * it out again.
 */
public class JCNature implements IProjectNature {

	public static final String NATURE_ID = "com.ibm.bluez.jcop.eclipse.jcopnature"; //$NON-NLS-1$

	private IProject project;

	/**
	 * True for an open project with the JCOP nature.
	 */
	public static boolean isJcopProject(IProject project) {
		try {
			return project.isOpen() && project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			JCPlugin.log(e);
			return false;
		}
	}

	/**
	 * Adds the converter builder at the end of the build spec unless it is there already.
	 */
	public void configure() throws CoreException {
		IProjectDescription d = project.getDescription();
		ICommand[] cmds = d.getBuildSpec();
		for (int i = 0; i < cmds.length; ++i)
			if (cmds[i].getBuilderName().equals(ConverterBuilder.BUILDER_ID))
				return;
		ICommand cmd = d.newCommand();
		cmd.setBuilderName(ConverterBuilder.BUILDER_ID);
		ICommand[] newCmds = new ICommand[cmds.length + 1];
		System.arraycopy(cmds, 0, newCmds, 0, cmds.length);
		newCmds[cmds.length] = cmd;
		d.setBuildSpec(newCmds);
		project.setDescription(d, null);
	}

	/**
	 * Removes the converter builder from the build spec.
	 */
	public void deconfigure() throws CoreException {
		IProjectDescription d = project.getDescription();
		ICommand[] cmds = d.getBuildSpec();
		for (int i = 0; i < cmds.length; ++i)
			if (cmds[i].getBuilderName().equals(ConverterBuilder.BUILDER_ID)) {
				ICommand[] newCmds = new ICommand[cmds.length - 1];
				System.arraycopy(cmds, 0, newCmds, 0, i);
				System.arraycopy(cmds, i + 1, newCmds, i, cmds.length - i - 1);
				d.setBuildSpec(newCmds);
				project.setDescription(d, null);
				return;
			}
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
