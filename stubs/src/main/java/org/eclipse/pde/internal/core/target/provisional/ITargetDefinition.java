/* Stand-in for old PDE's provisional target definition (PDE 3.5-3.7): the members 001 calls. */
package org.eclipse.pde.internal.core.target.provisional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface ITargetDefinition {
	String getName();

	void setName(String name);

	IBundleContainer[] getBundleContainers();

	void setBundleContainers(IBundleContainer[] containers);

	boolean isResolved();

	IStatus resolve(IProgressMonitor monitor);

	ITargetHandle getHandle();
}
