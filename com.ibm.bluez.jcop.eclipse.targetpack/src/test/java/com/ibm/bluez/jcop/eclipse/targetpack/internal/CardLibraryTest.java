/*
 * Creates a project on the jcop30 API and checks that its classpath variable entries are exactly
 * three JCOP_TARGETPACK jars, in order, and that each resolves to an existing file. It then adds a
 * class that uses types from three card packages, builds the project, and requires no Java error
 * markers.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.targetpack.Fixture;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

/** In-host test: a project on a card API gets the libraries' jars through JCOP_TARGETPACK, and code using them compiles. */
class CardLibraryTest {

	@Test
	void librariesOfAProjectResolveAndCompile() throws Exception {
		IJavaProject jp = JcopFixture.newProject("tp-lib", "com.ibm.bluez.jcop.eclipse.targetpack.apis.jcop30");
		List<String> vars = new ArrayList<>();
		// Only variable entries are collected; source and container entries are skipped.
		for (IClasspathEntry e : jp.getRawClasspath())
			if (e.getEntryKind() == IClasspathEntry.CPE_VARIABLE) {
				vars.add(e.getPath().toString());
				// Resolving the variable must yield a real file, not just a path.
				assertTrue(JavaCore.getResolvedClasspathEntry(e).getPath().toFile().isFile());
			}
		// List equality, so the order of the entries counts as well.
		assertEquals(List.of("JCOP_TARGETPACK/apis/jc211.jar", "JCOP_TARGETPACK/apis/op201.jar", "JCOP_TARGETPACK/apis/jz3.jar"), vars);
		// Compiles only if the jars on the classpath supply these three packages' types.
		jp.getPackageFragmentRoot(jp.getProject().getFolder("src")).createPackageFragment("tp.lib", true, null).createCompilationUnit(
			"Use.java", "package tp.lib;\n\npublic class Use {\n\tvoid use(javacard.framework.APDU apdu, visa.openplatform.ProviderSecurityDomain sd) {\n"
				+ "\t\tshort s = com.ibm.jz.JZSystem.MIFARE_PASSWORD_READ;\n\t\tapdu.setIncomingAndReceive();\n\t}\n}\n", true, null);
		// Adds the counter applet and runs the build, so the markers come from a full build.
		Fixture.counter(jp);
		List<String> errors = new ArrayList<>();
		// Only markers of error severity count; a marker without a severity reads as 0 and is
		// ignored.
		for (IMarker m : jp.getProject().findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE))
			if (m.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR) errors.add(m.getAttribute(IMarker.MESSAGE, ""));
		assertEquals(List.of(), errors);
	}
}
