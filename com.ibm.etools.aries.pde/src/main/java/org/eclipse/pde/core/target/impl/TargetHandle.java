/*
 * Wraps a PDE provisional target handle and forwards the existence, memento and definition lookups
 * to it. A loaded definition comes back wrapped in a new TargetDefinition.
 */
package org.eclipse.pde.core.target.impl;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetHandle;

public class TargetHandle implements ITargetHandle {
	
	org.eclipse.pde.internal.core.target.provisional.ITargetHandle handle;
	
	public TargetHandle(org.eclipse.pde.internal.core.target.provisional.ITargetHandle handle) {
		super();
		this.handle = handle;
	}

	public boolean exists() {
		return handle.exists();
	}
	
	public String getMemento() throws CoreException {
		return handle.getMemento();
	}

	public ITargetDefinition getTargetDefinition() throws CoreException {
		return new TargetDefinition(handle.getTargetDefinition());		
	}
	
	/**
	 * Equality and hash code both defer to the wrapped handle. Wrappers are created fresh on each
	 * call, so two wrappers around equal handles must count as equal, for example in sets or when
	 * matching a listed target.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof TargetHandle)
			return handle.equals(((TargetHandle) obj).handle);		
		return false;
	}

	public int hashCode() {
		return handle.hashCode();
	}
	
}
