package org.eclipse.pde.core.tests.internal;

import org.eclipse.pde.core.tests.internal.core.builders.DependencyLoopFinderTest;
import org.junit.platform.suite.api.SelectClasses;
import org.junit.platform.suite.api.Suite;

/**
 * Every class run by this suite must be listed below; a test class left out is never run through
 * the suite.
 */
@Suite
@SelectClasses( { //
		DependencyManagerTest.class, //
		DependencyLoopFinderTest.class, //
		StaleDependencyResolutionTest.class, //
		WorkspaceModelManagerTest.class, //
		WorkspaceProductModelManagerTest.class, //
		ModelManagerBackgroundInitializationTest.class, //
		PDEBuilderSchedulingRuleTest.class, //
		PDEExtensionRegistryListenerTest.class, //
		ExtensionRegistryConcurrencyTest.class, //
		XMLDefaultHandlerTest.class })
public class AllPDECoreTests {
}
