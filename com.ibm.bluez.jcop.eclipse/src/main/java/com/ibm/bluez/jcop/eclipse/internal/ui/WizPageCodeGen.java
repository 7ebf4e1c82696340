/*
 * Lets the user either create a blank project or pick one code generation wizard contributed by
 * other plug-ins. The contributed wizards are read from the extension registry once, in the
 * constructor, and listed by name in the same order. Two selection listeners keep the page's
 * selected wizard node in step with the radio buttons and the list. The node builds the
 * contributed wizard only when it is asked for it. A code generator handed back through
 * registerCodeGen is kept here, so the project wizard can run it after the project exists.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.ICodeGenWizard;
import com.ibm.bluez.jcop.eclipse.ICodeGenerator;
import com.ibm.bluez.jcop.eclipse.IWizPageCodeGen;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class WizPageCodeGen extends WizardSelectionPage implements IWizPageCodeGen {

  /**
   * Stays null unless registerCodeGen is called; the new-project wizard skips code generation when
   * getCodeGen returns null.
   */
  private ICodeGenerator codeGen;
  private Button optBlank;
  private Button optCodeGen;
  private List lstWizards;
  /**
   * List item i is added for element i, in order, so the list's selection index can be used
   * directly as an index into this array when building a node.
   */
  private IConfigurationElement[] wizards;
  // need this later on when referencing in parent WizardNode
  private WizPageCodeGen instance = this;
  
  public WizPageCodeGen() {
    super("WizPageCodeGen");
    setTitle(JCPlugin.getInstance().getResBundle().getString("ui.WizPageCodeGen.title"));
    setDescription(JCPlugin.getInstance().getResBundle().getString("ui.WizPageCodeGen.desc"));
    // to prevent trouble later
    wizards = getWizards();
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
   */
  public void createControl(Composite parent) {
    Composite co = new Composite(parent,SWT.NONE);
    GridLayout ly = new GridLayout(2,true);
    co.setLayout(ly);
    
    optBlank = new Button(co,SWT.RADIO);
    optBlank.setText(JCPlugin.getInstance().getResBundle().getString("ui.WizPageCodeGen.optBlank"));
    GridData gd = new GridData();
    gd.horizontalSpan = 2;
    optBlank.setLayoutData(gd);
    // SWT sends Selection events to both radio buttons of a group when the choice changes, so this
    // one listener handles switching to blank and switching back to code generation.
    optBlank.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        if (optBlank.getSelection()) {
          setErrorMessage(null);
        } else {
          // Code generation was chosen but no wizard is registered, so the page could never
          // complete; the error message says why.
          if (lstWizards.getItems().length == 0) {
            setErrorMessage(JCPlugin.getInstance().getResBundle().getString("ui.WizPageCodeGen.noWizards"));
          }
        }
        lstWizards.setEnabled(optCodeGen.getSelection());
        // Fires the list's own listener so the selected node is recomputed for the new mode: null
        // for blank, otherwise whatever list entry is currently selected.
        lstWizards.notifyListeners(SWT.Selection, new Event());
        // Makes the container query isPageComplete and the next-page state again after the mode
        // change.
        getContainer().updateButtons();
      }
      public void widgetDefaultSelected(SelectionEvent e) {
        // unused
      }
    });
    
    optCodeGen = new Button(co,SWT.RADIO);
    optCodeGen.setText(JCPlugin.getInstance().getResBundle().getString("ui.WizPageCodeGen.optCodeGen"));
    gd = new GridData();
    gd.horizontalSpan = 2;
    optCodeGen.setLayoutData(gd);
    
    Label lbl = new Label(co,SWT.NONE);
    lbl.setText(JCPlugin.getInstance().getResBundle().getString("ui.WizPageCodeGen.availWiz"));
    gd = new GridData();
    gd.horizontalSpan = 2;
    lbl.setLayoutData(gd);
    
    lstWizards = new List(co,SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
    gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = GridData.FILL;
    gd.grabExcessVerticalSpace = true;
    gd.verticalAlignment = GridData.FILL;
    lstWizards.setLayoutData(gd);
    for (int i=0;i<wizards.length;i++) {
      String wizName = wizards[i].getAttribute("name");
      // A contribution without a name attribute still gets a list entry, so list indexes stay
      // aligned with the wizards array.
      if (wizName == null) {
        wizName = JCPlugin.getInstance().getResBundle().getString("ui.WizPageCodeGen.unnamedWiz");
      }
      lstWizards.add(wizName);
    }
    lstWizards.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        if (optBlank.getSelection()) {
          setSelectedNode(null);
        } else {
          // -1 means no entry is selected, which clears the node so the page cannot go on to a
          // wizard.
          int index = lstWizards.getSelectionIndex();
          if (index == -1) {
            setSelectedNode(null);
          } else {
            // the wizard itself is only created when the node asks for it
            setSelectedNode(new WizardNode(instance,wizards[index]) {
              protected ICodeGenWizard createWizard() throws CoreException {
                return (ICodeGenWizard)config.createExecutableExtension("class");
              }
            });
          }
        }
      }
      public void widgetDefaultSelected(SelectionEvent e) {
        // unused
      }
    });
    // Code generation is the initial choice; no node is selected until the user picks a list
    // entry.
    optCodeGen.setSelection(true);
    
    setControl(co);
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.IWizardPage#isPageComplete()
   */
  public boolean isPageComplete() {
    // The null check covers calls made before createControl has built the buttons; blank projects
    // need no wizard, so the page is complete.
    if (optBlank != null && optBlank.getSelection()) {
      return true;
    }
    // In code generation mode the superclass's page-complete state decides.
    return super.isPageComplete();
  }
  
  /**
   * Registers the code generator that is run when the project is created.
   * @see com.ibm.bluez.jcop.eclipse.IWizPageCodeGen#registerCodeGen(com.ibm.bluez.jcop.eclipse.ICodeGenerator)
   */
  public void registerCodeGen(ICodeGenerator codeGen) {
    this.codeGen = codeGen;
  }
  
  protected ICodeGenerator getCodeGen() {
    return codeGen;
  }
  
  /**
   * Obtains a list of available wizards.
   * @return IConfigurationElement[] list of available registered code generation wizards
   */
  private IConfigurationElement[] getWizards() {
    IExtensionRegistry pr = Platform.getExtensionRegistry();
    // Returns null when no plug-in defines this extension point, handled below by an empty result.
    IExtensionPoint ep = pr.getExtensionPoint("com.ibm.bluez.jcop.eclipse.codegenerationwizards");
    IConfigurationElement[] ans;
    if (ep != null) {
      IExtension[] ex = ep.getExtensions();
      ArrayList al = new ArrayList(ex.length);
      for (int i=0;i<ex.length;i++) {
        IConfigurationElement[] ce = ex[i].getConfigurationElements();
        for (int j=0;j<ce.length;j++) {
          // Only elements named codegenerationwizard are collected; any other element type under
          // the extension is ignored.
          if ("codegenerationwizard".equals(ce[j].getName())) {
            al.add(ce[j]);
          }
        }
      }
      int len = al.size();
      ans = new IConfigurationElement[len];
      for (int i=0;i<len;i++) {
        ans[i] = (IConfigurationElement)al.get(i);
      }
    } else {
      // With no extension point the list is empty, and choosing code generation then shows the
      // noWizards error.
      ans = new IConfigurationElement[0];
    }
    return ans;
  }
  
}
