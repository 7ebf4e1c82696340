/*
 * Checks the Reset JCOP Classpath command by invoking it the way a user does, through the context
 * menu of a JCOP project in the Package Explorer. reset selects the project, fires the menu's Show
 * event so that its items are filled in, selects the item with the matching label, hides the menu
 * and then builds. paths reduces a raw classpath to sorted path strings, so classpaths can be
 * compared regardless of entry order. The first test damages a fresh classpath and expects the
 * fresh entries back, with only the added project entry kept. The second switches the project to
 * the custom API and expects that API's two libraries.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;

/** Reset JCOP Classpath, from the project's context menu in the Package Explorer. */
class ResetClasspathActionTest {

	/** In-host: a classpath the user changed goes back to the sources, project entries and the card API's libraries. */
	@Test
	void resetsClasspathToCardApi() throws Exception {
		// other exists only so that jp's classpath can refer to it, both as a library folder and
		// as a project.
		IJavaProject other = JcopFixture.newProject("xresetother"), jp = JcopFixture.newProject("xreset");
		// The classpath as first created, recorded before it is changed; it is what the reset must
		// restore.
		List<String> fresh = paths(jp);
		List<IClasspathEntry> cp = new ArrayList<>(Arrays.asList(jp.getRawClasspath()));
		cp.remove(1); // a card library lost
		cp.add(JavaRuntime.getDefaultJREContainerEntry());
		cp.add(JavaCore.newLibraryEntry(new Path("/xresetother/bin"), null, null));
		cp.add(JavaCore.newProjectEntry(other.getPath()));
		jp.setRawClasspath(cp.toArray(new IClasspathEntry[0]), null);

		reset(jp);
		// Expected: the fresh entries plus the project entry; the JRE container and the
		// /xresetother/bin library must be gone after the reset.
		List<String> expected = new ArrayList<>(fresh);
		expected.add("/xresetother");
		// Sorted because paths returns its list sorted.
		assertEquals(expected.stream().sorted().toList(), paths(jp));
		jp.getProject().delete(true, null);
		other.getProject().delete(true, null);
	}

	/** A project on the custom API gets back its own libraries. */
	@Test
	void customApiProjectGetsItsLibraries() throws Exception {
		IJavaProject jp = JcopFixture.newProject("xresetcustom");
		IJCOPProject jcp = JCPlugin.getInstance().getJCOPProject(jp.getProject());
		// The custom API id and its library ids are saved to the project before the reset, which
		// then uses them.
		jcp.setApiID("com.ibm.bluez.jcop.eclipse.apis.custom");
		jcp.setCustomLibIds(new String[] { "com.ibm.bluez.jcop.eclipse.targetpack.libraries.javacard_2.1.1",
				"com.ibm.bluez.jcop.eclipse.targetpack.libraries.jz_30" });
		jcp.save();
		reset(jp);
		// The source folder and the two chosen jars under the JCOP_TARGETPACK variable; no other
		// library may remain.
		assertEquals(List.of("/xresetcustom/src", "JCOP_TARGETPACK/apis/jc211.jar", "JCOP_TARGETPACK/apis/jz3.jar"), paths(jp));
		jp.getProject().delete(true, null);
	}

	/** Selects the project in the Package Explorer and chooses Reset JCOP Classpath in its context menu. */
	static void reset(IJavaProject jp) throws Exception {
		JcopFixture.ui(() -> {
			IPackagesViewPart pe = (IPackagesViewPart) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(JavaUI.ID_PACKAGES);
			pe.selectAndReveal(jp);
			// The tree viewer's selection is set explicitly, so the menu's contributions see the
			// project as selected.
			pe.getTreeViewer().setSelection(new StructuredSelection(jp));
			Menu menu = pe.getTreeViewer().getTree().getMenu();
			// Menu contributions are filled in on Show, so the item is looked up only after this
			// event.
			menu.notifyListeners(SWT.Show, new Event());
			// Found by its visible label; orElseThrow fails the test if the command is not in the
			// menu.
			MenuItem item = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals("Reset JCOP Classpath")).findFirst().orElseThrow();
			item.notifyListeners(SWT.Selection, new Event());
			// Hide ends the menu's use the way closing a real menu would.
			menu.notifyListeners(SWT.Hide, new Event());
		});
		// Builds with the new classpath before the caller inspects the project.
		JcopFixture.build();
	}

	static List<String> paths(IJavaProject jp) throws Exception {
		// Only the paths are compared, sorted; entry kinds and attributes are not.
		return Arrays.stream(jp.getRawClasspath()).map(e -> e.getPath().toString()).sorted().toList();
	}
}
