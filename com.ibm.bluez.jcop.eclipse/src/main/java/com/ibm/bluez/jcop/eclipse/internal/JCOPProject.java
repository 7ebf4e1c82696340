/*
 * Gives access to the settings of one Eclipse project that carries the JCOP nature. Every getter
 * and setter fetches the project's configuration from the plugin's ProjectConfigurationManager and
 * reads or writes a named attribute. Per-package settings live in IStringMap attributes keyed by
 * the package's element name. Setters only change the configuration in memory until save() hands
 * it back to the manager. getUploadPackages combines the upload map with the Java model to pick
 * packages and order them by dependency.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.IStringMap;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.launching.UniversalConfigurationAdapter;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The JCOP project represents the project configuration. It is a pure
 * class, which has handlers for all properties. You can use this class to
 * get and modify specific values.
 */
public class JCOPProject implements IJCOPProject {

  /**
   * Status code: the project is not a JCOP project.
   */
  protected static final int STATUS_ERR_NOT_A_JCOP_PROJECT = 1;

  /**
   * Set only by create; every configuration lookup uses it as the key.
   */
  private IProject fProject;
  
  /**
   * Taken from the plugin singleton when the object is built, so the plugin must already be
   * running when create is called.
   */
  private JCPlugin.ProjectConfigurationManager manager = JCPlugin.getInstance()
    .getProjectConfigurationManager();

  /**
   * The project is checked before any object exists: null raises a NullPointerException, and a
   * project without the JCOP nature raises a CoreException with status code
   * STATUS_ERR_NOT_A_JCOP_PROJECT.
   */
  protected static IJCOPProject create(IProject project) throws CoreException {
    if (project == null) {
      throw new NullPointerException();
    }
    if (!JCNature.isJcopProject(project)) {
      throw new CoreException(new Status(IStatus.ERROR, JCPlugin
        .getPluginId(), STATUS_ERR_NOT_A_JCOP_PROJECT, JCPlugin
        .getString("ui.common.notAJCOPProject"), null));
    }
    JCOPProject jprj = new JCOPProject();
    jprj.fProject = project;
    return jprj;
  }

  /**
   * Constructor is private; use create() to obtain instances
   */
  private JCOPProject() {
  }

  /**
   * Get the IProject of this JCOP project
   */
  public IProject getProject() {
    return fProject;
  }

  /**
   * Get the Script Directory for this project. The Script Directory is the
   * directory where all the JCSH scripts to upload and install
   * applications are located.
   * 
   * @return String containing this Script Directory
   */
  public String getScriptDir() {
    String dir;
    try {
      // A missing attribute yields "", and a stored value of the wrong type is logged and also
      // turned into "".
      dir = manager.getProjectConfig(fProject).getAttribute(
        "com.ibm.bluez.jcop.eclipse.config.scriptDir", "");
    } catch (CoreException e) {
      JCPlugin.log(e);
      dir = "";
    }
    return dir;
  }

  /**
   * Set the Script Directory for this project. The Script Directory is the
   * directory where all the JCSH scripts to upload and install
   * applications are located.
   */
  public void setScriptDir(String scriptDir) {
    manager.getProjectConfig(fProject).setAttribute(
      "com.ibm.bluez.jcop.eclipse.config.scriptDir", scriptDir);
  }

  /**
   * Get the JCOP Card API ID.
   * 
   * @return the ID of the JCOP api
   */
  public String getApiID() {
    String apiID = null;
    try {
      // Passing the null apiID as the default means a missing attribute, and a type error, both
      // return null rather than an empty string.
      apiID = manager.getProjectConfig(fProject)
        .getAttribute("com.ibm.bluez.jcop.eclipse.config.cardApiId", apiID);
    } catch (CoreException e) {
      JCPlugin.log(e);
    }
    return apiID;
  }

  /**
   * Set the JCOP Card API ID.
   */
  public void setApiID(String apiID) {
    manager.getProjectConfig(fProject).setAttribute("com.ibm.bluez.jcop.eclipse.config.cardApiId",
      apiID);
  }
  
  public String[] getCustomLibIds() {
    // The ids are stored as a count under prefix+"count" plus one entry per index, e.g. two ids
    // give ...customLibs.count=2, ...customLibs.0 and ...customLibs.1.
    return Configuration.configToCmds(new UniversalConfigurationAdapter(manager.getProjectConfig(fProject)),
      "com.ibm.bluez.jcop.eclipse.config.cardApi.customLibs.");
  }
  
  public void setCustomLibIds(String[] customLibs) {
    // Only the count and indices below the new length are written, so a shorter list leaves older
    // higher-numbered entries in place, but they are not read back because reading stops at the
    // count.
    Configuration.cmdsToConfig(customLibs, new UniversalConfigurationAdapter(
      manager.getProjectConfig(fProject)), "com.ibm.bluez.jcop.eclipse.config.cardApi.customLibs.");
  }

  public int getPackageUpload(IPackageFragment pkg) {
    try {
      IStringMap ism = manager
        .getProjectConfig(fProject)
        .getAttribute("com.ibm.bluez.jcop.eclipse.config.packageUploadMap", (IStringMap) null);
      return getPackageUpload(pkg, ism);
    } catch (CoreException ce) {
      JCPlugin.log(ce);
    }
    // PACKAGE_UPLOAD_DEFAULT is the fallback when the map cannot be read, and also when a package
    // has no entry or an unparsable one.
    return PACKAGE_UPLOAD_DEFAULT;
  }

  /**
   * With a map holding "2" for the package's name this returns 2, while a value like "abc" is
   * logged and PACKAGE_UPLOAD_DEFAULT is used.
   */
  private int getPackageUpload(IPackageFragment pkg, IStringMap upl) {

    int upload = PACKAGE_UPLOAD_DEFAULT;
    if (upl != null) {
      String u = upl.get(pkg.getElementName());
      if (u != null) {
        try {
          upload = Integer.parseInt(u);
        } catch (NumberFormatException nfe) {
          JCPlugin.log(nfe);
        }
      }
    }
    return upload;
  }

  public void setPackageUpload(IPackageFragment pkg, int type) {
    try {
      JCPlugin plugin = JCPlugin.getInstance();
      IStringMap ism = plugin
        .getProjectConfigurationManager().getProjectConfig(fProject)
        .getAttribute("com.ibm.bluez.jcop.eclipse.config.packageUploadMap", (IStringMap) null);
      // A missing map is created and stored first so that later calls find the same object;
      // changes stay in memory until save().
      if (ism == null) {
        ism = new StringMap();
        plugin.getProjectConfigurationManager().getProjectConfig(
          fProject).setAttribute("com.ibm.bluez.jcop.eclipse.config.packageUploadMap", ism);
      }
      // The mode is kept as a decimal string, which is the form getPackageUpload parses back with
      // Integer.parseInt.
      ism.put(pkg.getElementName(), Integer.toString(type));
    } catch (CoreException ce) {
      JCPlugin.log(ce);
    }
  }

  public String[] getAppExcludes(IPackageFragment pkg) {
    try {
      IStringMap ism = manager.getProjectConfig(fProject)
      .getAttribute("com.ibm.bluez.jcop.eclipse.config.packageAppExclude", (IStringMap) null);
      
      if (ism != null) {
        String str = ism.get(pkg.getElementName());
        if (str != null && str.length() > 0) {
          // Entries are joined with "," on write, so an application name must not contain a comma;
          // an empty value is no entry.
          return str.split(",");
        }
      }
    } catch (CoreException ce) {
      JCPlugin.log(ce);
    }
    return new String[0];
  }

  public void setAppExcludes(IPackageFragment pkg, String[] apps) {
    try {
      JCPlugin plugin = JCPlugin.getInstance();
      IStringMap ism = plugin
        .getProjectConfigurationManager().getProjectConfig(fProject)
        .getAttribute("com.ibm.bluez.jcop.eclipse.config.packageAppExclude", (IStringMap) null);
      if (ism == null) {
        ism = new StringMap();
        plugin.getProjectConfigurationManager().getProjectConfig(
          fProject).setAttribute("com.ibm.bluez.jcop.eclipse.config.packageAppExclude", ism);
      }
      // The list is joined with "," so getAppExcludes can split it again.
      ism.put(pkg.getElementName(), BuilderUtil.join(",", apps));
    } catch (CoreException ce) {
      JCPlugin.log(ce);
    }
  }
  
  public String[] getAppOrder(IPackageFragment pkg){
    try {
      IStringMap ism = manager.getProjectConfig(fProject).getAttribute(
          "com.ibm.bluez.jcop.eclipse.config.packageAppOrder", (IStringMap) null);

      if (ism != null) {
        String str = ism.get(pkg.getElementName());
        // Unlike getAppExcludes, an empty stored string is not filtered, and "".split(",") yields
        // a one-element array holding "".
        if (str != null) {
          return str.split(",");
        }
      }
    } catch (CoreException ce) {
      JCPlugin.log(ce);
    }
    return new String[0];
  }
  
  public void setAppOrder(IPackageFragment pkg, String[] apps){
    try {
      JCPlugin plugin = JCPlugin.getInstance();
      IStringMap ism = plugin.getProjectConfigurationManager()
          .getProjectConfig(fProject).getAttribute("com.ibm.bluez.jcop.eclipse.config.packageAppOrder",
              (IStringMap) null);
      if (ism == null) {
        ism = new StringMap();
        plugin.getProjectConfigurationManager().getProjectConfig(fProject)
            .setAttribute("com.ibm.bluez.jcop.eclipse.config.packageAppOrder", ism);
      }
      ism.put(pkg.getElementName(), BuilderUtil.join(",", apps));
    } catch (CoreException ce) {
      JCPlugin.log(ce);
    }
  }

  /**
   * Returns null when there is no map, no entry for the package, or the map cannot be read.
   */
  public String getExportMap(IPackageFragment pkg) {
    try {
      IStringMap ism = manager.getProjectConfig(fProject)
      .getAttribute("com.ibm.bluez.jcop.eclipse.config.packageExportMap", (IStringMap) null);
      
      if (ism != null) {
        return ism.get(pkg.getElementName());
      }
    } catch (CoreException ce) {
      JCPlugin.log(ce);
    }
    return null;
  }

  public void setExportMap(IPackageFragment pkg, String exportMap) {
    // Trimming first means input of only whitespace is stored as null, just like an empty string.
    if (exportMap != null) {
      exportMap = exportMap.trim();
      if ("".equals(exportMap)) {
        exportMap = null;
      }
    }
    try {
      JCPlugin plugin = JCPlugin.getInstance();
      IStringMap ism = plugin
        .getProjectConfigurationManager().getProjectConfig(fProject)
        .getAttribute("com.ibm.bluez.jcop.eclipse.config.packageExportMap", (IStringMap) null);
      if (ism == null) {
        ism = new StringMap();
        plugin.getProjectConfigurationManager().getProjectConfig(
          fProject).setAttribute("com.ibm.bluez.jcop.eclipse.config.packageExportMap", ism);
      }
      ism.put(pkg.getElementName(), exportMap);
    } catch (CoreException ce) {
      JCPlugin.log(ce);
    }
  }

  public void save() {
    manager.saveProjectConfig(fProject);
  }
  
  /**
   * The refresh covers the whole project tree so files written during the save become visible in
   * the workspace; a refresh failure is only logged, since the save has already happened.
   */
  public void saveAndUpdate(IProgressMonitor monitor) {
    save();
    try {
      fProject.refreshLocal(IResource.DEPTH_INFINITE, monitor);
    } catch (CoreException ce) {
      JCPlugin.log(ce);
    }
  }
  
  /**
   * Returns the source packages whose upload mode equals uploadMode, arranged so that each package
   * comes after the packages it depends on.
   */
  public IPackageFragment[] getUploadPackages(int uploadMode) {
    IJavaProject jp = JavaCore.create(fProject);
    ArrayList ptb = new ArrayList();
    
    IStringMap ism;
    try {
      // The upload map is read once for all packages; if that read fails, every package is treated
      // as PACKAGE_UPLOAD_DEFAULT.
      ism = manager.getProjectConfig(fProject).getAttribute("com.ibm.bluez.jcop.eclipse.config.packageUploadMap", (IStringMap) null);
    } catch (CoreException e) {
      JCPlugin.log(e);
      ism = null;
    }
    
    try {
      IPackageFragment[] pf = jp.getPackageFragments();
      int len = pf.length;
      for (int i = 0; i < len; i++) {
        // Packages from binary roots such as libraries are skipped; only packages compiled from
        // this project's sources are considered.
        if (pf[i].getKind() != IPackageFragmentRoot.K_SOURCE) {
          continue;
        }
        if (pf[i].containsJavaResources() == false) {
          continue;
        }
        String pkgName = pf[i].getElementName();
        // The default package has an empty name and is never returned.
        if ("".equals(pkgName)) {
          continue;
        }
        if (ptb.contains(pf[i]) == false) {
          if (getPackageUpload(pf[i], ism) == uploadMode) {
            ptb.add(pf[i]);
          }
        }
      }
    } catch (JavaModelException jme) {
      JCPlugin.log(jme);
    }
    
    int n = ptb.size();
    IPackageFragment[] oldPkgs = new IPackageFragment[n];
    IPackageFragment[] newPkgs = new IPackageFragment[n];
    int idx = 0;
    
    ptb.toArray(oldPkgs);
    // The result is treated as "row depends on column" by recursiveOrder, which also uses the
    // diagonal as a visited flag and so expects it to start out false.
    boolean[][] mx = BuilderUtil.getDependencyMatrixFromCaps(oldPkgs, null);
    
    // order packages so that dependencies come first
    for (int i = 0; i < oldPkgs.length; i++) {
      // idx carries the next free slot across calls, and each package is placed once, so after the
      // loop all n slots are filled. Example: with A depending on B, visiting A first recurses
      // into B, giving [B, A].
      idx = recursiveOrder(oldPkgs, newPkgs, mx, i, idx);
    }
    
    return newPkgs;
  }
  
  /**
   * Depth-first post-order walk. In a cycle, a package already marked but not yet placed is not
   * entered again, so the cycle is cut at whichever package was visited first. The recursion can
   * go as deep as the number of packages.
   */
  private static int recursiveOrder(IPackageFragment[] oldPkgs, IPackageFragment[] newPkgs, boolean[][] mx, int cur, int idx) {
    // the diagonal marks already visited packages
    if (mx[cur][cur]) {
      return idx;
    }
    mx[cur][cur] = true;
    int n = oldPkgs.length;
    for (int i = 0; i < n; i++) {
      if (i != cur) {
        if (mx[cur][i]) {
          if (!mx[i][i]) {
            idx = recursiveOrder(oldPkgs, newPkgs, mx, i, idx);
          }
        }
      }
    }
    // A package is placed only after all of its unvisited dependencies, which puts dependencies
    // first.
    newPkgs[idx++] = oldPkgs[cur];
    return idx;
  }
}
