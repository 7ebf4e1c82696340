/*
 * Shows memory figures of a suspended debug target in a two-column property/value tree. The view
 * listens to debug events for its whole life. A resume or terminate clears the rows at once. A
 * suspend looks up the target's JDI virtual machine, finds the loaded class whose name equals
 * VMINFO_CLAZZ, copies its static short fields into this view's fields and measures its TBuf byte
 * array. The event thread writes those fields and the UI thread reads them, where a queued redraw
 * turns them into rows, so a redraw shows whatever values are stored when it runs.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ByteValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.VirtualMachine;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;

public class MemInfoView extends ViewPart implements IDebugEventSetListener {

    public static final String  VIEW_ID = "com.ibm.bluez.jcop.eclipse.views.meminfo";
    
    private static final String VMINFO_CLAZZ = "com.ibm.bluez.VmInfo";

    /**
     * Header texts, in column order; a null entry gets no column text set and no new column.
     */
    private static String[] columnLabels = new String[] { 
      JCPlugin.getString("ui.MemInfoView.property"),
      JCPlugin.getString("ui.MemInfoView.value"),
    };
    
    /**
     * Row labels, in the order RedrawRunnable adds the rows.
     */
    private static final String RS_PROP_EEUSED   = JCPlugin.getString("ui.MemInfoView.prop.eeUsed");
    private static final String RS_PROP_EEFREE   = JCPlugin.getString("ui.MemInfoView.prop.eeFree");
    private static final String RS_PROP_RAMUSEDR = JCPlugin.getString("ui.MemInfoView.prop.ramUsedR");
    private static final String RS_PROP_RAMUSEDD = JCPlugin.getString("ui.MemInfoView.prop.ramUsedD");
    private static final String RS_PROP_RAMFREE  = JCPlugin.getString("ui.MemInfoView.prop.ramFree");
    private static final String RS_PROP_CBUFUSED = JCPlugin.getString("ui.MemInfoView.prop.cbufUsed");
    private static final String RS_PROP_CBUFFREE = JCPlugin.getString("ui.MemInfoView.prop.cbufFree");
    private static final String RS_PROP_STACKUSED= JCPlugin.getString("ui.MemInfoView.prop.stackUsed");
    private static final String RS_PROP_STACKFREE= JCPlugin.getString("ui.MemInfoView.prop.stackFree");

    
    private Tree tree;
    
    /**
     * Snapshot of the target's static fields, refreshed on each suspend and read later by
     * RedrawRunnable on the UI thread.
     */
    private short eeFree;
    private short eeFreeLargest;
    private short eeUsed;
    private short ramFree;
    private short ramCoRUsed;
    private short ramCoDUsed;
    private short ramCoDUsedMax;
    /**
     * Stays null until the first suspend that finds the class, which is also the first time a
     * redraw is queued.
     */
    private TBufInfo info;
    private short stackUsed;
    private short stackFree;
    
    
    
    /**
     * Registering here rather than in createPartControl means events can arrive before the tree
     * exists; dispose undoes the registration.
     */
    public MemInfoView() {
        DebugPlugin.getDefault().addDebugEventListener(this);
    }

    public void dispose() {
        DebugPlugin.getDefault().removeDebugEventListener(this);
        super.dispose();
    }
    
    public void createPartControl(Composite parent) {
        // One column with zero margins so the tree fills the whole view.
        GridLayout gl = new GridLayout (1, true);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        parent.setLayout(gl);
        
        tree = new Tree(parent, SWT.SINGLE);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        tree.setLayoutData(gd);
        Tree table = tree;
        table.setLinesVisible (true);
        table.setHeaderVisible (true);
        addColumns();
    }
    
    /**
     * Reuses columns the tree already has and creates only the missing ones, so calling this on a
     * tree that already has columns does not add duplicates.
     */
    private void addColumns() {
        Tree table = tree;
        TreeColumn [] columns = table.getColumns ();
        for (int i=0; i<columnLabels.length; i++) {
            String string = columnLabels[i];
            if (string != null) {
                TreeColumn column;
                if (i < columns.length) {
                    column = columns [i];
                } else {
                    column = new TreeColumn (table, SWT.NULL);
                }
                column.setText (string);
            }
        }
        // Fixed starting widths of 180 and 100 pixels, both resizable by the user.
        ColumnLayoutData c1Layout = new ColumnPixelData(180, true);
        ColumnLayoutData c2Layout = new ColumnPixelData(100, true);
        TableLayout layout = new TableLayout();
        layout.addColumnData(c1Layout);
        layout.addColumnData(c2Layout);
        table.setLayout (layout);
    }

    public void setFocus() {
    }

    
    /**
     * Handles each event of the batch in turn, so a batch with a suspend and then a resume ends
     * with an empty tree once the queued redraw has also run.
     */
    public void handleDebugEvents(DebugEvent[] events) {

            for (int i=0; i<events.length; i++) {

                VirtualMachine vm = null;
                int kind = events[i].getKind();
                
                if ((kind==DebugEvent.RESUME) || (kind==DebugEvent.TERMINATE)) {
                    // syncExec blocks this event thread until the rows are gone.
                    getSite().getShell().getDisplay().syncExec( RemoveAllRunnable.getInstance(tree) );
                    continue;
                }
                
                if (events[i].getKind() == DebugEvent.SUSPEND) {
                    Object o = events[i].getSource();
                    if (o instanceof IDebugElement) {
                        // vm stays null when the source is not a debug element, and then the event
                        // is ignored.
                        vm = JCPlugin.getInstance().getVMManager().getVM(((IDebugElement)o).getDebugTarget());
                    }
                    if (vm != null) {
                        // Every loaded class is checked, so each class with the matching name
                        // triggers its own read and redraw.
                        Iterator it = vm.allClasses().iterator();
                       
                        while (it.hasNext()) {
                            ReferenceType rtp = (ReferenceType)it.next();
                            if (VMINFO_CLAZZ.equals(rtp.name())) {
                                Display disp = getSite().getShell().getDisplay();
                                // Each named field is expected to be a static short of the target
                                // class, since its value is cast to ShortValue.
                                eeFree   = ((ShortValue)rtp.getValue(rtp.fieldByName("eeFree"))).value();
                                eeFreeLargest   = ((ShortValue)rtp.getValue(rtp.fieldByName("eeFreeLargest"))).value();
                                eeUsed   = ((ShortValue)rtp.getValue(rtp.fieldByName("eeUsed"))).value();
                                ramFree  = ((ShortValue)rtp.getValue(rtp.fieldByName("ramFree"))).value();
                                ramCoRUsed = ((ShortValue)rtp.getValue(rtp.fieldByName("ramCoRUsed"))).value();
                                ramCoDUsed = ((ShortValue)rtp.getValue(rtp.fieldByName("ramCoDUsed"))).value();
                                ramCoDUsedMax = ((ShortValue)rtp.getValue(rtp.fieldByName("ramCoDUsedMax"))).value();
                                // TBuf is read as a byte array and parsed here, on the event
                                // thread, before the redraw is queued.
                                info = readTransactionBuffer( (ArrayReference)rtp.getValue(rtp.fieldByName("TBuf")) );
                                stackUsed = ((ShortValue)rtp.getValue(rtp.fieldByName("stackUsed"))).value();
                                stackFree = ((ShortValue)rtp.getValue(rtp.fieldByName("stackFree"))).value();
                                // asyncExec returns at once; the rows are rebuilt later on the UI
                                // thread.
                                disp.asyncExec( RedrawRunnable.getInstance(this) );
                            }
                        }
                    }
                }
            }
    }
    
    /**
     * A single shared instance that is rebound to the calling view on each getInstance, so queued
     * runs all draw from the most recently bound view.
     */
    private static class RedrawRunnable implements Runnable {
        private static RedrawRunnable instance;
        private MemInfoView view;

        RedrawRunnable() {
            instance = this;
        }

        private static RedrawRunnable getInstance(MemInfoView view) {
            if (instance==null) {
                instance = new RedrawRunnable();
            }
            instance.view = view;
            return instance;
        }

        /**
         * Rebuilds all nine rows from scratch; column 1 holds the value text.
         */
        public void run() {
            if (view.tree.isDisposed()) return; // the view was closed before this ran
            view.tree.removeAll();
            TreeItem item;
            
            item = new TreeItem (view.tree, SWT.NULL);
            item.setText(RS_PROP_EEUSED);
            item.setText(1,Short.toString(view.eeUsed));

            item = new TreeItem (view.tree, SWT.NULL);
            item.setText(RS_PROP_EEFREE);
            // Shown as free/largest, for example 400/256.
            item.setText(1, view.eeFree + "/" + view.eeFreeLargest);
            
            item = new TreeItem (view.tree, SWT.NULL);
            item.setText(RS_PROP_RAMUSEDR);
            item.setText(1,Short.toString(view.ramCoRUsed));

            item = new TreeItem (view.tree, SWT.NULL);
            item.setText(RS_PROP_RAMUSEDD);
            item.setText(1, view.ramCoDUsed + "/" + view.ramCoDUsedMax);
            
            item = new TreeItem (view.tree, SWT.NULL);
            item.setText(RS_PROP_RAMFREE);
            // The second number is ramFree minus the peak use plus the current use, computed in
            // int: ramFree 1000, ramCoDUsedMax 300 and ramCoDUsed 100 give "1000/800".
            item.setText(1, view.ramFree + "/" + (view.ramFree-view.ramCoDUsedMax+view.ramCoDUsed));
            
            item = new TreeItem (view.tree, SWT.NULL);
            item.setText(RS_PROP_CBUFUSED);
            item.setText(1,Short.toString(view.info.tbufUsed));
            
            item = new TreeItem (view.tree, SWT.NULL);
            item.setText(RS_PROP_CBUFFREE);
            item.setText(1,Short.toString(view.info.tbufFree));
            
            item = new TreeItem (view.tree, SWT.NULL);
            item.setText(RS_PROP_STACKUSED);
            item.setText(1,Short.toString(view.stackUsed));

            item = new TreeItem (view.tree, SWT.NULL);
            item.setText(RS_PROP_STACKFREE);
            item.setText(1,Short.toString(view.stackFree));

        }
    }

    
    // Walks the records of the transaction buffer; the first byte that is not a record marker ends the used part.
    private TBufInfo readTransactionBuffer(ArrayReference tbuf) {
        // Maps each record's ref to its value; a later record with the same ref overwrites the
        // earlier value.
        Hashtable htbl = new Hashtable();
        LinkedList lst = new LinkedList();
        int tbufSize = tbuf.length();
        // Fetches the whole array at once so the scan reads local values instead of querying the
        // target per byte.
        List items = tbuf.getValues(0, tbufSize);
        
        // i starts one before the array because each pass first advances it; sz carries over
        // between records and starts at 2.
        int i = -1;
        int sz = 2;
        int len;
        while (true) {
            i++;
            // A byte of 88 opens a record; any other value, or the end of a buffer filled with
            // records to the very end, ends the scan.
            if (i >= tbufSize || (((ByteValue)items.get(i)).value() & 0xFF) != 88) {
                break;
            }
            i++;
            // & 0xFF turns the signed byte into 0..255.
            len = ((ByteValue)items.get(i)).value() & 0xFF;
            // A byte with the top bit clear sets a new size code in its low three bits, and the
            // next byte is then the high byte of the ref. With the top bit set, this byte is the
            // high byte and the previous size code is reused.
            if ((len & 0x80) == 0) {
                sz = len & 7;
                i++;
                len = ((ByteValue)items.get(i)).value() & 0xFF;
            }
            if (sz != 6) {
                i++;
                // Joins high and low bytes and forces the top bit: 0x12 and 0x34 give 0x9234.
                int ref = ((len<<8) | (((ByteValue)items.get(i)).value() & 0xFF)) | 0x8000;
                int val = 0;
                // Size code 4 has no value bytes and records 0.
                if (sz==4) {
                } else
                if (sz==0) {
                    // Size code 0 has a two-byte big-endian length followed by that many data
                    // bytes.
                    i++;
                    len = ((((ByteValue)items.get(i)).value() & 0xFF)<<8);
                    i++;
                    len |= (((ByteValue)items.get(i)).value() & 0xFF);
                    Iterator iter = lst.iterator();
                    boolean doUpdate = true;
                    
                    while (iter.hasNext()) {
                        ZPair p = (ZPair)iter.next();
                        if (p.id == ref) {
                            doUpdate = false;
                            break;
                        }
                    }
                    // Copies the data only for the first record with this ref; later duplicates
                    // are stepped over by their length.
                    if (doUpdate) {
                        byte[] ba = new byte[len];
                        for (int b=0; b<len; b++) {
                            i++;
                            ba[b] = ((ByteValue)items.get(i)).value();
                        }
                        lst.add(new ZPair(ref,ba));
                    } else {
                        i+=len;
                    }
                    // Skips the two bytes after the data; the record is kept only in lst, not in
                    // htbl.
                    i+=2;
                    continue;
                } else {
                    i++;
                    len = ((ByteValue)items.get(i)).value() & 0xFF;
                    // Size code 1 has a one-byte value; other codes have a two-byte big-endian
                    // value.
                    if (sz==1) {
                        val = len;
                    } else {
                        i++;
                        val = (len<<8) | (((ByteValue)items.get(i)).value() & 0xFF);
                    }
                }
                htbl.put(new Integer(ref), new Integer(val));
            } else {
                // Size code 6 has no ref and skips three more bytes.
                i+=3;
            }
        }
        // Used is the index where the scan stopped, free is the rest. Example: 88, 0x02, 0x12,
        // 0x34, 0x56, 0x78, 0x00 is one record of ref 0x9234 and value 0x5678, ending at index 6,
        // so used 6 and free 1.
        return new TBufInfo((short)i,(short)(tbufSize-i));
    }


    /**
     * Shared instance rebound to the given tree on each getInstance, like RedrawRunnable.
     */
    private static class RemoveAllRunnable implements Runnable {
        private Tree tree;
        private static RemoveAllRunnable instance;

        RemoveAllRunnable() {
            instance = this;
        }
        
        private static RemoveAllRunnable getInstance(Tree tree) {
            if (instance==null) {
                instance = new RemoveAllRunnable();
            }
            instance.tree = tree;
            return instance;
        }
        public void run() {
            // Any throwable is discarded, for example an SWT exception from a tree that was
            // already disposed.
            try {
                tree.removeAll();
            } catch (Throwable t) {
            }
        }
    }

    
    /**
     * Pairs a record ref with a copy of its data bytes.
     */
    private static class ZPair {
        int id;
        Object value;
        
        ZPair(int i, Object v) {
            this.id = i;
            this.value = v;
        }
    }

    /**
     * Byte counts of the used and free parts of the transaction buffer.
     */
    private static class TBufInfo {
        short tbufUsed;
        short tbufFree;

        
        public TBufInfo(short tbufUsed, short tbufFree) {
          this.tbufUsed = tbufUsed;
          this.tbufFree = tbufFree;
        }
    }
}
