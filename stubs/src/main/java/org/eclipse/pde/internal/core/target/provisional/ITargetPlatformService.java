/* Stand-in for old PDE's provisional target platform service (PDE 3.5-3.7): the members 001 calls. */
package org.eclipse.pde.internal.core.target.provisional;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ITargetPlatformService {
	ITargetHandle getTarget(String memento) throws CoreException;

	ITargetHandle[] getTargets(IProgressMonitor monitor);

	ITargetHandle getWorkspaceTargetHandle() throws CoreException;

	IBundleContainer newDirectoryContainer(String path);

	ITargetDefinition newTarget();

	void deleteTarget(ITargetHandle handle) throws CoreException;

	void saveTargetDefinition(ITargetDefinition definition) throws CoreException;
}
