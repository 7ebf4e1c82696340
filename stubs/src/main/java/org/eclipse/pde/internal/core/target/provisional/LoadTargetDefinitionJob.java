/*
 * Stand-in for old PDE's provisional LoadTargetDefinitionJob (PDE 3.5-3.7): resolves a target and
 * makes it the workspace's target platform.
 */
package org.eclipse.pde.internal.core.target.provisional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.pde.internal.core.PDECore;
import org.eclipse.pde.internal.core.target.TargetPlatformService;

public class LoadTargetDefinitionJob extends Job {
	private final ITargetDefinition definition;

	public LoadTargetDefinitionJob(ITargetDefinition definition) {
		super("Load Target Platform");
		this.definition = definition;
	}

	/**
	 * This only resolves the definition and records it as workspace target; PDE's job also
	 * rebuilds the target platform state.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		IStatus status = definition.isResolved() ? null : definition.resolve(monitor);
		if (status != null && status.getSeverity() == IStatus.ERROR)
			return status;
		((TargetPlatformService) PDECore.getDefault().acquireService(ITargetPlatformService.class.getName()))
				.setWorkspaceTarget(definition);
		return status == null ? org.eclipse.core.runtime.Status.OK_STATUS : status;
	}

	public static void load(ITargetDefinition definition) {
		load(definition, null);
	}

	public static void load(ITargetDefinition definition, IJobChangeListener listener) {
		Job job = new LoadTargetDefinitionJob(definition);
		if (listener != null)
			job.addJobChangeListener(listener);
		job.schedule();
	}
}
