/*
 * Base class for one demo page. The host gives it a demo descriptor and a configuration through
 * the setters, then calls createControl, which stores the parent's shell before passing control to
 * the subclass's createControls. openError uses that shell as the dialog parent.
 * newAppletConnection turns the configuration into a ready card connection for the demo's applet.
 */
package com.ibm.bluez.jcop.eclipse.demopack;

import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.NamedIdentifiedObject;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.targets.RealCardTarget;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractDemo extends NamedIdentifiedObject
{
	
	private ExtensionObjectFactory.LightWeightObject demo;
	/**
	 * Shell of the parent passed to createControl; it stays null until createControl runs.
	 */
	private Shell shell;
	private IConfiguration config;

	public final void setDemo(ExtensionObjectFactory.LightWeightObject demo)
	{ this.demo = demo; }

	public final ExtensionObjectFactory.LightWeightObject getDemo()
	{ return demo; }

	/**
	 * Reads the terminal, card-manager class, card-manager AID, security flag, key set and
	 * initialize-update set from config through a new RealCardTarget, then builds the connection
	 * and runs initialize before returning it, so callers get either a selected applet or a
	 * DemoException. setConfig and setDemo must have been called first.
	 */
	protected AppletConnection newAppletConnection(IProgressMonitor monitor)
	throws DemoException
	{
		RealCardTarget rct = new RealCardTarget();
		
     	String termSpec = rct.getTerminal(config);
     	String cmPlugin = rct.getCMPlugin(config);
     	String cmAid = rct.getCMAid(config);
     	boolean cmSecure = rct.getCMSecured(config);
     	String[] keys = rct.getKeyset(config);
     	int iuset = rct.getInitUpdateSet(config);

		AppletConnection ac = new AppletConnection(termSpec, cmPlugin,
		  cmAid, cmSecure, keys, iuset, demo);
		ac.initialize(monitor);
		return ac;
	}

	public final void createControl(Composite parent, IProgressMonitor monitor)
	  throws DemoException
	{
		// The shell is saved before the subclass builds its widgets, so error dialogs opened
		// during createControls already have a parent.
		shell = parent.getShell();
		createControls(parent, monitor);
	}

	protected abstract void createControls(Composite parent,
	  IProgressMonitor monitor) throws DemoException;

	public abstract void dispose();

	protected void openError(String message, IStatus status)
	{
		ErrorDialog.openError(shell, null, message, status);   
	}

	public final void setConfig(IConfiguration config)
	{ this.config = config; }

}
