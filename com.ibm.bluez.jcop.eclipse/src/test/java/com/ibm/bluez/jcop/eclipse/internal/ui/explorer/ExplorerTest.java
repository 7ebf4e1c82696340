package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;

/** In-host test: the JCOP Explorer shows a new JCOP project's packages, applets and AIDs and follows deletes. */
class ExplorerTest {

	static final List<String> FULL = List.of("xwallet", " com.acme.wallet", "  Package AID: A000000062AA", "  Wallet",
			"   Applet AID: A000000062AA01", "   Instance AID: (not set)", "   Install data: (not set)");
	static final List<String> EMPTY_PARENT = List.of("xwallet", " com.acme", "  Package AID: (not set)");
	JCOPExplorer view;
	IProject prj;
	IJavaProject jp;

	/** A new JCOP project on a card API, the explorer open. */
	@BeforeEach
	void newProject() throws Exception {
		JcopFixture.ui(() -> view = (JCOPExplorer) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(JCOPExplorer.VIEW_ID));
		jp = JcopFixture.newProject("xwallet");
		prj = jp.getProject();
	}

	@AfterEach
	void deleteProjects() throws Exception {
		prj.delete(true, null);
		assertEquals(List.of(), tree(view));
	}

	@Test
	void showsNewProjectsPackagesAndApplets() throws Exception {
		IPackageFragment pkg = addApplet(jp);
		assertEquals(FULL, tree(view));
		// AIDs changed as the property pages change them: stored and saved (package), the unit touched (applet)
		JCPlugin.getInstance().getAidManager().setPackageAID(prj, "com.acme.wallet", new AID("A000000062CC"));
		JCPlugin.getInstance().getJCOPProject(prj).save();
		assertEquals("  Package AID: A000000062CC", tree(view).get(2));
		JCPlugin.getInstance().getAidManager().setInstanceAID(prj, "com.acme.wallet.Wallet", new AID("A000000062CC02"));
		pkg.getCompilationUnit("Wallet.java").getResource().touch(null);
		List<String> t = tree(view);
		assertEquals(List.of("  Package AID: A000000062CC", "   Instance AID: A000000062CC02"), List.of(t.get(2), t.get(5)));
	}

	@Test
	void followsDeletes() throws Exception {
		IPackageFragment pkg = addApplet(jp);
		pkg.getCompilationUnit("Wallet.java").getResource().delete(true, null);
		assertEquals(FULL.subList(0, 3), tree(view));
		pkg.delete(true, null);
		assertEquals(EMPTY_PARENT, tree(view));

		// with its applet: made again, no node of the deleted package or applet may take the new ones' events
		pkg = addApplet(jp);
		assertEquals(FULL, tree(view));
		pkg.delete(true, null);
		assertEquals(EMPTY_PARENT, tree(view));
		pkg = addApplet(jp);
		assertEquals(FULL, tree(view));
		pkg.getCompilationUnit("Wallet.java").getResource().delete(true, null);
		assertEquals(FULL.subList(0, 3), tree(view));
	}

	@Test
	void followsDeletesInOneOperation() throws Exception {
		IPackageFragment a = addApplet(jp), b = addApplet(jp, "purse", "Purse", "BB");
		assertTrue(tree(view).containsAll(List.of("  Wallet", "  Purse")));
		ResourcesPlugin.getWorkspace().delete(new IResource[] { a.getCompilationUnit("Wallet.java").getResource(),
				b.getCompilationUnit("Purse.java").getResource() }, true, null);
		List<String> t = tree(view);
		assertTrue(t.containsAll(List.of(" com.acme.wallet", " com.acme.purse")) && !t.contains("  Wallet") && !t.contains("  Purse"), t.toString());
	}

	/**
	 * A JCOP project that comes in open in one operation, as an import of an existing project does, into a
	 * workspace without other open projects (whose changes would refresh the explorer anyway).
	 */
	@Test
	void showsImportedProject() throws Exception {
		addApplet(jp);
		prj.delete(false, true, null); // out of the workspace, its files kept
		List<IProject> others = Arrays.stream(ResourcesPlugin.getWorkspace().getRoot().getProjects()).filter(IProject::isOpen).toList();
		try {
			for (IProject p : others)
				p.close(null);
			ResourcesPlugin.getWorkspace().run(m -> {
				prj.create(null);
				prj.open(null);
			}, null);
			for (int i = 0; i < 100 && tree(view).isEmpty(); i++) // the workspace tells of the change a moment later
				Thread.sleep(100);
			assertEquals(FULL, tree(view));
		} finally {
			for (IProject p : others)
				p.open(null);
		}
	}

	static IPackageFragment addApplet(IJavaProject jp) throws Exception {
		return addApplet(jp, "wallet", "Wallet", "AA");
	}

	/** The generators' order: the AIDs first, then the package com.acme.NAME and its applet class CLS. */
	static IPackageFragment addApplet(IJavaProject jp, String name, String cls, String pix) throws Exception {
		return (IPackageFragment) JcopFixture.addClass(jp, "com.acme." + name, "A000000062" + pix, cls, "A000000062" + pix + "01",
				JcopFixture.applet(cls)).getParent();
	}

	/** The project's part of the explorer's tree as the user sees it with every node expanded, indented by depth. */
	static List<String> tree(JCOPExplorer view) throws Exception {
		List<String> out = new ArrayList<>();
		JcopFixture.ui(() -> {
			// every node still listening belongs to a resource that exists
			Field f = JCOPExplorer.class.getDeclaredField("root"), g = Root.class.getDeclaredField("fListenerMap");
			f.setAccessible(true);
			g.setAccessible(true);
			for (Object r : ((Map<?, ?>) g.get(f.get(view))).values())
				assertTrue(((IResource) r).exists(), r + " is gone");
			view.treeViewer.expandAll();
			for (TreeItem i : view.treeViewer.getTree().getItems())
				if (i.getText().equals("xwallet"))
					walk(new TreeItem[] { i }, "", out);
		});
		return out;
	}

	static void walk(TreeItem[] items, String indent, List<String> out) {
		for (TreeItem i : items) {
			out.add(indent + i.getText());
			walk(i.getItems(), indent + " ", out);
		}
	}
}
