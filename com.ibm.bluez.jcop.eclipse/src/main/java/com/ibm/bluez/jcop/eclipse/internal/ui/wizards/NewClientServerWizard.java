/*
 * Generates a Java Card server and client applet pair from a one-page wizard. Page1 collects nine
 * values (package names, AIDs and class names for a server applet, its shareable interface and a
 * client applet), checks each field as it changes, and enables Finish only while no field reports
 * an error. On finish, performFinish reads three ClassDescr records from the page in a fixed order
 * (server, interface, client). addContents then fills each record's sourceCode with generated
 * source text, and the records go to an AbstractProjectGenerator registered with the parent
 * wizard. The generated client finds the server by its applet AID and calls serviceMethod through
 * the shareable interface.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.StatusInfo;
import com.ibm.bluez.jcop.eclipse.internal.ui.TextAID;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.AbstractProjectGenerator.ClassDescr;

import java.io.StringWriter;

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

public class NewClientServerWizard extends AbstractProjectWizard {
	
	/**
	 * The only page of the wizard. It is created in the constructor and read again in
	 * performFinish.
	 */
	private Page1 page1;
	
	/**
	 * Takes the title from the plugin's string resources and adds the single page.
	 */
	public NewClientServerWizard() {
		super.setWindowTitle(JCPlugin.getString("ui.NewClientServerWizard.name")); //$NON-NLS-1$
		page1 = new Page1();
		super.addPage(page1);
	}
	
	/**
	 * The descriptors get their source text before the generator is built from them, so the
	 * generator receives finished sourceCode. Always returns true, which lets the wizard close.
	 */
	public boolean performFinish() {
		ClassDescr[] cds = page1.getClassDescrs();
		addContents(cds);
		super.parent.registerCodeGen(new AbstractProjectGenerator(cds));
		return true;
	}

	/**
	 * Expects at least three entries, in the order getClassDescrs produces: server applet,
	 * shareable interface, client applet. Fewer entries throw ArrayIndexOutOfBoundsException.
	 * Package and class names are spliced into the text as typed, without escaping. Each of the
	 * three sources uses its own StringWriter.
	 */
	private static void addContents(ClassDescr[] cds) {
		StringWriter sw = new StringWriter();
		ClassDescr sd = cds[0];
		ClassDescr id = cds[1];
		ClassDescr cd = cds[2];
		
		sw.write("/*\n");
		sw.write(" * Server Applet " + sd.fClassName + "\n");
		sw.write(" */\n");
		sw.write("package " + sd.fPkgName + ";\n");
		sw.write("\n");
		sw.write("import javacard.framework.AID;\n");
		sw.write("import javacard.framework.APDU;\n");
		sw.write("import javacard.framework.Applet;\n");
		sw.write("import javacard.framework.ISO7816;\n");
		sw.write("import javacard.framework.ISOException;\n");
		sw.write("import javacard.framework.Shareable;\n");
		sw.write("\n");
		
		sw.write("/**\n");
		sw.write(" * Server Applet implements the Shareable service and exports it to the\n");
		sw.write(" * Client Applet.\n");
		sw.write(" */\n");
		// The server class implements the generated interface, which is why
		// getShareableInterfaceObject below can return this.
		sw.write("public class " + sd.fClassName + " extends Applet implements " + id.fClassName + " {\n");
		sw.write("\n");

		// The generated install calls register() with no arguments, so the install parameters are
		// ignored, unlike in the client's install.
		sw.write("	public static void install(byte[] bArray, short bOffset, byte bLength) {\n");
		sw.write("		(new " + sd.fClassName + "()).register();\n");
		sw.write("	}\n");
		sw.write("\n");

		sw.write("	public void process(APDU apdu) {\n");
		sw.write("		byte[] b = apdu.getBuffer();\n");
		sw.write("\n");
		sw.write("		if (selectingApplet()) {\n");
		sw.write("			return;\n");
		sw.write("		}\n");
		sw.write("\n");
		// The generated switch has only an empty default, so control always falls out of it to the
		// throw. Every non-select command answers SW_INS_NOT_SUPPORTED until cases that return are
		// added.
		sw.write("		switch (b[ISO7816.OFFSET_INS]) {\n");
		sw.write("			/**\n");
		sw.write("			 * insert commands understood by server here\n");
		sw.write("			 */\n");
		sw.write("			default :\n");
		sw.write("				;\n");
		sw.write("		}\n");
		sw.write("\n");
		sw.write("		ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);\n");
		sw.write("\n");
		sw.write("	}\n");
		sw.write("\n");

		// The generated method hands the same object to every requester and ignores both the
		// client AID and the parameter byte.
		sw.write("	public Shareable getShareableInterfaceObject(AID client, byte para) {\n");
		sw.write("		return this;\n");
		sw.write("	}\n");
		sw.write("\n");
		// The service echoes its argument, so the client sends back the same two bytes it
		// received.
		sw.write("	public short serviceMethod(short para) {\n");
		sw.write("		return para;\n");
		sw.write("	}\n");
		sw.write("}\n");
		
		cds[0].sourceCode = sw.toString();
		
		// server interface
		sw = new StringWriter();
		// The interface is written into the interface descriptor's package name, which
		// getClassDescrs sets to the server package.
		sw.write("/*\n");
		sw.write(" * Server Service Interface " + id.fClassName + "\n");
		sw.write(" */\n");
		sw.write("package " + id.fPkgName + ";\n");
		sw.write("\n");
		sw.write("import javacard.framework.Shareable;\n");
		sw.write("\n");
		sw.write("/**\n");
		sw.write(" * The interface exported by the Server Applet to the Client Applet\n");
		sw.write(" */\n");
		sw.write("public interface " + id.fClassName + " extends Shareable {\n");
		// This signature must match the serviceMethod the server class writes, because the server
		// declares that it implements this interface.
		sw.write("	public short serviceMethod(short para);\n");
		sw.write("}\n");
		sw.write("\n");
		cds[1].sourceCode = sw.toString();

		// client class
		sw = new StringWriter();
		sw.write("package " + cd.fPkgName + ";\n");
		sw.write("\n");
		sw.write("import javacard.framework.AID;\n");
		sw.write("import javacard.framework.APDU;\n");
		sw.write("import javacard.framework.Applet;\n");
		sw.write("import javacard.framework.ISO7816;\n");
		sw.write("import javacard.framework.JCSystem;\n");
		sw.write("import javacard.framework.Util;\n");
		// The interface is imported from sd.fPkgName, not id.fPkgName. The two agree because
		// getClassDescrs gives the interface the server package name.
		sw.write("import " + sd.fPkgName + '.' + id.fClassName + ";\n");
		sw.write("\n");


		sw.write("/**\n");
		sw.write(" * The client applet connects to the server applet and calls\n");
		sw.write(" * its service method.\n");
		sw.write(" */\n");
		sw.write("public class " + cd.fClassName + " extends Applet {\n");
		sw.write("	AID serverAid;\n");
		sw.write("\n");

		sw.write("	public static void install(byte[] b, short off, byte len) {\n");
		// The generated install reads the first length-prefixed field of the install data: b[off]
		// is the AID length and the AID bytes start at off + 1. For example, a length byte 5
		// followed by five bytes registers under those five bytes.
		sw.write("		new " + cd.fClassName + "().register(b, (short) (off + 1), b[off]);\n");
		sw.write("	}\n");
		sw.write("\n");

		sw.write("	public void process(APDU apdu) {\n");
		sw.write("		byte[] b = apdu.getBuffer();\n");
		sw.write("\n");
		sw.write("		if (selectingApplet()) {\n");
		sw.write("			return;\n");
		sw.write("		}\n");
		sw.write("\n");
		sw.write("		switch (b[ISO7816.OFFSET_INS]) {\n");
		sw.write("			default :\n");
		sw.write("				//	get argument for server from apdu buffer\n");
		// The argument is copied into a local before the AID bytes below overwrite the buffer from
		// offset 0. Any AID longer than five bytes reaches OFFSET_CDATA (5), so reading the
		// argument after the stores would return AID bytes instead.
		sw.write("				apdu.setIncomingAndReceive();\n");
		sw.write("				short para = Util.getShort(b, ISO7816.OFFSET_CDATA);\n");

		sw.write("\n");
		sw.write("				// the server is lookedup and called on each incoming APDU\n");
		// The client looks up the server by the server applet AID (its instance's, as the server
		// registers under it); each byte is emitted as a literal store into the APDU buffer, e.g. a
		// byte 0xA0 becomes "b[0] = (byte) 0xa0;". Masking with 0xff keeps negative bytes from
		// printing as ffffffa0.
		byte[] ba = sd.fClassAid.getBytes();
		for (int i = 0; i < ba.length; i++) {
			// toHexString does not pad, so a byte 0x05 is written as 0x5, which is still a valid
			// literal.
			sw.write("				b[" + i + "] = (byte) 0x" + Integer.toHexString(ba[i] & 0xff) + ";\n");
		}
		sw.write("\n");
		// The length is emitted from the same array the loop walked, so lookupAID reads exactly
		// the bytes just stored.
		sw.write("				AID serverAid = JCSystem.lookupAID(b, (short) 0, (byte) " + ba.length + ");\n");
		// The shareable object is requested with parameter 0, which the generated server ignores.
		sw.write("				" + id.fClassName + " soi = (" + id.fClassName + ") JCSystem.getAppletShareableInterfaceObject(serverAid, (byte) 0);\n");
		sw.write("				short ret = soi.serviceMethod(para);\n");
		sw.write("\n");
		// The result overwrites the start of the buffer, and exactly two bytes are sent, matching
		// the short written by setShort.
		sw.write("				Util.setShort(b, (short) 0, ret);\n");
		sw.write("				apdu.setOutgoingAndSend((short) 0, (short) 2);\n");
		sw.write("				return;\n");
		sw.write("		}\n");
		sw.write("	}\n");
		sw.write("\n");
		sw.write("}\n");
		sw.write("\n");
		
		cds[2].sourceCode = sw.toString();
	}

	/**
	 * Each of the nine inputs has a StatusInfo that holds its latest check result. Any edit
	 * re-checks only that field, then combines all nine into the page message and completion
	 * state.
	 */
	static class Page1 extends WizardPage {

		public static final String PAGE_ID = "ui.NewClientServerWizard.Page1"; //$NON-NLS-1$
		Text txtServerPackageName;
		TextAID txtServerPackageAid;
		Text txtServerAppletName;
		TextAID txtServerAppletAid;
		Text txtShareableInterfaceName;
		Text txtClientPackageName;
		TextAID txtClientPackageAid;
		Text txtClientAppletName;
		TextAID txtClientAppletAid;
		StatusInfo fStatServerPackageName;
		StatusInfo fStatServerPackageAid;
		StatusInfo fStatServerAppletName;
		StatusInfo fStatServerAppletAid;
		StatusInfo fStatShareableInterfaceName;
		StatusInfo fStatClientPackageName;
		StatusInfo fStatClientPackageAid;
		StatusInfo fStatClientAppletName;
		StatusInfo fStatClientAppletAid;
		
		/**
		 * The statuses are created here, before createControl, so updateStatus can read all nine
		 * even while the controls are still being built.
		 */
		public Page1() {
			super(PAGE_ID);
			setTitle(JCPlugin.getString("ui.NewClientServerWizard.Page1.title")); //$NON-NLS-1$
			setDescription(JCPlugin.getString("ui.NewClientServerWizard.Page1.desc")); //$NON-NLS-1$
			fStatServerPackageName = new StatusInfo();
			fStatServerPackageAid = new StatusInfo();
			fStatServerAppletName = new StatusInfo();
			fStatServerAppletAid = new StatusInfo();
			fStatShareableInterfaceName = new StatusInfo();
			fStatClientPackageName = new StatusInfo();
			fStatClientPackageAid = new StatusInfo();
			fStatClientAppletName = new StatusInfo();
			fStatClientAppletAid = new StatusInfo();
		}
		
		/**
		 * Lays out a two-column grid. Section titles and the separator span both columns, and each
		 * input row is a label followed by a field that takes the spare width. Each listener is
		 * attached before the field's default is set, so the default is checked by the same path
		 * as user input.
		 */
		public void createControl(Composite parent) {
			Composite co = new Composite(parent, SWT.NONE);
			GridLayout ly = new GridLayout(2, false);
			co.setLayout(ly);

			Label lbl = new Label(co, SWT.NONE);
			lbl.setText("Server Specification");
			GridData gd = new GridData();
			gd.horizontalSpan = 2;
			gd.horizontalAlignment = GridData.FILL;
			gd.heightHint = 20;
			gd.verticalAlignment = GridData.CENTER;
			lbl.setLayoutData(gd);
			
			// server package
			lbl = new Label(co, SWT.NONE);
			lbl.setText(JCPlugin.getString("ui.common.Package")); //$NON-NLS-1$
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			lbl.setLayoutData(gd);
			
			txtServerPackageName = new Text(co, SWT.BORDER | SWT.SINGLE);
			txtServerPackageName.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					checkPackageName(txtServerPackageName, fStatServerPackageName);
					updateStatus();
				}
			});
			// SWT raises a modify event on setText, so this default is checked at once.
			// updateStatus at this point reads only the StatusInfo objects, which already exist.
			txtServerPackageName.setText("server");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			txtServerPackageName.setLayoutData(gd);

			// server package AID
			lbl = new Label(co, SWT.NONE);
			lbl.setText(JCPlugin.getString("ui.common.PackageAid")); //$NON-NLS-1$
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			lbl.setLayoutData(gd);
			
			txtServerPackageAid = new TextAID(co);
			txtServerPackageAid.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					checkAid(txtServerPackageAid, fStatServerPackageAid);
					updateStatus();
				}
			});
			// Whether this call raises the listener depends on TextAID. The verify call at the end
			// re-checks every field either way.
			txtServerPackageAid.setUnformattedText("|server");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			txtServerPackageAid.setLayoutData(gd);
			
			// server applet
			lbl = new Label(co, SWT.NONE);
			lbl.setText(JCPlugin.getString("ui.common.Applet")); //$NON-NLS-1$
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			lbl.setLayoutData(gd);
			
			txtServerAppletName = new Text(co, SWT.BORDER | SWT.SINGLE);
			txtServerAppletName.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					checkClassName(txtServerAppletName, fStatServerAppletName);
					updateStatus();
				}
			});
			txtServerAppletName.setText("ServerApplet");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			txtServerAppletName.setLayoutData(gd);
			
			// server applet AID
			lbl = new Label(co, SWT.NONE);
			lbl.setText(JCPlugin.getString("ui.common.AppletAid")); //$NON-NLS-1$
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			lbl.setLayoutData(gd);
			
			txtServerAppletAid = new TextAID(co);
			txtServerAppletAid.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					checkAid(txtServerAppletAid, fStatServerAppletAid);
					updateStatus();
				}
			});
			txtServerAppletAid.setUnformattedText("|server");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			txtServerAppletAid.setLayoutData(gd);

			// server shareable interface
			lbl = new Label(co, SWT.NONE);
			lbl.setText(JCPlugin.getString("ui.common.Shareable")); //$NON-NLS-1$
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			lbl.setLayoutData(gd);
			
			txtShareableInterfaceName = new Text(co, SWT.BORDER | SWT.SINGLE);
			txtShareableInterfaceName.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					checkClassName(txtShareableInterfaceName, fStatShareableInterfaceName);
					updateStatus();
				}
			});
			txtShareableInterfaceName.setText("ServerInterface");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			txtShareableInterfaceName.setLayoutData(gd);
			
			// Separator
			lbl = new Label(co, SWT.SEPARATOR | SWT.HORIZONTAL);
			gd = new GridData();
			gd.horizontalSpan = 2;
			gd.horizontalAlignment = GridData.FILL;
			gd.heightHint = 20;
			gd.verticalAlignment = GridData.CENTER;
			lbl.setLayoutData(gd);
			
			// client specification
			lbl = new Label(co, SWT.NONE);
			lbl.setText("Client Specification");
			gd = new GridData();
			gd.horizontalSpan = 2;
			gd.horizontalAlignment = GridData.FILL;
			gd.heightHint = 20;
			gd.verticalAlignment = GridData.CENTER;
			lbl.setLayoutData(gd);
			
			// client package
			lbl = new Label(co, SWT.NONE);
			lbl.setText(JCPlugin.getString("ui.common.Package")); //$NON-NLS-1$
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			lbl.setLayoutData(gd);
			
			txtClientPackageName = new Text(co, SWT.BORDER | SWT.SINGLE);
			txtClientPackageName.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					checkPackageName(txtClientPackageName, fStatClientPackageName);
					updateStatus();
				}
			});
			txtClientPackageName.setText("client");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			txtClientPackageName.setLayoutData(gd);

			// client package AID
			lbl = new Label(co, SWT.NONE);
			lbl.setText(JCPlugin.getString("ui.common.PackageAid")); //$NON-NLS-1$
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			lbl.setLayoutData(gd);
			
			txtClientPackageAid = new TextAID(co);
			txtClientPackageAid.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					checkAid(txtClientPackageAid, fStatClientPackageAid);
					updateStatus();
				}
			});
			txtClientPackageAid.setUnformattedText("|client");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			txtClientPackageAid.setLayoutData(gd);
			
			// client applet
			lbl = new Label(co, SWT.NONE);
			lbl.setText(JCPlugin.getString("ui.common.Applet")); //$NON-NLS-1$
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			lbl.setLayoutData(gd);
			
			txtClientAppletName = new Text(co, SWT.BORDER | SWT.SINGLE);
			txtClientAppletName.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					checkClassName(txtClientAppletName, fStatClientAppletName);
					updateStatus();
				}
			});
			txtClientAppletName.setText("ClientApplet");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			txtClientAppletName.setLayoutData(gd);
			
			// client applet AID
			lbl = new Label(co, SWT.NONE);
			lbl.setText(JCPlugin.getString("ui.common.AppletAid")); //$NON-NLS-1$
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			lbl.setLayoutData(gd);
			
			txtClientAppletAid = new TextAID(co);
			txtClientAppletAid.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					checkAid(txtClientAppletAid, fStatClientAppletAid);
					updateStatus();
				}
			});
			txtClientAppletAid.setUnformattedText("|client");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			txtClientAppletAid.setLayoutData(gd);

			// verify checks all nine fields once more after they all exist. As a result, the
			// initial message and Finish state reflect every default before the composite is
			// handed over by setControl.
			verify();
			setControl(co);
		}

		/**
		 * Called after any single change, so the page state reflects every field, not only the
		 * edited one.
		 */
		final void updateStatus() {
			updateStatus(new IStatus[] {
					fStatServerPackageName,
					fStatServerPackageAid,
					fStatServerAppletName,
					fStatServerAppletAid,
					fStatShareableInterfaceName,
					fStatClientPackageName,
					fStatClientPackageAid,
					fStatClientAppletName,
					fStatClientAppletAid
				});
		}

		/**
		 * Two separate reductions are used. s1 decides completeness, so Finish stays disabled
		 * while any status matches ERROR. s2 supplies the message text and its type.
		 */
		private void updateStatus(IStatus[] status) {
			IStatus s1 = StatusInfo.getMostSevere(status);
			IStatus s2 = StatusInfo.getMostSevereNonNull(status);

			setPageComplete(!s1.matches(IStatus.ERROR));
			setMessage(s2.getMessage(), severityToType(s2.getSeverity()));
		}
		
		private void verify() {
			checkPackageName(txtServerPackageName, fStatServerPackageName);
			checkAid(txtServerPackageAid, fStatServerPackageAid);
			checkClassName(txtServerAppletName, fStatServerAppletName);
			checkAid(txtServerAppletAid, fStatServerAppletAid);
			checkClassName(txtShareableInterfaceName, fStatShareableInterfaceName);
			checkPackageName(txtClientPackageName, fStatClientPackageName);
			checkAid(txtClientPackageAid, fStatClientPackageAid);
			checkClassName(txtClientAppletName, fStatClientAppletName);
			checkAid(txtClientAppletAid, fStatClientAppletAid);
			updateStatus();
		}

		/**
		 * Maps Eclipse status severities to page message types. OK, CANCEL and any other value map
		 * to NONE.
		 */
		private int severityToType(int severity) {
			switch (severity) {
				case IStatus.INFO :
					return WizardPage.INFORMATION;
				case IStatus.WARNING :
					return WizardPage.WARNING;
				case IStatus.ERROR :
					return WizardPage.ERROR;
				default :
					return WizardPage.NONE;
			}
		}

		/**
		 * Must run after createControl, since the text fields are created there. Values are read
		 * as they stand, without re-checking. The array order is fixed because addContents indexes
		 * by it. The interface reuses the server package name and package AID and gets a null
		 * class AID. Of the class AIDs, addContents reads only the server's, cds[0].
		 */
		public ClassDescr[] getClassDescrs() {
			ClassDescr[] cds = new ClassDescr[3];
			cds[0] = new ClassDescr(
				txtServerPackageName.getText(),
				txtServerPackageAid.getAID(),
				txtServerAppletName.getText(),
				txtServerAppletAid.getAID()
			);
			cds[1] = new ClassDescr(
				txtServerPackageName.getText(),
				txtServerPackageAid.getAID(),
				txtShareableInterfaceName.getText(),
				null
			);
			cds[2] = new ClassDescr(
				txtClientPackageName.getText(),
				txtClientPackageAid.getAID(),
				txtClientAppletName.getText(),
				txtClientAppletAid.getAID()
			);
			return cds;
		}
	}
}
