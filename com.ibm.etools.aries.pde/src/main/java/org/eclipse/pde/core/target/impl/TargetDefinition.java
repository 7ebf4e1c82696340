/*
 * Adapts a PDE provisional target definition to the public ITargetDefinition by forwarding each
 * call to the wrapped definition. Locations are converted both ways: bundle containers are wrapped
 * in new TargetLocation objects on read and unwrapped on write. The resulting arrays keep the same
 * length and order as the input.
 */
package org.eclipse.pde.core.target.impl;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetHandle;
import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.pde.internal.core.target.provisional.IBundleContainer;

public class TargetDefinition implements ITargetDefinition {
	/**
	 * Public so that the service, the load job and the other adapters can reach the provisional
	 * object directly.
	 */
	public org.eclipse.pde.internal.core.target.provisional.ITargetDefinition definition;
		
	public TargetDefinition(org.eclipse.pde.internal.core.target.provisional.ITargetDefinition definition) {
		super();
		this.definition = definition;
	}

	public String getName() {
		return definition.getName();
	}
	
	public void setName(String name) {
		definition.setName(name);
	}

	public ITargetLocation[] getTargetLocations() {
		IBundleContainer[] containers = definition.getBundleContainers();
		// A new array of new wrappers is built on each call, so changing the returned array does
		// not change the definition.
		ITargetLocation[] locations = new ITargetLocation[containers.length];
		for (int i = 0; i < containers.length; i++) {
			locations[i] = new TargetLocation(containers[i]);
		}
		return locations;
	}
	
	public void setTargetLocations(ITargetLocation[] locations) {
		IBundleContainer[] containers = new IBundleContainer[locations.length];
		for (int i = 0; i < locations.length; i++) {
			// Every element must be a TargetLocation, or the cast fails.
			containers[i] = ((TargetLocation) locations[i]).container;
		}
		definition.setBundleContainers(containers);
	}
	
	public boolean isResolved() {
		return definition.isResolved();
	}
	
	public IStatus resolve(IProgressMonitor monitor) {
		return definition.resolve(monitor);
	}
	
	public ITargetHandle getHandle() {
		// Each call returns a new wrapper, which is why TargetHandle.equals compares the wrapped
		// handles rather than the wrappers themselves.
		return new TargetHandle(definition.getHandle());
	}
	
}
