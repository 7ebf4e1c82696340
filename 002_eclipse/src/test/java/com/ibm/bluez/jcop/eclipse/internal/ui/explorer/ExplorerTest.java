package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import static com.ibm.bluez.jcop.eclipse.internal.InHost.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

/** In-host test: the JCOP Explorer shows a new JCOP project's packages, applets and AIDs and follows deletes. */
class ExplorerTest {
	static final IWorkspaceRoot ROOT = ResourcesPlugin.getWorkspace().getRoot();

	static final List<String> FULL = List.of("xwallet", " com.acme.wallet", "  Package AID: A000000062AA", "  Wallet",
			"   Applet AID: A000000062AA01", "   Instance AID: (not set)", "   Install data: (not set)");
	static final List<String> EMPTY_PARENT = List.of("xwallet", " com.acme", "  Package AID: (not set)");
	JCOPExplorer view;
	IProject api, prj;
	IJavaProject jp;

	/** A new JCOP project (with the Applet class from another project) and its applet package, the explorer open. */
	@BeforeEach
	void newProject() throws Exception {
		view = ui(() -> (JCOPExplorer) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(JCOPExplorer.VIEW_ID));
		api = javaProject("xapi", "javacard.framework", "Applet", "public abstract class Applet {}");
		prj = ROOT.getProject("xwallet");
		JCPlugin.getInstance().createNew(prj, null, "src", "bin", "scripts", null);
		jp = JavaCore.create(prj);
		jp.setRawClasspath(new IClasspathEntry[] { jp.getRawClasspath()[0], JavaCore.newProjectEntry(api.getFullPath()) }, null);
	}

	@AfterEach
	void deleteProjects() throws Exception {
		prj.delete(true, null);
		api.delete(true, null);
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

	static IPackageFragment addApplet(IJavaProject jp) throws Exception {
		return addApplet(jp, "wallet", "Wallet", "AA");
	}

	/** The generators' order: the AIDs first, then the package com.acme.NAME and its applet class CLS. */
	static IPackageFragment addApplet(IJavaProject jp, String name, String cls, String pix) throws Exception {
		JCPlugin.AidManager aids = JCPlugin.getInstance().getAidManager();
		aids.setPackageAID(jp.getProject(), "com.acme." + name, new AID("A000000062" + pix));
		aids.setAppletAID(jp.getProject(), "com.acme." + name + "." + cls, new AID("A000000062" + pix + "01"));
		IPackageFragment pkg = jp.getPackageFragmentRoot(jp.getProject().getFolder("src")).createPackageFragment("com.acme." + name, true, null);
		pkg.createCompilationUnit(cls + ".java", "package com.acme." + name + ";\npublic class " + cls + " extends javacard.framework.Applet {}\n", true, null);
		return pkg;
	}

	static IProject javaProject(String name, String pkg, String cls, String body) throws Exception {
		IProject p = ROOT.getProject(name);
		p.create(null);
		p.open(null);
		IProjectDescription d = p.getDescription();
		d.setNatureIds(new String[] { JavaCore.NATURE_ID });
		p.setDescription(d, null);
		p.getFolder("src").create(true, true, null);
		IJavaProject jp = JavaCore.create(p);
		jp.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(p.getFolder("src").getFullPath()) }, p.getFolder("bin").getFullPath(), null);
		jp.getPackageFragmentRoot(p.getFolder("src")).createPackageFragment(pkg, true, null)
				.createCompilationUnit(cls + ".java", "package " + pkg + ";\n" + body + "\n", true, null);
		return p;
	}

	/** The project's part of the explorer's tree as the user sees it with every node expanded, indented by depth. */
	static List<String> tree(JCOPExplorer view) throws Exception {
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		return ui(() -> {
			// every node still listening belongs to a resource that exists
			Field f = JCOPExplorer.class.getDeclaredField("root"), g = Root.class.getDeclaredField("fListenerMap");
			f.setAccessible(true);
			g.setAccessible(true);
			for (Object r : ((Map<?, ?>) g.get(f.get(view))).values())
				assertTrue(((IResource) r).exists(), r + " is gone");
			view.treeViewer.expandAll();
			List<String> out = new ArrayList<>();
			for (TreeItem i : view.treeViewer.getTree().getItems())
				if (i.getText().equals("xwallet"))
					walk(new TreeItem[] { i }, "", out);
			return out;
		});
	}

	static void walk(TreeItem[] items, String indent, List<String> out) {
		for (TreeItem i : items) {
			out.add(indent + i.getText());
			walk(i.getItems(), indent + " ", out);
		}
	}
}
