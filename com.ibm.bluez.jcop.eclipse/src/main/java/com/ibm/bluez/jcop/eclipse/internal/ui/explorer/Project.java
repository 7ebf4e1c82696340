/*
 * Node for one workspace project whose children are Package nodes, one per source package that
 * BuilderUtil reports. refresh matches the current packages against the existing nodes, keeps the
 * matches, unregisters nodes for vanished packages, creates nodes for new ones and then refreshes
 * every package node.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;

//===========================================================================================================

class Project extends AbstractTreeElement
{
	private IProject fProject;
	private Root fRoot;
	private Package[] fPackages;
	
	//-------------------------------------------------------------------------

	public Project(Root root, IProject project)
	{
		fRoot = root;
		fProject = project;
		// Registers the project resource for this node, so a change to the project can be traced
		// back to it.
		register(this, fProject);
		
		// No children until the first refresh fills the list.
		fPackages = new Package[0];
	}

	//-------------------------------------------------------------------------

	public IProject getProject()
	{
		return fProject;
	}
	
	//-------------------------------------------------------------------------

	public IJavaElement getJavaElement()
	{
		// Gives the Java model handle for the workspace project.
		return JavaCore.create(getProject());
	}

	//-------------------------------------------------------------------------

	public boolean hasChildren()
	{
		// False until a refresh has found at least one source package.
		if (fPackages.length > 0)
			return true;

		return false;
	}
	
	//-------------------------------------------------------------------------

	public AbstractTreeElement[] getChildren()
	{
		return fPackages;
	}

	//-------------------------------------------------------------------------

	public AbstractTreeElement getParent()
	{
		return fRoot;
	}

	//-------------------------------------------------------------------------

	public void refresh(IProgressMonitor monitor)
	{
		// Find existing package nodes and create new ones.
		IPackageFragment[] cps = BuilderUtil.getSourcePackages(fProject, true, false);
		// Same reconciliation as in Package: the new list follows the order of the fragments
		// returned, existing nodes are reused at their new index, and each matched fragment is
		// cleared so only new ones get nodes.
		int n = cps.length;
		Package[] newList = new Package[n];
	
		for (int i = 0; i < fPackages.length; i++)
		{
			// A negative index means the package no longer exists as a source package of this
			// project.
			int idx = indexOf(cps, fPackages[i].getPackage());

			if (idx >= 0)
			{
				newList[idx] = fPackages[i];
				cps[idx] = null;
			}
			else
			{
				// Unregistering stops workspace changes from being traced to a node that has left
				// the tree.
				fPackages[i].unregister();
			}
		}

		for (int i = 0; i < n; i++)
		{
			if (cps[i] != null)
				newList[i] = new Package(this, cps[i]);
		}

		fPackages = newList;

		// Refresh all package nodes.
		for (int i = 0; i < fPackages.length; i++)
			fPackages[i].refresh(monitor);
	}

	//-------------------------------------------------------------------------

	public void handleDoubleClick()
	{
		// Passes the project resource to showPropertyPage.
		showPropertyPage(fProject);
	}
}

//===========================================================================================================
