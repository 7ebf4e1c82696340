package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.Helpers;
import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.explorer.AbstractTreeElement;
import com.ibm.jc.CapFile;
import com.ibm.jc.JCInfo;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * View that provides snapshot of .CAP file corresponding to the currently
 * selected element.
 */
public class CapInfoView extends ViewPart implements ISelectionListener,		IResourceChangeListener{
	
	/**
	 * Must match the view id under which this view is contributed to the workbench, or lookups by
	 * id will not find it.
	 */
	public static final String VIEW_ID = "com.ibm.bluez.jcop.eclipse.views.capinfo";  //$NON-NLS-1$
	
	/** Columns for info tree */
	private static final String[] COL_LABELS = {"", JCPlugin.getInstance().getResBundle().getString("ui.CapInfoView.size")};//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Pixel widths for the columns in COL_LABELS; COL_LABELS, COL_WIDTH and COL_STYLE are indexed
	 * together and must stay the same length.
	 */
	private static final int[] COL_WIDTH = { 200, 60 };
	private static final int[] COL_STYLE = { SWT.NONE, SWT.RIGHT };
	
	/**
	 * Both columns live in one Tree: column 0 holds the label text, column 1 holds the size
	 * numbers.
	 */
	private Tree fTableTree;
	private IPackageFragment fFragment;
	private CapInfoFileDisplayer updater;
	private String origTitle;
	
	public void createPartControl(Composite parent) {
		
		// Kept so run() can append and later strip the package name suffix without it piling up.
		origTitle = getTitle();
			
		// Default layout for parent is GridLayout
		GridLayout gl = new GridLayout(1, true); 
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		parent.setLayout(gl);	
		
		fTableTree = new Tree(parent, SWT.SINGLE);
		
		// Grab up the space in the parent composite
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;		
		fTableTree.setLayoutData(gd);
				
		// setup display properties of tree
		fTableTree.setLinesVisible(true);
		fTableTree.setHeaderVisible(true);
		addColumns();
		
		// setup updater/displayer and have it listen for tree events
		updater = new CapInfoFileDisplayer(this, fTableTree);
		// The displayer records expand and collapse events so the user's choice survives rebuilds
		// and restarts.
		fTableTree.addTreeListener(updater);
		
		// register listeners
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
		getSite().getPage().addSelectionListener(this);
		
		// Do the intial update
		selectionChanged(null, getSite().getPage().getSelection() );
	}
	
	public void setFocus() {
		fTableTree.setFocus(); 
	}
	
	public void resourceChanged(IResourceChangeEvent event) {
		// Since this is called by build, force recompute
		capInfoChanged();
	}

	/**
	 * Only a change to a different package fragment triggers a refresh; rebuilds of the same
	 * package arrive through resourceChanged instead.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection sel) {
		IJavaElement ije = null;
		
		// Handle text selections
		if (sel instanceof ITextSelection) {
			IEditorPart ep = getSite().getPage().getActiveEditor();
			if(ep!=null) {
				IEditorInput ei = ep.getEditorInput();
				if(ei instanceof IFileEditorInput) {
					IFile f = ((IFileEditorInput)ei).getFile();
					ije = JavaCore.create(f);
				}
			}	
		}
		
		// Handle Structured selections
		else if(sel instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection)sel;
			Object selectedObject = ss.getFirstElement();
			if(selectedObject instanceof IResource) {
				IResource r = (IResource)selectedObject;
				ije = JavaCore.create(r);
			}
			if(selectedObject instanceof IJavaElement) 
				ije = (IJavaElement)selectedObject;
			// Checked last, so a tree element's Java element wins over any resource or Java
			// element match above.
			if(selectedObject instanceof AbstractTreeElement)
				ije = ((AbstractTreeElement)(selectedObject)).getJavaElement();
		}

		// With element in hand, if package related, set up for update
		if(ije != null) {
			IPackageFragment ipf = null;
			
			IJavaElement e = ije;
			// Walks up from a type, compilation unit or member to its enclosing package; for a
			// project or source folder ipf stays null.
			while(e!=null) {
				if(e instanceof IPackageFragment) {
					ipf = (IPackageFragment) e;
					break;
				}
				e = e.getParent();
			}
			
			// A Java element outside any package clears the view only when one was shown before;
			// if nothing was shown, no refresh runs.
			if((fFragment == null && ipf != null) ||
			   (fFragment != null && !fFragment.equals(ipf))) {
			   	fFragment = ipf;
			   	capInfoChanged();
			}
		}
		
		// Not a Java related selection --> clear the view
		else {
			fFragment = null;
			capInfoChanged();
		}
	}

	/**
	 * Can be called from a build thread, so the widget update is posted to the UI thread with
	 * asyncExec.
	 */
	public void capInfoChanged() {
		updater.setFragment(fFragment);
		fTableTree.getDisplay().asyncExec(updater);
	}
	
	public void dispose() {
		super.dispose();
		
		// De-register listeners
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		getSite().getPage().removeSelectionListener(this);
		// Runs after super.dispose(); it only touches the map and plugin preferences, not the
		// widgets.
		updater.saveExpansionStates();
	}
	
	private void addColumns() {
		Tree table = fTableTree;

		TableLayout tableLayout = new TableLayout();
		for(int i=0; i<COL_LABELS.length; i++) {
			TreeColumn col = new TreeColumn(table, COL_STYLE[i]);
			col.setText(COL_LABELS[i]);
			tableLayout.addColumnData(new ColumnPixelData(COL_WIDTH[i], true));
		}
		table.setLayout(tableLayout);
	}

	/**
	 * Runnable that performs the Tree widget update.  Because multiple events 
	 * that implicate a need for update may come from different sources (i.e.,
	 * selection, resource changes) the runnable, when invoked, checks the 
	 * validity of the cap file being reported based on the cap file's 
	 * lastModified timestamp.
	 */
	private static class CapInfoFileDisplayer implements Runnable, TreeListener {
		private static final String EXPANSION_KEY = "com.ibm.bluez.jcop.eclipse.views.capinfo.expandstate"; //$NON-NLS-1$
		
		private CapInfoView view;
		private Tree tree;
		private IPackageFragment pkg;
		private long lastModified;
		private DateFormat dateTimeFormatter;
		private HashMap expandState;
		
		private TreeItem lastParent;
		
		/**
		 * Holds the per-item expansion map that run() reapplies every time it rebuilds the tree.
		 */
		CapInfoFileDisplayer(CapInfoView view, Tree tree) {
			this.view = view;
		    this.tree = tree;
			pkg = null;
			// -1 never equals a real file timestamp, so the first run() after construction or a
			// package change always rebuilds.
			lastModified = -1;
			dateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
			expandState = new HashMap();
			initExpandStates();
		}
		
		private void initExpandStates() {
			Preferences p = JCPlugin.getInstance().getPluginPreferences();
			// An empty preference splits to a single empty key, which matches no item, so nothing
			// starts collapsed.
			String[] collapsed = p.getString(EXPANSION_KEY).split(","); //$NON-NLS-1$
			for(int i=0; i<collapsed.length; ++i)
				expandState.put(collapsed[i], Boolean.FALSE);
		}

		/**
		 * Update the package fragment, if it is not already the one
		 * being reported on.
		 * @param ipf IPackageFragment of interest
		 */
		public void setFragment(IPackageFragment ipf) {
			// Compared by identity, so an equal but separate fragment object also resets the
			// timestamp and forces a rebuild.
			if(pkg != ipf) {
				lastModified = -1;
				pkg = ipf;
			}
		}
		
		/**
		 * A null key adds a blank spacer row that becomes no parent and has no expansion key.
		 */
		private void addItem(String key, String val) {
			if(key == null) {
				new TreeItem(tree, SWT.NONE);
			} else { 
				lastParent = new TreeItem(tree, SWT.NONE);
				// The resource key doubles as the expansion key, so its collapsed state persists
				// across rebuilds and sessions.
				lastParent.setData(EXPANSION_KEY, key);
				lastParent.setData(key);
				if(val==null)
					lastParent.setText(JCPlugin.getString(key));
				else
					lastParent.setText(JCPlugin.getString(key) + ": " + val); //$NON-NLS-1$
				lastParent.setExpanded(true);
			}
		}	
		
		private void addItem(String key, int val) {
			lastParent = new TreeItem(tree, SWT.NONE);
			lastParent.setData(EXPANSION_KEY, key);
			lastParent.setText(JCPlugin.getString(key));
			lastParent.setText(1, Integer.toString(val));
			lastParent.setExpanded(true);
		}
		
		/**
		 * Attaches to the most recent top-level item from addItem, so calls must follow their
		 * parent in order.
		 */
		private void addSubItem(String key, int val) {
			TreeItem child = new TreeItem(lastParent, SWT.NONE);
			child.setText(JCPlugin.getString(key));
			child.setText(1, Integer.toString(val));
		}
		
		private void addSubItem(String string) {
			TreeItem child = new TreeItem(lastParent, SWT.NONE);
			child.setText(string);
		}	

		/**
		 * Process a request to update the cap info.  This method should
		 * only be called from the UI thread.
		 */
		public void run() {
			if (pkg == null) {
				tree.removeAll();
				view.setTitle(view.origTitle);
				return;
			} else {
				// Runs before the JCOP and cap file checks, so the title names the package even
				// when only a notice is shown.
				view.setTitle(view.origTitle + " - [" + pkg.getElementName() + "]");
			}

			// If not a JCOP aware project, just display a notification.
			if (!JCNature.isJcopProject(pkg.getJavaProject().getProject())) {
				tree.removeAll();
				TreeItem item = new TreeItem(tree, SWT.NONE);
				item.setText(JCPlugin.getString(IUIResourceConstants.NOT_A_JCOP_RESOURCE));
				return;
			}

			IPath pkgCap = BuilderUtil.getCapFilePath(pkg);
			File capFile = pkgCap.toFile();
			
			// If the cap file cannot be read, just display a notification.
			if (!capFile.canRead()) {
				tree.removeAll();
				TreeItem item = new TreeItem(tree, SWT.NONE);
				item.setText(JCPlugin.getString("ui.CapInfoView.notBuilt")); //$NON-NLS-1$
				return;
			}

			// Timestamp check for update
			if (capFile.lastModified() == lastModified)	return;

			// update the timestamp for next pass....
			lastModified = capFile.lastModified();
			
			// Cleared only after the timestamp has been stored, so a cap file that fails to parse
			// is not retried until it changes again.
			tree.removeAll();
			
			CapFile cf = null;
			try {
				cf = new CapFile(pkgCap.toOSString(), pkg.getElementName());
			} catch(Exception e) {
				String errMsg = e.getMessage();
				if (errMsg == null) errMsg = JCPlugin.getString(IUIResourceConstants.NO_FURTHER_INFO);
				TreeItem item = new TreeItem(tree, SWT.NONE);
				item.setText(MessageFormat.format(JCPlugin.getString(IUIResourceConstants.ERROR_PROCESSING_2),
						                          new String[] { pkgCap.toOSString(), errMsg}));
				return;
			}
			
			// Cap file header info
			addItem("ui.CapInfoView.capFilePath", pkgCap.toOSString()); //$NON-NLS-1$
			// The high nibble is the major number and the low nibble the minor; for example 0x21
			// shows as "2.1".
			addItem("ui.CapInfoView.capFileVersion", //$NON-NLS-1$
					((cf.capVersion & 0xf0)>>4) + "." + (cf.capVersion & 0xf)); //$NON-NLS-1$
			addItem("ui.CapInfoView.built", dateTimeFormatter.format(new Date(lastModified))); //$NON-NLS-1$
				
			// Package info
			addItem(null,null);
			addItem("ui.CapInfoView.integerSupport", (cf.flags & 1)!=0 ? "yes" : "no"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Major is the high byte and minor the low byte; for example 0x0102 shows as "1.2".
			addItem("ui.CapInfoView.pkgVersion", //$NON-NLS-1$
					(cf.pkgVersion >> 8) + "." + (cf.pkgVersion & 0xff)); //$NON-NLS-1$
			addItem("ui.CapInfoView.pkgAID", JCInfo.dataToString(cf.pkgId)); //$NON-NLS-1$

			// Size info
			addItem("ui.CapInfoView.csLoad", cf.code.length);
			addItem("ui.CapInfoView.csCard", cf.effCodeSize);
			
			// debug details for size
			addSubItem("ui.CapInfoView.pkgAID", cf.s_pkgAID); //$NON-NLS-1$
			addSubItem("ui.CapInfoView.appAIDs", cf.s_applets); //$NON-NLS-1$
			addSubItem("ui.CapInfoView.classes", cf.s_classes); //$NON-NLS-1$
			addSubItem("ui.CapInfoView.methods", cf.s_methods); //$NON-NLS-1$
			addSubItem("ui.CapInfoView.statics", cf.s_statics); //$NON-NLS-1$
			addSubItem("ui.CapInfoView.exports", cf.s_exports); //$NON-NLS-1$
			
			// Imports
			addItem("ui.CapInfoView.importAIDs", null); //$NON-NLS-1$
			
			// Now imported AIDs
			for(int i=0; i<cf.imports.length; ++i) {
				// Each import begins with two version bytes, minor first and then major, followed
				// by the package AID.
				String nickname = JCInfo.INFO.findString("package.aid." + JCInfo.toHex(cf.imports[i], 2, cf.imports[i].length-2)); //$NON-NLS-1$
				addSubItem(JCInfo.dataToString(cf.imports[i],2, cf.imports[i].length-2) + ((nickname!=null) ? (" ("+nickname+")") : "") + " version " + (cf.imports[i][1]&0xff) + "." + (cf.imports[i][0]&0xff)); //$NON-NLS-1$
			}

			// Applet info
			if (cf.aids != null) {
				addItem("ui.CapInfoView.appAIDs", null); //$NON-NLS-1$
				for(int i=0; i<cf.aids.length; ++i)
					addSubItem(JCInfo.dataToString(cf.aids[i]));
			}
			
			// Traverse the tree and expand the items as necessary
			TreeItem[] items = tree.getItems();
			// Only top-level items are visited; each is expanded unless the user collapsed it.
			for(int i=0; i < items.length; ++i)
				items[i].setExpanded(getExpansionState(items[i]));
		}
		
		/**
		 * A spacer row carries no expansion key, so an event from it would store a null key,
		 * on which saveExpansionStates would fail.
		 */
		public void treeCollapsed(TreeEvent e) {
			expandState.put(e.item.getData(EXPANSION_KEY), Boolean.FALSE);
		}

		public void treeExpanded(TreeEvent e) {
			expandState.put(e.item.getData(EXPANSION_KEY), Boolean.TRUE);
		}
		
		/**
		 * Items never toggled default to expanded.
		 */
		private boolean getExpansionState(TreeItem i) {
			Object b = expandState.get(i.getData(EXPANSION_KEY));
			if(b instanceof Boolean)
				return ((Boolean)b).booleanValue();
			return true;
		}
		
		/**
		 * Only collapsed keys are saved, comma separated, so keys must not contain commas.
		 */
		public void saveExpansionStates() {
			// Build up the comma separated list of collapsed nodes
			ArrayList al = new ArrayList();
			Iterator it = expandState.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				if(entry.getValue() instanceof Boolean)
					if(!((Boolean)entry.getValue()).booleanValue())
						al.add(entry.getKey().toString());
			}
			Preferences p = JCPlugin.getInstance().getPluginPreferences();
			p.setValue(EXPANSION_KEY, Helpers.join(al, ","));
			JCPlugin.getInstance().savePluginPreferences();
		}
	}
}
