/*
 * A one-page wizard collects a numeric PIN. On Finish it first checks the provider installation.
 * It then runs six steps on the UI thread: open a terminal, authenticate to the card manager with
 * a fixed key, delete any previous applet instance, load the package from the plugin's lib
 * directory, install and select the applet, and personalize it with the PIN. Each step reports one
 * unit to the progress monitor. Failures in the steps that must succeed become InitException,
 * which performFinish unwraps into an error dialog. The terminal is closed on success and before
 * every InitException thrown after it opens.
 */
package com.ibm.bluez.jcop.eclipse.signlite.internal;

import com.ibm.jc.CapFile;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCApplet;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;
import com.ibm.jc.OPKey;
import com.ibm.jc.tools.pkcs15;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard that installs the PKCS#15 applet on the card and personalizes it
 * with the PIN entered by the user.
 */

public class InitializationWizard extends Wizard implements INewWizard {
    
    // card manager key (the default key of the targets and the simulated card)
    private static final byte [] CM_KEY = {
        0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
    };
    
    /**
     * Used as the instance AID deleted beforehand, as both instance and application AID on
     * install, and to select the new applet.
     */
    private static final byte [] INST_AID = {
        (byte) 0xA0, 0x00, 0x00, 0x00, 0x63, 0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35,
    };
    
    /**
     * Passed whole as the install data of the installation step.
     */
    private static final byte [] INST_DATA = {
        (byte) 0xC9, 0x1A, 0x02, 0x11, 0x14, 0x18, 0x00, 0x00, (byte) 0xC8, 0x00, 
        (byte) 0xC8, 0x00, (byte) 0xC8, 0x00, (byte) 0x8C, 0x00, (byte) 0xC8, 0x00, 
        0x32, 0x00, 0x32, 0x00, 0x64, 0x03, 0x03, 0x0A, 0x00, 0x01,
    };
    
    /**
     * Used both to announce the load and as the package from which the instance is installed.
     */
    private static final byte [] PKG_AID = {
        (byte) 0xA0, 0x00, 0x00, 0x00, 0x63,
    };
    
    
    /**
     * Created in init and read by doPerformFinish for the PIN, so init must run before Finish.
     */
    private Page1 page1;

    public InitializationWizard() {
    }
    
    /**
     * Adding the page to the wizard.
     */

    public void init(IWorkbench workbench, IStructuredSelection selection) {
        setWindowTitle(SignLiteDemo.getString("wizards.initialization.title")); //NON-NLS-1
        page1 = new Page1();
        addPage(page1);
    }

    /**
     * This method is called when 'Finish' button is pressed in
     * the wizard. We will create an operation and run it
     * using wizard as execution context.
     */
    public boolean performFinish() {
        // Runs before the progress dialog and independently of it. Declining the installer
        // questions does not stop the card initialization below.
        new CSPInstaller().checkInstallation(getShell());
        
        try {
            // fork false runs the operation on the UI thread, and cancelable false gives no cancel
            // option. The 6 total units match the six worked(1) calls in doPerformFinish.
            new ProgressMonitorDialog(getShell())
                .run(false, false, new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(SignLiteDemo.getString("initwizard.initCspToken"), 6);
                    try {
                        doPerformFinish(monitor);
                    } catch (InitException ie) {
                        // Wrapped because run may only throw InvocationTargetException or
                        // InterruptedException; the catch below unwraps it again.
                        throw new InvocationTargetException(ie);
                    } finally {
                        monitor.done();
                    }
                }
            });
        } catch (InvocationTargetException e) {
            // An InitException supplies the message and status for the error dialog. Any other
            // cause, such as a runtime exception, is only logged. Either way, returning false
            // leaves the wizard open.
            if (e.getTargetException() instanceof InitException) {
                InitException ie = (InitException) e.getTargetException();
                ErrorDialog.openError(getShell(), null, ie.getMessage(), ie.getStatus());
            } else {
                SignLiteDemo.log(e.getTargetException());
            }
            return false;
        } catch (InterruptedException e) {
        }
        MessageDialog.openInformation(getShell(), getWindowTitle(), SignLiteDemo.getString("initwizard.personaCompleted"));
        return true;
    }

    private void doPerformFinish(IProgressMonitor monitor) throws InitException {
        JCTerminal term;
        
        monitor.subTask(SignLiteDemo.getString("initwizard.openingTerminal"));
        try {
            term = JCTerminal.getInstance(null, null);
        } catch (Exception e) {
            throw new InitException(SignLiteDemo.getString("initwizard.errorOpeningTerminal"), SignLiteDemo.newStatus(e));
        }
        term.open();
        monitor.worked(1);
        
        monitor.subTask(SignLiteDemo.getString("initwizard.connectingCm"));
        JCard card;
        CardManager cm;
        try {
            // Every failure after term.open closes the terminal before throwing; on success it is
            // closed after personalization.
            card = new JCard(term, null, 0);
            cm = new CardManager(card, CardManager.daid);
            cm.select();
            // The same key value is set under indices 1, 2 and 3 before initializeUpdate and
            // externalAuthenticate open the authenticated session used by the delete, load and
            // install commands.
            cm.setKey(new OPKey(0xff, 1, 0x81, CM_KEY));
            cm.setKey(new OPKey(0xff, 2, 0x81, CM_KEY));
            cm.setKey(new OPKey(0xff, 3, 0x81, CM_KEY));
            cm.initializeUpdate(0, 0);
            cm.externalAuthenticate(0);
        } catch (Exception e) {
            term.close();
            throw new InitException(SignLiteDemo.getString("initwizard.errorConnectingCm"), SignLiteDemo.newStatus(e));
        }
        monitor.worked(1);

        monitor.subTask(SignLiteDemo.getString("initwizard.deletingInstance"));
        try {
            // A failure here, for example when no earlier instance exists, is ignored and the run
            // continues to the upload.
            cm.delete(INST_AID, 0, INST_AID.length, true);
        } catch (Exception ignore) {
        }
        monitor.worked(1);
        
        monitor.subTask(SignLiteDemo.getString("initwizard.uploadingPkg"));
        IPath fileName = SignLiteDemo.getLibPath().append("pkcs15").addFileExtension("cap"); //NON-NLS-1
        try {
            // Failures in reading or loading the cap file are ignored as well. The install step
            // below is the next one whose failure ends the run.
            CapFile capFile = new CapFile(fileName.toOSString(), null);
            cm.installForLoad(PKG_AID, 0, PKG_AID.length, null, 0, 0, null, 0, null, 0, 0, null, 0);
            cm.load(capFile, null, 1, null, 0xff);
        } catch (Exception ignore) {
        }
        monitor.worked(1);
        
        monitor.subTask(SignLiteDemo.getString("initwizard.installing"));
        JCApplet applet;
        try {
            cm.installForInstallAndMakeSelectable(
                    PKG_AID, 0, PKG_AID.length,
                    INST_AID, 0, INST_AID.length, INST_AID, 0, INST_AID.length,
                    0, INST_DATA, 0, INST_DATA.length, null, 0);
            // Built on the same card object and selected, so the personalization below addresses
            // the new instance.
            applet = new JCApplet(card, INST_AID);
            applet.select();
        } catch (Exception e) {
            term.close();
            throw new InitException(SignLiteDemo.getString("initwizard.errorInstalling"), SignLiteDemo.newStatus(e));
        }
        monitor.worked(1);
        
        monitor.subTask(SignLiteDemo.getString("initwizard.personalizing"));
        try {
            // Only the first PIN field is read. Finish is enabled only once check has completed
            // the page, which requires both fields to match.
            new pkcs15(applet).demoInitialize(page1.getPin());
            term.close();
        } catch (Exception e) {
            term.close();
            throw new InitException(SignLiteDemo.getString("initwizard.errorInitializing"), SignLiteDemo.newStatus(e));
        }
        monitor.worked(1);
    }
    
    /**
     * A page with two masked PIN fields. Every edit in either field re-runs check, which sets the
     * error message and the completion state.
     */
    static class Page1 extends WizardPage {
        
        private Text txtPIN;
        private Text txtPIN2;

        public Page1() {
            super("page1", SignLiteDemo.getString("wizards.initialization.page1.title"), null);
        }

        /**
         * @see IDialogPage#createControl(Composite)
         */
        public void createControl(Composite parent) {
            Composite co = new Composite(parent, SWT.NONE);
            GridLayout ly = new GridLayout(1, false);
            co.setLayout(ly);
            
            Label lbl = new Label(co, SWT.NONE);
            lbl.setText(SignLiteDemo.getString("wizards.initialization.page1.pin"));
            lbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            
            txtPIN = new Text(co, SWT.SINGLE | SWT.BORDER);
            txtPIN.setEchoChar('*');
            txtPIN.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            txtPIN.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    check();
                }
            });
            
            lbl = new Label(co, SWT.NONE);
            lbl.setText(SignLiteDemo.getString("wizards.initialization.page1.pin2"));
            lbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            
            txtPIN2 = new Text(co, SWT.SINGLE | SWT.BORDER);
            txtPIN2.setEchoChar('*');
            txtPIN2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            txtPIN2.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    check();
                }
            });
            
            // Called once after both fields exist, so the page starts incomplete with no error
            // shown.
            check();
            
            setControl(co);
        }

        public String getPin() {
            return txtPIN.getText();
        }
        
        /**
         * Rules are tested in order. An empty first field gives no message. A length outside 4 to
         * 16 gives a message, then any non-digit does. An empty second field gives no message, and
         * a differing one gives a mismatch message. For example, "123" fails on length and "12a4"
         * on digits, while "1234" typed twice completes the page.
         */
        final void check() {
            char [] s;
            
            String pin1 = txtPIN.getText();
            s = pin1.toCharArray();
            
            if (s.length == 0) {
                setErrorMessage(null);
                setPageComplete(false);
                return;
            }
                
            if (s.length < 4 || s.length > 16) {
                setErrorMessage(SignLiteDemo.getString("initwizard.errorPinLength"));
                setPageComplete(false);
                return;
            }
            
            for (int i = 0; i < s.length; i++) {
                if (s[i] < '0' || s[i] > '9') {
                    setErrorMessage(SignLiteDemo.getString("initwizard.errorPinNumeric"));
                    setPageComplete(false);
                    return;
                }
            }
            
            String pin2 = txtPIN2.getText();
            if (pin2.length() == 0) {
                setErrorMessage(null);
                setPageComplete(false);
                return;
            }
            if (!pin1.equals(pin2)) {
                setErrorMessage(SignLiteDemo.getString("initwizard.errorPinMismatch"));
                setPageComplete(false);
                return;
            }
            
            setErrorMessage(null);
            setPageComplete(true);
        }
    }
    
        /**
         * Pairs the user-facing message with the status built from the underlying exception, which
         * performFinish passes to ErrorDialog.
         */
        private static class InitException extends Exception {
        IStatus status;
        public InitException(String message, IStatus status) {
            super(message);
            this.status = status;
        }
        public IStatus getStatus() {
            return status;
        }
    }
}
