package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Shell;

//===========================================================================================================

class Root extends AbstractTreeElement
{
	private Project[] fProjects;
	private HashMap fListenerMap;
	private Shell fShell;
	
	//-------------------------------------------------------------------------

	public Root(Shell shell)
	{
		fShell = shell;
		fProjects = new Project[0];
		fListenerMap = new HashMap();
		// The tree is filled when the root is built, so the root exists only with its project list
		// already read.
		refresh(new NullProgressMonitor());
	}

	//-------------------------------------------------------------------------

	public boolean hasChildren()
	{
		if (fProjects.length > 0)
			return true;

		return false;
	}
	
	//-------------------------------------------------------------------------

	public AbstractTreeElement[] getChildren()
	{
		return fProjects;
	}

	//-------------------------------------------------------------------------

	public AbstractTreeElement getParent()
	{
		return null;
	}

	//-------------------------------------------------------------------------

	public void register(AbstractTreeElement element, IResource resource)
	{
		// A null resource removes the element from the map, which is how nodes are unregistered.
		if (resource == null)
			fListenerMap.remove(element);
		else
			fListenerMap.put(element, resource);
	}

	//-------------------------------------------------------------------------
	
	private class Container
	{
		public Object[] collected = null;

		// Each handled delta adds its elements, so the viewer refreshes all of them.
		void add(Object[] elements)
		{
			Object[] all = new Object[collected == null ? elements.length : collected.length + elements.length];
			if (collected != null)
				System.arraycopy(collected, 0, all, 0, collected.length);
			System.arraycopy(elements, 0, all, all.length - elements.length, elements.length);
			collected = all;
		}
	}

	//-------------------------------------------------------------------------

	public Object[] resourceChanged(final IResourceChangeEvent event, final IProgressMonitor monitor)
	{
		// Only changes already applied to the workspace are handled; other event types return null
		// and cause no viewer refresh.
		if (event.getType() != IResourceChangeEvent.POST_CHANGE)
			return null;

		// Get the delta for the change and iterate over it.
		IResourceDelta delta = event.getDelta();
		if (delta == null)
			return null;

		final Container container = new Container();
		
		try
		{
			// The visitor stops going down (returns false) once it has handled a delta; every
			// handled delta's elements are collected in the container.
			delta.accept(new IResourceDeltaVisitor() { public boolean visit(IResourceDelta delta) throws CoreException {

				IResource resource = delta.getResource();

				switch (delta.getKind())
				{
					case IResourceDelta.ADDED:

						// Find the nearest parent that is associated to an explorer node and
						// trigger a refresh on that element.
						for (resource = resource.getParent(); resource != null; resource = resource.getParent())
						{
							AbstractTreeElement[] elements = getElement(resource);
							if (elements.length == 0)
								continue;

							refresh(elements, monitor);
							container.add(elements);
							break;
						}

						return false;

					case IResourceDelta.REMOVED:
						
						// If a project was removed, refresh the explorer to drop the node of the project.
						if (resource instanceof IProject)
						{
							refresh(monitor);
							// The root marks a full viewer refresh for the explorer.
							container.add(new Object[] { Root.this });

							return false;
						}

						// If the removed resource has an explorer node, trigger a refresh on the
						// parent of that node so that any relevant sub-trees are refreshed accordingly.
						getParent: {

							AbstractTreeElement[] elements = getElement(resource);
							if (elements.length == 0)
								break getParent;

							// The parent is refreshed instead of the node itself so that it
							// rebuilds its child list without the removed one.
							AbstractTreeElement element = elements[0].getParent();
							if (element != null)
							{
								element.refresh(monitor);
								container.add(new Object[] { element });
							}

							return false;
						}

						// Find the nearest parent that is associated to an explorer node and
						// trigger a refresh on that element so that any relevant sub-trees are
						// refreshed accordingly.
						for (resource = resource.getParent(); resource != null; resource = resource.getParent())
						{
							AbstractTreeElement[] elements = getElement(resource);
							if (elements.length == 0)
								continue;

							refresh(elements, monitor);
							container.add(elements);
							break;
						}

						return false;

					case IResourceDelta.CHANGED:
						
						int flags = delta.getFlags();

						if ((flags & IResourceDelta.CONTENT) != 0)
						{
							// A content change of the .jcop file (where the AIDs are saved) refreshes
							// its project.
							if (resource instanceof IFile && resource.getName().equals(".jcop"))
								resource = resource.getProject();

							// If this compilation unit has multiple applets defined, refresh the full
							// package in order to reflect the removal (change) and also the addition
							// of classes to the static packages.
							if (resource instanceof IFile)
							{
								IJavaElement je = JavaCore.create(resource);
								if (je instanceof ICompilationUnit)
								{
									IType[] types = BuilderUtil.getAppletTypes((ICompilationUnit)je, monitor);
									// With more than one applet in the unit, or more than one node
									// on the file, the whole package is refreshed so added and
									// removed applets show.
									if (types.length > 1)
										resource = je.getParent().getResource();
									else if (getElement(resource).length > 1)
										resource = je.getParent().getResource();
								}
							}

							for (; resource != null; resource = resource.getParent())
							{
								AbstractTreeElement[] elements = getElement(resource);
								if (elements.length == 0)
									continue;

								refresh(elements, monitor);
								container.add(elements);
								break;
							}

							return false;
						}

						// Changes other than encoding, open state or description just go on to the
						// children; those three rebuild the whole tree.
						if ((flags & IResourceDelta.ENCODING) == 0 && (flags & IResourceDelta.OPEN) == 0 && (flags & IResourceDelta.DESCRIPTION) == 0)
							return true;

						refresh(monitor);
						container.add(new Object[] { Root.this });
						return false;
				}

				return true;							
			}});
		}
		catch (CoreException e)
		{
			JCPlugin.log(e);
		}

		return container.collected;
	}

	//-------------------------------------------------------------------------

	private void refresh(AbstractTreeElement[] elements, IProgressMonitor monitor)
	{
		for (int i = 0; i < elements.length; i++)
			elements[i].refresh(monitor);
	}

	//-------------------------------------------------------------------------

	private AbstractTreeElement[] getElement(IResource resource)
	{
		// A resource can map to several nodes, so every match is collected; an unknown resource
		// yields an empty array, not null.
		ArrayList list = new ArrayList(1);		

		Set s = fListenerMap.entrySet(); 
		for (Iterator it = s.iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue().equals(resource))
				list.add(e.getKey());
		}

		AbstractTreeElement[] ans = new AbstractTreeElement[list.size()];
		list.toArray(ans);

		return ans;
	}

	//-------------------------------------------------------------------------

	public void refresh(IProgressMonitor monitor)
	{
		// Get all JCOP projects.
		IProject[] cps = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		ArrayList list = new ArrayList(cps.length);
		for (int i = 0; i < cps.length; i++)
		{
			// Closed projects are left out, so their nodes are dropped and unregistered.
			if (!cps[i].isOpen())
				continue;

			if (JCNature.isJcopProject(cps[i]))
				list.add(cps[i]);
		}

		// Find existing project nodes and create new ones.
		int n = list.size();
		Project[] newList = new Project[n];
	
		for (int i = 0; i < fProjects.length; i++)
		{
			int idx = list.indexOf(fProjects[i].getProject());
			if (idx >= 0)
			{
				newList[idx] = fProjects[i];
				// Setting the matched slot to null keeps the indexes but marks the project as
				// already having a node.
				list.set(idx, null);
			}
			else
			{
				fProjects[i].unregister();
			}
		}

		for (int i = 0; i < n; i++)
		{
			IProject prj = (IProject)list.get(i);
			if (prj != null)
				newList[i] = new Project(this, prj);
		}

		fProjects = newList;

		// Refresh all project nodes.
		for (int i = 0; i < fProjects.length; i++)
		{
			fProjects[i].refresh(monitor);
		}
	}

	//-------------------------------------------------------------------------

	public Shell getShell()
	{
		return fShell;
	}
	
}

//===========================================================================================================
