package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.AbstractCardLibrary;
import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.building.ConverterBuilder;
import com.ibm.bluez.jcop.eclipse.internal.ui.WizardNewProject;
import com.ibm.jc.JCTerminal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * For the in-host tests of this plug-in and of those that build on it (not a test): JCOP projects on a card API,
 * builds, UI steps and the simulator.
 */
public final class JcopFixture {
	public static final IWorkspaceRoot ROOT = ResourcesPlugin.getWorkspace().getRoot();

	/** The card API the tests' projects use (the targetpack's, with Java Card 2.1.1 and Open Platform 2.0.1'). */
	public static final String API = "com.ibm.bluez.jcop.eclipse.targetpack.apis.jcop20";

	private JcopFixture() {
	}

	/** A JCOP project as the project wizard makes it by default (src, bin, scripts, the card API). */
	public static IJavaProject newProject(String name) throws Exception {
		return newProject(name, API);
	}

	/** A JCOP project on that card API, as the wizard's API page makes it (its libraries configured). */
	public static IJavaProject newProject(String name, String api) throws Exception {
		IProject p = ROOT.getProject(name);
		IJCOPProject jcp = JCPlugin.getInstance().createNew(p, null, "src", "bin", "scripts", null);
		jcp.setApiID(api);
		for (String lib : BuilderUtil.getLibIds(jcp))
			((AbstractCardLibrary) JCPlugin.getInstance().getLibraryFactory().create(lib)).prjConfigure(p, null);
		jcp.save();
		return JavaCore.create(p);
	}

	/** A class in package pkg of the project's src, with the package and applet AIDs (null: none) recorded. */
	public static ICompilationUnit addClass(IJavaProject jp, String pkg, String pkgAid, String cls, String appletAid, String body)
		throws Exception {
		IProject prj = jp.getProject();
		if (pkgAid != null) JCPlugin.getInstance().getAidManager().setPackageAID(prj, pkg, new AID(pkgAid));
		if (appletAid != null) JCPlugin.getInstance().getAidManager().setAppletAID(prj, pkg + "." + cls, new AID(appletAid));
		return jp.getPackageFragmentRoot(prj.getFolder("src")).createPackageFragment(pkg, true, null)
			.createCompilationUnit(cls + ".java", "package " + pkg + ";\n\n" + body, true, null);
	}

	/** The body of a plain applet class. */
	public static String applet(String cls) {
		return "public class " + cls + " extends javacard.framework.Applet {\n"
			+ "\tpublic static void install(byte[] b, short o, byte l) { new " + cls + "().register(); }\n"
			+ "\tpublic void process(javacard.framework.APDU apdu) {}\n}\n";
	}

	/** A full build of the workspace, with no auto-build before or after it still running. */
	public static void build() throws Exception {
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.FULL_BUILD, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
	}

	/** The messages of the converter problem markers on r and below. */
	public static List<String> problems(IResource r) throws Exception {
		List<String> l = new ArrayList<>();
		for (IMarker m : r.findMarkers(ConverterBuilder.CONVERTER_MARKER, true, IResource.DEPTH_INFINITE))
			l.add(m.getAttribute(IMarker.MESSAGE, ""));
		return l;
	}

	/** Where a CAP file of the project's output folder is (package a.b: bin/a/b/javacard/b.cap). */
	public static IPath cap(IProject prj, String out, String pkg) {
		return prj.getFolder(out).getLocation().append(pkg.replace('.', '/')).append("javacard")
			.append(pkg.substring(pkg.lastIndexOf('.') + 1) + ".cap");
	}

	public interface UiStep {
		void run() throws Exception;
	}

	/**
	 * Runs the step on the UI thread (after any auto-build, which would hold the workspace the UI may wait for) and
	 * then lets the UI run what was posted; what it throws reaches the caller.
	 */
	public static void ui(UiStep step) {
		try {
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		Throwable[] t = { null };
		Display.getDefault().syncExec(() -> {
			try {
				step.run();
			} catch (Throwable e) {
				t[0] = e;
			}
		});
		Display.getDefault().syncExec(() -> { while (Display.getDefault().readAndDispatch()); });
		if (t[0] instanceof RuntimeException r) throw r;
		if (t[0] instanceof Error e) throw e;
		if (t[0] != null) throw new AssertionError(t[0]);
	}

	/** Waits up to 30 s for the condition, letting the UI run. */
	public static void await(String what, BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
			Display.getDefault().syncExec(() -> { while (Display.getDefault().readAndDispatch()); });
			Thread.sleep(100);
		}
		if (!c.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
	}

	/** The Remote terminal, opened and the card powered up (retries while the simulator starts). */
	public static JCTerminal remote() throws Exception {
		for (int i = 0;; i++) {
			JCTerminal t = JCTerminal.getInstance("Remote", null);
			try {
				t.open();
				t.powerUp();
				return t;
			} catch (RuntimeException e) {
				t.close();
				if (i == 50) throw e;
				Thread.sleep(200);
			}
		}
	}

	/** The targetpack's JCOP20 simulator (its jcop.exe, on JCOP_REMOTE_PORT) in a child process, once its terminal answers. */
	public static Process simulator() throws Exception {
		Process p = new ProcessBuilder(FileLocator.toFileURL(Platform.getBundle("com.ibm.bluez.jcop.eclipse.targetpack")
			.getEntry("lib/targets/" + Platform.getOS() + "/JCOP20/jcop.exe")).getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			remote().close();
			return p;
		} catch (RuntimeException e) {
			p.destroyForcibly();
			throw e;
		}
	}

	/** Ends the simulator. */
	public static void end(Process p) throws Exception {
		if (p != null) p.destroyForcibly().waitFor();
	}

	/** Ends the launch (debugger and simulator process), waits for it and removes it. */
	public static void end(ILaunch l) throws Exception {
		if (l == null) return;
		l.terminate();
		await("the launch to end", l::isTerminated);
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(l);
	}

	/** The new JCOP project wizard in its dialog, the project named, on its card API and folders page. */
	public static Dialog projectWizard(String name) {
		WizardNewProject wizard = new WizardNewProject();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		Dialog d = new Dialog(wizard);
		find(d.getCurrentPage().getControl(), Text.class).get(0).setText(name);
		d.next();
		return d;
	}

	/** A wizard in its dialog (open, not blocking), stepped by the test. */
	public static class Dialog extends WizardDialog {
		public Dialog(IWizard wizard) {
			super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			setBlockOnOpen(false);
			open();
		}

		public void next() {
			nextPressed();
		}

		/** On the project wizard's generators page: chooses the code generator and goes on to its page. */
		public void generator(String name) {
			org.eclipse.swt.widgets.List g = find(getCurrentPage().getControl(), org.eclipse.swt.widgets.List.class).get(0);
			g.select(Arrays.asList(g.getItems()).indexOf(name));
			g.notifyListeners(SWT.Selection, new Event());
			next();
		}

		/** Presses Finish; true if the wizard finished and the dialog closed. */
		public boolean finish() {
			finishPressed();
			return getShell() == null;
		}
	}

	/** Presses a dialog's button (OK, Next, Finish...: IDialogConstants ids) as the user would. */
	public static void press(Shell shell, int id) {
		for (Button b : find(shell, Button.class))
			if (Integer.valueOf(id).equals(b.getData())) {
				if (!b.isEnabled()) throw new AssertionError("button " + b.getText() + " is disabled");
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no button " + id);
	}

	/** The controls of a kind under c, in tree order. */
	public static <T extends Control> List<T> find(Control c, Class<T> kind) {
		List<T> l = new ArrayList<>();
		if (kind.isInstance(c)) l.add(kind.cast(c));
		if (c instanceof Composite co)
			for (Control k : co.getChildren()) l.addAll(find(k, kind));
		return l;
	}
}
