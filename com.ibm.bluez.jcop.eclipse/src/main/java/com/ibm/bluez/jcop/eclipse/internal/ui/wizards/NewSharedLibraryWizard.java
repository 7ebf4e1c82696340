/*
 * Provides a one-page wizard that collects a package name, a package AID and a class name, then
 * builds a class description holding generated Java source for an empty public class and registers
 * a code generator for it with the parent. The page checks each field on every edit, keeps the
 * outcome in a per-field status object, and merges the three statuses to enable Finish and show a
 * message. performFinish reads the page's widgets, so it relies on createControl having built
 * them.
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
 * Wizard for creating a shared library
 */
public class NewSharedLibraryWizard extends AbstractProjectWizard {

    /**
     * The only page of this wizard; performFinish reads all three inputs from it.
     */
    private Page1 page1;

    public NewSharedLibraryWizard() {
        super.setWindowTitle(JCPlugin.getString("ui.NewSharedLibraryWizard.name"));
        page1 = new Page1();
        super.addPage(page1);
    }

    /**
     * Returns true unconditionally, so finishing always lets the wizard close; the names are not
     * checked here, and the page's validation is relied on instead.
     */
    public boolean performFinish() {
        AbstractProjectGenerator.ClassDescr cd = new AbstractProjectGenerator.ClassDescr(
                page1.getPackageName(),
                page1.getPackageAid(),
                page1.getClassName());
        addContents(cd);
        // Hands the generator to the object held in the superclass's parent field rather than
        // generating anything now.
        super.parent.registerCodeGen(new AbstractProjectGenerator(cd));
        return true;
    }

    /**
     * Fills cd.sourceCode with a header comment, a package declaration and an empty class; with
     * the page defaults this yields "package sharedlib;" and "public class LibClass extends
     * java.lang.Object{".
     */
    private static void addContents(AbstractProjectGenerator.ClassDescr cd) {
        StringWriter sw = new StringWriter();
        sw.write("/*\n");
        sw.write(" *\n");
        sw.write(" * Package:  " + cd.fPkgName + '\n');
        sw.write(" * Filename: " + cd.fClassName + ".java\n");
        sw.write(" * Class:    " + cd.fClassName + '\n');
        // Uses the default locale's date-time format, so the header text differs between machines
        // and runs.
        sw.write(" * Date:     " +
            DateFormat.getDateTimeInstance().format(new Date()) + '\n');
        sw.write(" *\n");
        sw.write(" */\n");
        sw.write("package " + cd.fPkgName + ";\n");
        sw.write('\n');
        sw.write('\n');
        sw.write("/**\n");
        sw.write(" *\n");
        sw.write(" * Class " + cd.fClassName + '\n');
        sw.write(" *\n");
        sw.write(" */\n");
        sw.write("public class " + cd.fClassName + " extends java.lang.Object{\n");
        sw.write('\n');
        sw.write('\n');
        sw.write("}\n");
        sw.write('\n');
        cd.sourceCode = sw.toString();
    }

    static class Page1 extends WizardPage {

        public static final String PAGE_ID = "ui.NewSharedLibraryWizard.Page1";

        /**
         * Each input widget is paired with the StatusInfo below that records the result of its
         * latest check.
         */
        Text txtPackage;
        TextAID txtAidPackage;
        Text txtClassName;
        StatusInfo fStatPackage;
        StatusInfo fStatAidPackage;
        StatusInfo fStatClassName;

        public Page1() {
            super(PAGE_ID);
            setTitle(JCPlugin.getString("ui.NewSharedLibraryWizard.Page1.title"));
            setDescription(JCPlugin.getString("ui.NewSharedLibraryWizard.Page1.desc"));
            fStatAidPackage = new StatusInfo();
            fStatPackage = new StatusInfo();
            fStatClassName = new StatusInfo();
        }

        public void createControl(Composite parent) {
            Composite co = new Composite(parent, SWT.NONE);
            GridLayout ly = new GridLayout(2, false);
            co.setLayout(ly);
            Label lbl = new Label(co, SWT.NONE);
            lbl.setText(JCPlugin.getString("ui.common.Package"));
            GridData gd = new GridData();
            gd.horizontalAlignment = GridData.FILL;
            lbl.setLayoutData(gd);
            txtPackage = new Text(co, SWT.BORDER | SWT.SINGLE);
            // The listener is attached before the default text is set, so the default value is
            // checked as well; updateStatus reads only the status objects, so calling it before
            // the later widgets exist is harmless.
            txtPackage.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    checkPackageName(txtPackage, fStatPackage);
                    updateStatus();
                }
            });
            txtPackage.setText("sharedlib");
            gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = GridData.FILL;
            txtPackage.setLayoutData(gd);
            lbl = new Label(co, SWT.NONE);
            lbl.setText(JCPlugin.getString("ui.common.PackageAid"));
            gd = new GridData();
            gd.horizontalAlignment = GridData.FILL;
            lbl.setLayoutData(gd);
            txtAidPackage = new TextAID(co);
            txtAidPackage.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    checkAid(txtAidPackage, fStatAidPackage);
                    updateStatus();
                }
            });
            txtAidPackage.setUnformattedText("|sharedlib");
            gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = GridData.FILL;
            txtAidPackage.setLayoutData(gd);
            // The separator spans both grid columns, splitting the package fields from the class
            // field.
            createDivider(co, 2);
            lbl = new Label(co, SWT.NONE);
            lbl.setText(JCPlugin.getString("ui.common.Class"));
            gd = new GridData();
            gd.horizontalAlignment = GridData.FILL;
            lbl.setLayoutData(gd);
            txtClassName = new Text(co, SWT.BORDER | SWT.SINGLE);
            txtClassName.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    checkClassName(txtClassName, fStatClassName);
                    updateStatus();
                }
            });
            txtClassName.setText("LibClass");
            gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = GridData.FILL;
            txtClassName.setLayoutData(gd);
            // Runs all three checks once more so the page's state reflects every default, whatever
            // each setter fired.
            verify();
            setControl(co);
        }

        /**
         * Passes the statuses in the same order as the fields on the page: package, AID, class
         * name.
         */
        final void updateStatus() {
            updateStatus(new IStatus[] {
                fStatPackage, fStatAidPackage, fStatClassName });
        }

        /**
         * The most severe status decides completion, so any error disables Finish; the message and
         * its type come from the status chosen by getMostSevereNonNull.
         */
        private void updateStatus(IStatus[] status) {
            IStatus s1 = StatusInfo.getMostSevere(status);
            IStatus s2 = StatusInfo.getMostSevereNonNull(status);
            // An error-free result, including warnings or info, still marks the page complete.
            setPageComplete(!s1.matches(IStatus.ERROR));
            setMessage(s2.getMessage(), StatusInfo.severityToType(s2.getSeverity()));
        }

        private void verify() {
            checkPackageName(txtPackage, fStatPackage);
            checkClassName(txtClassName, fStatClassName);
            checkAid(txtAidPackage, fStatAidPackage);
            updateStatus();
        }

        /**
         * Reads the live widget, so it must be called after createControl and while the page's
         * controls are not disposed.
         */
        public String getPackageName() {
            return txtPackage.getText();
        }

        public String getClassName() {
            return txtClassName.getText();
        }

        /**
         * The AID comes from the TextAID widget's own parsing of its current text.
         */
        public IAID getPackageAid() {
            return txtAidPackage.getAID();
        }

    }

    /**
     * Adds a horizontal separator spanning colSpan columns, centred vertically in a cell with a
     * 20-pixel height hint to leave space around the line.
     */
    private static void createDivider(Composite comp, int colSpan) {
        Label label = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData gd = new GridData();
        gd.horizontalSpan = colSpan;
        gd.horizontalAlignment = GridData.FILL;
        gd.heightHint = 20;
        gd.verticalAlignment = GridData.CENTER;
        label.setLayoutData(gd);
    }

}
