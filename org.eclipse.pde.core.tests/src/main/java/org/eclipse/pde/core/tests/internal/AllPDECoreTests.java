/*
 * JUnit Platform suite that runs the PDE core XML handler tests.
 */
package org.eclipse.pde.core.tests.internal;

import org.junit.platform.suite.api.SelectClasses;
import org.junit.platform.suite.api.Suite;

@Suite
@SelectClasses( { //
		XMLDefaultHandlerTest.class })
public class AllPDECoreTests {
}
