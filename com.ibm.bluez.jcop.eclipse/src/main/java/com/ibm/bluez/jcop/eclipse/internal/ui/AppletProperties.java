/*
 * An SWT composite that edits one applet's stored settings: applet AID, instance AID and install
 * data, plus six hex-coded option fields when the applet is a SIM applet. createControls loads
 * current values from the plugin's AID manager into the widgets, and verify turns every field into
 * a status entry in fStatus. A shared modify listener re-runs verify and then calls the parent
 * dialog's updateStatus on each edit, and the dialog reads the entries through getStatus. save
 * writes the field contents back to the manager. strToHex parses hex input and the two toHex
 * methods format stored numbers for display.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.IParentDialog;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;

import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AppletProperties extends Composite
{
	/**
	 * Resource keys for the SIM field labels, also reused to name the field in "invalid" messages
	 * from verify.
	 */
	private static final String SIM_ACCESS_DOMAIN = "ui.sim.AccessDomain";
	private static final String SIM_PRIORITY_LEVEL = "ui.sim.PriorityLevel";
	private static final String SIM_MAX_NO_TIMERS = "ui.sim.MaxNoTimers";
	private static final String SIM_MAX_MENU_ENTRY_LEN = "ui.sim.MaxMenuEntryLen";
	private static final String SIM_MAX_NO_MENU_ENTRIES = "ui.sim.MaxNoMenuEntries";
	private static final String SIM_MENU_ENTRY_POS_ID = "ui.sim.MenuEntryPosId";

	private IType fApplet;

	/**
	 * AID stored when the composite was built, so verify does not report the applet's own
	 * unchanged AID as a duplicate.
	 */
	private IAID fOldAid;

	/**
	 * Only the values of these maps are consulted, through containsValue in verify.
	 */
	private Map fOldAppAids;
	private Map fOldPkgAids;

	private TextAID fTxtAppAid;
	private TextAID fTxtInstAid;
	private Text fTxtInstData;

	private Text fTxtSimAccessDomain;
	private Text fTxtSimPriorityLevel;
	private Text fTxtSimMaxTimers;
	private Text fTxtSimMaxMELength;
	private Text fTxtSimMaxMENum;
	private Text fTxtSimMEPosId;

	private IParentDialog fParent;

	/**
	 * When false the six SIM text fields stay null, so every use of them is guarded by this flag.
	 */
	private boolean fIsSim;

	/**
	 * Slot layout: 0 applet AID, 1 instance AID, 2 install data, then 3 to 8 for access domain,
	 * priority level, timer count, menu entry length, menu entry count and menu entry
	 * position/identifier pairs.
	 */
	private StatusInfo[] fStatus;

	public AppletProperties(Composite parent, IType applet, Map oldAppAids, Map oldPkgAids, IParentDialog pdialog)
	{
		super(parent, SWT.NONE);
		fApplet = applet;
		fOldAppAids = oldAppAids;
		fOldPkgAids = oldPkgAids;		
		fParent = pdialog;
		// Controls must exist before verify reads them, and updateStatus then lets the dialog pick
		// up the initial statuses.
		createControls(this);
		verify();
		fParent.updateStatus(null);
	}

	private void createControls(Composite parent)
	{
		setLayout(new GridLayout(1, false));

		String app = fApplet.getFullyQualifiedName();
		IProject project = fApplet.getJavaProject().getProject();
		// Current stored values, used to fill the fields; a null applet or instance AID is shown
		// as an empty field.
		IAID appAid = JCPlugin.getInstance().getAidManager().getAppletAID(project, app);
		String instAid =  JCPlugin.getInstance().getAidManager().getInstanceAID(project, app);
		String instData =  JCPlugin.getInstance().getAidManager().getInstallData(project, app);
		fOldAid = appAid;
		
		Group grp = new Group(parent, SWT.NONE);
		grp.setText(app);
		grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grp.setLayout(new GridLayout(2, false));
		
		Label lbl = new Label(grp, SWT.NONE);
		lbl.setText(JCPlugin.getString("ui.common.AppletAid")); //$NON-NLS-1$
		fTxtAppAid = new TextAID(grp);
		fTxtAppAid.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (appAid != null)
			fTxtAppAid.setUnformattedText(appAid.toString());
		else
			fTxtAppAid.setUnformattedText(""); //$NON-NLS-1$

		lbl = new Label(grp, SWT.NONE);
		lbl.setText(JCPlugin.getString("ui.common.InstanceAid")); //$NON-NLS-1$
		fTxtInstAid = new TextAID(grp);
		fTxtInstAid.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (instAid != null)
			fTxtInstAid.setUnformattedText(instAid);
		else
			fTxtInstAid.setUnformattedText(""); //$NON-NLS-1$

		lbl = new Label(grp, SWT.NONE);
		lbl.setText(JCPlugin.getString("ui.common.InstallData")); //$NON-NLS-1$		
		fTxtInstData = new Text(grp, SWT.SINGLE | SWT.BORDER);
		fTxtInstData.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fTxtInstData.setFont(JFaceResources.getTextFont());
		fTxtInstData.setText(instData);
		
		
		fIsSim = BuilderUtil.isSimApplet(fApplet, null);
		if (fIsSim)
		{
			JCPlugin.AidManager.SimProperties sp = JCPlugin.getInstance().getAidManager().getSimProperties(fApplet);
			UIUtil.createDivider(grp, JCPlugin.getString("ui.AppletProperties.simOptions"), 2);

			lbl = new Label(grp, SWT.NONE);
			lbl.setText(JCPlugin.getString(SIM_ACCESS_DOMAIN) + ":");
			fTxtSimAccessDomain = new Text(grp, SWT.SINGLE | SWT.BORDER);
			fTxtSimAccessDomain.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fTxtSimAccessDomain.setFont(JFaceResources.getTextFont());
			// Shows the access domain parameter byte followed by the data bytes; for ADP 0 and ADD
			// {1, 2} the text is "00" plus " 01 02", i.e. "00 01 02", and with an empty ADD just
			// "00".
			fTxtSimAccessDomain.setText(toHex(sp.ADP) + toHex(sp.ADD, " "));
			
			lbl = new Label(grp, SWT.NONE);
			lbl.setText(JCPlugin.getString(SIM_PRIORITY_LEVEL) + ":");
			fTxtSimPriorityLevel = new Text(grp, SWT.SINGLE | SWT.BORDER);
			fTxtSimPriorityLevel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fTxtSimPriorityLevel.setFont(JFaceResources.getTextFont());
			fTxtSimPriorityLevel.setText(toHex(sp.priorityLevel));
			
			lbl = new Label(grp, SWT.NONE);
			lbl.setText(JCPlugin.getString(SIM_MAX_NO_TIMERS) + ":");
			fTxtSimMaxTimers = new Text(grp, SWT.SINGLE | SWT.BORDER);
			fTxtSimMaxTimers.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fTxtSimMaxTimers.setFont(JFaceResources.getTextFont());
			fTxtSimMaxTimers.setText(toHex(sp.maxNumTimers));

			lbl = new Label(grp, SWT.NONE);
			lbl.setText(JCPlugin.getString(SIM_MAX_MENU_ENTRY_LEN) + ":");
			fTxtSimMaxMELength = new Text(grp, SWT.SINGLE | SWT.BORDER);
			fTxtSimMaxMELength.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fTxtSimMaxMELength.setFont(JFaceResources.getTextFont());
			fTxtSimMaxMELength.setText(toHex(sp.maxMenuEntryLen));

			lbl = new Label(grp, SWT.NONE);
			lbl.setText(JCPlugin.getString(SIM_MAX_NO_MENU_ENTRIES) + ":");
			fTxtSimMaxMENum = new Text(grp, SWT.SINGLE | SWT.BORDER);
			fTxtSimMaxMENum.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fTxtSimMaxMENum.setFont(JFaceResources.getTextFont());
			fTxtSimMaxMENum.setText(toHex(sp.maxNumMenuEntry));

			lbl = new Label(grp, SWT.NONE);
			lbl.setText(JCPlugin.getString(SIM_MENU_ENTRY_POS_ID) + ":");
			fTxtSimMEPosId = new Text(grp, SWT.SINGLE | SWT.BORDER);
			fTxtSimMEPosId.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fTxtSimMEPosId.setFont(JFaceResources.getTextFont());
			// No leading separator here because nothing precedes these bytes; an empty array gives
			// an empty field.
			fTxtSimMEPosId.setText(toHex(sp.menuEntryPosId, ""));

			// Nine slots cover the three common fields and the six SIM fields; non-SIM applets
			// need only the first three.
			fStatus = new StatusInfo[9];
		}
		else
		{
			fStatus = new StatusInfo[3];
		}

		for (int i = 0; i < fStatus.length; i++)
			fStatus[i] = new StatusInfo();
	
		// One listener instance serves every field, since any edit re-validates the whole form.
		ModifyListener listener = new ModifyListenerImpl(this);
		fTxtAppAid.addModifyListener(listener);
		fTxtInstAid.addModifyListener(listener);
		fTxtInstData.addModifyListener(listener);
		if (fIsSim)
		{
			fTxtSimAccessDomain.addModifyListener(listener);
			fTxtSimMaxMELength.addModifyListener(listener);
			fTxtSimMaxMENum.addModifyListener(listener);
			fTxtSimMaxTimers.addModifyListener(listener);
			fTxtSimMEPosId.addModifyListener(listener);
			fTxtSimPriorityLevel.addModifyListener(listener);
		}
	}

	private void verify()
	{
		// check applet AID
		if ((fTxtAppAid.getStatus() & 0xff) != IAID.STATUS_OK)
		{
			fStatus[0].setError(fTxtAppAid.getErrorMessage());
		}
		else
		{
			IAID newAid = fTxtAppAid.getAID();
			// The unchanged original AID is accepted first; otherwise a clash with a package AID
			// is checked before a clash with another applet AID, and both yield warnings rather
			// than errors.
			if (fOldAid != null && newAid.equals(fOldAid))
				fStatus[0].setOK();
			else if (fOldPkgAids.containsValue(newAid))
				fStatus[0].setWarning(JCPlugin.getInstance().getResBundle().getString("ui.common.DupAidPkg")); //$NON-NLS-1$
			else if (fOldAppAids.containsValue(newAid))
				fStatus[0].setWarning(JCPlugin.getInstance().getResBundle().getString("ui.common.DupAidApp")); //$NON-NLS-1$
			else			
				fStatus[0].setOK();
		}
		
		// check instance AID
		int status = fTxtInstAid.getStatus();
		// STATUS_NOAID from the instance AID field is accepted along with STATUS_OK, so that field
		// may stay empty where the applet AID field would fail.
		if ((status & 0xff) != IAID.STATUS_OK && (status & 0xff) != IAID.STATUS_NOAID)
		{
			fStatus[1].setError(fTxtInstAid.getErrorMessage());
		}
		else
		{
			fStatus[1].setOK();
		}
		
		// no requirements for install data
		fStatus[2].setOK();
		
		if (fIsSim)
		{
			// check ADP and ADD field

			try
			{
				// An empty access domain is an error with no message; a parse failure copies the
				// status carried by the CoreException.
				int[] ba = strToHex(fTxtSimAccessDomain.getText());
				if (ba.length == 0)
					fStatus[3].setError(null);
				else
					fStatus[3].setOK();
			}
			catch (CoreException e)
			{
				fStatus[3].setStatus(e.getStatus());
			}
			
			// priority level: exactly one byte
			try
			{
				int[] ba = strToHex(fTxtSimPriorityLevel.getText());
				if (ba.length == 0)
					fStatus[4].setError(null);
				else if (ba.length != 1)
					fStatus[4].setError(MessageFormat.format(JCPlugin.getString("ui.common.Invalid"), new String[] { JCPlugin.getString(SIM_PRIORITY_LEVEL) } ));
				else
					fStatus[4].setOK();
			}
			catch (CoreException e)
			{
				fStatus[4].setStatus(e.getStatus());
			}
			

			// max number of timers: exactly one byte
			try
			{
				int[] ba = strToHex(fTxtSimMaxTimers.getText());
				if (ba.length == 0)
					fStatus[5].setError(null);
				else if (ba.length != 1)
					fStatus[5].setError(MessageFormat.format(JCPlugin.getString("ui.common.Invalid"), new String[] { JCPlugin.getString(SIM_MAX_NO_TIMERS) } ));
				else
					fStatus[5].setOK();
			}
			catch (CoreException e)
			{
				fStatus[5].setStatus(e.getStatus());
			}
			

			// max menu entry length: exactly one byte
			try
			{
				int[] ba = strToHex(fTxtSimMaxMELength.getText());
				if (ba.length == 0)
					fStatus[6].setError(null);
				else if (ba.length != 1)
					fStatus[6].setError(MessageFormat.format(JCPlugin.getString("ui.common.Invalid"), new String[] { JCPlugin.getString(SIM_MAX_MENU_ENTRY_LEN) } ));
				else
					fStatus[6].setOK();
			}
			catch (CoreException e)
			{
				fStatus[6].setStatus(e.getStatus());
			}
			
			
			// max number of menu entries: exactly one byte
			int nome = 0;
			try
			{
				int[] ba = strToHex(fTxtSimMaxMENum.getText());
				if (ba.length == 0)
					fStatus[7].setError(null);
				else if (ba.length != 1)
					fStatus[7].setError(MessageFormat.format(JCPlugin.getString("ui.common.Invalid"), new String[] { JCPlugin.getString(SIM_MAX_NO_MENU_ENTRIES) } ));
				else
				{
					// Only a valid one-byte count is kept; otherwise nome stays 0 and the pairs
					// check below accepts only an empty field.
					nome = ba[0]; 
					fStatus[7].setOK();
				}
			}
			catch (CoreException e)
			{
				fStatus[7].setStatus(e.getStatus());
			}
			
			// menu entry position/identifier couples: two bytes per menu entry
			try
			{
				int[] ba = strToHex(fTxtSimMEPosId.getText());
				// Each menu entry needs two bytes, so a count of 2 requires four bytes such as "01
				// 02 03 04".
				if (ba.length != nome * 2)
					fStatus[8].setError(MessageFormat.format(JCPlugin.getString("ui.common.Invalid"), new String[] { JCPlugin.getString(SIM_MENU_ENTRY_POS_ID) } ));
				else
					fStatus[8].setOK();
			}
			catch (CoreException e)
			{
				fStatus[8].setStatus(e.getStatus());
			}
			
		}
	}
	
	public IAID getAppAid()
	{
		return fTxtAppAid.getAID();
	}
	
	public String getInstAid()
	{
		IAID aid = fTxtInstAid.getAID();
		// An empty or unparsed instance AID is returned as an empty string rather than null.
		return (aid == null) ? "" : aid.toString();
	}

	public String getInstData()
	{
		return fTxtInstData.getText();
	}

	public IType getApplet()
	{
		return fApplet;
	}

	public IStatus[] getStatus()
	{
		// Returns the internal array itself, so later verify runs update the same status objects
		// the dialog holds.
		return fStatus;
	}
	
	/**
	 * Writes the field contents without consulting fStatus; the three common values are stored
	 * before any SIM parsing starts.
	 */
	public void save()
	{
		IProject project = fApplet.getJavaProject().getProject();
		String app = fApplet.getFullyQualifiedName();
		JCPlugin.AidManager manager = JCPlugin.getInstance().getAidManager();
		manager.setAppletAID(project, app, fTxtAppAid.getAID());
		IAID aid = fTxtInstAid.getAID();
		manager.setInstanceAID(project, app, aid);
		manager.setInstallData(project, app, fTxtInstData.getText());

		if (fIsSim)
		{
			try
			{
				// first byte is the access domain parameter, the rest the access domain data
				int[] ba = strToHex(fTxtSimAccessDomain.getText());
				// First parsed byte is the access domain parameter and the rest become the data;
				// "00 01 02" gives ADP 0 and ADD {1, 2}.
				int ADP = ba[0];
				int[] ADD = new int[ba.length - 1];
				System.arraycopy(ba, 1, ADD, 0, ADD.length);
								
				// Single-byte options take only element 0 of their parsed arrays.
				manager.setSimProperties(fApplet, ADP, ADD, 
					strToHex(fTxtSimPriorityLevel.getText())[0],
					strToHex(fTxtSimMaxTimers.getText())[0],
					strToHex(fTxtSimMaxMELength.getText())[0],
					strToHex(fTxtSimMaxMENum.getText())[0],
					strToHex(fTxtSimMEPosId.getText()));
			}
			catch (CoreException e)
			{
				// A parse failure is only logged, so the AIDs and install data written above
				// remain saved while the SIM properties are left unchanged.
				JCPlugin.log(e);
			}
		}
	}

	/**
	 * Strips all whitespace, requires an even count of remaining characters and parses each pair
	 * as one byte; "0A 1b" becomes "0A1b" and yields {10, 27}, "ABC" fails the nibble check, and
	 * an empty or all-whitespace string yields an empty array.
	 */
	private int[] strToHex(String str) throws CoreException
	{
		// remove whitespaces
		char[] s1 = str.toCharArray();
		// Sized to the whole input because the whitespace count is unknown; only the first n
		// characters are filled and read.
		char[] s2 = new char[s1.length];
		int n = 0;
		for (int i = 0; i < s1.length; i++)
		{
			if (!Character.isWhitespace(s1[i]))
				s2[n++] = s1[i];
		}

		// even number of hex characters?
		if (n % 2 != 0)
			throw new CoreException(new StatusInfo(IStatus.ERROR, MessageFormat.format(JCPlugin.getString("ui.common.HexNibble"), new String[] { str } ))); //$NON-NLS-1$

		// now parse the hex representation
		n /= 2;
		int[] ans = new int[n];
		try
		{
			for (int i = 0; i < n; i++)
			{
				// Each pair is read from the compacted buffer, so whitespace inside a pair, as in
				// "0 A", is ignored.
				ans[i] = Integer.parseInt(new String(s2, i * 2, 2), 16);
			}
		}
		catch (NumberFormatException e)
		{
			// A pair that is not valid hex, such as "zz", is reported with the original unstripped
			// input in the message.
			throw new CoreException(new StatusInfo(IStatus.ERROR, MessageFormat.format(JCPlugin.getString("ui.common.HexInvalid"),	//$NON-NLS-1$
					new String[] {str })));
		}
		return ans;
	}

	private String toHex(int n)
	{
		// Pads odd-length output with a leading zero: 10 gives "a" then "0a", and 256 gives "100"
		// then "0100".
		String s = Integer.toHexString(n);
		if ((s.length() % 2) != 0)
			return "0" + s;
		else
			return s;
	}

	private String toHex(int[] n, String init)
	{
		if (n.length == 0)
			return "";
		
		// Three characters per byte covers two hex digits plus one separator; the buffer grows if
		// needed.
		StringBuffer buf = new StringBuffer(n.length * 3);
		buf.append(init);
		buf.append(toHex(n[0]));
		// The init prefix goes only before the first byte and single spaces separate the rest; {1,
		// 2} with " " gives " 01 02".
		for (int i = 1; i < n.length; i++)
		{
			buf.append(' ');
			buf.append(toHex(n[i]));
		}
		return buf.toString();
	}

	/**
	 * Static nested class that keeps an explicit reference to the composite; being nested, it can
	 * reach the private verify and fParent.
	 */
	private static class ModifyListenerImpl implements ModifyListener
	{
		private AppletProperties parent;
		
		public ModifyListenerImpl(AppletProperties parent)
		{
			this.parent = parent;
		}

		public void modifyText(ModifyEvent e)
		{
			// Same revalidate-then-notify order the constructor uses, so the dialog always sees
			// fresh statuses.
			parent.verify();
			parent.fParent.updateStatus(null);
		}
	}
}
