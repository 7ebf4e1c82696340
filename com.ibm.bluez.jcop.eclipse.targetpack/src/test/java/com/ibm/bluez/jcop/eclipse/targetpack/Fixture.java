package com.ibm.bluez.jcop.eclipse.targetpack;

import com.ibm.bluez.jcop.eclipse.AbstractCardTarget;
import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.IParentDialog;
import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.internal.launching.UniversalConfigurationAdapter;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;
import com.ibm.jc.OPKey;

import java.util.HexFormat;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.Launch;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/** For the in-host tests (not a test): projects, launches on a target, the simulated card over the Remote terminal. */
public final class Fixture {
	public static final String TARGETS = "com.ibm.bluez.jcop.eclipse.targetpack.targets.";
	public static final String PKG_AID = "A00000000101", APPLET_AID = "A0000000010101";
	/** An applet counting INS 10; other instructions are refused. */
	public static final String COUNTER = "package tp.counter;\n\nimport javacard.framework.*;\n\npublic class Counter extends Applet {\n"
		+ "\tshort count;\n\n\tpublic static void install(byte[] b, short o, byte l) {\n\t\tnew Counter().register();\n\t}\n\n"
		+ "\tpublic void process(APDU apdu) {\n\t\tif (selectingApplet())\n\t\t\treturn;\n\t\tbyte[] buf = apdu.getBuffer();\n"
		+ "\t\tif (buf[ISO7816.OFFSET_INS] == 0x10) {\n\t\t\tcount++;\n\t\t} else {\n"
		+ "\t\t\tISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);\n\t\t}\n\t}\n}\n";

	private Fixture() {
	}

	/** The counter applet in package tp.counter with its AIDs, built. */
	public static ICompilationUnit counter(IJavaProject jp) throws Exception {
		IProject p = jp.getProject();
		JCPlugin.getInstance().getAidManager().setPackageAID(p, "tp.counter", new AID(PKG_AID));
		JCPlugin.getInstance().getAidManager().setAppletAID(p, "tp.counter.Counter", new AID(APPLET_AID));
		JCPlugin.getInstance().getJCOPProject(p).save();
		ICompilationUnit cu = jp.getPackageFragmentRoot(p.getFolder("src")).createPackageFragment("tp.counter", true, null)
			.createCompilationUnit("Counter.java", COUNTER, true, null);
		JcopFixture.build();
		return cu;
	}

	public static AbstractCardTarget target(String id) throws Exception {
		return (AbstractCardTarget) JCPlugin.getInstance().getTargetFactory().create(TARGETS + id);
	}

	/** A JCOP launch configuration on the target, for the project's shell. */
	public static ILaunchConfigurationWorkingCopy config(String target, IProject shellProject) throws Exception {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
			.getLaunchConfigurationType("com.ibm.bluez.jcop.eclipse.launching.jcop").newInstance(null, "tp-" + target);
		wc.setAttribute("com.ibm.bluez.jcop.eclipse.lc.target.id", TARGETS + target);
		if (shellProject != null) wc.setAttribute("com.ibm.bluez.jcop.eclipse.lc.shell.project", shellProject.getName());
		return wc;
	}

	public static IConfiguration conf(ILaunchConfigurationWorkingCopy wc) {
		return new UniversalConfigurationAdapter(wc);
	}

	/** The target's runLaunch as the launch delegate calls it (launch registered, builder output set). */
	public static ILaunch launch(ILaunchConfigurationWorkingCopy wc, String mode, IProject prj) throws Exception {
		AbstractCardTarget t = target(wc.getAttribute("com.ibm.bluez.jcop.eclipse.lc.target.id", "").substring(TARGETS.length()));
		ILaunch l = new Launch(wc, mode, null);
		DebugPlugin.getDefault().getLaunchManager().addLaunch(l);
		if (prj != null)
			l.setAttribute("com.ibm.bluez.jcop.eclipse.launch.builderOut",
				prj.getWorkspace().getRoot().getLocation().append(JavaCore.create(prj).getOutputLocation()).toString());
		t.runLaunch(wc, mode, l, new org.eclipse.core.runtime.NullProgressMonitor());
		return l;
	}

	/** The card manager, selected and authenticated with the JCOP targets' default keys. */
	public static CardManager cardManager(JCTerminal t) {
		CardManager cm = new CardManager(new JCard(t, null, 0), CardManager.daid);
		cm.select();
		for (int id = 1; id <= 3; id++)
			cm.setKey(new OPKey(255, id, 1, HexFormat.of().parseHex("404142434445464748494A4B4C4D4E4F")));
		cm.initializeUpdate(255, 0);
		cm.externalAuthenticate(0);
		return cm;
	}

	public static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	/** A shell with a tab folder for a target's tabs. */
	public static TabFolder tabs() {
		Shell s = new Shell(Display.getDefault());
		TabFolder f = new TabFolder(s, 0);
		s.open();
		return f;
	}

	/** A launch dialog that records the status providers it is told of. */
	public static IParentDialog dialog(List<Object> told) {
		return p -> told.add(p);
	}
}
