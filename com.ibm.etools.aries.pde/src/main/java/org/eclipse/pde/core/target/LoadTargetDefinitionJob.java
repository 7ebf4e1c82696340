/*
 * Public-API job for loading a target definition, which hands the wrapped provisional definition
 * to PDE's provisional load job. The constructor and the two static load methods differ only in
 * whether a job-change listener is passed along.
 */
package org.eclipse.pde.core.target;

import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.pde.core.target.impl.TargetDefinition;

/**
 * Job that performs loading of a TargetDefinition, delegating to the provisional PDE job.
 */

public class LoadTargetDefinitionJob extends org.eclipse.pde.internal.core.target.provisional.LoadTargetDefinitionJob {

	public LoadTargetDefinitionJob(ITargetDefinition definition) {
		// The definition must be a TargetDefinition from this layer, or the cast fails.
		super(((TargetDefinition) definition).definition);
	}

	public static void load(ITargetDefinition definition) {
		org.eclipse.pde.internal.core.target.provisional.LoadTargetDefinitionJob.load(((TargetDefinition) definition).definition);
	}

	public static void load(ITargetDefinition definition, IJobChangeListener listener) {
		org.eclipse.pde.internal.core.target.provisional.LoadTargetDefinitionJob.load(((TargetDefinition) definition).definition, listener);
	}

}
