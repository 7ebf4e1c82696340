/*
 * Implements the public target platform service by delegating to PDE's provisional service.
 * Results are wrapped in new TargetHandle, TargetDefinition or TargetLocation adapters. Arguments
 * are unwrapped by casting back to those adapter classes, so only objects created by this layer
 * may be passed in.
 */
package org.eclipse.pde.core.target.impl;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetHandle;
import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.pde.core.target.ITargetPlatformService;

public class TargetPlatformService implements ITargetPlatformService {

	private org.eclipse.pde.internal.core.target.provisional.ITargetPlatformService service;
	
	public TargetPlatformService(org.eclipse.pde.internal.core.target.provisional.ITargetPlatformService service) {
		super();
		this.service = service;
	}

	public ITargetHandle getTarget(String memento) throws CoreException {
		return new TargetHandle(service.getTarget(memento));
	}

	public ITargetHandle[] getTargets(IProgressMonitor monitor) {
		// Each provisional handle is wrapped in order, giving an array of the same length.
		org.eclipse.pde.internal.core.target.provisional.ITargetHandle[] targets = service.getTargets(monitor);
		ITargetHandle[] handles = new ITargetHandle[targets.length];
		for (int i = 0; i < targets.length; i++) {
			handles[i] = new TargetHandle(targets[i]);
		}		 
		return handles;
	}

	public ITargetHandle getWorkspaceTargetHandle() throws CoreException {
		org.eclipse.pde.internal.core.target.provisional.ITargetHandle handle = service.getWorkspaceTargetHandle();
		// A null workspace handle stays null rather than being wrapped.
		return handle == null ? null : new TargetHandle(handle);
	}
	
	public ITargetLocation newDirectoryLocation(String path) {
		// The path is passed through as is, and the new container is not added to any definition
		// here.
		return new TargetLocation(service.newDirectoryContainer(path));
	}
	
	public ITargetDefinition newTarget() {
		return new TargetDefinition(service.newTarget());
	}
	
	public void deleteTarget(ITargetHandle handle) throws CoreException {
		service.deleteTarget(((TargetHandle) handle).handle);
	}
	
	public void saveTargetDefinition(ITargetDefinition definition) throws CoreException {
		service.saveTargetDefinition(((TargetDefinition) definition).definition);
	}

}
