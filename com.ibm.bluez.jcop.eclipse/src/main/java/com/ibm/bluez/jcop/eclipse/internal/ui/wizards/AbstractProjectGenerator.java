/*
 * Generates a project's starting contents from descriptors. For each class descriptor it registers
 * the package and applet AIDs with the plugin's AID manager, creates the package in the first
 * source folder and writes the given source as a compilation unit. It then writes each script
 * descriptor's text into the project's script folder. A class descriptor array must be set through
 * a constructor or setter before generate runs. Once generation finishes, the last created class
 * is selected and opened in an editor when a workbench page is active.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.ICodeGenerator;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.IUIResourceConstants;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class AbstractProjectGenerator implements ICodeGenerator, IUIResourceConstants {
	/**
	 * Describes one class to generate. AIDs and install data left null are simply not registered.
	 * No constructor fills sourceCode, so the caller must set it before generation.
	 */
	public static class ClassDescr {
		ClassDescr(String pkgName, IAID pkgAid, String className, IAID classAid) {
			fPkgName = pkgName;
			fPkgAid = pkgAid;
			fClassName = className;
			fClassAid = classAid;
		}

		ClassDescr(String pkgName, IAID pkgAid, String className, IAID classAid, IAID instanceAid) {
			fPkgName = pkgName;
			fPkgAid = pkgAid;
			fClassName = className;
			fClassAid = classAid;
			fInstanceAid = instanceAid;
		}

		ClassDescr(String pkgName, IAID pkgAid, String className, IAID classAid, IAID instanceAid, String installData) {
			fPkgName = pkgName;
			fPkgAid = pkgAid;
			fClassName = className;
			fClassAid = classAid;
			fInstanceAid = instanceAid;
			this.installData = installData;
		}

		ClassDescr(String pkgName, IAID pkgAid, String className) {
			fPkgName = pkgName;
			fPkgAid = pkgAid;
			fClassName = className;
		}

		public String fPkgName;
		public IAID fPkgAid;
		public String fClassName;
		public IAID fClassAid;
		public IAID fInstanceAid;
		public String installData;

		public String sourceCode;
	}

	/**
	 * Names a script file and gives the text written into it under the project's script directory.
	 */
	public static class ScriptDescr {
		public String scriptName;
		public String contents;
	}

	public AbstractProjectGenerator(ClassDescr[] classDescrs) {
		this.classDescrs = classDescrs;
	}

	public AbstractProjectGenerator(ClassDescr classDescr) {
		classDescrs = new ClassDescr[] {classDescr};
	}

	public AbstractProjectGenerator() {
	}

	public final void setClassDescrs(ClassDescr[] classDescrs) {
		this.classDescrs = classDescrs;
	}
	public final void setScriptDescrs(ScriptDescr[] sds) {
		scriptDescrs = sds;
	}

	public void generate(IProject prj, IProgressMonitor monitor) throws CoreException {
		generateSources(prj, monitor);
	}
	
	private void generateSources(IProject prj, IProgressMonitor monitor) throws CoreException  {
		// Progress counts to 10: 2 after finding the source root, 7 after all files are written,
		// and done() completes the rest.
		monitor.beginTask(JCPlugin.getString("ui.common.GeneratingCode"), 10); //$NON-NLS-1$
		IJavaProject jprj = JavaCore.create(prj);
		IPackageFragment pkg = null;
		IPackageFragmentRoot root = null;
		ICompilationUnit newClass = null;
		try {
			IPackageFragmentRoot[] roots = jprj.getPackageFragmentRoots();
			// Only the first source-kind root is used; library roots and any later source folders
			// are ignored.
			for (int i = 0; i < roots.length; ++i) {
				if (roots[i].getKind() == IPackageFragmentRoot.K_SOURCE) {
					root = roots[i];
					break;
				}
			}
			monitor.worked(2);
			if (root == null) {
				throw new CoreException(new Status(IStatus.ERROR, JCPlugin.getPluginId(), 
					IStatus.OK, "Error during code generation: No source folder found.", null)); //$NON-NLS-1$
			}
			
			// create packages and compilation units
			for(int i = 0; i < classDescrs.length; ++i) {
				ClassDescr cd = classDescrs[i];
				JCPlugin.getInstance().getAidManager().setPackageAID(prj, cd.fPkgName, cd.fPkgAid);
				// Every generated package starts at version 1.0.
				JCPlugin.getInstance().getAidManager().setPackageVersion(prj, cd.fPkgName, 1, 0);

				// The true flag forces creation, so an existing package fragment does not cause a
				// failure.
				pkg = root.createPackageFragment(cd.fPkgName, true, null);
				pkg.save(null, true);
			
				// register class AID, instance AID and install data
				String cn = cd.fPkgName + "." + cd.fClassName; //$NON-NLS-1$
				if (cd.fClassAid != null) {
					JCPlugin.getInstance().getAidManager().setAppletAID(prj, cn, cd.fClassAid);
				}
				if (cd.fInstanceAid != null) {
					JCPlugin.getInstance().getAidManager().setInstanceAID(prj, cn, cd.fInstanceAid);
				}
				if (cd.installData != null) {
					JCPlugin.getInstance().getAidManager().setInstallData(prj, cn, cd.installData);
				}
				// newClass is overwritten on each pass, so only the last descriptor's unit is
				// opened later; force true replaces an existing file.
				newClass = pkg.createCompilationUnit(cd.fClassName + ".java", classDescrs[i].sourceCode, true, null); //$NON-NLS-1$
			}

			// create the scripts
			if (scriptDescrs != null) {
				for (int i = 0; i< scriptDescrs.length; ++i) {
					ScriptDescr sd = scriptDescrs[i];
	
					// getBytes encodes the script with the platform default charset.
					ByteArrayInputStream bis = new ByteArrayInputStream(sd.contents.getBytes());
					IFile ifile;
					// The project's script folder is not created here; it has to exist already for
					// the file creation to succeed.
					ifile = prj.getFolder(JCPlugin.getInstance().getJCOPProject(prj).getScriptDir()).getFile(sd.scriptName);
					ifile.create(bis, true, monitor);
				}
			}
		} catch (JavaModelException e) {
			// Java model failures are wrapped in a CoreException so callers see one exception
			// type; both paths log before rethrowing.
			CoreException ce = new CoreException(new Status(IStatus.ERROR, JCPlugin.getPluginId(), 
				IStatus.OK, "Error during code generation: " + e.getMessage(), e));
			JCPlugin.log(ce);
			throw ce;
		} catch (CoreException e) {
			JCPlugin.log(e);
			throw e;
		}
		// This is reached only when every package, unit and script was created without an
		// exception.
		monitor.worked(7);
		
		// Opening the editor is best effort: its failures are only logged, so a finished
		// generation is not reported as failed.
		try {
			if (newClass != null) {
				IResource res = newClass.getCorrespondingResource();
				if (res != null && res.getType() == IResource.FILE) {
					IFile file = (IFile)res;
					IWorkbenchWindow dw = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					// Without an active window or page, the reveal and open steps are skipped.
					if (dw != null) {
						IWorkbenchPage page = dw.getActivePage();
						if (page != null) {
							BasicNewResourceWizard.selectAndReveal(res, dw);
							IDE.openEditor(page, file);
						}
					}
				}
			}
		} catch (PartInitException e) {
			JCPlugin.log(e);
		} catch (JavaModelException e) {
			JCPlugin.log(e);
		}
		
		monitor.done();
	}
	
	/**
	 * Null until set; generateSources iterates it without a check, so it must be assigned before
	 * generate.
	 */
	private ClassDescr classDescrs[];
	private ScriptDescr scriptDescrs[];
}
