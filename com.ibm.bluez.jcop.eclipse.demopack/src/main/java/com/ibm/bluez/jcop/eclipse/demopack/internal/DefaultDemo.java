/*
 * Builds the demo welcome page: a scrolled, white two-column grid with a header, intro text, one
 * clickable entry per registered demo, an entry for the signlite bundle when it is installed, and
 * a link entry. createControls creates the color manager, hand cursor and item image that addItem
 * uses for every entry, so these must exist before any entry is added. Each entry's title runs its
 * action on mouse up; the action is either a DemoView.LoadDemoAction or the link action. dispose
 * releases the widget tree and those three resources.
 */
package com.ibm.bluez.jcop.eclipse.demopack.internal;

import com.ibm.bluez.jcop.eclipse.demopack.AbstractDemo;
import com.ibm.bluez.jcop.eclipse.demopack.DemoException;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.LinkLauncher;
import com.ibm.bluez.jcop.eclipse.internal.ui.ColorManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.osgi.framework.Bundle;

public class DefaultDemo extends AbstractDemo
{

  private static final RGB BACKGROUND = ColorManager.WHITE;
  /**
   * Width hint for wrapping labels: it gives them a preferred width of 200 pixels, so long text
   * wraps instead of widening the grid.
   */
  private static final int MAX_WIDTH = 200;
  ScrolledComposite sco;

  private DemoView dv;
  private ColorManager colMan;
  private Cursor cursHand;
  private Image imgItem;
  /**
   * Demo descriptors shown as entries; an empty array switches the heading to ui.noDemos.
   */
  private ExtensionObjectFactory.LightWeightObject[] demos;

  public DefaultDemo(DemoView dv, ExtensionObjectFactory.LightWeightObject[] demos)
  {
    this.dv = dv;
    this.demos = demos;
  }

  protected void createControls(Composite parent, IProgressMonitor monitor)
    throws DemoException
  {

    // Set up composite so it is always at the minimum scroll height.
    colMan = new ColorManager(parent.getDisplay());
    cursHand = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
    imgItem = DemoPack.getImageDescriptor("images", "item.gif").
      createImage(parent.getDisplay());
    // The content composite fills the scrolled area through the expand flags, and setMinSize at
    // the end decides when scrollbars appear.
    sco = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
    final Composite co = new Composite(sco, SWT.NONE);
    sco.setContent(co);
    sco.setExpandHorizontal(true);
    sco.setExpandVertical(true);
    co.setLayoutData(new GridData(GridData.FILL_BOTH));
    co.setLayout(new GridLayout(2, false));
    co.setBackground(colMan.getColor(BACKGROUND));
    // Re-layout on resize so wrapped labels reflow to the new width.
    sco.addControlListener(new ControlAdapter()
    {
      public void controlResized(ControlEvent e)
      { sco.layout(); }
    });
    // Introductory text...
    Label lbl = new Label(co, SWT.NONE);
    lbl.setFont(JFaceResources.getHeaderFont());
    lbl.setText(DemoPack.getString("ui.welcome"));
    lbl.setBackground(colMan.getColor(BACKGROUND));
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    lbl.setLayoutData(gd);
    lbl = new Label(co, SWT.SEPARATOR | SWT.HORIZONTAL);
    lbl.setBackground(colMan.getColor(BACKGROUND));
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    lbl.setLayoutData(gd);
    // Empty labels spanning both columns act as blank spacer rows.
    lbl = new Label(co, SWT.NONE);
    lbl.setBackground(colMan.getColor(BACKGROUND));
    gd = new GridData();
    gd.horizontalSpan = 2;
    lbl.setLayoutData(gd);
    lbl = new Label(co, SWT.WRAP);
    lbl.setFont(JFaceResources.getBannerFont());
    lbl.setText(DemoPack.getString("ui.intro"));
    lbl.setBackground(colMan.getColor(BACKGROUND));
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    gd.widthHint = MAX_WIDTH;
    lbl.setLayoutData(gd);
    lbl = new Label(co, SWT.NONE);
    lbl.setBackground(colMan.getColor(BACKGROUND));
    gd = new GridData();
    gd.horizontalSpan = 2;
    lbl.setLayoutData(gd);
    lbl = new Label(co, SWT.WRAP);
    lbl.setFont(JFaceResources.getDefaultFont());
    lbl.setText(DemoPack.getString(demos.length > 0?"ui.availableDemos":"ui.noDemos"));
    lbl.setBackground(colMan.getColor(BACKGROUND));
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    gd.widthHint = MAX_WIDTH;
	gd.heightHint = 20;
	lbl.setLayoutData(gd);
    // Add the registered demos...
    for(int i = 0; i < demos.length; i++)
    {
      // The title comes from the descriptor and the description from its desc attribute, which may
      // be null; clicking the title loads that demo into the view.
      addItem(co, demos[i].getName(),
        demos[i].getElement().getAttribute("desc"),
        new DemoView.LoadDemoAction(dv, demos[i]));
    }
    IAction demoLink;
    final String url = DemoPack.getString("link.url");
    {
    	// Shared by the signlite entry and the final link entry; both open the same link.url
    	// string.
    	demoLink = new Action()
    	{ 
    		public void run()
    		{
    	  		new LinkLauncher(sco.getShell()).openLink(url);
    		}
    	};
    }
    // The signlite entry appears only when that bundle is installed, titled with its Bundle-Name
    // manifest header.
    Bundle signlite = Platform.getBundle("com.ibm.bluez.jcop.eclipse.signlite");
    if(signlite != null) {
    	String title = signlite.getHeaders().get("Bundle-Name");
    	addItem(co, title, DemoPack.getString("signlite.hint"), demoLink);
    }
    // Add aditional instructions..
    lbl = new Label(co, SWT.NONE);
    lbl.setBackground(colMan.getColor(BACKGROUND));
    gd = new GridData();
    gd.horizontalSpan = 2;
    lbl.setLayoutData(gd);
    lbl = new Label(co, SWT.SEPARATOR | SWT.HORIZONTAL);
    lbl.setBackground(colMan.getColor(BACKGROUND));
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    lbl.setLayoutData(gd);
    lbl = new Label(co, SWT.NONE);
    lbl.setBackground(colMan.getColor(BACKGROUND));
    gd = new GridData();
    gd.horizontalSpan = 2;
    lbl.setLayoutData(gd);
    addItem(co, url, DemoPack.getString("link.blurb"), demoLink);
    // Natural size of the whole content; the scrolled composite shows scrollbars once the view is
    // smaller than this.
    sco.setMinSize(co.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        
  }
  
  // Add an item...
  private void addItem(Composite co, String title, String desc, IAction action)

  {
    // add the image
    Label lbl = new Label(co, SWT.NONE);
    // Each entry fills two grid rows and a spacer: the item image and clickable title, then an
    // empty cell and the wrapped description, then a full-width blank row.
    lbl.setBackground(colMan.getColor(BACKGROUND));
    lbl.setImage(imgItem);
    GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
    // A 40-pixel image column, with the image aligned to its right edge beside the title.
    gd.widthHint = 40;
    lbl.setLayoutData(gd);
    // title and image are in two columns
    lbl = new Label(co, SWT.NONE);
    lbl.setFont(JFaceResources.getBannerFont());
    lbl.setCursor(cursHand);
    lbl.setText(title);
    lbl.setForeground(colMan.getColor(ColorManager.BLUEZ));
    lbl.setBackground(colMan.getColor(BACKGROUND));
    // The title label is the only clickable part; the hand cursor marks it.
    lbl.addMouseListener(new MouseActionAdapter(action));
    lbl = new Label(co, SWT.NONE);
    lbl.setBackground(colMan.getColor(BACKGROUND));
    lbl = new Label(co, SWT.WRAP);
    lbl.setFont(JFaceResources.getDefaultFont());
    // For demos without a desc attribute the label is left empty.
    if(desc != null)
    {
      lbl.setText(desc);
    }
    lbl.setBackground(colMan.getColor(BACKGROUND));
    gd = new GridData(GridData.FILL_HORIZONTAL);
gd.widthHint = MAX_WIDTH;
lbl.setLayoutData(gd);

    // Add a spacer after each item
    lbl = new Label(co, SWT.NONE);
    lbl.setBackground(colMan.getColor(BACKGROUND));
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    lbl.setLayoutData(gd);

  }

  private static class MouseActionAdapter extends MouseAdapter
  {
    
    private IAction action;
    
    public MouseActionAdapter(IAction action)
    { this.action = action; }
    
    /**
     * The action fires on release, not on press; a null action leaves the title inert.
     */
    public void mouseUp(MouseEvent e)
    {
      if(action != null) {
        action.run();
      }
    }
    
  }

  /**
   * Widgets go first, before the colors, cursor and image they use. Each field is nulled, so a
   * repeated dispose, or one before createControls, does nothing.
   */
  public void dispose()
  { // Dispose of the widgets and graphics resources
    if(sco != null)
    {
      sco.dispose();
      sco = null;
    }
    if(colMan != null)
    {
      colMan.dispose();
      colMan = null;
    }
    if(cursHand != null)
    {
      cursHand.dispose();
      cursHand = null;
    }
    if(imgItem != null)
    {
      imgItem.dispose();
      imgItem = null;
    }
  }

}
