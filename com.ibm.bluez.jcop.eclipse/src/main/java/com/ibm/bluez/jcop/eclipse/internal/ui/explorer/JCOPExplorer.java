/*
 * Shows an Eclipse view with a tree of open JCOP projects, their source packages, one package AID
 * node per package and one node per applet type, all backed by a Root model. createPartControl
 * wires a TreeViewer to a label provider and a content provider; the content provider listens for
 * workspace resource changes, passes each event to Root.resourceChanged on the UI thread, and
 * refreshes only the viewer elements that Root returns. Double-clicks are forwarded to the
 * selected element's handleDoubleClick, and a toolbar action rebuilds the whole model before
 * refreshing the viewer. The root and treeViewer fields stay null until createPartControl has run.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.part.ViewPart;

//===========================================================================================================

public class JCOPExplorer extends ViewPart
{
	public static final String VIEW_ID = "com.ibm.bluez.jcop.eclipse.views.explorer";
	
	/**
	 * Package-private so ContentProviderImpl and RefreshAction can refresh the viewer through
	 * their reference to this view.
	 */
	TreeViewer treeViewer;
	/**
	 * Model root shared with the content provider and read by RefreshAction; it is created in
	 * createPartControl, not in a constructor.
	 */
	private Root root;
	
	//-------------------------------------------------------------------------

	public void createPartControl(Composite parent)
	{
		// One column with zero margins, so the tree can fill the view up to its edges.
		GridLayout gl = new GridLayout(1, true);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		parent.setLayout(gl);
		
		Tree tree = new Tree(parent, SWT.NONE);
		// Fills both directions so the tree grows and shrinks with the view.
		tree.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.FILL_VERTICAL));

		treeViewer = new TreeViewer(tree);
		// Every level is expanded, so packages, the AID node and applet nodes are visible without
		// the user opening each branch.
		treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		// The display is the device on which the provider creates its red and gray colors; the
		// provider owns those colors and its images and disposes them in its own dispose.
		treeViewer.setLabelProvider(new LabelProviderImpl(getViewSite().getShell().getDisplay()));
		// Root's constructor already calls refresh, so the model holds its projects, packages and
		// applets before the content provider is made.
		root = new Root(getViewSite().getShell());
		// The content provider registers itself as a workspace listener in its constructor, so
		// change events can arrive from this point on.
		ITreeContentProvider provider = new ContentProviderImpl(this, root);
		treeViewer.setContentProvider(provider);
		// The input value is ignored by getElements, which always returns the root's children; the
		// provider itself is passed only so the input is not null.
		treeViewer.setInput(provider);

		treeViewer.addDoubleClickListener(new IDoubleClickListener()
			{
				public void doubleClick(DoubleClickEvent event)
				{
					ISelection selection = event.getSelection();
					// An empty or non-structured selection is ignored.
					if (!selection.isEmpty() && selection instanceof IStructuredSelection)
					{
						IStructuredSelection ss = (IStructuredSelection)selection;
						// With several nodes selected only the first reacts.
						Object o = ss.getFirstElement();
						// Only model nodes react; anything else in the tree does nothing on
						// double-click.
						if (o instanceof AbstractTreeElement)
						{
							((AbstractTreeElement)o).handleDoubleClick();
						}
					}
				}
			});

		// Adds the refresh button to the view's toolbar; updateActionBars makes the new item
		// appear.
		getViewSite().getActionBars().getToolBarManager().add(new RefreshAction(this));
		getViewSite().getActionBars().updateActionBars();

		// Publishes the tree's selection to the workbench, so other parts can follow what is
		// selected here.
		getViewSite().setSelectionProvider(treeViewer);
	}

	//-------------------------------------------------------------------------

	public void setFocus()
	{
		// Gives the focus to the tree widget itself when the view is activated.
		treeViewer.getTree().setFocus();
	}

	//-------------------------------------------------------------------------
	
	static class ContentProviderImpl implements ITreeContentProvider, IResourceChangeListener
	{
		private Viewer viewer;
		/**
		 * Used to reach the workbench window for progress and the view's treeViewer for
		 * refreshing.
		 */
		JCOPExplorer parentView;
		
	/**
	 * The same model root the view created; change events are delegated to it.
	 */
	Root root;
	/**
	 * Taken at construction because resourceChanged may be called outside the UI thread and needs
	 * the display to run its work there.
	 */
	private Display display;
		
		public ContentProviderImpl(JCOPExplorer parentView, Root root)
		{
			this.parentView = parentView;
			this.display = parentView.getViewSite().getShell().getDisplay();
			this.root = root;

			// Listens to all workspace changes; the matching removal in dispose ends the listening
			// when the viewer disposes its content provider.
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this);			
		}

	public void dispose()
	{
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);		
	}
		
		//-------------------------------------------------------------------------

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
			this.viewer = viewer;
		}

		//-------------------------------------------------------------------------

		public Object[] getChildren(Object parentElement)
		{
			// Non-tree objects have no children, so null is returned for them.
			if (parentElement instanceof AbstractTreeElement)
				return ((AbstractTreeElement)parentElement).getChildren();

			return null;
		}

		//-------------------------------------------------------------------------

		public Object getParent(Object element)
		{
			// Non-tree objects have no parent.
			if (element instanceof AbstractTreeElement)
				return ((AbstractTreeElement)element).getParent();

			return null;
		}

		//-------------------------------------------------------------------------

		public boolean hasChildren(Object element)
		{
			if (element instanceof AbstractTreeElement)
				return ((AbstractTreeElement)element).hasChildren();

			return false;
		}

		//-------------------------------------------------------------------------

		public Object[] getElements(Object inputElement)
		{
		// The input is ignored; the root node itself is never shown, so its projects form the top
		// level of the tree.
		return root.getChildren();
		}

		
		//-------------------------------------------------------------------------

	public void resourceChanged(final IResourceChangeEvent event)
	{
			// Once the display is disposed there is no tree to update, and syncExec on it would
			// fail, so the event is dropped.
			if (display.isDisposed())
				return;

			// syncExec blocks the notifying thread until the model and viewer are updated, so the
			// model is only changed on the UI thread.
			display.syncExec(new Runnable()
				{
					public void run()
					{
						try
						{
							// The first false runs the work in the UI thread and the second makes
							// it not cancelable, while the window still supplies a progress
							// monitor that is passed into the model.
							parentView.getViewSite().getWorkbenchWindow().run(false, false, new IRunnableWithProgress()
								{
									public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
									{
										// Root returns the nodes it refreshed, or null when the
										// event is not a POST_CHANGE or carries no delta.
										final Object[] os = root.resourceChanged(event, monitor);

										if (os == null || os.length == 0)
											return;
	
										for (int i = 0; i < os.length; i++)
										{
											// The root is not an element in the viewer, since the
											// input is the provider, so a root refresh becomes a
											// refresh of the whole tree.
											if (os[i] == root)
											{
												parentView.treeViewer.refresh(true);
											}
											else
											{
												// Refreshes only this node and its subtree; true
												// also updates the labels, which show AID values.
												parentView.treeViewer.refresh(os[i], true);
											}
										}
									}
								});
						}
						catch (InvocationTargetException e)
						{
							// An exception thrown by the work is logged instead of reaching the
							// workspace notifier.
							JCPlugin.log(e);
						}
						catch (InterruptedException e)
						{
						}
					}
				});
			}
		
	}

	//===========================================================================================================
	
	private static class LabelProviderImpl extends LabelProvider implements IColorProvider
	{
		/**
		 * Images and colors are created on first use by the getters below and freed in dispose, so
		 * one provider holds one of each.
		 */
		private Image imgProject;
		private Image imgPackage;
		private Image imgClass;
		private Image imgBinary;
		private Color colRed;
		private Color colGray;
		
		private Device device;
		
		//-------------------------------------------------------------------------
		
		public LabelProviderImpl(Device device)
		{
			this.device = device;
		}

		//-------------------------------------------------------------------------
		
		public String getText(Object element)
		{
			// The tests run from most to least specific model type; anything else falls back to
			// the base provider's text.
			if (element instanceof Project)
				return ((Project)element).getProject().getName();
			if (element instanceof Package)
				return ((Package)element).getPackage().getElementName();
			if (element instanceof Applet)
				return ((Applet)element).getType().getElementName();
			if (element instanceof LabeledElement)
				return ((LabeledElement)element).getText();

			return super.getText(element);
		}

		//-------------------------------------------------------------------------
		
		public Image getImage(Object element)
		{
			// Each model type has one shared icon; other objects get no icon.
			if (element instanceof Project)
				return getProjectImage();
			if (element instanceof Package)
				return getPackageImage();
			if (element instanceof Applet)
				return getClassImage();
			if (element instanceof LabeledElement)
				return getBinaryImage();
		
			return null;
		}

		//-------------------------------------------------------------------------

		public Color getBackground(Object element)
		{
			return null;
		}

		//-------------------------------------------------------------------------

		public Color getForeground(Object element)
		{
			// The AID test runs first, so a node matching both tests shows red rather than gray.
			if (element instanceof AidElement && ((AidElement)element).getAid() == null)
				return getRedColor();

			// A labeled value that is null is drawn gray next to the not-set text.
			if (element instanceof LabeledElement && ((LabeledElement)element).getValue() == null)
				return getGrayColor();

			return null;
		}

		//-------------------------------------------------------------------------

		public void dispose()
		{
			// Each field is set to null after disposal, so a later getter creates a new resource
			// instead of returning a disposed one.
			super.dispose();

			if (imgProject != null)
			{
				imgProject.dispose();
				imgProject = null;
			}

			if (imgPackage != null)
			{
				imgPackage.dispose();
				imgPackage = null;
			}

			if (imgClass != null)
			{
				imgClass.dispose();
				imgClass = null;
			}

			if (imgBinary != null)
			{
				imgBinary.dispose();
				imgBinary = null;
			}

			if (colRed != null)
			{
				colRed.dispose();
				colRed = null;
			}

			if (colGray != null)
			{
				colGray.dispose();
				colGray = null;
			}
		}

		//-------------------------------------------------------------------------

		private Image getProjectImage()
		{
			if (imgProject == null)
				imgProject = JCImages.getImageDescriptor("project.gif").createImage();

			return imgProject;
		}

		//-------------------------------------------------------------------------

		private Image getPackageImage()
		{
			if (imgPackage == null)
				imgPackage = JCImages.getImageDescriptor("java_pkg.gif").createImage();

			return imgPackage;
		}

		//-------------------------------------------------------------------------

		private Image getClassImage()
		{
			if (imgClass == null)
				imgClass = JCImages.getImageDescriptor("java_class.gif").createImage();

			return imgClass;
		}

		//-------------------------------------------------------------------------

		private Image getBinaryImage()
		{
			if (imgBinary == null)
				imgBinary = JCImages.getImageDescriptor("binary.gif").createImage();

			return imgBinary;
		}

		//-------------------------------------------------------------------------

		private Color getRedColor()
		{
			if (colRed == null)
				colRed = new Color(device, 255, 0, 0);

			return colRed;
		}

		//-------------------------------------------------------------------------

		private Color getGrayColor()
		{
			if (colGray == null)
				colGray = new Color(device, 128, 128, 128);

			return colGray;
		}
		
	}
	
	//===========================================================================================================
	
	public static class RefreshAction extends Action
	{
		private JCOPExplorer explorer;

		//-------------------------------------------------------------------------

		public RefreshAction(JCOPExplorer explorer)
		{
			// Only an icon is set; the action has no text of its own.
			setImageDescriptor(JCImages.getImageDescriptor("refresh.gif"));
			this.explorer = explorer;
		}

		//-------------------------------------------------------------------------

		public void run()
		{
			// The model is rebuilt before the viewer refreshes, because the viewer reads its
			// children from the model; in the other order it would show the old tree.
			explorer.root.refresh(new NullProgressMonitor());
			explorer.treeViewer.refresh(true);
		}
	}
}

//===========================================================================================================
