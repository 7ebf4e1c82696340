/*
 * Holds one bundle container behind the public location type; the other adapters read the public
 * field to unwrap it.
 */
package org.eclipse.pde.core.target.impl;

import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.pde.internal.core.target.provisional.IBundleContainer;

public class TargetLocation implements ITargetLocation {
	
	public IBundleContainer container;

	public TargetLocation(IBundleContainer container) {
		super();
		this.container = container;
	}

}
