/*
 * Public contract for target-platform operations. It can look up a stored target by memento or
 * list all of them, get the workspace target, create new definitions and directory locations, and
 * save or delete definitions.
 */
package org.eclipse.pde.core.target;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Service for accessing the TargetPlatform related functionality in PDE.
 */
public interface ITargetPlatformService {
	public ITargetHandle getTarget(String memento) throws CoreException;
	public ITargetHandle[] getTargets(IProgressMonitor monitor);	
	public ITargetHandle getWorkspaceTargetHandle() throws CoreException;
	
	public ITargetLocation newDirectoryLocation(String path);
	public ITargetDefinition newTarget();	
		
	public void deleteTarget(ITargetHandle handle) throws CoreException;
	public void saveTargetDefinition(ITargetDefinition definition) throws CoreException;
}
