/*
 * Node for a Java package fragment under a Project node. Its children are always one PackageAid
 * node first, then one Applet node per applet type found by BuilderUtil. refresh updates the AID
 * node, matches the current applet types against the existing nodes, keeps the matches,
 * unregisters nodes whose type is gone and creates nodes for new types.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;

//===========================================================================================================

class Package extends AbstractTreeElement
{
	private IPackageFragment fPackage;
	private Project fProject;
	private Applet[] fApplets;
	private PackageAid fAid;
	
	//-------------------------------------------------------------------------

	public Package(Project project, IPackageFragment pkg)
	{
		fProject = project;
		fPackage = pkg;
		// Registers the package's resource for this node, so a change to that resource can be
		// traced back to it.
		register(this, fPackage.getResource());
		
		fAid = new PackageAid(this);
		// Starts without applets, so until the first refresh the only child is the AID node.
		fApplets = new Applet[0];
	}

	//-------------------------------------------------------------------------

	public IPackageFragment getPackage()
	{
		return fPackage;
	}
	
	//-------------------------------------------------------------------------

	public IJavaElement getJavaElement()
	{
		return getPackage();
	}

	//-------------------------------------------------------------------------

	public boolean hasChildren()
	{
		// Always true because the AID node is always a child.
		return true;		
	}
	
	//-------------------------------------------------------------------------

	public AbstractTreeElement[] getChildren()
	{
		int n = fApplets.length;
		// One extra slot for the AID node; with two applets the result is [aid, applet0, applet1].
		AbstractTreeElement[] list = new AbstractTreeElement[n+1];
		list[0] = fAid;
	
		for (int i = 0; i < n; i++)
			list[i+1] = fApplets[i];
	
		return list;
	}

	//-------------------------------------------------------------------------

	public AbstractTreeElement getParent()
	{
		return fProject;
	}

	//-------------------------------------------------------------------------

	public void refresh(IProgressMonitor monitor)
	{
		// Refresh AID node.
		fAid.refresh(monitor);

		// Find existing APPLet nodes and create new ones.
		IType[] cts = BuilderUtil.getAllAppletTypes(fPackage, monitor);
		// The new list follows the order of the types BuilderUtil returns, not the old order of
		// the nodes.
		int n = cts.length;
		Applet[] newList = new Applet[n];
	
		for (int i = 0; i < fApplets.length; i++)
		{
			// A negative index means this node's type is no longer among the applet types.
			int idx = indexOf(cts, fApplets[i].getType());

			if (idx >= 0)
			{
				newList[idx] = fApplets[i];
				// The type is cleared once matched, so the loop below creates nodes only for types
				// that had no node. Example: old nodes for A and B, types [B, C]: B is kept at
				// index 0, A is unregistered, and a node for C is made at index 1.
				cts[idx] = null;
			}
			else
			{
				// A dropped node is unregistered so resource changes no longer lead to it.
				fApplets[i].unregister();
			}
		}

		for (int i = 0; i < n; i++)
		{
			if (cts[i] != null)
				newList[i] = new Applet(this, cts[i]);
		}

		fApplets = newList;

		// Refresh all APPLet nodes.
		for (int i = 0; i < fApplets.length; i++)
			fApplets[i].refresh(monitor);
	}

	//-------------------------------------------------------------------------

	public void handleDoubleClick()
	{
		// Passes the package fragment to showPropertyPage.
		showPropertyPage(fPackage);
	}
	
}

//===========================================================================================================
