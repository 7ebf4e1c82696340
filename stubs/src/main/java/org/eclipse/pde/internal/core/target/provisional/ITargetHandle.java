/* Stand-in for old PDE's provisional target handle (PDE 3.5-3.7): the members 001 calls. */
package org.eclipse.pde.internal.core.target.provisional;

import org.eclipse.core.runtime.CoreException;

public interface ITargetHandle {
	boolean exists();

	String getMemento() throws CoreException;

	ITargetDefinition getTargetDefinition() throws CoreException;
}
