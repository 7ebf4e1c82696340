/*
 * Marker type for target locations; TargetLocation holds the real bundle container.
 */
package org.eclipse.pde.core.target;

public interface ITargetLocation {
	
}
