package com.ibm.bluez.jcop.eclipse.internal.building;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.Helpers;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.jc.CapFile;
import com.ibm.jc.apps.tric.TricException;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageDeclaration;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Common helper functions for the builders
 */
public class BuilderUtil {
	/**
	 * The name of the interface that is implemented by a sim toolkit applet.
	 */
	public static final String SIM_TOOLKIT_INTERFACE = "sim.toolkit.ToolkitInterface";
	public static final String APPLET_SUPERCLASS = "javacard.framework.Applet";
	public static final String RES_APPLET_AID_NOT_SET_1 = "building.BuilderUtil.appletAidNotSet";
	public static final String RES_PACKAGE_AID_NOT_SET_1 = "building.BuilderUtil.packageAidNotSet";
	
	public static IPackageFragment[] getSourcePackages(IProject prj) {
		return getSourcePackages(prj, false, false);
	}

	/**
	 * Returns the source packages of a given project that contain java 
	 * resources (not empty and not "root"). See
	 * <code>packageFragment.hasSubPackages()</code> and 
	 * <code>packageFragment.containsJavaResources()</code>
	 * @param prj the project 
	 * @return list of fragments
	 */
	public static IPackageFragment[] getSourcePackages(IProject prj, boolean includeEmpty, boolean includeRoots) {
		ArrayList ans = new ArrayList();
		try {
			IJavaProject jp = JavaCore.create(prj);
			IPackageFragment[] pf = jp.getPackageFragments();
			for (int i = 0; i < pf.length; i++) {
				if (pf[i].exists()) {
					// The default package and binary fragments are always left out. A fragment
					// with Java files is always kept; a parent with subpackages only if
					// includeRoots is set, and a fragment with neither files nor subpackages only
					// if includeEmpty is set.
					if (!pf[i].isDefaultPackage() 
						&& pf[i].getKind() == IPackageFragmentRoot.K_SOURCE 
						&& (pf[i].containsJavaResources() 
							|| (includeRoots && pf[i].hasSubpackages())
							|| (includeEmpty && !pf[i].hasSubpackages()))) {
							// The same fragment can be listed more than once by the model, so
							// duplicates are dropped.
							if (!ans.contains(pf[i]))
								ans.add(pf[i]);
					}
				}
			}
		} catch (JavaModelException e) {
			JCPlugin.log(e);
		}
		IPackageFragment[] pkgs = new IPackageFragment[ans.size()];
		ans.toArray(pkgs);
		return pkgs;
	}

	/**
	 * Adds to the list <code>lst</code> all applets in the package
	 * @param pkg package
	 * @param lst list to add the AppletAidEntry's of all applets in the package
	 * @param monitor Optional. If non-null, shows a "please wait" message
	 */
	public static void getAllApplets(IPackageFragment pkg, ArrayList lst, IProgressMonitor monitor) {
		ICompilationUnit[] units;
		try {
			units = pkg.getCompilationUnits();
		} catch (JavaModelException e) {
			JCPlugin.log(e);
			units = new ICompilationUnit[0];
		}
		for (int i = 0; i < units.length; i++) 
			getAppletsList(units[i], lst, monitor);
	}
	
	/**
	 * @param type Java type 
	 * @param monitor Optional. If non-null, shows a "please wait" message
	 * @return true iff <code>type</code> is an applet
	 */
	public static boolean isApplet(IType type, IProgressMonitor monitor) {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		boolean ans = false;
		try {
			// Only concrete classes count, and the superclass chain is checked for the applet base
			// class by fully qualified name.
			if (type.isClass()) {
				if (!Flags.isAbstract(type.getFlags())) {
					ITypeHierarchy th = type.newSupertypeHierarchy(monitor);
					IType[] supers = th.getAllSuperclasses(type);
					for (int i = 0; i < supers.length; i++) {
						if (supers[i].getFullyQualifiedName().equals(APPLET_SUPERCLASS)) 
							return true;
					}
				}
			}
		} catch (JavaModelException e) {
			JCPlugin.log(e);
		}
		return ans;
		
	}

	/**
	 * Body factored out of <code>getApplets()</code>
	 * @return <code>lst</code> with the AppletAidEntry's of the applets in <code>unit</code> added
	 */
	public static ArrayList getAppletsList(ICompilationUnit unit, ArrayList lst, IProgressMonitor monitor) {
		IProject project = unit.getJavaProject().getProject();
		try {
			IType[] types = unit.getAllTypes();
			for (int i = 0; i < types.length; i++) {
				if (isApplet(types[i], monitor)) {
					IAID appAid = JCPlugin.getInstance().getAidManager().getAppletAID(project, types[i].getFullyQualifiedName());
					lst.add(new AppletAidEntry(types[i], appAid));
				}
			}
		} catch (JavaModelException e) {
			JCPlugin.log(e);
		}
		return lst;
	}

	/**
	 * @param applet type of an applet
	 * @param monitor Optional. If non-null, shows a "please wait" message
	 * @return true iff <code>applet</code> is a SIM Toolkit applet
	 */
	public static boolean isSimApplet(IType applet, IProgressMonitor monitor) {
		boolean ans = false;
		try {
			// All interfaces of the hierarchy are checked, so an interface implemented by a
			// superclass counts too.
			ITypeHierarchy th = applet.newSupertypeHierarchy(monitor);
			IType[] supers = th.getAllInterfaces();
			for (int i = 0; i < supers.length; i++) 
				if (SIM_TOOLKIT_INTERFACE.equals(supers[i].getFullyQualifiedName())) 
					return true;
		} catch (JavaModelException e) {
			JCPlugin.log(e);
		}
		return ans;
	}
	
	/**
	 * @param pkg package to search through
	 * @param monitor Optional. If non-null, shows a "please wait" message
	 * @return list of the applet types in <code>pkg</code>
	 */
	public static IType[] getAllAppletTypes(IPackageFragment pkg, IProgressMonitor monitor) {
		ICompilationUnit[] units;
		try {
			units = pkg.getCompilationUnits();
		} catch (JavaModelException e) {
			JCPlugin.log(e);
			units = new ICompilationUnit[0];
		}
		Set list = new HashSet();
		for (int j = 0; j < units.length; j++) 
			try {
				IType[] types = units[j].getAllTypes();
				for (int i = 0; i < types.length; i++) {
					if (isApplet(types[i], monitor)) 
						list.add(types[i]);
				}
			} catch (JavaModelException e) {
				JCPlugin.log(e);
			}
		IType[] types = new IType[list.size()];
		list.toArray(types);
		return types;
	}
	/**
	 * @param cu Compilation unit of a java file
	 * @param monitor Optional. If non-null, shows a "please wait" message
	 * @return the list of IType's of applets in <code>cu</code>
	 */
	public static IType[] getAppletTypes(ICompilationUnit cu, IProgressMonitor monitor) {
		try {
			IType[] types = cu.getAllTypes();
			ArrayList list = new ArrayList(types.length);
			for (int i = 0; i < types.length; i++) {
				if (isApplet(types[i], monitor)) {
					list.add(types[i]);
				}
			}
			IType[] ans = new IType[list.size()];
			list.toArray(ans);
			return ans;
		} catch (JavaModelException e) {
			JCPlugin.log(e);
			return new IType[0];
		}
	}
	/**
	 * @param unit compilation unit
	 * @param monitor Optional. If non-null, shows a "please wait" message
	 * @return list of AppletAidEntry's with applets in <code>unit</code>
	 */
	public static AppletAidEntry[] getApplets(ICompilationUnit unit, IProgressMonitor monitor) {
		ArrayList ans = new ArrayList();
		getAppletsList(unit, ans, monitor);
		AppletAidEntry[] list = new AppletAidEntry[ans.size()];
		ans.toArray(list);
		return list;
	}
	
	public static class AppletAidEntry {
		private IAID aid;
		private IType type;
		private AppletAidEntry(IType type, IAID aid) {
			this.aid = aid;
			this.type = type;
		}
		public IAID getAid() {
			return this.aid;
		}
		public IType getType() {
			return this.type;
		}
	}
	public static void clearMarkers(IProject project, String markerID) {
		try {
			project.deleteMarkers(markerID, true, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			JCPlugin.log(e);
		}
	}
	/**
	 * Mark all compilation units that havn't set the Package AID.
	 * It actually marks the 'package' lines.
	 * @param fragment Fragment not to have a Package AID declared
	 */
	public static void markPackageAidNotSet(IPackageFragment fragment, String markerId) {
		ICompilationUnit[] units;
		try {
			units = fragment.getCompilationUnits();
		} catch (JavaModelException e) {
			JCPlugin.log(e);
			units = new ICompilationUnit[0];
		}
		for (int i = 0; i < units.length; i++) {
			IPackageDeclaration pd = units[i].getPackageDeclaration(fragment.getElementName());
			if (pd != null && pd.exists()) {
				try {
					IMarker m = pd.getUnderlyingResource().createMarker(markerId);
					m.setAttribute(IMarker.MESSAGE, MessageFormat.format(JCPlugin.getInstance().getResBundle().getString(RES_PACKAGE_AID_NOT_SET_1), new String[]{fragment.getElementName()}));
					m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
					ISourceRange sr = pd.getSourceRange();
					m.setAttribute(IMarker.CHAR_START, sr.getOffset());
					m.setAttribute(IMarker.CHAR_END, sr.getOffset()+sr.getLength());
				} catch (JavaModelException e) {
					JCPlugin.log(e);
				} catch (CoreException e) {
					JCPlugin.log(e);
				}
			}
		}
	}
	/**
	 * Marks the type's name as an applet type that does not have an applet AID set
	 * @param type type to mark
	 */
	public static void markAppletAidNotSet(IType type, String markerId) {
		try {
			IMarker m = type.getResource().createMarker(markerId);
			m.setAttribute(IMarker.MESSAGE, MessageFormat.format(JCPlugin.getInstance().getResBundle().getString(RES_APPLET_AID_NOT_SET_1), new String[]{type.getFullyQualifiedName()}));
			m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			ISourceRange sr = type.getNameRange();
			m.setAttribute(IMarker.CHAR_START, sr.getOffset());
			m.setAttribute(IMarker.CHAR_END, sr.getOffset()+sr.getLength());
		} catch (CoreException e) {
			JCPlugin.log(e);
		}
	}
	public static void markThrowable(Throwable t, IProject project, String markerId) {
		try {
			IMarker r = project.createMarker(markerId);
			r.setAttribute(IMarker.MESSAGE,t.getMessage());
			r.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		} catch (CoreException e) {
			JCPlugin.log(e);
		}
	}
	/**
	 * Marks a throwable as an error marker of the given kind on the file where it occurred
	 */
	public static void markThrowable(Throwable t, IPackageFragment[] fragments, String markerId) {
		try {
			if (t instanceof TricException) {
				TricException e = (TricException)t;
				// The exception reports one-based line numbers, as the marker attribute takes them.
				int line = e.getLineNo();
				String msg = e.getMessage();
				ICompilationUnit cu;
				String source = e.getSourceFileName();
				if (source != null) {
					// If no fragment contains a unit of that name, no marker is created and the
					// error is dropped.
					cu = findCompUnit(source, fragments);
					if (cu != null) {
						IMarker m = cu.getResource().createMarker(markerId);
						m.setAttribute(IMarker.MESSAGE, msg);
						m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
						m.setAttribute(IMarker.LINE_NUMBER, line);
					}
				}
				else {
					// Without a source file name the marker goes on the first fragment, so
					// fragments must not be empty here.
					IMarker m = fragments[0].getResource().createMarker(markerId);
					m.setAttribute(IMarker.MESSAGE, msg);
					m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);					
				}
			}
			else {
				IMarker m = fragments[0].getResource().createMarker(markerId);
				m.setAttribute(IMarker.MESSAGE, t.getMessage());
				m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);	
			}
		} catch (JavaModelException e) {
			JCPlugin.log(e);
		} catch (CoreException e) {
			JCPlugin.log(e);
		}
	}
	private static ICompilationUnit findCompUnit(String source, IPackageFragment[] fragments) {
		for (int i = 0; i < fragments.length; i++) {
			ICompilationUnit cu = fragments[i].getCompilationUnit(source);
			if (cu != null && cu.exists()) 
				return cu;
		}
		return null;
	}
	
	/**
	 * Generates an n by n matrix M of booleans such that M[i][j] iff
	 * pkgs[i] references names of pkgs[j]. In other words M[i][j] iff
	 * pkgs[i] depends on pkgs[j]. M[i][i] = false for any i.
	 * @param pkgs packages giving the indexes into the matrix
	 * @param monitor Optional. If non-null, shows a "please wait" message
	 * @return boolean[][]
	 */
	public static boolean[][] getDependencyMatrix(IPackageFragment[] pkgs, IProgressMonitor monitor) {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		// fetch the packages and initialize the matrix
		int n = pkgs.length;
		monitor.beginTask(JCPlugin.getString("building.BuilderUtil.progress.analyzeDep"), n);
		// A single package cannot depend on another listed package, so the all-false result is
		// returned early; note it has two rows of one entry each, not one row, so callers must
		// index only [0][0].
		if (n == 1) {
			monitor.done();
			return new boolean[][]{new boolean[1], new boolean[1]};
		}
		IJCOPProject jcopProject = null;
		ArrayList names = new ArrayList(n);
		boolean[][] matrix = new boolean[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				matrix[i][j] = false;
				
		// get the names of all pkgs (names.indexOf(pkg.getElementName()) == idx of pkg)
		for (int i = 0; i < n; i++)
			names.add(i, pkgs[i].getElementName());
			
		// for each package build its AST and run a visitor that searches
		// for simple names and register them 
		for (int i = 0; i < n; i++) {
			// find the project for the pkg and get its jcop project
			IProject prj = pkgs[i].getJavaProject().getProject();
			// The project lookup is cached and repeated only when the package belongs to a
			// different project than the one before.
			if (jcopProject == null || jcopProject.getProject() != prj)
				// get the jcop project
				jcopProject = JCPlugin.getInstance().getJCOPProject(prj);
			ICompilationUnit[] units;
			try {
				units = pkgs[i].getCompilationUnits();
			} catch (JavaModelException e) {
				JCPlugin.log(e);
				units = new ICompilationUnit[0];
			}
			for (int j = 0, m = units.length; j < m; j++) {
				// Bindings are resolved so names can be mapped to the packages that declare them;
				// without them the visitor finds nothing.
				CompilationUnit root = AST.parseCompilationUnit(units[j], true);
				DependencyVisitor visitor = new DependencyVisitor(matrix, i, names);
				root.accept(visitor);
			}
			monitor.worked(1);
		}
		// remove self cycles (M[i,i] iff pkg[i] depends on itself)
		for (int i = 0; i < n; ++i)
			matrix[i][i] = false;
		monitor.done();
		return matrix;
	}
	/**
	 * Same as <code>getDependencyMatrix()</code> but it applies to packages having CAP files
	 * @param monitor Optional. If non-null, shows a "please wait" message
	 */
	public static boolean[][] getDependencyMatrixFromCaps(IPackageFragment[] pkgs, IProgressMonitor monitor) {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		// fetch the packages and initialize the matrix
		int n = pkgs.length;
		monitor.beginTask(JCPlugin.getString("building.BuilderUtil.progress.analyzeDep"), n);
		if (n == 1) {
			monitor.done();
			return new boolean[][]{new boolean[1], new boolean[1]};
		}
		ArrayList aids = new ArrayList(n);
		boolean[][] matrix = new boolean[n][n];
		IJCOPProject jcopProject = null;
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				matrix[i][j] = false;
		for (int i = 0; i < n; i++) 
			aids.add(i, JCPlugin.getInstance().getAidManager().getPackageAID(pkgs[i]));

		for (int i = 0; i < n; i++) {
			// find the project for the pkg and get its jcop project
			IProject prj = pkgs[i].getJavaProject().getProject();
			if (jcopProject == null || jcopProject.getProject() != prj)
				// get the jcop project
				jcopProject = JCPlugin.getInstance().getJCOPProject(prj);
			IPath capPath = getCapFilePath(pkgs[i]);
			File capFile = capPath.toFile();
			
			if (capFile.canRead()) {
				CapFile cap;
				try {
					cap = new CapFile(capPath.toOSString(), pkgs[i].getElementName());
				} catch (Exception e) {
					JCPlugin.log(e);
					continue;
				}
				if (cap != null) {
					for (int j = 0; j < cap.imports.length; ++j) {
						// An import entry carries two bytes before the AID bytes, so the AID
						// starts at offset 2 and spans length-2 bytes; it matches a package only
						// if its AID equals one from getPackageAID.
						int idx = aids.indexOf(new AID(cap.imports[j], 2, cap.imports[j].length-2));
						if (idx != -1)
							matrix[i][idx] = true;
					}
				}
				// Progress advances only for readable CAP files, so an unreadable or failing
				// package leaves the monitor short of n units before done() is called.
				monitor.worked(1);
			}
		}
		// remove self cycles (M[i,i] iff pkg[i] depends on itself)
		for (int i = 0; i < n; ++i)
			matrix[i][i] = false;
		monitor.done();
		return matrix;	
	}
		
	private static class DependencyVisitor extends ASTVisitor {
		private boolean[][] matrix;
		private ArrayList names;
		private int pkgIndex;
		/**
		 * Constructs a visitor. <code>pkgIndex</code> is the index into
		 * matrix of the source package to register packagenames found in
		 * the visitor.
		 */
		public DependencyVisitor(boolean[][] matrix, int pkgIndex, ArrayList names) {
			this.matrix = matrix;
			this.pkgIndex = pkgIndex;
			this.names = names;
		}
		public boolean visit(QualifiedName node) {
			return _visit(node);
		}
		public boolean visit(SimpleName node) {
			return _visit(node);
		}
		private boolean _visit(Name node) {
			IBinding o = node.resolveBinding();
			// A type name is mapped to its declaring package so both type uses and package names
			// count as dependencies.
			if (o != null && o.getKind() == IBinding.TYPE) 
				o = ((ITypeBinding)o).getPackage();
			if (o != null && o.getKind() == IBinding.PACKAGE) {
				// if this is a package then get the package declaration
				register(((IPackageBinding)o).getName());
				// Children of a name already resolved to a package are not visited, since they
				// would register the same package again.
				return false;
			}
			return true;
		}
	
		private void register(String name) {
			// Only packages in the given list are recorded; references to other packages are
			// ignored.
			if (names.contains(name)) {
				matrix[pkgIndex][names.indexOf(name)]=true;
			}
		}
	}
	
	// ==============================================================
	// Helpers
	// ==============================================================
	public static final String PATH_SEPARATOR = File.pathSeparator;

	/**
	 * Returns the string made of array <code>paths</code> appended to <code>classpath</code>
	 * @param paths list of paths
	 * @param classpath classpath to append to
	 * @return a classpath string made of classpath and paths[0] paths[1] ...paths[n]
	 */
	public static String makeClasspath(String[] paths, String classpath) {
		StringBuffer path;
		boolean first;
		if (classpath == null || "".equals(classpath)) {
			path = new StringBuffer();
			first = true;
		}
		else {
			path = new StringBuffer(classpath);
			first = false;
		}
		for (int i = 0; i < paths.length; ++i) {
			// The separator goes before every entry except when nothing came before, so a null or
			// empty classpath gives no leading separator.
			path.append((first ? "" : PATH_SEPARATOR) + paths[i]);
			first = false;
		}
		return path.toString();
	}
	
	/**
	 * Like <code>makeClasspath()</code> but filters duplicates
	 */
	public static String makeClasspath2(List paths, String classpath) {
		// A HashSet drops duplicates but does not keep order, so entries may come out in any
		// order, with the given classpath's entries mixed among the new ones.
		Set set = new HashSet();
		if (classpath != null) {
			StringTokenizer tok = new StringTokenizer(classpath, PATH_SEPARATOR);
			while (tok.hasMoreTokens())
				set.add(tok.nextToken());
		}
		for (Iterator it = paths.iterator(); it.hasNext(); ) 
			set.add(it.next());
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		for (Iterator it = set.iterator(); it.hasNext(); ) {
			if (first) first = false;
			else buf.append(PATH_SEPARATOR);
			buf.append(it.next().toString());
		}
		return buf.toString();
	}
	/**
	 * Like <code>makeClasspath2()</code> but uses an array instead of a list (differs from makeClasspath()
	 * which uses an array too)
	 * @param paths list of paths
	 * @param classpath base classpath
	 * @return classpath made of the entries of classpath and paths, without duplicates
	 */
	public static String makeClasspath2(String[] paths, String classpath) {
		return makeClasspath2(Arrays.asList(paths), classpath);
	}

	/**
	 * @return the path of cap file for the package
	 */
	public static IPath getCapFilePath(IPackageFragment pkg) {
		StringTokenizer tok = new StringTokenizer(pkg.getElementName(), ".");
		String shortname = null;
		IPath path = getOutputPath(pkg);
		while (tok.hasMoreTokens()) {
			shortname = tok.nextToken();
			path = path.append(shortname);
		}
		// For package a.b.c the path is <output>/a/b/c/javacard/c.cap, so the file name is the
		// last name part.
		return path.append("javacard").append(shortname).addFileExtension("cap");
	}

	/**
	 * @param pkg a java project package
	 * @return output path for <code>pkg</code>
	 */
	public static IPath getOutputPath(IPackageFragment pkg) {
		IJavaProject jp = pkg.getJavaProject();
		IPath outPath;
		try {
			outPath = jp.getOutputLocation();
			IClasspathEntry[] cpes = jp.getRawClasspath();
			for (int i = 0; i < cpes.length; ++i) {
				IClasspathEntry cpe = cpes[i];
				// A source folder whose path contains the package and that has its own output
				// folder overrides the project default; if several match, the last one wins.
				if (cpe.getEntryKind() == IClasspathEntry.CPE_SOURCE && cpe.getPath().isPrefixOf(pkg.getPath())) {
					IPath out = cpe.getOutputLocation();
					if (out != null)
						outPath = out;
				}
			}
		} catch (JavaModelException e) {
			JCPlugin.log(e);
			// When the classpath cannot be read the relative path "." is returned instead of an
			// output folder.
			return new Path(".");
		}
		return jp.getProject().getWorkspace().getRoot().getFolder(outPath).getLocation();
	}

	public static void rmdir(File path) throws java.io.IOException {
		File[] files = path.listFiles();
		// listFiles returns null when the path is not a readable directory, which is reported as
		// an IOException; failures of single deletes are not reported.
		if (files == null) throw new java.io.IOException();
		for (int i = 0; i < files.length; ++i) {
			if (files[i].isDirectory()) 
				rmdir(files[i]);
			else files[i].delete();
		}
		path.delete();
	}

	public static String[] getAllExportPaths(IProject project) throws CoreException {
		ArrayList al = new ArrayList();
		getAllExportPaths(project, al, new HashSet(), new HashSet(), true);
		String[] ans = new String[al.size()];
		for (int i = 0; i < ans.length; i++) 
			ans[i] = ((IPath)al.get(i)).toOSString();
		return ans;
	}

	private static void getAllExportPaths(IProject prj, List cpes, Set seen, Set cycles, boolean first) throws CoreException {
		// The cycles set holds the projects on the current recursion path; meeting one of them
		// again means a project reference loop, which is reported as an error.
		if (cycles.contains(prj))
			throw new CoreException(new Status(IStatus.ERROR, JCPlugin.getPluginId(), 0, "Error while calculating export path: Cycle detected.", null));
		cycles.add(prj);
		// A project reached again by another path, but not in a loop, is skipped so its paths are
		// added only once; it is taken off the path set before returning so later visits are not
		// taken for cycles.
		if (seen.contains(prj)) {
			cycles.remove(prj);
			return;
		}
		seen.add(prj);

		if (!prj.isAccessible())
			throw new CoreException(new Status(IStatus.ERROR, JCPlugin.getPluginId(), 0, "Error while calculating export path: Required project "+prj.getName()+" not accessible.", null));

		if (JCNature.isJcopProject(prj)) {
			// Iterate the classpath and add all export paths
			try {
				IJavaProject jprj = JavaCore.create(prj);
				IClasspathEntry[] entries = jprj.getResolvedClasspath(true);
				IWorkspaceRoot root = prj.getWorkspace().getRoot();

				for (int i = 0; i < entries.length; i++) {
					IClasspathEntry entry = entries[i];
					IPath path = null;
					IResource res = null;
					switch (entry.getEntryKind()) {
						case IClasspathEntry.CPE_LIBRARY:
							// Libraries of the starting project are always included; those of
							// required projects count only when they are exported.
							if (!first && !entry.isExported())
								continue;
							// is this a workspace resource? (project or a resource in a project)
							path = entry.getPath();
							res = root.findMember(path);
							// A library path naming a workspace member is turned into its
							// file-system location; other paths are kept as given.
							if (res != null)
								path = res.getLocation();
							break;
						case IClasspathEntry.CPE_SOURCE:
							path = entry.getOutputLocation(); // null if == project's default
							if (path == null)
								path = jprj.getOutputLocation();
							path = root.getFolder(path).getLocation();
							break;
						case IClasspathEntry.CPE_PROJECT:
							res = root.findMember(entry.getPath());
							if (res instanceof IProject)
								getAllExportPaths((IProject)res, cpes, seen, cycles, false);
							break;
					}
					// Paths are kept in first-seen order without duplicates, so the result is
					// stable for the same classpath.
					if (path != null && !cpes.contains(path))
						cpes.add(path);
				}
			}
			catch (JavaModelException e) {
				throw new CoreException(new Status(IStatus.ERROR, JCPlugin.getPluginId(), 0, "Error while calculating export path.", e));
			}
		}
		cycles.remove(prj);
	}

	public static boolean setAutobuild(IWorkspace ws, boolean newState) throws CoreException {
		IWorkspaceDescription wsDescription = ws.getDescription();
		boolean oldState = wsDescription.isAutoBuilding();
		// The description is written back only when the state changes; the old state is returned
		// so the caller can restore it later.
		if (oldState != newState)  {
			wsDescription.setAutoBuilding(newState);
			ws.setDescription(wsDescription);
		}
		return oldState;
	}

	/**
	 * @param jcp project
	 * @return the lib ids for the project (selected platform's default or custom)
	 */
	public static String[] getLibIds(IJCOPProject jcp) {
		String api = jcp.getApiID();
		// A project on the custom API id uses its own library list; otherwise the list comes from
		// the selected API's library elements, or is empty if that API is not found.
		if ("com.ibm.bluez.jcop.eclipse.apis.custom".equals(api))
			return jcp.getCustomLibIds();
		else {
			ExtensionObjectFactory.LightWeightObject lwAPI = JCPlugin.getInstance().getApiFactory().find(api);
			if (lwAPI != null)
				return getLibIds(lwAPI);
			else return new String[0];
		}
	}
	public static String[] getLibIds(ExtensionObjectFactory.LightWeightObject lwAPI) {
		// collect the ids of the api's library elements
		ArrayList al = new ArrayList();
		IConfigurationElement[] libs = lwAPI.getElement().getChildren("library");
		for (int i = 0; i < libs.length; ++i) {
			String id = libs[i].getAttribute("id");
			if (id != null)
				al.add(id);
		}
		String[] ans = new String[al.size()];
		al.toArray(ans);
		return ans;
	}
	public static String join(String delimiter, Object[] array) {
		if (array == null)
			return null;
		if (array.length == 0)
			return "";
		// Only the first element may show as "null"; later null elements are skipped together with
		// their delimiter. For example, the array {null, "a", null} joined with "," gives
		// "null,a".
		StringBuffer buf = new StringBuffer(safeToString(array[0]));
		for (int i = 1; i < array.length; i++) {
			if (array[i] != null) {
				buf.append(delimiter);
				buf.append(safeToString(array[i]));
			}
		}
		return buf.toString();
	}

	private static String safeToString(Object o) {
		return o == null ? "null" : o.toString();
	}

	/**
	 * Returns a list of IType's sorted according to <code>jcp</code>'s applet order. If the arg installOnly is true then applets
	 * appearing in the Applet Excludes are also filtered out. The applets are located in <code>pkg</code>
	 * @param jcp
	 * @param pkg
	 * @param installOnly
	 * @param monitor Optional. If non-null, shows a "please wait" message
	 * @return an array of IType's for the applets
	 */
	public static IType[] getSortedApplets(IJCOPProject jcp, IPackageFragment pkg, boolean installOnly, IProgressMonitor monitor) {
		IType[] allApps = getAllAppletTypes(pkg, monitor);
		String[] order = jcp.getAppOrder(pkg);
		String[] excl  = jcp.getAppExcludes(pkg);
		// Applets named in the order list are put at their listed positions; all others are
		// appended after them, in the order they come out of the set.
		Helpers.InsertionList il = new Helpers.InsertionList(order.length);
		for (int i = 0; i < allApps.length; ++i) {
			IType app = allApps[i];
			String name = app.getElementName();
			// When installOnly is set, applets whose simple name is in the excludes list are left
			// out.
			if (installOnly && Helpers.indexOf(excl, name) >= 0)
				continue;
			int idx = Helpers.indexOf(order, name);
			if (idx < 0) il.append(app);
			else il.insert(idx, app);
		}
		IType[] ans = new IType[il.size()];
		il.toArray(ans);
		return ans;
	}

}
