/*
 * Checks, inside the running workbench, that the plug-in registers all its targets, libraries,
 * APIs and real-card type. For each simulator it checks the launcher file, the Remote terminal and
 * that the target supports every library of its API. It then checks each library's id and first
 * jar, and the order of all the library jars.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.AbstractCardTarget;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.targetpack.Fixture;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.targets.RealCardTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

/** In-host test: the plug-in's targets, libraries, APIs and card type are registered, and lib/ holds what they use. */
class RegistrationTest {
	/**
	 * The simulator target ids; each is also the suffix of that target's API id.
	 */
	static final String[] SIMULATORS = { "jcop20", "jcop10", "jcop21id", "jcop30", "jcop31bio", "jcop11sim", "jcop21sim", "njcop" };

	@Test
	void targetsLibrariesApisAndCardTypeAreRegistered() throws Exception {
		JCPlugin jc = JCPlugin.getInstance();
		IPath home = TargetPack.getResolvedJcopHome();
		// The resolved JCOP home is the lib folder, and it must hold the shared simulator sample.
		assertEquals("lib", home.lastSegment());
		assertTrue(home.append("targets/shared/sim/samples/sim.xml").toFile().isFile());
		for (String id : SIMULATORS) {
			AbstractCardTarget t = Fixture.target(id);
			// Every simulator target must use the Remote terminal.
			assertEquals("Remote", t.getTerminal(null));
			// the simulator's launcher is there and executable
			File exe = ((IPath) t.getClass().getMethod("getMaskPath").invoke(t)).append("jcop.exe").toFile();
			assertTrue(exe.canExecute(), exe.toString());
			// the target's API exists, and the target runs all its libraries
			ExtensionObjectFactory.LightWeightObject api = jc.getApiFactory().find("com.ibm.bluez.jcop.eclipse.targetpack.apis." + id);
			assertNotNull(api, id);
			// Each library id the API lists must be accepted by its target.
			for (String lib : BuilderUtil.getLibIds(api))
				assertTrue(t.isCompatible(lib), id + " " + lib);
		}
		assertInstanceOf(RealCardTarget.class, Fixture.target("real"));
		// Nine targets in all: the eight simulators plus real, so no others are registered.
		assertEquals(9, jc.getTargetFactory().getObjects().length);
		// each library's id is its LIB_ID, and its jar is in lib/apis
		List<String> libs = new ArrayList<>();
		for (ExtensionObjectFactory.LightWeightObject lwo : jc.getLibraryFactory().getObjects()) {
			CardLibrary lib = (CardLibrary) lwo.create();
			// LIB_ID is read as a public static field and must equal the extension's id.
			assertEquals(lib.getClass().getField("LIB_ID").get(null), lwo.getID());
			// Only the first API entry of each library is checked.
			IClasspathEntry e = JavaCore.getResolvedClasspathEntry(lib.getAPIEntries()[0]);
			assertTrue(e.getPath().toFile().isFile(), e.getPath().toString());
			libs.add(e.getPath().lastSegment());
		}
		// Compared in factory order, so the registration order counts as well.
		assertEquals(List.of("jc211.jar", "jc221.jar", "op201.jar", "gp211.jar", "jz20-mifare.jar", "jz3.jar", "bio.jar",
			"fips140v1.jar", "sim.jar"), libs);
		// The first configuration element of the first real-card type must carry a cm_aid
		// attribute.
		assertNotNull(Platform.getExtensionRegistry().getExtensionPoint("com.ibm.bluez.jcop.eclipse.targetpack.realcardTypes")
			.getExtensions()[0].getConfigurationElements()[0].getAttribute("cm_aid"));
	}
}
