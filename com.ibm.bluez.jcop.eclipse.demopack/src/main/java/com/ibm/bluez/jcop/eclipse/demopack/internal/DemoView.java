/*
 * Hosts demos contributed through an extension point inside an Eclipse view, showing one active
 * demo at a time in a single composite. The constructor reads the demo list and binds a target
 * configuration file kept in the plugin state location. The toolbar drop-down, its home entry and
 * the target dialog each dispose the current demo and then go through setActiveDemo and initDemo
 * to install the next one. setActiveDemo(null) installs a home demo built from the same list, so
 * activeDemo is non-null once the part control exists.
 */
package com.ibm.bluez.jcop.eclipse.demopack.internal;

import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.IParentDialog;
import com.ibm.bluez.jcop.eclipse.IStatusProvider;
import com.ibm.bluez.jcop.eclipse.demopack.AbstractDemo;
import com.ibm.bluez.jcop.eclipse.demopack.DemoException;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.LinkLauncher;
import com.ibm.bluez.jcop.eclipse.internal.XMLConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.launching.UniversalConfigurationAdapter;
import com.ibm.bluez.jcop.eclipse.internal.ui.TargetConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DisabledAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownAction;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 * The view for running the demos that are part of the system.
 */
public class DemoView extends ViewPart
{

    private final static String EXPOINT_DEMOS = "com.ibm.bluez.jcop.eclipse.demopack.demos";
    private final static String EXPOINT_DEMOS_KEY = "demo";
    public static final String VIEW_ID = "com.ibm.bluez.jcop.eclipse.demopack.views.demoview";

    /**
     * The file sits in the plugin's state location, so target settings committed from the dialog
     * persist across sessions and are read again by every new view.
     */
    private static final File CONFIG_FILE = DemoPack.getInstance()
            .getStateLocation().append("target.conf").toFile();

    private XMLConfiguration xmlconfig;
    private Composite coDemo;
    private String origTitle;
    private IAction docAction;

    /**
     * Loaded once per view and shared with the drop-down menu and the home demo, so demos
     * contributed after construction do not show up until the view is recreated.
     */
    private ExtensionObjectFactory.LightWeightObject[] demos;

    AbstractDemo activeDemo;
    private String termSpec;

    public DemoView ()
    {
        super();
        // The same XMLConfiguration object is handed to the target dialog and wrapped for each
        // demo, so a commit in the dialog is seen by demos created afterwards.
        xmlconfig = new XMLConfiguration(CONFIG_FILE);
        demos = new ExtensionObjectFactory(EXPOINT_DEMOS, EXPOINT_DEMOS_KEY,
                com.ibm.bluez.jcop.eclipse.demopack.AbstractDemo.class)
                .getObjects();
    }


    /* (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    public void createPartControl (Composite parent)
    {
        // Captured before any setTitle call so that each switch rebuilds the title from the base
        // title rather than appending to a previous demo's suffix.
        origTitle = getTitle();

        GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = gl.marginHeight = 0;
        parent.setLayout(gl);
        coDemo = new Composite(parent, SWT.NONE);
        coDemo.setLayoutData(new GridData(GridData.FILL_BOTH));
        // FillLayout makes the single control a demo builds in coDemo take the whole view area.
        coDemo.setLayout(new FillLayout());
        
        IActionBars bars = getViewSite().getActionBars();
        bars.getMenuManager().add(new TargetAction(this, xmlconfig));
       
        IToolBarManager man = bars.getToolBarManager();
        man.add(new DemoListMenuAction(this, demos));
        man.add(new Separator());
        // docAction must exist before setActiveDemo runs below, because setActiveDemo enables or
        // disables it.
        docAction = new DocAction(this);
        man.add(docAction);
        getViewSite().getActionBars().updateActionBars();
        setActiveDemo(null);
    }

    private void initDemo ()
    {
        // The configuration has to be set before createControl, since the demo builds its controls
        // inside the runnable that follows.
        activeDemo.setConfig(new UniversalConfigurationAdapter(xmlconfig));
        try
        {
            ProgressMonitorDialog pmd = new ProgressMonitorDialog(getViewSite().getShell());
            // With fork false the runnable runs in the UI thread, which is what lets createControl
            // create widgets on coDemo; cancelable false keeps the dialog from offering cancel.
            pmd.run(false, false, new IRunnableWithProgress(){
                public void run (IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                {
                    try
                    {
                        activeDemo.createControl(coDemo, monitor);
                    }
                    catch (DemoException e)
                    {
                        // DemoException is wrapped because IRunnableWithProgress.run may only
                        // throw InvocationTargetException or InterruptedException; the catch below
                        // unwraps it.
                        throw new InvocationTargetException(e);
                    }
                    coDemo.layout();
                }});
        }
        catch (InvocationTargetException e)
        {
            try
            {
                if (activeDemo != null)
                    activeDemo.dispose();
            }
            catch (Throwable e1)
            {
                setActiveDemo(null);
                Throwable t = e.getTargetException();
                if (t instanceof DemoException)
                {
                    DemoException ie = (DemoException)t;
                    ErrorDialog.openError(getViewSite().getShell(), null, ie.getMessage(), ie.getStatus());
                }
                else
                    throw new UndeclaredThrowableException(t);
                throw e1;
            }
            // Falling back to the home demo happens only after the failed demo is disposed, so its
            // partly built controls are released before the home demo draws into coDemo.
            setActiveDemo(null);
            Throwable t = e.getTargetException();
            if (t instanceof DemoException)
            {
                DemoException ie = (DemoException)t;
                // The dialog shows the exception's message together with its status, so the user
                // sees the demo's own error details.
                ErrorDialog.openError(getViewSite().getShell(), null, ie.getMessage(), ie.getStatus());
            }
            else
                throw new UndeclaredThrowableException(t);
        }
        catch (InterruptedException e)
        {
            try
            {
                if (activeDemo != null)
                    activeDemo.dispose();
            }
            finally
            {
                setActiveDemo(null);
            }
        }
    }
    

    /* (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
     */
    public void setFocus ()
    {
    }


    /**
     * A null argument shows the home demo, which is also initialized here, while a real demo is
     * only registered; the caller must set its extension entry and then call initDemo.
     */
    final void setActiveDemo (AbstractDemo demo)
    {
        activeDemo = demo;
        if (demo == null)
        {
            setTitle(origTitle);
            docAction.setEnabled(false);
            // The home demo receives the full contributed list, the same list the drop-down shows.
            activeDemo = new DefaultDemo(this, demos);
            initDemo();
        }
        else
        {
            // The concatenation keeps the title valid even when origTitle is null. For example, a
            // title "Demos" with demo "Wallet" gives "Demos - [Wallet]".
            setTitle(origTitle
                    + " - [" + demo.getName() + "]");
            docAction.setEnabled(true);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#dispose()
     */
    public void dispose ()
    {
        // The active demo is disposed after the part, so a view closed while a demo runs still
        // releases that demo.
        super.dispose();
        if (activeDemo != null)
            activeDemo.dispose();
    }


    static class DemoListMenuAction extends DynamicDropDownAction
    {
        DemoView dv;
        private ExtensionObjectFactory.LightWeightObject[] demos;
        public DemoListMenuAction (final DemoView dv,
                ExtensionObjectFactory.LightWeightObject[] demos)
        {
            this.dv = dv;
            this.demos = demos;
            setImageDescriptor(DemoPack.getImageDescriptor("icons", "demos.gif"));
            setToolTipText(DemoPack.getString("ui.loadDemo"));
        }

        /**
         * Builds the entries as a home action, a separator, then one load action per contributed
         * demo, or a single disabled placeholder when the list is empty.
         */
        protected void populateMenu (Menu menu)
        {
            UIUtil.addActionToMenu(menu, new Action(DemoPack.getString("ui.home")){
                public void run ()
                {
                    // Disposing before setActiveDemo(null) frees the current demo's controls
                    // before the home demo builds into the same composite.
                    if (dv.activeDemo != null)
                        dv.activeDemo.dispose();
                    dv.setActiveDemo(null);
                }});
            UIUtil.addSeparatorToMenu(menu);
            if (demos.length > 0)
            {
                for (int i = 0; i < demos.length; i++)
                    UIUtil.addActionToMenu(menu, new LoadDemoAction(dv, demos[i]));
            }
            else
                UIUtil.addActionToMenu(menu, new DisabledAction(DemoPack.getString("ui.noDemos")));
        }
    }
    
    protected static class LoadDemoAction extends Action
    {
        private DemoView dv;
        private ExtensionObjectFactory.LightWeightObject demo;
        public LoadDemoAction (DemoView dv, ExtensionObjectFactory.LightWeightObject demo)
        {
            this.dv = dv;
            this.demo = demo;
            setText(demo.getName());
            // getIconDescriptor may return null, in which case the entry shows only its text.
            setImageDescriptor(getIconDescriptor(demo));
        }

        public void run ()
        {
            if (dv.activeDemo != null)
                dv.activeDemo.dispose();
            // If create yields null, setActiveDemo(null) has already installed and initialized the
            // home demo, so the check below stops a second initDemo.
            dv.setActiveDemo((AbstractDemo)demo.create());
            // A demo that fails to instantiate (create logs why) leaves the home demo running.
            if (dv.activeDemo instanceof DefaultDemo) return;
            // The extension entry is stored before initDemo so that DocAction and the target
            // dialog's reload can later read it through getDemo.
            dv.activeDemo.setDemo(demo);
            dv.initDemo();
        }
    }
    
    
    private static class TargetAction extends Action
    {
        private DemoView dv;
        private XMLConfiguration config;
        public TargetAction (DemoView dv, XMLConfiguration config)
        {
            this.dv = dv;
            this.config = config;
            setText(DemoPack.getString("ui.target.config"));
        }

        public void run ()
        {
            Dialog d = new TargetDialog(dv.getViewSite().getShell(), config, dv);
            d.open();
        }
        
        private static class TargetDialog extends TitleAreaDialog implements IParentDialog
        {
            IConfiguration iconfig;
            XMLConfiguration xmlconfig;
            private DemoView dv;
            private TargetConfiguration tc;
            public TargetDialog (Shell shell, XMLConfiguration config, DemoView dv)
            {
                super(shell);
                xmlconfig = config;
                this.dv = dv;
                iconfig = new UniversalConfigurationAdapter(xmlconfig);
            }

            protected Control createDialogArea (Composite parent)
            {
                getShell().setText(DemoPack.getString("ui.target.dialog.title"));
                setTitle(DemoPack.getString("ui.target.dialog.info"));
                parent = (Composite)super.createDialogArea(parent);
                Composite co = new Composite(parent, SWT.NONE);
                co.setLayoutData(new GridData(GridData.FILL_BOTH));
                co.setLayout(new GridLayout(1, false));
                // The string restricts the configuration widget to one target extension;
                // initialize fills it from the current settings held in iconfig.
                tc = new TargetConfiguration(co, SWT.NONE, this, "com.ibm.bluez.jcop.eclipse.targetpack.targets.real");
                tc.setLayoutData(new GridData(GridData.FILL_BOTH));
                tc.initialize(iconfig);
                return co;
            }

            /**
             * The widget's values are written into the adapter and committed to the state file
             * first, so the demo recreated below is configured with the new target.
             */
            protected void okPressed ()
            {
                tc.configure(iconfig);
                xmlconfig.commit();
                // The dialog is closed before the demo is rebuilt, so initDemo's progress dialog
                // opens over the view rather than over this dialog.
                super.okPressed();
                ExtensionObjectFactory.LightWeightObject demo = dv.activeDemo.getDemo();
                // When getDemo returns null nothing is reloaded and the current demo keeps
                // running; otherwise a fresh instance of the same demo replaces the disposed one.
                if (demo != null)
                {
                    dv.activeDemo.dispose();
                    dv.setActiveDemo((AbstractDemo)demo.create());
                    if (dv.activeDemo instanceof DefaultDemo) return;
                    dv.activeDemo.setDemo(demo);
                    dv.initDemo();
                }
            }

            public void updateStatus (IStatusProvider provider)
            {
            }
        }
    }

    private static class DocAction extends Action
    {

        private DemoView dv;

        public DocAction (DemoView dv)
        {
            super();
            this.dv = dv;
            setToolTipText(DemoPack.getString("ui.viewDoc"));
            setImageDescriptor(DemoPack.getImageDescriptor("icons", "doc.gif"));
        }

        public void run ()
        {
            if (dv.activeDemo != null)
            {
                // The doc attribute is a path resolved against the root entry of the bundle that
                // contributed the demo; Platform.asLocalURL turns the bundle URL into a local one
                // that the link launcher can open.
                IConfigurationElement el = dv.activeDemo.getDemo().getElement();
                String doc = el.getAttribute("doc");
                // A missing or empty attribute shows an information dialog titled with the demo's
                // name instead of opening a link.
                if (doc != null && !"".equals(doc))
                {
                    try
                    {
                        new LinkLauncher(dv.getViewSite().getShell())
                                .openLink(Platform.asLocalURL(
                                        new URL(Platform.getBundle(el.getContributor().getName())
                                                .getEntry("/"),
                                                doc)).toString());
                    }
                    catch (MalformedURLException e)
                    {
                    }
                    catch (IOException e)
                    {
                    }
                }
                else
                    MessageDialog.openInformation(dv.getViewSite().getShell(),
                            dv.activeDemo.getName(),
                            DemoPack.getString("ui.noDoc"));
            }
        }

    }
    
    /**
     * The icon attribute is a path relative to the contributing bundle's root; for example
     * "icons/demo.gif" resolves to the bundle's "/" entry URL with that path appended. It returns
     * null when the attribute is absent or the URL cannot be formed.
     */
    private static ImageDescriptor getIconDescriptor (ExtensionObjectFactory.LightWeightObject demo)
    {
        String icon = demo.getElement().getAttribute("icon");
        if (icon != null)
        {
            try
            {
                return ImageDescriptor.createFromURL(new URL(
                        Platform.getBundle(demo.getElement().getContributor().getName())
                                .getEntry("/"), icon));
            }
            catch (MalformedURLException e)
            {
            }
        }
        return null;
    }
}
