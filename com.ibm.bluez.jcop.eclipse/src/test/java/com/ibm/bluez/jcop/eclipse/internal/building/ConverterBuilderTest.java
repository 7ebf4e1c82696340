/*
 * Builds small JCOP projects through JcopFixture and inspects what the converter produces: the
 * source packages and their dependency matrix, the CAP files with their AIDs and imports, the
 * upload order, and the converter problem markers. In the first test alpha depends on zulu, which
 * runs against name order. The second leaves out a package AID and an applet AID, then sets them
 * and builds again. The third puts a long into a class and expects a marker on that source line.
 */
package com.ibm.bluez.jcop.eclipse.internal.building;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.jc.CapFile;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.junit.jupiter.api.Test;

/** The converter builder: one CAP file per package, dependencies first; a marker for a missing AID. */
class ConverterBuilderTest {

	@Test
	void packagesConvertDependenciesFirst() throws Exception {
		IJavaProject jp = JcopFixture.newProject("deps");
		IProject prj = jp.getProject();
		// alpha uses zulu, so zulu's export file must be there before alpha is converted
		JcopFixture.addClass(jp, "zulu", "A0 00 00 01 51 20", "Lib", null,
			"public class Lib {\n\tpublic static short twice(short s) { return (short) (s + s); }\n}\n");
		JcopFixture.addClass(jp, "alpha", "A0 00 00 01 51 10", "Main", "A0 00 00 01 51 10 01", "public class Main extends javacard.framework.Applet {\n"
			+ "\tpublic static void install(byte[] b, short o, byte l) { new Main().register(); }\n"
			+ "\tpublic void process(javacard.framework.APDU apdu) { zulu.Lib.twice((short) 1); }\n}\n");
		IPackageFragment[] pkgs = BuilderUtil.getSourcePackages(prj);
		// Packages come back in name order, so the dependency has to be found by the builder and
		// cannot be read from this order.
		assertEquals(List.of("alpha", "zulu"), Arrays.stream(pkgs).map(IJavaElement::getElementName).toList());
		// deps[i][j] is true when package i uses package j, with indexes following pkgs: alpha (0)
		// uses zulu (1), and zulu does not use alpha.
		boolean[][] deps = BuilderUtil.getDependencyMatrix(pkgs, null);
		assertTrue(deps[0][1]);
		assertFalse(deps[1][0]);

		JcopFixture.build();
		// No converter markers anywhere in the project, so both packages converted.
		assertEquals(List.of(), JcopFixture.problems(prj));
		CapFile alpha = new CapFile(JcopFixture.cap(prj, "bin", "alpha").toOSString(), "alpha");
		CapFile zulu = new CapFile(JcopFixture.cap(prj, "bin", "zulu").toOSString(), "zulu");
		// pkgId holds the package AID's bytes; wrapping them in an AID lets them compare by value.
		assertEquals(new AID("A0 00 00 01 51 20"), new AID(zulu.pkgId, 0, zulu.pkgId.length));
		assertArrayEquals(new byte[][] { new AID("A0 00 00 01 51 10 01").getBytes() }, alpha.aids);
		// The test skips the first two bytes of each import entry and takes the rest as the
		// imported package's AID.
		assertTrue(Arrays.stream(alpha.imports).anyMatch(i -> new AID(i, 2, i.length - 2).equals(new AID("A0 00 00 01 51 20"))));
		// the upload order, taken from the CAP files' imports
		IPackageFragment[] upload = JCPlugin.getInstance().getJCOPProject(prj).getUploadPackages(1);
		// zulu comes first because alpha imports it, although zulu sorts after alpha by name.
		assertEquals(List.of("zulu", "alpha"), Arrays.stream(upload).map(IJavaElement::getElementName).toList());
	}

	@Test
	void missingAidGivesMarker() throws Exception {
		IJavaProject jp = JcopFixture.newProject("noaid");
		IProject prj = jp.getProject();
		// nopkgaid has no package AID; noappaid has a package AID, but its applet has none.
		ICompilationUnit lib = JcopFixture.addClass(jp, "nopkgaid", null, "Lib", null, "public class Lib {}\n");
		ICompilationUnit app = JcopFixture.addClass(jp, "noappaid", "A0 00 00 01 51 30", "App", null, JcopFixture.applet("App"));
		JcopFixture.build();
		assertEquals(List.of(MessageFormat.format(JCPlugin.getString(BuilderUtil.RES_PACKAGE_AID_NOT_SET_1), "nopkgaid")),
			JcopFixture.problems(lib.getResource()));
		assertEquals(List.of(MessageFormat.format(JCPlugin.getString(BuilderUtil.RES_APPLET_AID_NOT_SET_1), "noappaid.App")),
			JcopFixture.problems(app.getResource()));
		// Problem markers are searched with subtypes at depth zero, on the file alone, and exactly
		// one is found there, so the converter marker is a problem marker.
		assertTrue(lib.getResource().findMarkers(org.eclipse.core.resources.IMarker.PROBLEM, true, 0).length == 1);
		// A package with a missing AID yields no CAP file.
		assertFalse(JcopFixture.cap(prj, "bin", "nopkgaid").toFile().exists());
		assertFalse(JcopFixture.cap(prj, "bin", "noappaid").toFile().exists());

		// with the AIDs set, a build converts both and the markers go
		JCPlugin.getInstance().getAidManager().setPackageAID(prj, "nopkgaid", new AID("A0 00 00 01 51 31"));
		JCPlugin.getInstance().getAidManager().setAppletAID(prj, "noappaid.App", new AID("A0 00 00 01 51 30 01"));
		// A second full build after the AIDs are set clears the earlier markers.
		JcopFixture.build();
		assertEquals(List.of(), JcopFixture.problems(prj));
		assertTrue(JcopFixture.cap(prj, "bin", "nopkgaid").toFile().exists());
		assertTrue(JcopFixture.cap(prj, "bin", "noappaid").toFile().exists());
	}

	@Test
	void converterErrorIsMarkedOnItsLine() throws Exception {
		ICompilationUnit cu = JcopFixture.addClass(JcopFixture.newProject("badline"), "badline", "A0 00 00 01 51 33", "Lib", null,
			"public class Lib {\n\tpublic static void f() {\n\t\tlong l = 1;\n\t}\n}\n"); // the long on line 5
		JcopFixture.build();
		// Depth zero takes only the markers on the file itself.
		IMarker[] m = cu.getResource().findMarkers(ConverterBuilder.CONVERTER_MARKER, true, 0);
		assertEquals(1, m.length);
		assertEquals(5, m[0].getAttribute(IMarker.LINE_NUMBER, -1));
	}
}
