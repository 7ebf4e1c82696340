/*
 * Holds one contributed code generation wizard for a selection page and creates it only on the
 * first getWizard call. A successfully created wizard is cached and linked to its parent page. A
 * creation failure sets an error message on that page and returns null, so a later call tries
 * again. Subclasses supply the actual creation through createWizard, reading the config element.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.ICodeGenWizard;
import com.ibm.bluez.jcop.eclipse.ICodeGenerator;
import com.ibm.bluez.jcop.eclipse.IWizPageCodeGen;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.swt.graphics.Point;

abstract public class WizardNode implements IWizardNode {
  
  private IWizard wizard;
  private IWizPageCodeGen parentPage;
  private ICodeGenerator codeGen;
  protected IConfigurationElement config;
  
  public WizardNode(IWizPageCodeGen parentPage, IConfigurationElement config) {
    super();
    this.parentPage = parentPage;
    this.config = config;
  }
  /**
   * Called at most once per successful creation; a thrown CoreException is reported to the parent
   * page instead of propagating.
   */
  protected abstract ICodeGenWizard createWizard() throws CoreException;
  
  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.IWizardNode#dispose()
   */
  public void dispose() {
    if (wizard != null) {
      wizard.dispose();
      wizard  = null;
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.IWizardNode#getExtent()
   */
  public Point getExtent() {
    // (-1, -1) tells the wizard framework the node has no size preference.
    return new Point(-1,-1);
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.IWizardNode#getWizard()
   */
  public IWizard getWizard() {
    if (wizard != null) {
      return wizard;
    }
    ICodeGenWizard wiz;
    try {
      wiz = createWizard();
    } catch (CoreException e) {
      parentPage.setErrorMessage(
        JCPlugin.getInstance().getResBundle().getString("ui.WizardNode.errCreation"));
      JCPlugin.log(e);
      return null;
    }
    // Links the created wizard to the selection page before caching it, so the wizard can reach
    // that page once shown.
    wiz.setParentPage(parentPage);
    wizard = wiz;
    return wizard;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.IWizardNode#isContentCreated()
   */
  public boolean isContentCreated() {
    // True only after a successful getWizard and before dispose, which clears the cache so the
    // next getWizard builds a new wizard.
    if (wizard != null) {
      return true;
    }
    return false;
  }
  
  public ICodeGenerator getCodeGen() {
    return codeGen;
  }

}
