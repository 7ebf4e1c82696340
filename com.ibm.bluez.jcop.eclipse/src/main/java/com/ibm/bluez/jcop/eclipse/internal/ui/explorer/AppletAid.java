/*
 * Tree child of an Applet that shows the applet class's AID, looked up by the applet's project and
 * fully qualified class name.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Part of the Applet.  Returns the AID of the applet class.
 */
class AppletAid extends AidElement {
  private Applet fApplet;
  
  public AppletAid(Applet applet) {
    super(JCPlugin.getString("ui.common.AppletAid"));
    fApplet = applet;
  }
  
  public AbstractTreeElement getParent() {
    return fApplet;
  }
  
  public void refresh(IProgressMonitor monitor) {
    // The AID is fetched only here, so getValue stays null until the first refresh.
    setAid(
      JCPlugin.getInstance().getAidManager().getAppletAID(
        fApplet.getType().getJavaProject().getProject(),
        fApplet.getType().getFullyQualifiedName()
      )
    );
  }
}
