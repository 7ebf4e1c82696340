package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IType;

/**
 * An Applet element of the tree displayed in JCOPProjectExplorer.
 * It will contain an AppletAid, InstanceAid, and InstallData keys.
 */
class Applet extends AbstractTreeElement {
  
  private Package fPackage;
  private IType fApplet;
  private AbstractTreeElement[] fKids;
  
  /**
   * Constructor for Applet
   */
  public Applet(Package pkg, IType applet) {
    fPackage = pkg;
    fApplet = applet;
    // The children are fixed at construction, so hasChildren always returns true.
    fKids = new AbstractTreeElement[] {
      new AppletAid(this),
      new InstanceAid(this),
      new InstallData(this),
    };
    // Listens on the applet type's resource so label changes follow edits to that file.
    register(this, fApplet.getResource());
  }

  public boolean hasChildren() {
    return true;
  }
  
  public AbstractTreeElement[] getChildren() {
    return fKids;
  }
  
  public AbstractTreeElement getParent() {
    return fPackage;
  }
  
  public void refresh(IProgressMonitor monitor) {
    for (int i = 0; i < fKids.length; ++i)
      fKids[i].refresh(monitor);
  }
  
  public IType getType() {
    return fApplet;
  }
  
  public void handleDoubleClick() {
    // show property page of the applet's compilation unit
    showPropertyPage(fApplet.getCompilationUnit());
  }
}
