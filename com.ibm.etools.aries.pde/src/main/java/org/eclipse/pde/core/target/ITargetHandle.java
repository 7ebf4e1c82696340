/*
 * Public handle to a stored target: an existence check, its memento string, and loading of its
 * definition.
 */
package org.eclipse.pde.core.target;

import org.eclipse.core.runtime.CoreException;

public interface ITargetHandle {
	public boolean exists();
	
	public String getMemento() throws CoreException;
	
	public ITargetDefinition getTargetDefinition() throws CoreException;
}
