/*
 * Connects the demo page to one applet on a card. The constructor takes the applet's CAP path,
 * AIDs and install data from the demo's extension element, and the terminal and card-manager
 * settings from the caller. initialize then converts these strings, opens the terminal, selects
 * and authenticates to the card manager with the given keys, deletes and reloads the package, and
 * installs and selects the instance. It closes the terminal on any failure that occurs after the
 * terminal is open. Only at the very end does it store the terminal, which send requires; select
 * likewise relies on the applet created there.
 */
package com.ibm.bluez.jcop.eclipse.demopack;

import com.ibm.bluez.jcop.eclipse.demopack.internal.DemoPack;
import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.jc.CapFile;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCApplet;
import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCUtil;
import com.ibm.jc.JCard;
import com.ibm.jc.OPKey;
import com.ibm.jc.tools.OPKeyData;

import java.net.URL;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Abstraction for demo-related access to an application on
 * on-card.  Includes install, reinstall, send, and select.
 */
public class AppletConnection
{

	private String capFilePathStr;
	private String instAidStr;
	private String appAidStr;
	private String pkgAidStr;
	private String instDataStr;
	/**
	 * Root entry of the bundle that contributed the demo; capFilePath is resolved relative to it.
	 */
	private URL homeURL;
	private String termSpec;
	private String cmPlugin;
	private String cmAID;
	private	boolean cmSecured;
	private String[] keys;
	private int iuset;

	/**
	 * Set only when initialize completes; until then send refuses to run.
	 */
	private JCTerminal terminal;
	private JCApplet applet;

	public AppletConnection(String termSpec, String cmPlugin, String cmAID,
	  boolean cmSecured, String[] keys, int iuset,
	  ExtensionObjectFactory.LightWeightObject demo)
	{
		// capFilePath, instAid, appAid and pkgAid are checked for null later in initialize, while
		// a missing instData is treated as no install parameters.
		IConfigurationElement element = demo.getElement();
		capFilePathStr = element.getAttribute("capFilePath");
		instAidStr = element.getAttribute("instAid");
		appAidStr = element.getAttribute("appAid");
		pkgAidStr = element.getAttribute("pkgAid");
		instDataStr = element.getAttribute("instData");
		if(instDataStr == null) {
			instDataStr = "";
		}
		    
		terminal = null;
		// Resolving against the contributor's bundle means each demo's CAP file is found inside
		// its own plugin.
		homeURL = Platform.getBundle(element.getContributor().getName()).
		  getEntry("/");

		this.termSpec = termSpec;
		this.cmPlugin = cmPlugin;
		this.cmAID = cmAID;
		this.cmSecured = cmSecured;
		this.keys = keys;
		this.iuset = iuset;		
	}

	private static final byte[] CM_KEY = {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	public void initialize(IProgressMonitor monitor)
	  throws DemoException
	{
		// Get the relevant info...
		IPath capFilePath = null;
		byte[] pkgAid = null;
		byte[] appAid = null;
		byte[] instAid = null;
		// Buffer for parsed install parameters; only the first instDataLen bytes are passed on at
		// install.
		byte[] instData = new byte[256];
		int instDataLen;

		monitor.beginTask(DemoPack.getString("appConn.initCard"), 6);

		monitor.subTask(DemoPack.getString("appConn.prepData"));		
		try
		{
			// All four attributes are required; this Exception, like any AID or URL parse error,
			// is wrapped by the catch below into an appConn.errorInitializing DemoException.
			if(capFilePathStr == null || instAidStr == null
			  ||  appAidStr  == null ||  pkgAidStr  == null) {
				throw new Exception(DemoPack.getString("appConn.errorSpec"));
			}
			// Platform.asLocalURL turns the bundle URL into a local file URL, so CapFile can later
			// open the CAP file by OS path.
			capFilePath = new Path(
			  Platform.asLocalURL(new URL(homeURL, capFilePathStr)).getPath());
			int ret;
			pkgAid = new AID(pkgAidStr).getBytes();
			appAid = new AID(appAidStr).getBytes();
			instAid = new AID(instAidStr).getBytes();
			
			// low byte is the parse result, next byte the data length
			ret = AID.parse(instDataStr, instData);
			// Results 2 and 5 are rejected. For example, ret 0x0401 has result 1 and length 4, so
			// four bytes of instData become the install parameters.
			if((ret & 0xff) == 2 || (ret & 0xff) == 5) {
				throw new NumberFormatException();
			}
			instDataLen = (ret >> 8) & 0xff;
			if(instDataLen > instData.length) {
				throw new NumberFormatException();
			}
		}
		catch(Exception e)
		{
			throw new DemoException(DemoPack.getString("appConn.errorInitializing"),
	    	DemoPack.newStatus(e));
		}
		monitor.worked(1);

		// Open the terminal...
		monitor.subTask(DemoPack.getString("appConn.openingTerminal"));
		JCTerminal term;
		try {
		  // Parse the parameter (if there is one)
			String param = null, name = termSpec;
			{
		  	int ofs;
		  	// Splits an optional parameter after the first '|': "name|opt" gives name "name" and
		  	// param "opt". With no '|', or with '|' at position 0, the whole spec is the name and
		  	// param stays null.
		  	if(termSpec != null
					&& (ofs = termSpec.indexOf('|')) > 0) {
			  	param = termSpec.substring(ofs + 1);
			  	name = termSpec.substring(0, ofs); // termSpec keeps its parameter for the next open
		 	}
			}

			term = JCTerminal.getInstance(name, param);
			term.open(); // ok, we're doing it...
		} catch(Exception e) {
			throw new DemoException(DemoPack.getString("appConn.errorOpeningTerminal"),
			  DemoPack.newStatus(e));
		}
		monitor.worked(1);
		
		// Reset and connect to the card manager...
		monitor.subTask(DemoPack.getString("appConn.connectingCm"));	
		JCard card;
		CardManager cm;
		try {
			card = new JCard(term, null, 0);
			
			// The card-manager class is loaded by name from the configuration and must be a
			// CardManager with a no-argument constructor; any other class ends in
			// appConn.errorConnectingCm.
			cm = (CardManager)Class.forName(cmPlugin).newInstance();
			cm.setCard(card);
			cm.setAID(new AID(cmAID).getBytes());
			cm.select();
			// Keys are registered before initializeUpdate and externalAuthenticate, which
			// authenticate to the card manager using key-set number iuset.
			for(int i = 0; i < keys.length; i++) {
				cm.setKey(makeOPKey(keys[i]));								
			}
			cm.initializeUpdate(iuset, 0);
			cm.externalAuthenticate(0);			
		}
		catch(DemoException e) {
			// Key parse errors from makeOPKey pass through unchanged; the terminal is closed.
			term.close();
			throw e;
		}
		catch(Exception e) {
			term.close();
			throw new DemoException(DemoPack.getString("appConn.errorConnectingCm"),
	    	DemoPack.newStatus(e));
		}
		monitor.worked(1);

		// Every terminal gets the demo's applet afresh, "Remote" (simulator) ones too: a simulator
		// starts without it.
		{
			// Delete and reinstall the selected applet...
			monitor.subTask(DemoPack.getString("appConn.deletingInstance"));
			// Deletion failures are ignored, so a card that lacks the instance or the package
			// still goes on to loading.
			try
			{
				cm.delete(instAid, 0, instAid.length, true);
			} catch(Exception e) {}
			monitor.worked(1);
			monitor.subTask(DemoPack.getString("appConn.deletingPkg"));
			try
			{
				cm.delete(pkgAid, 0, pkgAid.length, true);
			} catch(Exception e) {}
			monitor.worked(1);
			monitor.subTask(DemoPack.getString("appConn.uploadingPkg"));
			try {
				// A failed load is ignored here; only the install step below reports an error.
				CapFile capFile = new CapFile(capFilePath.toOSString(), null);
				cm.installForLoad(pkgAid, 0, pkgAid.length, null, 0, 0, null, 0, null, 0, 0, null, 0);
				cm.load(capFile, null, 1, null, 0xFF);
			} catch(Exception e) {}
			monitor.worked(1);
			monitor.subTask(DemoPack.getString("appConn.installing"));

			try {
				// Installs instance instAid of applet appAid from package pkgAid, with the first
				// instDataLen bytes of instData as install parameters.
				cm.installForInstallAndMakeSelectable(
				  pkgAid, 0, pkgAid.length, appAid, 0,
					appAid.length, instAid, 0, instAid.length, 0,
					instData, 0, instDataLen, null, 0);
			} catch(Exception e) { 
				term.close();
				throw new DemoException(DemoPack.getString("appConn.errorInstalling"),
				  DemoPack.newStatus(e));
			}
		} 
		// Connect to installed application...
		try {
			// Selecting through a JCApplet on the same card confirms that the new instance answers
			// before the connection counts as ready.
			applet = new JCApplet(card, instAid);
			applet.select();
		} catch(Exception e) {
			term.close();
			throw new DemoException(DemoPack.getString("appConn.errorApplet"), DemoPack.newStatus(e));
		}
		monitor.worked(1);
		
		// Actually connected, so store the terminal
		terminal = term;		
	}

	/**
	 * Select applet.
	 * @return The response data
	 */
	public byte[] select()
	{
		// Relies on initialize having created applet; the response bytes come straight from
		// JCApplet.select.
		return applet.select();
	}

	public byte[] send(int nad, int cla, int ins, int p1, int p2, int p3,
	  byte[] toSend, int offset, int le)
	throws DemoException
	{
		// Check that we've got a valid term
		if(terminal == null) {
			// A connection whose initialize failed or never ran has no terminal.
			throw new DemoException(null, DemoPack.newStatus(
				DemoPack.getString("appConn.errorTermNull"), null));
		}
		// Send Data
		byte[] rapdu;
		JCException jce = null;
		try {
			// Header fields and data go to the terminal unchanged; a JCException here is reported
			// as appConn.errorCommFailed.
			rapdu = terminal.send(nad, cla, ins, p1, p2, p3, toSend, offset, le);
		} catch(JCException e) {
			rapdu = null;
			jce = e;
		}
		if(rapdu == null)
			throw new DemoException(DemoPack.getString("appConn.errorCommFailed"),
				DemoPack.newStatus(jce));
		// Check 9000
		try {
			// A response that check9000 rejects is reported as appConn.errorApplet; otherwise the
			// whole response is returned.
			JCUtil.check9000(rapdu);
		} catch(JCException e) {
			throw new DemoException(DemoPack.getString("appConn.errorApplet"),
				DemoPack.newStatus(e));
		}
		return(rapdu);
	}

	public JCTerminal getTerminal()
	{ return terminal; }

	private static OPKey makeOPKey(String key)
	  throws DemoException
	{
		try {
	 		int[] set_id_type = new int[3];
	 		// parseKey fills set_id_type with three numbers that become the first three OPKey
	 		// arguments, followed by the key bytes. Any parse failure becomes an appConn.errorKey
	 		// DemoException.
	 		byte[] keydata = OPKeyData.parseKey(key, set_id_type, 3);
	 		return new OPKey(set_id_type[0], set_id_type[1], set_id_type[2], keydata);
		} catch(Exception e) {
			throw new DemoException(DemoPack.getString("appConn.errorKey"),
			  DemoPack.newStatus(e));
		}
 	}
	
}
