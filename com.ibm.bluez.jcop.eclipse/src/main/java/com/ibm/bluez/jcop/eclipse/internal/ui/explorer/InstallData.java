/*
 * Tree child of an Applet that shows its install data, read from the plugin's AID manager for the
 * applet's project and fully qualified class name.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Part of the Applet.  Returns the Install Data of the applet class.
 */
class InstallData extends LabeledElement {
  private Applet fApplet;
  private String fData;
  
  public InstallData(Applet applet) {
    super(JCPlugin.getString("ui.common.InstallData"));
    fApplet = applet;
  }
  
  protected String getValue() {
    return fData;
  }
  
  public AbstractTreeElement getParent() {
    return fApplet;
  }
  
  public void refresh(IProgressMonitor monitor) {
    fData = JCPlugin.getInstance().getAidManager().getInstallData(
      fApplet.getType().getJavaProject().getProject(),
      fApplet.getType().getFullyQualifiedName()
    );
    // An empty string is stored as null, so getValue reports it the same as having no data.
    if ("".equals(fData))
      fData = null;
  }
}
