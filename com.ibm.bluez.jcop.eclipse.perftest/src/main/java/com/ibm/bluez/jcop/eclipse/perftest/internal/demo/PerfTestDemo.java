/*
 * Builds the performance-test panel, checks its input and runs a MiniPurse performance test
 * against a card connection. createControls lays out a three-column grid: icon or indent, then
 * label or input. It wires the card-name and test-number fields and the scope radios to check(),
 * which shows or hides the error row and enables Start only when the input passes. It opens the
 * card connection last, in jcapp. startTest reads the widgets and makes a fresh output directory
 * under the plugin state location. It then runs PerfTest in a forked, cancelable progress dialog
 * and opens the index HTML; dispose releases the widgets, colors, images and the connection's
 * terminal.
 */
package com.ibm.bluez.jcop.eclipse.perftest.internal.demo;

import com.ibm.bluez.jcop.eclipse.demopack.AbstractDemo;
import com.ibm.bluez.jcop.eclipse.demopack.AppletConnection;
import com.ibm.bluez.jcop.eclipse.demopack.DemoException;
import com.ibm.bluez.jcop.eclipse.demopack.internal.DemoPack;
import com.ibm.bluez.jcop.eclipse.internal.LinkLauncher;
import com.ibm.bluez.jcop.eclipse.internal.ui.ColorManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.perftest.internal.PerfTestPlugin;
import com.ibm.bluez.jcop.eclipse.perftest.internal.framework.MiniPurse;
import com.ibm.bluez.jcop.eclipse.perftest.internal.framework.PerfTest;
import com.ibm.bluez.jcop.eclipse.perftest.internal.framework.UrlResolver;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Random;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;

/**
 * Card performance study test suite.
 */
public class PerfTestDemo extends AbstractDemo {

    //
    // constants
    //

    /**
     * UI width hint
     */
    private static final int WIDTH_HINT = 200;

    /**
     * highest test number (MiniPurse's last test)
     */
    private static final int MAX_TEST = new MiniPurse().testCount() - 1;

    // 
    // card connection
    //

    /**
     * card connection
     */
    private AppletConnection jcapp;

    //
    // UI controls
    //

    /**
     * main composite
     */
    private Composite co;

    /**
     * card name
     */
    private Text txtCardName;

    /**
     * number of iterations to run
     */
    Scale sldIterations;

    /**
     * options group
     */
    private Button optScopeAll;

    /**
     * options group
     */
    Button optScopeSpec;

    /**
     * options group
     */
    Button optScopeUntil;

    /**
     * test number (if applicable)
     */
    Text txtScopeSpec;

    /**
     * test number (if applicable)
     */
    Text txtScopeUntil;

    /**
     * start tests
     */
    private Button cmdStart;

    /**
     * error display icon
     */
    private Label lblErrorImg;

    /**
     * error message display
     */
    private Label lblErrorTxt;

    //
    // color/image resources
    //

    /**
     * item icon
     */
    private Image imgItem;

    /**
     * error icon
     */
    private Image imgError;

    /**
     * color manager
     */
    private ColorManager colMan;

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.bluez.jcop.eclipse.demopack.AbstractDemo#createControls(org.eclipse.swt.widgets.Composite,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    protected void createControls(Composite parent, IProgressMonitor monitor)
            throws DemoException {

        // The color manager must exist before any widget asks it for the white background, and
        // dispose() releases it separately from the widgets.
        this.colMan = new ColorManager(parent.getDisplay());

        this.co = new Composite(parent, SWT.NONE);
        this.co.setBackground(this.colMan.getColor(ColorManager.WHITE));
        this.co.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Three columns: an item-icon or indent column, then two content columns; every row below
        // fills all three cells, with indent() supplying empty 20-pixel labels as padding.
        this.co.setLayout(new GridLayout(3, false));

        // Images created from descriptors are not owned by any widget, so dispose() has to release
        // imgItem and imgError explicitly.
        this.imgItem = (DemoPack.getImageDescriptor("images", "item.gif")) //$NON-NLS-1$ //$NON-NLS-2$
                .createImage(parent.getDisplay());

        this.imgError = (DemoPack.getImageDescriptor("images", "error.gif")) //$NON-NLS-1$ //$NON-NLS-2$
                .createImage(parent.getDisplay());

        // create title
        Label lbl = new Label(this.co, SWT.NONE);
        lbl.setFont(JFaceResources.getHeaderFont());
        lbl.setText(PerfTestPlugin.getString("ui.title")); //$NON-NLS-1$
        lbl.setBackground(this.co.getBackground());
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // Spanning all three columns puts the header on a row of its own.
        gd.horizontalSpan = 3;
        lbl.setLayoutData(gd);

        // create separator line
        lbl = new Label(this.co, SWT.HORIZONTAL | SWT.SEPARATOR);
        lbl.setBackground(this.co.getBackground());
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        lbl.setLayoutData(gd);

        // create spacer
        UIUtil.createVerticalSpacer(this.co, 3);

        // create card name
        addSection(this.co, PerfTestPlugin.getString("ui.card.title"), PerfTestPlugin.getString("ui.card.desc")); //$NON-NLS-1$ //$NON-NLS-2$
        // The one-cell indent fills the icon column so the text field spans the two content
        // columns.
        indent(this.co, 1);
        this.txtCardName = new Text(this.co, SWT.BORDER | SWT.SINGLE);
        gd = new GridData();
        gd.horizontalSpan = 2;
        gd.widthHint = WIDTH_HINT;
        this.txtCardName.setLayoutData(gd);
        // One listener is shared by the card name and both test-number fields, so any edit in them
        // re-runs check() and updates the Start button.
        ModifyListener ml = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                check();
            }
        };
        this.txtCardName.addModifyListener(ml);

        // create spacer
        UIUtil.createVerticalSpacer(this.co, 3);

        // create number of iterations
        addSection(this.co, PerfTestPlugin.getString("ui.iter.title"), PerfTestPlugin.getString("ui.iter.desc")); //$NON-NLS-1$ //$NON-NLS-2$
        indent(this.co, 1);
        this.sldIterations = new Scale(this.co, SWT.NONE);
        gd = new GridData();
        gd.horizontalSpan = 2;
        gd.widthHint = WIDTH_HINT;
        this.sldIterations.setLayoutData(gd);
        this.sldIterations.setBackground(this.co.getBackground());
        // The slider allows 3 to 25 iterations in steps of 1, and 2 per page; its selection is
        // read into fiter when a test starts.
        this.sldIterations.setMinimum(3);
        this.sldIterations.setMaximum(25);
        this.sldIterations.setIncrement(1);
        this.sldIterations.setPageIncrement(2);
        this.sldIterations.setSelection(PerfTest.ITER_DEFAULT);
        indent(this.co, 1);
        final Label lblItCt = new Label(this.co, SWT.NONE);
        lblItCt.setBackground(this.co.getBackground());
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.horizontalSpan = 2;
        lblItCt.setLayoutData(gd);
        SelectionAdapter sa = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The singular or plural message key is chosen from the current value; for
                // example, 5 selects "ui.iter.label.plur" formatted with "5".
                int n = PerfTestDemo.this.sldIterations.getSelection();
                lblItCt
                        .setText(MessageFormat
                                .format(
                                        PerfTestPlugin.getString(n == 1 ? "ui.iter.label.sing" //$NON-NLS-1$
                                                : "ui.iter.label.plur"), new String[] { //$NON-NLS-1$
                                                Integer.toString(n) }));
            }
        };
        this.sldIterations.addSelectionListener(sa);
        // Calling the handler once with a null event fills the count label before the user moves
        // the slider; the handler never reads the event, so null is accepted.
        sa.widgetSelected(null);

        // create spacer
        UIUtil.createVerticalSpacer(this.co, 3);

        // create test scope
        addSection(this.co, PerfTestPlugin.getString("ui.scope.title"), null); //$NON-NLS-1$
        indent(this.co, 1);
        this.optScopeAll = new Button(this.co, SWT.RADIO);
        this.optScopeAll.setBackground(this.co.getBackground());
        this.optScopeAll.setText(PerfTestPlugin.getString("ui.scope.all")); //$NON-NLS-1$
        gd = new GridData();
        gd.horizontalSpan = 2;
        this.optScopeAll.setLayoutData(gd);
        this.optScopeAll.setSelection(true);
        indent(this.co, 1);
        this.optScopeSpec = new Button(this.co, SWT.RADIO);
        this.optScopeSpec.setBackground(this.co.getBackground());
        this.optScopeSpec.setText(PerfTestPlugin.getString("ui.scope.spec")); //$NON-NLS-1$
        gd = new GridData();
        gd.horizontalSpan = 2;
        this.optScopeSpec.setLayoutData(gd);
        // Two indent cells leave only the last column for the test-number field, nesting it under
        // its radio button.
        indent(this.co, 2);
        this.txtScopeSpec = new Text(this.co, SWT.BORDER | SWT.SINGLE);
        this.txtScopeSpec.addModifyListener(ml);
        indent(this.co, 1);
        this.optScopeUntil = new Button(this.co, SWT.RADIO);
        this.optScopeUntil.setBackground(this.co.getBackground());
        this.optScopeUntil.setText(PerfTestPlugin.getString("ui.scope.until")); //$NON-NLS-1$
        gd = new GridData();
        gd.horizontalSpan = 2;
        this.optScopeUntil.setLayoutData(gd);
        indent(this.co, 2);
        this.txtScopeUntil = new Text(this.co, SWT.BORDER | SWT.SINGLE);
        this.txtScopeUntil.addModifyListener(ml);
        // The variable is reused, so the call to sa.widgetSelected(null) at the end of
        // createControls runs this scope handler. That call sets the initial enabled state of both
        // test-number fields and runs check(), which disables Start while the card name is still
        // empty.
        sa = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                PerfTestDemo.this.txtScopeSpec
                        .setEnabled(PerfTestDemo.this.optScopeSpec
                                .getSelection());
                PerfTestDemo.this.txtScopeUntil
                        .setEnabled(PerfTestDemo.this.optScopeUntil
                                .getSelection());
                // Switching scope changes which field check() parses, so validity is recomputed on
                // every radio change.
                check();
            }
        };
        this.optScopeAll.addSelectionListener(sa);
        this.optScopeSpec.addSelectionListener(sa);
        this.optScopeUntil.addSelectionListener(sa);

        // create spacer
        UIUtil.createVerticalSpacer(this.co, 3);

        // create test control
        addSection(this.co, PerfTestPlugin.getString("ui.start.title"), null); //$NON-NLS-1$
        indent(this.co, 1);
        this.cmdStart = new Button(this.co, SWT.NONE);
        this.cmdStart.setText(PerfTestPlugin.getString("ui.start.button")); //$NON-NLS-1$
        gd = new GridData();
        gd.horizontalSpan = 2;
        this.cmdStart.setLayoutData(gd);
        this.cmdStart.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                PerfTestDemo.this.startTest();
            }
        });
        // The indent makes the error row start in the second column, with the icon there and the
        // message in the third.
        indent(this.co, 1);

        // create error display
        this.lblErrorImg = new Label(this.co, SWT.NONE);
        this.lblErrorImg.setBackground(this.co.getBackground());
        // The icon is set once; setError only toggles the visibility of the icon and the text.
        this.lblErrorImg.setImage(this.imgError);
        gd = new GridData();
        gd.widthHint = 20;
        this.lblErrorImg.setLayoutData(gd);
        this.lblErrorTxt = new Label(this.co, SWT.NONE);
        this.lblErrorTxt.setBackground(this.co.getBackground());
        this.lblErrorTxt.setLayoutData(new GridData(
                GridData.HORIZONTAL_ALIGN_FILL));

        // set initial state
        sa.widgetSelected(null);

        // connect to card
        this.jcapp = newAppletConnection(monitor);

    }

    /**
     * Error check
     */
    final void check() {

        // check card name
        if ("".equals(this.txtCardName.getText().trim())) { //$NON-NLS-1$
            // An empty or whitespace-only card name disables Start without showing a message; the
            // test-range checks below are not reached.
            setError(null, false);
            return;
        }

        // check test range
        if (this.optScopeSpec.getSelection()) {
            int n;
            try {
                // Empty or non-numeric text throws NumberFormatException, which is reported with
                // the same "ui.err.test" message as an out-of-range number.
                n = Integer.parseInt(this.txtScopeSpec.getText());
            } catch (NumberFormatException e) {
                setError(PerfTestPlugin.getString("ui.err.test"), false); //$NON-NLS-1$
                return;
            }
            // Test numbers outside 3..MAX_TEST (16) are rejected; the same bounds apply to the
            // "until" field.
            if (n < 3 || n > MAX_TEST) {
                setError(PerfTestPlugin.getString("ui.err.test"), false); //$NON-NLS-1$
                return;
            }
        } else if (this.optScopeUntil.getSelection()) {
            int n;
            try {
                n = Integer.parseInt(this.txtScopeUntil.getText());
            } catch (NumberFormatException e) {
                setError(PerfTestPlugin.getString("ui.err.test"), false); //$NON-NLS-1$
                return;
            }
            // For example, "2" is rejected here, while "3" passes as long as MAX_TEST is at least
            // 3.
            if (n < 3 || n > MAX_TEST) {
                setError(PerfTestPlugin.getString("ui.err.test"), false); //$NON-NLS-1$
                return;
            }
        }

        // all inputs valid
        setError(null, true);

    }

    /**
     * Update error state
     */
    private void setError(String err, boolean complete) {
        // A null message hides both the icon and the text; the Start button state is set
        // independently by complete.
        if (err == null) {
            this.lblErrorImg.setVisible(false);
            this.lblErrorTxt.setVisible(false);
        } else {
            this.lblErrorTxt.setText(err);
            this.lblErrorImg.setVisible(true);
            this.lblErrorTxt.setVisible(true);
        }
        this.cmdStart.setEnabled(complete);
    }

    /**
     * Add section
     */
    private void addSection(Composite co, String title, String desc) {
        // Each section fills one grid row: the item icon right-aligned in the first column and the
        // title in banner font spanning the other two. A description, if given, takes a second row
        // after a one-cell indent.
        Label lbl = new Label(co, SWT.NONE);
        lbl.setBackground(co.getBackground());
        lbl.setImage(this.imgItem);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
        gd.widthHint = 40;
        lbl.setLayoutData(gd);
        lbl = new Label(co, SWT.NONE);
        lbl.setFont(JFaceResources.getBannerFont());
        lbl.setText(title);
        lbl.setForeground(this.colMan.getColor(ColorManager.BLUEZ));
        lbl.setBackground(co.getBackground());
        gd = new GridData();
        gd.horizontalSpan = 2;
        lbl.setLayoutData(gd);
        // A null description adds no second row, as for the scope and start sections.
        if (desc != null) {
            indent(co, 1);
            lbl = new Label(co, SWT.WRAP);
            lbl.setBackground(co.getBackground());
            lbl.setText(desc);
            gd = new GridData();
            gd.widthHint = 400;
            gd.horizontalSpan = 2;
            lbl.setLayoutData(gd);
        }
    }

    /**
     * Indent
     */
    private void indent(Composite co, int ct) {
        // Adds exactly ct padding labels; a count of 0 or less adds none.
        while (ct-- > 0) {
            Label lbl = new Label(co, SWT.NONE);
            lbl.setBackground(co.getBackground());
            GridData gd = new GridData();
            gd.widthHint = 20;
            lbl.setLayoutData(gd);
        }
    }

    /**
     * create a random filename segment
     */
    private String rndStr() {
        // Four random bytes are written as unpadded hex, so the result is 4 to 8 characters long.
        // For example, bytes 0x0a, 0xff, 0x10 and 0x03 give "a", "ff", "10" and "3", which makes
        // "aff103".
        byte[] b = new byte[4];
        new Random().nextBytes(b);
        StringBuffer buf = new StringBuffer(8);
        for (int i = 0; i < b.length; i++) {
            buf.append(Integer.toHexString(b[i] & 0xff));
        }
        return buf.toString();
    }

    /**
     * Start.
     */
    final void startTest() {

        // Widget values are read here on the UI thread, because the runnable below runs on a
        // forked thread and only uses these captured values.
        final String cname = this.txtCardName.getText();
        // The defaults run tests 0 through MAX_TEST. The "spec" option replaces only start, and
        // the "until" option replaces only end. If the number cannot be parsed, the exception is
        // logged and the default is kept.
        int start = 0, end = MAX_TEST;
        if (this.optScopeSpec.getSelection()) {
            try {
                start = Integer.parseInt(this.txtScopeSpec.getText());
            } catch (NumberFormatException e) {
                PerfTestPlugin.log(e);
            }
        } else if (this.optScopeUntil.getSelection()) {
            try {
                end = Integer.parseInt(this.txtScopeUntil.getText());
            } catch (NumberFormatException e) {
                PerfTestPlugin.log(e);
            }
        }
        // Final copies are needed so the anonymous runnable can capture them.
        final int fstart = start, fend = end;
        final int fiter = this.sldIterations.getSelection();

        // generate output path
        IPath base = PerfTestPlugin.getInstance().getStateLocation().append(
                rndStr());
        // File.mkdir returns false when the directory already exists or cannot be created; the
        // user then gets an error dialog naming the path, and no test runs.
        if (!base.toFile().mkdir()) {
            MessageDialog.openError(this.co.getShell(), null, MessageFormat
                    .format(PerfTestPlugin.getString("ui.err.mkdir"), //$NON-NLS-1$
                            new String[] { base.toOSString() }));
            return;
        }

        // create URL resolver
        final UrlResolver resolver = new UrlResolver() {
            // Resolves a name against the "html/" folder of this plugin's bundle and converts it
            // to a local URL string. If the URL cannot be built or resolved, the error is logged
            // and an empty string is returned.
            public String resolve(String file) {
                try {
                    return Platform.asLocalURL(
                            new URL(PerfTestPlugin.getInstance()
                                    .getBundle().getEntry("/"),
                                    "html/" + file)).toExternalForm(); //$NON-NLS-1$
                } catch (MalformedURLException e) {
                    PerfTestPlugin.log(e);
                } catch (IOException e) {
                    PerfTestPlugin.log(e);
                }
                return ""; //$NON-NLS-1$
            }
        };

        // output files
        final IPath outfile = base.append("perftest.html"); //$NON-NLS-1$
        // Only outfile is handed to setupOutput; idxfile is used only to open the result after a
        // successful run.
        final IPath idxfile = base.append("perftest-index.html"); //$NON-NLS-1$

        // run test
        try {
            // The first true forks the runnable off the UI thread and the second makes it
            // cancelable. Cancellation ends in the InterruptedException branch, and errors thrown
            // inside arrive wrapped in InvocationTargetException.
            new ProgressMonitorDialog(this.co.getShell()).run(true, true,
                    new IRunnableWithProgress() {
                        public void run(IProgressMonitor monitor)
                                throws InvocationTargetException,
                                InterruptedException {
                            // A new MiniPurse and PerfTest are built for each run, sharing the
                            // connection opened in createControls.
                            PerfTest pt = new PerfTest(jcapp, cname,
                                    PerfTest.TRACELEVEL_DEFAULT, new MiniPurse(),
                                    resolver, monitor);
                            pt.setupOutput(outfile.toOSString());
                            // The int array and the constant 6600000L are passed to
                            // PerfTest as they stand; their meaning is defined by PerfTest.
                            long valuation = pt.execute(fstart, fiter,
                                    new int[] { 0, 0, 0, 15, 15, 35, 35 }, fend);
                            // The value returned by execute is passed on unchanged as the first
                            // argument.
                            pt
                                    .completeValuation(valuation, 6600000L);
                        }
                    });
        } catch (InvocationTargetException e) {
            // The wrapped cause is shown; newStatus uses its message, or the
            // "ui.common.NoFurtherInfo" text when the message is null.
            Throwable t = e.getCause();
            (new ErrorDialog(this.co.getShell(), null, null, PerfTestPlugin
                    .newStatus(t), IStatus.ERROR)).open();
            return;
        } catch (InterruptedException e) {
            return; // cancelled: no finished report to open
        }

        // open resulting file
        String url;
        try {
            url = idxfile.toFile().toURL().toExternalForm();
        } catch (MalformedURLException e) {
            PerfTestPlugin.log(e);
            url = "file://" + idxfile.toString(); //$NON-NLS-1$
        }
        (new LinkLauncher(this.co.getShell())).openLink(url);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.bluez.jcop.eclipse.demopack.AbstractDemo#dispose()
     */
    public void dispose() {
        // Disposing the composite disposes its child widgets, but the color manager and both
        // images are separate resources and are released one by one.
        this.co.dispose();
        this.colMan.dispose();
        this.imgItem.dispose();
        // jcapp is assigned only as the last step of createControls, so it is null if that method
        // did not reach that step.
        this.imgError.dispose();
        // The connection keeps its terminal open until here; the next demo opens its own.
        if (this.jcapp != null) this.jcapp.getTerminal().close();
    }

}
