/*
 * Public view of a target definition: its name, locations, resolution state and handle.
 * TargetDefinition implements it by forwarding to PDE's provisional definition.
 */
package org.eclipse.pde.core.target;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface ITargetDefinition {

	public String getName();

	public void setName(String name);
	
	public ITargetLocation[] getTargetLocations();
	
	public void setTargetLocations(ITargetLocation[] locations);
	
	public boolean isResolved();
	
	public IStatus resolve(IProgressMonitor monitor);
	
	public ITargetHandle getHandle();		
	
}
