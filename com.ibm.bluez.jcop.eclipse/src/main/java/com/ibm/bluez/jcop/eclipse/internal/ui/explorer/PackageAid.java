/*
 * Leaf node under a Package that shows the package's AID as held by the plugin's AID manager.
 * refresh reads the AID again, and getParent returns the owning package node.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.IProgressMonitor;

//===========================================================================================================

class PackageAid extends AidElement
{
	private Package fPackage;
	
	//-------------------------------------------------------------------------

	public PackageAid(Package pkg)
	{
		// The label is a localized string; the value shown after it comes from the AID stored by
		// refresh.
		super(JCPlugin.getString("ui.common.PackageAid"));
		fPackage = pkg;
	}

	//-------------------------------------------------------------------------

	public void refresh(IProgressMonitor monitor)
	{
		// Whatever the manager returns is stored, including null, which the explorer's label
		// provider paints red.
		setAid(JCPlugin.getInstance().getAidManager().getPackageAID(fPackage.getPackage()));
	}

	//-------------------------------------------------------------------------

	public AbstractTreeElement getParent()
	{
		return fPackage;
	}

}

//===========================================================================================================
