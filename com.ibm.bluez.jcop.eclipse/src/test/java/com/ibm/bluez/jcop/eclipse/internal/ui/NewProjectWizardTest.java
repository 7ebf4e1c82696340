/*
 * Steps through the project wizard's pages as a user would: it picks JCOP30, renames the folders,
 * chooses the basic applet generator and enters package and applet names with their AIDs. It then
 * checks the natures, builder, API, classpath, folders, stored AIDs, generated source, perspective
 * and open editor. Next it builds the project and reads the CAP info view's rows after selecting
 * the package in the package explorer. Removing the applet AID and building again must give a
 * marker and leave no CAP file. The second test checks that choosing the custom-libraries option
 * enables the second table and disables the first.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.JcopFixture;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.building.ConverterBuilder;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * The new JCOP project wizard with the basic applet generator: the project builds to a CAP file that the CAP info
 * view shows; without the applet's AID the build gives a marker instead.
 */
class NewProjectWizardTest {

	@Test
	void basicAppletProjectBuildsToCapShownInView() throws Exception {
		JcopFixture.ui(() -> {
			JcopFixture.Dialog d = JcopFixture.projectWizard("wallet");
			// the card API, and folders as the user names them (output, source, scripts)
			Table apis = JcopFixture.find(d.getCurrentPage().getControl(), Table.class).get(0);
			// Selects the row by its visible label; select by code sends no Selection event, so
			// the listeners are notified by hand.
			apis.select(Arrays.stream(apis.getItems()).map(TableItem::getText).toList().indexOf("JCOP30"));
			apis.notifyListeners(SWT.Selection, new Event());
			// Indexes follow the tree order that find returns.
			List<Text> t = JcopFixture.find(d.getCurrentPage().getControl(), Text.class);
			t.get(0).setText("classes");
			t.get(1).setText("source");
			t.get(2).setText("jcsh");
			d.next();
			// Chooses the generator in the list and moves on to that generator's page.
			d.generator("Basic Java Card applet");
			t = JcopFixture.find(d.getCurrentPage().getControl(), Text.class); // package, its AID, applet, its AID
			t.get(0).setText("com.acme.wallet");
			t.get(1).setText("A0 00 00 01 51 50");
			t.get(2).setText("Wallet");
			t.get(3).setText("A0 00 00 01 51 50 01");
			// finish is true only when the dialog's shell is gone, that is, when the wizard
			// accepted the input and closed.
			assertTrue(d.finish());
		});
		IProject prj = JcopFixture.ROOT.getProject("wallet");
		IJavaProject jp = JavaCore.create(prj);
		assertTrue(JCNature.isJcopProject(prj) && prj.hasNature(JavaCore.NATURE_ID));
		assertTrue(Arrays.stream(prj.getDescription().getBuildSpec()).anyMatch(c -> c.getBuilderName().equals(ConverterBuilder.BUILDER_ID)));
		assertEquals("com.ibm.bluez.jcop.eclipse.targetpack.apis.jcop30", JCPlugin.getInstance().getJCOPProject(prj).getApiID());
		// Sorted so that entry order does not matter: the renamed source folder plus the JCOP30
		// API's three jars under the JCOP_TARGETPACK variable.
		assertEquals(List.of("/wallet/source", "JCOP_TARGETPACK/apis/jc211.jar", "JCOP_TARGETPACK/apis/jz3.jar", "JCOP_TARGETPACK/apis/op201.jar"),
			Arrays.stream(jp.getRawClasspath()).map(e -> e.getPath().toString()).sorted().toList());
		// The output folder is the renamed classes folder, not bin.
		assertEquals(prj.getFolder("classes").getFullPath(), jp.getOutputLocation());
		assertTrue(prj.getFolder("jcsh").exists());
		assertEquals("jcsh", JCPlugin.getInstance().getJCOPProject(prj).getScriptDir());
		JCPlugin.AidManager am = JCPlugin.getInstance().getAidManager();
		// The spaced AID typed into the wizard compares equal to this unspaced hex, because AIDs
		// compare by their bytes.
		assertEquals(new AID("A00000015150"), am.getPackageAID(prj, "com.acme.wallet"));
		assertEquals(new AID("A0000001515001"), am.getAppletAID(prj, "com.acme.wallet.Wallet"));
		// Found by the full path under the renamed source folder.
		IPackageFragment pkg = jp.findPackageFragment(prj.getFolder("source/com/acme/wallet").getFullPath());
		ICompilationUnit cu = pkg.getCompilationUnit("Wallet.java");
		assertTrue(cu.exists());
		JcopFixture.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// After finishing, the wizard is expected to show the development perspective with the
			// generated class open in the active editor.
			assertEquals("com.ibm.bluez.jcop.eclipse.perspectives.dev", page.getPerspective().getId());
			assertEquals(cu.getResource(), ((IFileEditorInput) page.getActiveEditor().getEditorInput()).getFile());
		});

		JcopFixture.build();
		assertEquals(List.of(), JcopFixture.problems(prj));
		// getFile checks the workspace resource; cap gives the file system location that the view
		// and later checks use.
		assertTrue(prj.getFile("classes/com/acme/wallet/javacard/wallet.cap").exists()); // in the workspace too

		// the CAP info view follows the selection in the package explorer
		List<String> rows = new ArrayList<>();
		JcopFixture.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			CapInfoView view = (CapInfoView) page.showView(CapInfoView.VIEW_ID);
			IPackagesViewPart explorer = (IPackagesViewPart) page.showView(JavaUI.ID_PACKAGES);
			// Activating the explorer makes it the active part, so its selection is the one the
			// CAP info view follows.
			page.activate(explorer);
			explorer.selectAndReveal(pkg);
		});
		// A separate ui call lets the view react to the selection before its tree is read.
		JcopFixture.ui(() -> {
			CapInfoView view = (CapInfoView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(CapInfoView.VIEW_ID);
			// The private field fTableTree is read by reflection so the test can collect the rows.
			Field f = CapInfoView.class.getDeclaredField("fTableTree");
			f.setAccessible(true);
			collect(((Tree) f.get(view)).getItems(), rows);
		});
		// The view shows the CAP path in OS form, so it is compared with toOSString.
		assertTrue(rows.contains("CAP file: " + JcopFixture.cap(prj, "classes", "com.acme.wallet").toOSString()), rows.toString());
		assertTrue(rows.contains("Package AID: A0 00 00 01 51 50"), rows.toString());
		assertTrue(rows.contains("Package version: 1.0"), rows.toString());
		// Each import row gives the AID, the package name and its version.
		assertTrue(rows.contains("A0 00 00 00 62 01 01 (javacard.framework) version 1.0"), rows.toString());
		assertTrue(rows.contains("A0 00 00 01 51 50 01"), rows.toString());

		// without the applet's AID the build marks the applet and writes no CAP file
		am.removeAppletAID(prj, "com.acme.wallet.Wallet");
		// Written to the store before the build.
		am.save(prj);
		JcopFixture.build();
		assertEquals(List.of(MessageFormat.format(JCPlugin.getString(BuilderUtil.RES_APPLET_AID_NOT_SET_1), "com.acme.wallet.Wallet")),
			JcopFixture.problems(cu.getResource()));
		// The earlier CAP file must be gone after the failed conversion, not merely left
		// untouched.
		assertTrue(!JcopFixture.cap(prj, "classes", "com.acme.wallet").toFile().exists());
	}

	@Test
	void customLibrariesOptionEnablesTheLibraryList() throws Exception {
		JcopFixture.ui(() -> {
			JcopFixture.Dialog d = JcopFixture.projectWizard("custom");
			try {
				List<Button> options = JcopFixture.find(d.getCurrentPage().getControl(), Button.class).stream()
					.filter(b -> (b.getStyle() & SWT.RADIO) != 0).toList(); // the API, custom libraries
				List<Table> lists = JcopFixture.find(d.getCurrentPage().getControl(), Table.class);
				// a click on the custom option: the API option is deselected first, then custom is selected
				options.get(0).setSelection(false);
				// Setting a selection by code fires no event, so each change is followed by
				// notifyListeners.
				options.get(0).notifyListeners(SWT.Selection, new Event());
				options.get(1).setSelection(true);
				options.get(1).notifyListeners(SWT.Selection, new Event());
				// In tree order the second table is the custom library list and the first is the
				// API list.
				assertTrue(lists.get(1).getEnabled() && !lists.get(0).getEnabled());
			} finally {
				// The dialog does not block, so it is closed here whether or not the assertion
				// passed.
				d.close();
			}
		});
	}

	/**
	 * Depth first, each row before its children, so nested rows such as imports and applet AIDs
	 * are collected too.
	 */
	private static void collect(TreeItem[] items, List<String> rows) {
		for (TreeItem i : items) {
			rows.add(i.getText());
			collect(i.getItems(), rows);
		}
	}
}
