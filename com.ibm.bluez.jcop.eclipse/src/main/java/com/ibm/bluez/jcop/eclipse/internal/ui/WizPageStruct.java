/*
 * Collects a new project's layout: the APIs to configure, the builder output folder, the source
 * folder and the script folder. The widgets sit in a three-column grid where full-width rows span
 * all three columns and each folder row is a label plus a text field spanning two. The API
 * selection lives in an APIConfiguration control that gets this page as its parent dialog. After
 * the project has been created, it applies its settings to the project through configure. The
 * folder getters read the text fields directly, so they work only while the page's controls exist.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.IParentDialog;
import com.ibm.bluez.jcop.eclipse.IStatusProvider;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Implements IParentDialog so the embedded APIConfiguration can report status back through
 * updateStatus.
 */
public class WizPageStruct extends WizardPage implements IParentDialog {
  
  private Text txtBuilderOut;
  private Text txtSrcFolder;
  private Text txtScriptFolder;
  private APIConfiguration apiConfig;
  private ExtensionObjectFactory.LightWeightObject[] lwAPIs;
  
  public WizPageStruct() {
    super("WizPageStruct");
    setTitle(JCPlugin.getInstance().getResBundle().getString("ui.WizPageStruct.title"));
    setDescription(JCPlugin.getInstance().getResBundle().getString("ui.WizPageStruct.desc"));
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
   */
  public void createControl(Composite parent) {
    Composite co = new Composite(parent,SWT.NONE);
    GridLayout ly = new GridLayout(3,false);
    co.setLayout(ly);

    // Loaded here but not read by this page; APIConfiguration loads its own list.
    lwAPIs = JCPlugin.getInstance().getApiFactory().getObjects();
    Label lbl = new Label(co,SWT.NONE);
    lbl.setText(JCPlugin.getString("ui.common.AvailableApis"));
    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = GridData.FILL;
    gd.verticalAlignment = GridData.FILL;
    gd.horizontalSpan = 3;
    lbl.setLayoutData(gd);

    // This page is passed as the parent dialog so the control can call back into updateStatus.
    apiConfig = new APIConfiguration(co,SWT.NONE,this);
    gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = GridData.FILL;
    gd.verticalAlignment = GridData.FILL;
    gd.horizontalSpan = 3;
    apiConfig.setLayoutData(gd); 

    // Empty 15-pixel-high canvas across all three columns, separating the API section from the
    // folder fields.
    Canvas ca = new Canvas(co,SWT.NONE); 
    gd = new GridData();
    gd.heightHint = 15;
    gd.horizontalSpan = 3;
    ca.setLayoutData(gd); 

    lbl = new Label(co,SWT.NONE);
    lbl.setText(JCPlugin.getInstance().getResBundle().getString("ui.WizPageStruct.builderOut"));
    txtBuilderOut = new Text(co,SWT.SINGLE | SWT.BORDER);
    gd = new GridData();
    gd.horizontalSpan = 2;
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = GridData.FILL;
    txtBuilderOut.setLayoutData(gd);
    // Default output folder name; the user may overwrite it, and the value is read unchanged at
    // finish.
    txtBuilderOut.setText("bin");
    
    lbl = new Label(co,SWT.NONE);
    lbl.setText(JCPlugin.getInstance().getResBundle().getString("ui.WizPageStruct.srcFolder"));
    txtSrcFolder = new Text(co,SWT.SINGLE | SWT.BORDER);
    gd = new GridData();
    gd.horizontalSpan = 2;
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = GridData.FILL;
    txtSrcFolder.setLayoutData(gd);
    txtSrcFolder.setText("src");

    lbl = new Label(co,SWT.NONE);
    lbl.setText(JCPlugin.getInstance().getResBundle().getString("ui.WizPageStruct.scriptFolder"));
    txtScriptFolder = new Text(co,SWT.SINGLE | SWT.BORDER);
    gd = new GridData();
    gd.horizontalSpan = 2;
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = GridData.FILL;
    txtScriptFolder.setLayoutData(gd);
    txtScriptFolder.setText("scripts");
    
    // Called only after the control has been laid out; the null argument is passed through as
    // given.
    apiConfig.initialize(null);

    setControl(co);
  }
  
  /**
   * Returns the live text, with no trimming or validation, so an empty field yields an empty
   * string.
   */
  public String getSrcFolder() {
    return txtSrcFolder.getText();
  }
  public String getBuilderOut() {
    return txtBuilderOut.getText();
  }
  public String getScriptFolder() {
    return txtScriptFolder.getText();
  }
  public void updateStatus(IStatusProvider provider) {
    provider.getStatus();
  }
  
  /**
   * Delegates to the API control, which applies the chosen APIs to the newly created project; it
   * must run after createControl.
   */
  public void configure(IJCOPProject jcp, IProgressMonitor monitor) throws CoreException {
    apiConfig.configure(jcp,monitor);
  }
}
