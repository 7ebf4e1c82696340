/*
 * Checks whether the signing provider and its certificate store are registered and, if the user
 * agrees, sets them up. checkInstallation asks the native registry check first. It then copies any
 * listed file missing from the native system directory out of the plugin's lib directory, and
 * launches the installer executable. Both directories are read into fields when the object is
 * built, so the native library must already be loaded by then; the static block ensures this.
 */
package com.ibm.bluez.jcop.eclipse.signlite.internal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class CSPInstaller {
    
    static {
        // Runs once at class initialization, before any instance field initializer, so
        // getSystemDir can be called when sysPath is set.
        System.loadLibrary("sysdir");
    }
    
    /**
     * Each file is copied only when absent from the system directory; files already there are not
     * overwritten.
     */
    private static final String [] FILES = {
        "SignLiteCsp.dll",
        "signlite.dll",
        "signlite.sig",
    };
    
    private IPath sysPath = new Path(getSystemDir());
    private IPath libPath = SignLiteDemo.getLibPath();

    /**
     * There are two cases. If the provider key is missing, the files are copied and the installer
     * is run. If only the store key is missing, just the installer is run. Declining either
     * question returns with nothing changed.
     */
    public void checkInstallation(Shell shell) {
        if (!isCSPInstalled()) {
            boolean confirmed = MessageDialog.openQuestion(shell, SignLiteDemo.getLabel(),
                           SignLiteDemo.getString("cspinstaller.cspNotInstalled"));
            if (!confirmed) {
                return;
            }
            installCSP();
            runExe();
        } else if (!isCertStoreRegistered()) {
            boolean confirmed = MessageDialog.openQuestion(shell, SignLiteDemo.getLabel(),
                           SignLiteDemo.getString("cspinstaller.storeNotRegistered"));
            if (!confirmed) {
                return;
            }
            runExe();
        }
    }
    
    private void runExe() {
        try {
            // exec starts the process without waiting for it, so checkInstallation can return
            // while the installer is still running.
            Runtime.getRuntime().exec(new String[] { libPath.append("InstallSignLiteCsp.exe").toOSString() });
        } catch (IOException e) {
            SignLiteDemo.log(e);
        }
    }

    private void installCSP() {
        for (int i = 0; i < FILES.length; i++) {
            if (!isFileInstalled(FILES[i])) {
                copy(FILES[i]);
            }
        }
    }
    
    private boolean isCertStoreRegistered() {
        String subkey = "HKCU\\Software\\Microsoft\\SystemCertificates\\My\\PhysicalStores\\SignLite";
        return doesRegKeyExist(subkey);
    }

    private boolean isCSPInstalled() {
        String subkey = "HKLM\\SOFTWARE\\Microsoft\\Cryptography\\Defaults\\Provider\\BlueZ SignLite Cryptographic Provider";
        return doesRegKeyExist(subkey);
    }
    
    /**
     * Streams the file through a 2048-byte buffer. A read or write failure is logged, not thrown.
     * Each stream is closed in its own try, so one failing close does not skip the other.
     */
    private void copy(String file) {
        FileInputStream  in = null;
        FileOutputStream out = null;
        
        try {
            in  = new FileInputStream(libPath.append(file).toFile());
            out = new FileOutputStream(sysPath.append(file).toFile());
            
            byte [] buf = new byte [2048];
            int r;
            
            while ((r = in.read(buf)) != -1) {
                out.write(buf, 0, r);
            }
        } 
        catch (IOException e) {
            SignLiteDemo.log(e);
        }
        finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { SignLiteDemo.log(e); }
            }
            if (out != null) {
                try { out.close(); } catch (IOException e) { SignLiteDemo.log(e); }
            }
        }
    }

    private boolean isFileInstalled(String name) {
        return sysPath.append(name).toFile().exists();
    }

    public static native String getSystemDir();
    public static native boolean doesRegKeyExist(String subkey);
}
