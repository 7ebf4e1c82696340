/*
 * Collects a package name, package AID, applet name and applet AID on a single wizard page, and on
 * finish turns them into the source text of a Java Card applet class. Page1 builds the four input
 * fields. Each field has a modify listener that re-runs that field's check into its own StatusInfo
 * and then merges all four statuses into the page's completion flag and message. performFinish
 * reads the values back through Page1's getters, so the page's controls must already exist when it
 * runs. The generated text is attached to a class descriptor and handed, wrapped in an
 * AbstractProjectGenerator, to the parent wizard instead of being written here.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.StatusInfo;
import com.ibm.bluez.jcop.eclipse.internal.ui.TextAID;

import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard to create new basic applet project in the JCOP tool.
 */
public class NewBasicAppletWizard extends AbstractProjectWizard{

    /**
     * The only page of this wizard; its getters are the sole source of the values used in
     * performFinish.
     */
    private Page1 page1;
    
    public NewBasicAppletWizard() {
        super();
        super.setWindowTitle(JCPlugin.getString("ui.NewBasicAppletWizard.name"));
        page1=new Page1();
        super.addPage(page1);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish(){
        // Reads straight from the page's widgets, so this only works after createControl has run
        // and before the widgets are disposed.
        AbstractProjectGenerator.ClassDescr cd=new AbstractProjectGenerator.ClassDescr(page1.getPackageName(),page1.getPackageAid(),page1.getAppletName(),page1.getAppletAid());
        // The source text is stored on the descriptor before the generator is built, so the
        // generator receives a complete descriptor.
        cd.sourceCode=getContents(cd);
        // No files are created here; the generator is registered with the inherited parent, and
        // returning true closes this wizard.
        super.parent.registerCodeGen(new AbstractProjectGenerator(cd));
        return true;
    }

    /**
     * Builds the template with plain concatenation: package and class names are inserted verbatim
     * without checks or escaping, and the two AIDs in the descriptor are not used in the text.
     */
    private static String getContents(AbstractProjectGenerator.ClassDescr cd){
        StringWriter sw=new StringWriter();
        //Write header
        sw.write("/*\n");
        sw.write(" *\n");
        sw.write(" * Package:  " + cd.fPkgName + "\n");
        sw.write(" * Filename: " + cd.fClassName + ".java\n");
        sw.write(" * Class:    " + cd.fClassName + "\n");
        // Uses the default locale's date-time format at the moment of finishing, so two runs with
        // the same inputs give different headers.
        sw.write(" * Date:     " + DateFormat.getDateTimeInstance().format(new Date()) + "\n");
        sw.write(" *\n");
        sw.write(" */\n");
        //Prepare Class contents
        sw.write("package " + cd.fPkgName + ";\n");
        sw.write("\n");
        sw.write("\n");
        sw.write("import javacard.framework.*;\n");
        sw.write("\n");
        sw.write("/**\n");
        sw.write(" *\n");
        sw.write(" * Class " + cd.fClassName + "\n");
        sw.write(" *\n");
        sw.write(" */\n");
        sw.write("public class " + cd.fClassName + " extends javacard.framework.Applet{\n");
        sw.write("\n");
        sw.write("\tpublic static void install(byte[] bArray, short bOffset, byte bLength){\n");
        // The generated install reads the Java Card install parameters as a length-prefixed AID:
        // bArray[bOffset] is the AID length and the AID bytes start at bOffset + 1.
        sw.write("\t\t(new " + cd.fClassName + "()).register(bArray, (short)(bOffset + 1), bArray[bOffset]);\n");
        sw.write("\t}\n");
        sw.write("\n");
        sw.write("\tpublic void process(APDU apdu){\n");
        sw.write("\t\tbyte[] buf = apdu.getBuffer();\n");
        // The generated dispatcher switches on the INS byte with one empty case; any other
        // instruction reaches an empty default and returns normally without throwing an ISO
        // exception.
        sw.write("\t\tswitch(buf[ISO7816.OFFSET_INS]){\n");
        sw.write("\t\t\tcase (byte)0xb1:\n");
        sw.write("\t\t\t\tbreak;\n");
        sw.write("\t\t\tdefault:\n");
        sw.write("\t\t\t\t;\n");
        sw.write("\t\t}\n");
        sw.write("\t}\n");
        sw.write("\n");
        sw.write("}\n");
        sw.write("\n");
        return sw.toString();
    }
    
    /**
     * A two-column grid of label and input pairs, with a divider between the package fields and
     * the applet fields.
     */
    static class Page1 extends WizardPage {
        public static final String PAGE_ID="ui.NewBasicAppletWizard.Page1";
        
        //--- Components
        TextAID txtAidPackage;
        TextAID txtAidApplet;
        Text txtPackage;
        Text txtApplet;

        //---Status
        StatusInfo fStatAidPackage;
        StatusInfo fStatAidApplet;
        StatusInfo fStatPackage;
        StatusInfo fStatApplet;

        /**
         * The status objects are created here rather than in createControl because the listeners
         * read them as soon as the default texts are set.
         */
        public Page1(){
            super(PAGE_ID);
            super.setTitle(JCPlugin.getString("ui.NewBasicAppletWizard.Page1.title"));
            super.setDescription(JCPlugin.getString("ui.NewBasicAppletWizard.Page1.desc"));
            this.fStatAidPackage=new StatusInfo();
            this.fStatAidApplet=new StatusInfo();
            this.fStatPackage=new StatusInfo();
            this.fStatApplet=new StatusInfo();
        }
        
        /* (non-Javadoc)
         * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
         */
        public void createControl(Composite parent) {
            Composite co=new Composite(parent,SWT.NONE);
            GridLayout ly=new GridLayout(2,false);
            co.setLayout(ly);
            
            //Package name
            Label lbl=new Label(co,SWT.NONE);
            lbl.setText(JCPlugin.getString("ui.common.Package"));
            GridData gd=new GridData();
            gd.horizontalAlignment=GridData.FILL;
            lbl.setLayoutData(gd);
            txtPackage=new Text(co,SWT.BORDER|SWT.SINGLE);
            // The listener is attached before setText below, so setting the default name already
            // runs the check.
            txtPackage.addModifyListener(new ModifyListener(){
                public void modifyText(ModifyEvent e) {
                    checkPackageName(txtPackage,fStatPackage);
                    updateStatus();
                }
            });
            txtPackage.setText("pkgname");
            gd=new GridData();
            gd.grabExcessHorizontalSpace=true;
            gd.horizontalAlignment=GridData.FILL;
            txtPackage.setLayoutData(gd);
            //Package AID
            lbl=new Label(co,SWT.NONE);
            lbl.setText(JCPlugin.getString("ui.common.PackageAid"));
            gd=new GridData();
            gd.horizontalAlignment=GridData.FILL;
            lbl.setLayoutData(gd);
            txtAidPackage=new TextAID(co);
            txtAidPackage.addModifyListener(new ModifyListener(){
                public void modifyText(ModifyEvent e) {
                    checkAid(txtAidPackage,fStatAidPackage);
                    updateStatus();
                }
            });
            // The placeholder default is set after the listener is attached, so any modify event
            // it raises is validated.
            txtAidPackage.setUnformattedText("|pkgaid");
            gd=new GridData();
            gd.grabExcessHorizontalSpace=true;
            gd.horizontalAlignment=GridData.FILL;
            txtAidPackage.setLayoutData(gd);
            //Divider
            createDivider(co,2);
            //Applet name
            lbl=new Label(co,SWT.NONE);
            lbl.setText(JCPlugin.getString("ui.common.Applet"));
            gd=new GridData();
            gd.horizontalAlignment=GridData.FILL;
            lbl.setLayoutData(gd);
            txtApplet=new Text(co,SWT.BORDER|SWT.SINGLE);
            txtApplet.addModifyListener(new ModifyListener(){
                public void modifyText(ModifyEvent e) {
                    checkClassName(txtApplet,fStatApplet);
                    updateStatus();
                }
            });
            txtApplet.setText("AppletName");
            gd=new GridData();
            gd.grabExcessHorizontalSpace=true;
            gd.horizontalAlignment=GridData.FILL;
            txtApplet.setLayoutData(gd);
            //Applet AID
            lbl=new Label(co,SWT.NONE);
            lbl.setText(JCPlugin.getString("ui.common.AppletAid"));
            gd=new GridData();
            gd.horizontalAlignment=GridData.FILL;
            lbl.setLayoutData(gd);
            txtAidApplet=new TextAID(co);
            txtAidApplet.addModifyListener(new ModifyListener(){
                public void modifyText(ModifyEvent e) {
                    checkAid(txtAidApplet,fStatAidApplet);
                    updateStatus();
                }
            });
            txtAidApplet.setUnformattedText("|appaid");
            gd=new GridData();
            gd.grabExcessHorizontalSpace=true;
            gd.horizontalAlignment=GridData.FILL;
            txtAidApplet.setLayoutData(gd);
            //Done
            verify();
            super.setControl(co);
        }
        
        final void updateStatus() {
            // The array order decides nothing on its own; StatusInfo picks the status to show from
            // these four.
            updateStatus(new IStatus[] { fStatPackage, fStatAidPackage, fStatAidApplet, fStatApplet});
        }
        
        private void updateStatus(IStatus[] status) {
            IStatus mostSevere= StatusInfo.getMostSevere(status);
            IStatus mostSevereNonNull= StatusInfo.getMostSevereNonNull(status);
            // Finish is blocked only by an ERROR result; warnings and info messages still leave
            // the page complete.
            setPageComplete(!mostSevere.matches(IStatus.ERROR));
            // The message comes from the most severe non-null status, and its severity picks the
            // icon through severityToType.
            setMessage(mostSevereNonNull.getMessage(), severityToType(mostSevereNonNull.getSeverity()));
        }
        
        private void verify(){
            checkPackageName(txtPackage,fStatPackage);
            checkClassName(txtApplet,fStatApplet);
            checkAid(txtAidPackage,fStatAidPackage);
            checkAid(txtAidApplet,fStatAidApplet);
            updateStatus();
        }
        
        /**
         * Maps IStatus severities to WizardPage message types; any other value, for example
         * IStatus.OK, becomes NONE and shows no icon.
         */
        private int severityToType(int severity){
            switch(severity){
                case IStatus.INFO:
                    return WizardPage.INFORMATION;
                case IStatus.WARNING:
                    return WizardPage.WARNING;
                case IStatus.ERROR:
                    return WizardPage.ERROR;
                default:
                    return WizardPage.NONE;
            }
        }

        public String getPackageName(){
            return txtPackage.getText();
        }

        public String getAppletName(){
            return txtApplet.getText();
        }

        public IAID getPackageAid(){
            return txtAidPackage.getAID();
        }

        public IAID getAppletAid(){
            return txtAidApplet.getAID();
        }
    };
    
    /**
     * Adds a horizontal separator spanning colSpan grid columns; the height hint of 20 pixels adds
     * vertical space around the line.
     */
    private static void createDivider(Composite comp,int colSpan){
        Label label=new Label(comp,SWT.SEPARATOR|SWT.HORIZONTAL);
        GridData gd=new GridData();
        gd.horizontalSpan=colSpan;
        gd.horizontalAlignment=GridData.FILL;
        gd.heightHint=20;
        gd.verticalAlignment=GridData.CENTER;
        label.setLayoutData(gd);
    }
}
