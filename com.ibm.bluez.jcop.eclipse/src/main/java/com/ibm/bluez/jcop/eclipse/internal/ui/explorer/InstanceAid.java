/*
 * Tree child of an Applet that shows its instance AID as a string, fetched on refresh for the
 * applet's project and fully qualified class name.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.IProgressMonitor;

class InstanceAid extends LabeledElement {
  private Applet fApplet;
  private String fAid;
  
  public InstanceAid(Applet applet) {
    super(JCPlugin.getString("ui.common.InstanceAid"));
    fApplet = applet;
  }
  
  protected String getValue() {
    return fAid;
  }
  
  public AbstractTreeElement getParent() {
    return fApplet;
  }
  
  public void refresh(IProgressMonitor monitor) {
    fAid = JCPlugin.getInstance().getAidManager().getInstanceAID(
      fApplet.getType().getJavaProject().getProject(),
      fApplet.getType().getFullyQualifiedName()
    );
    // An empty result becomes null, the same state as before the first refresh.
    if ("".equals(fAid))
      fAid = null;
  }
}
