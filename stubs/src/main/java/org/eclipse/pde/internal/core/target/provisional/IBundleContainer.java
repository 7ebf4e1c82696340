/* Stand-in for old PDE's provisional bundle container (PDE 3.5-3.7): 001 uses it as a type only. */
package org.eclipse.pde.internal.core.target.provisional;

public interface IBundleContainer {
}
