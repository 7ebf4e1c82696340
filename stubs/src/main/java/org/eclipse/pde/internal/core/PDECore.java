/*
 * Stand-in for old PDE's org.eclipse.pde.internal.core.PDECore (PDE 3.5-3.7), of which the PDE target bridge calls
 * getDefault() and acquireService(String). No served PDE has the provisional target API any more.
 */
package org.eclipse.pde.internal.core;

import org.eclipse.pde.internal.core.target.TargetPlatformService;
import org.eclipse.pde.internal.core.target.provisional.ITargetPlatformService;

public class PDECore {
	private static final PDECore DEFAULT = new PDECore();
	private final TargetPlatformService targetPlatformService = new TargetPlatformService();

	public static PDECore getDefault() {
		return DEFAULT;
	}

	/** The service registered under the given interface name, or null. */
	public Object acquireService(String serviceName) {
		return ITargetPlatformService.class.getName().equals(serviceName) ? targetPlatformService : null;
	}
}
