/*
 * Shows profiling coverage data for the Java compilation unit in the active editor, both as a
 * table of line blocks and as per-line workspace markers. ProfilerView follows workbench selection
 * changes, finds the compilation unit behind the active editor and hands it to CocoDisplayer,
 * which also listens to launches and debug events. The displayer picks a launch that carries a
 * coverage path attribute and finds the unit's .dat file under that path. On the display thread it
 * parses the file through CocoModel into CocoBlock and CocoLine records. Blocks fill the tree
 * sorted by count, and lines, merged with executable line locations from the debug VM, become
 * colored markers; selecting a block row opens the source with the block highlighted.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.profiler;

import com.ibm.bluez.jcop.eclipse.internal.JCNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.TargetPack;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.AbstractTextEditor;

public class ProfilerView extends ViewPart implements ISelectionListener {
	public static final String VIEW_ID= "com.ibm.bluez.jcop.eclipse.targetpack.views.profiler";
	/**
	 * The order fixes the column indices: run writes method text to column 0, the line range to 1
	 * and the count to 2, and addColumns gives them widths of 150, 60 and 60 pixels.
	 */
	private static final String[] columnLabels= {
		TargetPack.getString("views.profiler.columns.method"),
		TargetPack.getString("views.profiler.columns.block"),
		TargetPack.getString("views.profiler.columns.count")};
	/**
	 * Keys for TreeItem data: block rows store the source IFile and the IRegion to highlight under
	 * these keys. Status rows and rows built without a source snapshot have neither, so the
	 * selection listener ignores them.
	 */
	private static final String DATAKEY_COCO_SRCFILE= "com.ibm.bluez.jcop.eclipse.targetpack.views.profiler.data.cocoFile";
    private static final String DATAKEY_COCO_RANGE= "com.ibm.bluez.jcop.eclipse.targetpack.views.profiler.data.cocoRange";

    Tree fTableTree;
    /**
     * Compilation unit currently shown; null when the active editor has no file input or the file
     * does not lie inside a compilation unit.
     */
    private ICompilationUnit fUnit= null;
	private CocoDisplayer displayer;
	/**
	 * Title captured before any unit name is appended, so selectionChanged can restore it or
	 * rebuild the suffix from it.
	 */
	private String origTitle;

	public void createPartControl(Composite parent) {
		origTitle= getTitle();
		
		GridLayout gl= new GridLayout(1, true);
		gl.marginHeight= 0;
		gl.marginWidth= 0;
		parent.setLayout(gl);

		fTableTree= new Tree(parent, SWT.SINGLE | SWT.FULL_SELECTION);
		GridData gd= new GridData();
		gd.grabExcessHorizontalSpace= true;
		gd.grabExcessVerticalSpace= true;
		gd.horizontalAlignment= SWT.FILL;
		gd.verticalAlignment= SWT.FILL;
		fTableTree.setLayoutData(gd);
		
		fTableTree.setLinesVisible(true);
		fTableTree.setHeaderVisible(true);
		
		addColumns();
		
		// Opens the file stored on the single selected row and highlights the stored region; the
		// highlight is applied only when the opened editor is an AbstractTextEditor, and an editor
		// that fails to open is logged.
		fTableTree.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (fTableTree.getSelectionCount() != 1)
                    return;
                TreeItem sel= fTableTree.getSelection()[0];
                Object o= sel.getData(DATAKEY_COCO_SRCFILE);
                if (!(o instanceof IFile))
                    return;
                IFile file= (IFile)o;
                o= sel.getData(DATAKEY_COCO_RANGE);
                if (!(o instanceof IRegion))
                    return;
                IRegion reg= (IRegion)o;
                try {
                    IEditorPart ed= IDE.openEditor(getSite().getPage(), file);
                    if (ed instanceof AbstractTextEditor)
                        ((AbstractTextEditor)ed).setHighlightRange(reg.getOffset(), reg.getLength(), true);
                } catch (PartInitException e) {
                    TargetPack.log(e);
                }
            }
        });

		{
	    	// The displayer must exist before the selectionChanged call below, because that call
	    	// reaches displayer.update whenever a unit is found.
	    	displayer= new CocoDisplayer(fTableTree);
		}
		
		{
			ISelectionService ss= getSite().getPage();
			ss.addSelectionListener(this);
			// Syncs once with the current page state, so an editor that is already open is shown
			// without waiting for the next selection event.
			selectionChanged(null, ss.getSelection());
		}
	}

	public void setFocus() {
		fTableTree.setFocus();
	}

	/**
	 * Tracks the compilation unit of the active editor and shows its coverage.
	 */	
	public void selectionChanged(IWorkbenchPart part, ISelection sel) {
		// The sel argument is not used; the unit is always taken from the page's active editor,
		// whatever part fired the event.
		IJavaElement elem= null;
		IEditorPart editorpart= getSite().getPage().getActiveEditor();
		if (editorpart != null) {
			IEditorInput editorinput= editorpart.getEditorInput();
			if (editorinput instanceof IFileEditorInput) {
				IFile file= ((IFileEditorInput)editorinput).getFile();
				elem= JavaCore.create(file);
			}
		}
		ICompilationUnit unit= null;
		if (elem != null) {
			// JavaCore.create may return a unit or another element for the file, so the loop
			// climbs parents until it reaches an ICompilationUnit; if there is none, unit stays
			// null.
			while (elem != null) {
				if (elem instanceof ICompilationUnit) {
					unit= (ICompilationUnit)elem;
					break;
				} else
					elem= elem.getParent();
			}
		}
		// Refreshes only when the unit actually changes, including a change to or from null;
		// reselecting the same editor leaves the table and markers as they are. For example,
		// activating Foo.java sets the title to origTitle + " - [Foo.java]".
		if ((fUnit == null && unit != null) || (fUnit != null && !fUnit.equals(unit))) {
			fUnit= unit;
            if (fUnit == null)
                setTitle(origTitle);
            else
                setTitle(origTitle+" - ["+fUnit.getElementName()+"]");
			displayer.update(fUnit);
		}
	}

	/**
	 * Markers belong to this view and are removed on close so they do not outlive it. displayer is
	 * null if createPartControl never ran. The listeners go too, so no event reaches a closed view.
	 */
	public void dispose() {
		getSite().getPage().removeSelectionListener(this);
		super.dispose();
		if (displayer != null) {
			displayer.clearMarkers();
			DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(displayer);
			JCPlugin.getInstance().getDebugEventBroker().removeListener(displayer);
			displayer= null;
		}
	}

	/**
	 * Reuses any columns the tree already has and creates only the missing ones; a null label
	 * would leave its column untouched.
	 */
	private void addColumns() {
		Tree table= fTableTree;
		TreeColumn[] columns= table.getColumns();
		for (int i= 0; i < columnLabels.length; ++i) {
			String label= columnLabels[i];
			if (label != null) {
				TreeColumn column;
				if (i < columns.length)
					column= columns[i];
				else {
					column= new TreeColumn(table, SWT.NONE);
				}
				column.setText(label);
			}
		}
		TableLayout layout= new TableLayout();
		layout.addColumnData(new ColumnPixelData(150, true));
		layout.addColumnData(new ColumnPixelData(60, true));
		layout.addColumnData(new ColumnPixelData(60, true));
		table.setLayout(layout);
	}

	/*
	 * Coverage Display
	 */
	
    static class CocoDisplayer implements Runnable, ILaunchListener, IDebugEventSetListener {
        /**
         * Unit whose coverage is shown; null means run only clears the tree and the markers.
         */
        ICompilationUnit unit= null;
		/**
		 * True when some launch carries the coverage path attribute, even if no readable data file
		 * was found for this unit; run uses it to tell the no-launch case from the no-data case.
		 */
		private boolean cocoRunning= false;
        /**
         * The launch whose data file is shown; set together with cocoFile by updateLaunch and null
         * whenever cocoFile is null.
         */
        private ILaunch launch= null;
        private File cocoFile= null;
		private Tree tree;
        private Display disp;
        /**
         * Source text captured in update(unit); block rows convert line numbers to offsets against
         * this snapshot, and the marker pass sizes its per-line array from it.
         */
        private IDocument doc;
        private IFile srcFile;
		/**
		 * Markers created by the last run; clearMarkers deletes them before each rebuild and when
		 * the view is disposed.
		 */
		ArrayList myMarkers;

        /**
         * Marker states share the scale of the file counts, where a count c means abs(c)-1
         * executions: 0 is a line with no executable code, and 1 is an executable line run zero
         * times.
         */
        private static final int COCO_NOTEXECUTABLE= 0;
        private static final int COCO_NOTEXECUTED= 1;

		/**
		 * Registers with the launch manager and the debug event broker; ProfilerView.dispose
		 * removes both registrations.
		 */
		CocoDisplayer(Tree tree) {
			this.tree= tree;
            disp= tree.getDisplay();
            doc= null;
            srcFile= null;
            myMarkers= new ArrayList();
            DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
            JCPlugin.getInstance().getDebugEventBroker().addListener(this);
		}
		
        /**
         * Resets the snapshot and resource first, so a failure to read either leaves it null
         * instead of belonging to the previous unit; each failure is logged on its own.
         */
        public void update(ICompilationUnit unit) {
			this.unit= unit;
            doc= null;
            srcFile= null;
            if (unit != null) {
                try {
                    doc= new Document(unit.getSource());
                } catch (JavaModelException e) {
                    TargetPack.log(e);
                }
                try {
                    IResource res= unit.getCorrespondingResource();
                    if (res instanceof IFile)
                        srcFile= (IFile)res;
                } catch (JavaModelException e) {
                    TargetPack.log(e);
                }
            }
            // updateLaunch must run after unit is set because getCocoFile derives the file name
            // from the unit.
            updateLaunch();
            update();
        }

        private void update() {
            // Listener callbacks may arrive on non-UI threads, so the tree and marker rebuild in
            // run is queued to the display thread instead of being executed here.
            disp.asyncExec(this);
        }

        /**
         * Scans every launch for the coverage path attribute, and the first one whose data file
         * for this unit is readable becomes the current launch. If none is readable, launch and
         * cocoFile stay null while cocoRunning may still be true.
         */
        private void updateLaunch() {
            if (unit == null) {
                launch= null;
                cocoFile= null;
                return;
            }
            cocoRunning= false;
            launch= null;
            cocoFile= null;
            ILaunch[] launches= DebugPlugin.getDefault().getLaunchManager().getLaunches();
            for (int i= 0; i < launches.length; ++i) {
                String s= launches[i].getAttribute("com.ibm.bluez.jcop.eclipse.targetpack.launch.cocoPath");
                if (s != null) {
                    cocoRunning= true;
                    File file= getCocoFile(s);
                    // Any later launch with a readable file is ignored once a match is found.
                    if (file.canRead()) {
                        launch= launches[i];
                        cocoFile= file;
                        return;
                    }
                }
            }
        }

        public void launchAdded(ILaunch launch) {
            launchChanged(launch);
        }

        public void launchChanged(ILaunch launch) {
            // A launch is rescanned only while none is selected, so a new coverage launch is not
            // taken over while an earlier one is still current.
            if (this.launch == null) {
                updateLaunch();
                update();
            }
        }
        
        public void launchRemoved(ILaunch launch) {
            // Rescans only when the removed launch is the one currently shown; removing another
            // launch changes nothing.
            if (this.launch != null && this.launch == launch) {
                updateLaunch();
                update();
            }
        }

		public void handleDebugEvents(DebugEvent[] events) {
			for (int i= 0; i < events.length; i++)
				handleDebugEvent(events[i]);
		}

		private void handleDebugEvent(DebugEvent event) {
            // Events are ignored until both a unit and a launch are chosen.
            if (launch == null || unit == null)
                return;
			Object o= event.getSource();
            if (o instanceof IDebugElement) {
                IDebugTarget target= ((IDebugElement)o).getDebugTarget();
                // Any event from the current launch's debug target, such as a suspend, resume or
                // termination, refreshes the view so the running or stopped state is picked up.
                if (launch == target.getLaunch()) {
                    update();
                }
            }
		}

		final void clearMarkers() {
			// Deletion failures are ignored and the list is emptied anyway, so a marker that fails
			// to delete is no longer tracked.
			for (Iterator it= myMarkers.iterator(); it.hasNext(); ) {
				IMarker m= (IMarker)it.next();
                try {
                    m.delete();
                } catch (CoreException e) {}
			}
			myMarkers.clear();
		}

		/**
		 * Rebuilds the whole display: it clears old markers, then shows a single status row or the
		 * block table, and finally creates new markers. The checks run in a fixed order (no unit,
		 * not a JCOP project, no coverage launch, no data file, no debug target yet, target still
		 * running), and the first one that matches ends the run.
		 */
		public void run() {
			try {
				// Running the deletion as a workspace runnable groups the marker removals into one
				// resource change batch.
				ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable()
				{
					public void run(IProgressMonitor monitor) throws CoreException {
						clearMarkers();
					}
				}, null);
			} catch (CoreException e) {
                TargetPack.log(e);
			}

            // run is queued asynchronously and may execute after the view's tree is disposed.
            if (tree.isDisposed())
                return;
			tree.removeAll();
            if (unit == null)
                return;
			IProject prj= unit.getJavaProject().getProject();
			if (!JCNature.isJcopProject(prj)) {
				TreeItem item= new TreeItem(tree, SWT.NONE);
	            item.setText(JCPlugin.getString("ui.common.notAJCOPResource"));
				return;
			}

            if (!cocoRunning) {
				TreeItem item= new TreeItem(tree, SWT.NONE);
				item.setText(TargetPack.getString("views.profiler.noCocoLaunch"));
                return;
            }
            if (cocoFile == null) {
				TreeItem item= new TreeItem(tree, SWT.NONE);
				item.setText(TargetPack.getString("views.profiler.noCocoData"));
                return;
            }
            IDebugTarget t= launch.getDebugTarget();
            if (t == null) {
                TreeItem item= new TreeItem(tree, SWT.NONE);
                item.setText(TargetPack.getString("views.profiler.launching"));
                return;
            }
            if (isRunning(t)) {
                TreeItem item= new TreeItem(tree, SWT.NONE);
                item.setText(TargetPack.getString("views.profiler.running"));
                return;
            }
            // The file is parsed again on every refresh, so the table reflects the data written by
            // the time the target stopped.
            CocoModel model= CocoModel.create(cocoFile);
            // Add table entries
            CocoBlock[] blocks= model.getAllBlocks();
            // Sorts by count in descending order: counts 3, 10 and 0 appear as 10, 3, 0.
            Arrays.sort(blocks, new Comparator() {
                public int compare(Object first, Object second) {
                    return ((CocoBlock)second).getCount()-((CocoBlock)first).getCount();
                        }
            });
			for (int i= 0; i < blocks.length; ++i) {
				TreeItem item= new TreeItem(tree, SWT.NONE);
				item.setText(blocks[i].getMethod());
				item.setText(1, blocks[i].getBegin() + "-" + blocks[i].getEnd());
				item.setText(2, Integer.toString(blocks[i].getCount()));
                if (doc != null && srcFile != null) {
                    try {
                        int off1= doc.getLineOffset(blocks[i].getBegin()-1);
                        int off2= doc.getLineOffset(blocks[i].getEnd());
                        item.setData(DATAKEY_COCO_SRCFILE, srcFile);
                        item.setData(DATAKEY_COCO_RANGE, new Region(off1, off2-off1));
                    } catch (BadLocationException e) {
                        TargetPack.log(e);
                    }
                }
			}
            // Mark executed lines
            if (launch.isTerminated())
                return;
            // The marker pass below runs only while the launch has not terminated, and it needs
            // the source snapshot to know how many lines to mark.
            if (doc == null)
                return;
            int max= doc.getNumberOfLines();
            // One slot per document line, indexed by line-1, and every slot starts as not
            // executable.
            int[] markers= new int[max];
            for (int i= 0; i < markers.length; ++i)
                markers[i]= COCO_NOTEXECUTABLE;
            IType[] types;
			try {
				types= unit.getAllTypes();
			} catch (JavaModelException e) {
                TargetPack.log(e);
                return;
			}
            // Executable lines come from the live VM's loaded classes, not from the coverage file;
            // with no VM, only lines listed in the file get counts.
            VirtualMachine vm= JCPlugin.getInstance().getVMManager().getVM(launch.getDebugTarget());
            if (vm != null) {
                for (int i= 0; i < types.length; ++i) {
                    List rts= vm.classesByName(types[i].getFullyQualifiedName());
                    // A name that matches no loaded class, or more than one, is skipped, because
                    // the line locations could not be tied to a single class.
                    if (rts.size() != 1)
                        continue;
                    List locs;
                    try {
                        locs= ((ReferenceType)rts.get(0)).allLineLocations();
                    } catch (AbsentInformationException e) {
                        continue;
                    }
                    for (Iterator it= locs.iterator(); it.hasNext(); ) {
                        int line= ((Location)it.next()).lineNumber();
                        // Any out-of-range line, line 0 too, stops the whole run, including the
                        // marker creation below.
                        if (line > max || line < 1)
                            return;
                        // Lines that have code but no coverage entry remain in the not-executed
                        // state, since the file's counts overwrite this state in the next loop.
                        markers[line-1]= COCO_NOTEXECUTED;
                    }
                }
            }
            // Coverage counts overwrite the VM-derived states, so a line in the file gets its raw
            // count value, which may be negative.
            CocoLine[] lines= model.getAllLines();
			for (int i= 0; i < lines.length; ++i) {
				int line= lines[i].getLine();
                if (line > max || line < 0)
                    return;
				markers[line-1]= lines[i].getCount();
			}
            // Add markers
			myMarkers.ensureCapacity(markers.length);
			try {
				ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
					public void run(IProgressMonitor monitor) throws CoreException {
						// A marker is created for every document line, not-executable ones
						// included, and each one is added to myMarkers so the next rebuild removes
						// it. A failure on one line is logged and the loop continues.
						for (int i= 0; i < markers.length; ++i) {
                            try {
                                int ct= markers[i];
                                // The marker type suffix follows the slot: 0 gives white, 1 gives
                                // red, a negative count gives yellow and any other value gives
                                // green. For example, -3 is yellow and 5 is green.
                                IMarker m= unit.getCorrespondingResource().createMarker(
                                    TargetPack.getPluginId()+(
                                    ct == COCO_NOTEXECUTABLE ? ".cocoMarkerWhite" :
                                    ct == COCO_NOTEXECUTED ? ".cocoMarkerRed" :
                                    ct < 0 ? ".cocoMarkerYellow" :
                                    ".cocoMarkerGreen"));
                                m.setAttribute(IMarker.LINE_NUMBER, i+1);
                                // White markers carry no message. Other messages show abs(ct)-1
                                // executions: 5 gives 4 and -3 gives 2, and the negative value
                                // selects the partial wording.
                                m.setAttribute(IMarker.MESSAGE, (
                                    ct == COCO_NOTEXECUTABLE ? null :
                                    ct == COCO_NOTEXECUTED ? TargetPack.getString("views.profiler.markers.notExecuted") :
                                    MessageFormat.format(TargetPack.getString(ct < 0 ? "views.profiler.markers.countPartial" : "views.profiler.markers.count"), new Integer[] {new Integer(Math.abs(ct)-1)})));
                                myMarkers.add(m);
                            } catch (CoreException e) {
                                TargetPack.log(e);
                            }
						}
					}
				}, null);
            } catch (CoreException e) {
                TargetPack.log(e);
            }
		}

        /**
         * Returns true only while the target is neither suspended, terminated nor disconnected and
         * no thread reports stepping or suspended. A DebugException while reading threads skips
         * the thread check and falls back to the target state alone.
         */
        private boolean isRunning(IDebugTarget t) {
            // A stepping or suspended thread means the target is stopped
            try {
                if (t.hasThreads()) {
                    IThread[] ts= t.getThreads();
                    for (int i= 0; i < ts.length; ++i) {
                        if (ts[i].isStepping()
                                || ts[i].isSuspended())
                            return false;
                    }
                }
            } catch (DebugException e) {}
            return !t.isSuspended() && !t.isTerminated() && !t.isDisconnected();
        }

        /**
         * Builds the data file path from the base directory, the fully qualified name of the type
         * named after the unit's file and a .dat extension. For example, Foo.java in package a.b
         * under base /cov gives /cov/a.b.Foo.dat.
         */
        private File getCocoFile(String base) {
            return new Path(base).append(
                unit.getType(unit.getPath().removeFileExtension().lastSegment()).getFullyQualifiedName()).addFileExtension("dat").toFile();
        }
    }

    /**
     * Immutable result of one parse: blocks feed the table, and lines feed the markers.
     */
    private static class CocoModel {
        private CocoBlock[] blocks;
        private CocoLine[] lines;

        CocoModel(CocoBlock[] blocks, CocoLine[] lines) {
            this.blocks= blocks;
            this.lines= lines;
        }

        /**
         * Reads lines of the form "number text". Number 0 starts a method whose name is the rest
         * of the line; any other number is a source line followed by a raw count. Lines without a
         * space, with a non-numeric first field, or appearing before the first method header are
         * skipped. A missing or unreadable file is logged, and the model holds whatever was parsed
         * before the failure, which is empty for a missing file.
         */
        public static CocoModel create(File cocoFile) {
            ArrayList alBlocks= new ArrayList();
            ArrayList alLines= new ArrayList();

            BufferedReader reader= null;
            try {
                FileReader fr= new FileReader(cocoFile);
                reader= new BufferedReader(fr);
                String method= null;
                int begin= -1, bfreq= -1, end= -1;
                String s;
                while (true) {
                    s= reader.readLine();
                    if (s == null)
                        break;
                    int off= s.indexOf(" ");
                    if (off == -1)
                        continue;
                    int line;
                    try {
                        line= Integer.parseInt(s.substring(0, off));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // A method header closes the open block of the previous method and resets
                    // begin, end and bfreq to -1.
                    if (line == 0) {
                        if (begin != -1)
                            alBlocks.add(new CocoBlock(method, begin, end, bfreq));
                        method= s.substring(off+1);
                        bfreq= end= begin= -1;
                        continue;
                    }
                    if (method == null)
                        continue;
                    int freq;
                    try {
                        freq= Integer.parseInt(s.substring(off+1));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // Every counted line is kept with its raw value; only the block grouping below
                    // uses the converted count.
                    alLines.add(new CocoLine(line, freq));
                    // Converts a raw count to executions: 5 becomes 4, -5 also becomes 4, and 1
                    // becomes 0.
                    freq= Math.abs(freq)-1;
                    // Consecutive lines with the same converted count share one block, even if
                    // line numbers are not contiguous. For example, after "0 foo" the lines "10
                    // 5", "11 5", "12 -5" and "13 1" give the blocks foo 10-12 with count 4 and
                    // foo 13-13 with count 0.
                    if (freq != bfreq) {
                        if (begin != -1)
                            alBlocks.add(new CocoBlock(method, begin, end, bfreq));
                        begin= line;
                        bfreq= freq;
                    }
                    // Needed when the first line after a header has raw count 0: its converted
                    // value of -1 equals the reset bfreq, so the block was not opened above.
                    if (begin == -1)
                        begin= line;
                    end= line;
                }
                // Closes the last block when the file ends.
                if (begin != -1)
                    alBlocks.add(new CocoBlock(method, begin, end, bfreq));
            } catch (FileNotFoundException e) {
                TargetPack.log(e);
            } catch (IOException e) {
                TargetPack.log(e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {}
                }
            }

			CocoBlock[] blocks= new CocoBlock[alBlocks.size()]; alBlocks.toArray(blocks);
			CocoLine[] lines= new CocoLine[alLines.size()]; alLines.toArray(lines);
            return new CocoModel(blocks, lines);
        }
        
        public CocoBlock[] getAllBlocks() {
            return blocks;
        }

        public CocoLine[] getAllLines() {
            return lines;
        }
    }

    /**
     * One row of the table: a run of lines in one method with the same execution count, already
     * converted from the raw file value.
     */
    static class CocoBlock {
        private int begin, end, count;
        private String method;
        
        public CocoBlock(String method, int begin, int end, int count) {
            this.method= method;
            this.begin= begin;
            this.end= end;
            this.count= count;
        }
        
        public int getBegin() {
            return begin;
        }

        public int getCount() {
            return count;
        }
        
        public int getEnd() {
            return end;
        }

        public String getMethod() {
            return method;
        }
    }

    /**
     * One counted source line; count keeps the raw file value, including its sign, which the
     * marker pass uses to pick the marker type.
     */
    private static class CocoLine {
        private int line, count;

        public CocoLine(int line, int count) {
            this.line= line;
            this.count= count;
        }

        public int getLine() {
            return line;
        }

        public int getCount() {
            return count;
        }
    }
}
