/*
 * Entry points into the target-platform adapter layer: one method acquires PDE's provisional
 * target platform service and wraps it, and the other unwraps a location to its bundle container
 * of a requested type.
 */
package com.ibm.etools.aries.pde;

import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.pde.core.target.impl.TargetLocation;
import org.eclipse.pde.core.target.impl.TargetPlatformService;
import org.eclipse.pde.internal.core.PDECore;
import org.eclipse.pde.internal.core.target.provisional.IBundleContainer;

public class AriesPDECore {
	public static ITargetPlatformService getTargetPlatformService() {
		// The service is looked up from PDE core by its interface class name, and each call wraps
		// it in a new adapter.
		org.eclipse.pde.internal.core.target.provisional.ITargetPlatformService service = (org.eclipse.pde.internal.core.target.provisional.ITargetPlatformService) PDECore.getDefault().acquireService(org.eclipse.pde.internal.core.target.provisional.ITargetPlatformService.class.getName()); 			
		return new TargetPlatformService(service);
	}

	public static <T> T safeCast(ITargetLocation location, Class<T> clazz) {
		// The location must be a TargetLocation, or the cast fails. The method returns null when
		// the container is not of the requested type.
		IBundleContainer container = ((TargetLocation) location).container;
		if (clazz.isInstance(container))
			return clazz.cast(container);			
		else 
			return null;				
	}
}
