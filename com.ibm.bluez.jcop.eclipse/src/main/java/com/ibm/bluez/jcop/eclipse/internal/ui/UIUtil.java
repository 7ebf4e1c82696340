package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.util.StringTokenizer;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Static helpers for building SWT layouts and menus and for locating workbench views; the class
 * holds no state.
 */
public class UIUtil {
  
  /**
   * Creates a divider in a composite
   */
  public static void createDivider(Composite comp, int colSpan) {
    Label label = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
    GridData gd = new GridData();
    gd.horizontalSpan = colSpan;
    gd.horizontalAlignment = GridData.FILL;
    // The height hint of 20 leaves vertical space around the thin separator, which is centered
    // within it.
    gd.heightHint = 20;
    gd.verticalAlignment = GridData.CENTER;
    label.setLayoutData(gd);
  }
  
  /**
   * Creates an empty Label to space out dialog content
   */
  public static void createVerticalSpacer(Composite comp, int colSpan) {
    Label label = new Label(comp, SWT.NONE);
    GridData gd = new GridData();
    gd.horizontalSpan = colSpan;
    label.setLayoutData(gd);
  }
  
  /**
   * Creates a divider in a composite
   */
  public static void createDivider(Composite comp, String text,int colSpan) {
    
    // make an empty Label to space out the content
    createVerticalSpacer(comp, colSpan);
    
    // compose the divider
    Composite co = new Composite(comp,SWT.NONE);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = colSpan;
    co.setLayoutData(gd);
    // Two columns: the caption label, then a separator that fills the rest of the row; zero margin
    // keeps it aligned with sibling controls.
    GridLayout ly  = new GridLayout(2,false);
    ly.marginWidth = 0;
    co.setLayout(ly);
    Label label = new Label(co,SWT.NONE);
    gd = new GridData();
    gd.heightHint = 20;
    gd.verticalAlignment = GridData.CENTER;
    label.setText(text);
    label.setLayoutData(gd);
    label = new Label(co,SWT.SEPARATOR | SWT.HORIZONTAL);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.heightHint = 20;
    gd.verticalAlignment = GridData.CENTER;
    label.setLayoutData(gd);
  }
  
  /**
   * Creates an empty Label to indent items
   */
  public static void createIndent(Composite comp) {
    Label label = new Label(comp, SWT.NONE);
    label.setLayoutData(gridDataWidth(GridData.HORIZONTAL_ALIGN_FILL,1,20));
  }
  
  
  /**
   * Iterates through all open workbench windows and workbench pages looking for the
   * specified view; if found, it is brought to the front in its page and returned;
   * otherwise it is opened in the first window's page (null if that fails).
   */
  public static IViewPart findAndShowView(String viewId) {
    // find the appropriate window

    IWorkbenchWindow[] wws = PlatformUI.getWorkbench().getWorkbenchWindows();
    ViewFinderShower vfs = new ViewFinderShower();
    vfs.viewId = viewId;
    for (int i=0;i<wws.length;i++) {
      vfs.window = wws[i];
      // syncExec blocks until the search has run on that window's UI thread, so vfs.vp is valid
      // right after the call and the next window reuses the same runner.
      wws[i].getShell().getDisplay().syncExec(vfs);
      if (vfs.vp != null) {
        return vfs.vp;
      }
    }
    // open nowhere: shown (opened) in the first window
    if (wws.length > 0) {
      vfs.window = wws[0];
      vfs.open = true;
      wws[0].getShell().getDisplay().syncExec(vfs);
    }
    return vfs.vp;
  }
  /**
   * A single instance is reused across windows; run() resets vp first so a hit from an earlier
   * window never leaks into the next.
   */
  private static class ViewFinderShower implements Runnable {
    private String viewId;
      private IViewPart vp;
      private IWorkbenchWindow window;
      private boolean open;
      public void run() {
        vp = null;
        // find the correct page and view
        IWorkbenchPage[] wps = window.getPages();
        for (int j=0;j<wps.length;j++) {
          IWorkbenchPage wp = wps[j];
          vp = wp.findView(viewId);
          if (vp != null || open) {
            try {
            vp = wp.showView(viewId);
            } catch (PartInitException e) {
              JCPlugin.log(e);
              // A view that was found but failed to show counts as not found, so the search moves
              // on to the next window.
              vp = null;
            }
            // Only the first page holding the view is used, even if later pages hold it too.
            break;
          }
        }
      }
  }

  public static GridData gridData(int style,int horizontalSpan) {
    GridData gd = new GridData(style);
    gd.horizontalSpan = horizontalSpan;
    return gd;
  }
  public static GridData gridData(int style,int horizontalSpan,int verticalSpan) {
    GridData gd = new GridData(style);
    gd.horizontalSpan = horizontalSpan;
    gd.verticalSpan = verticalSpan;
    return gd;
  }
  /**
   * Creates a GridData
   */
  public static GridData gridDataWidth(int style,int horizontalSpan, int widthHint) {
    GridData gd = gridData(style,horizontalSpan);
    gd.widthHint = widthHint;
    return gd;
  }

  public static GridLayout gridLayout(int numCols, int marginWidth, int marginHeight) {
    GridLayout gl = new GridLayout(numCols,false);
    gl.marginHeight = marginHeight;
    gl.marginWidth = marginWidth;
    return gl;
  }
  
  /**
   * Renders a string centered in the specified Rectangle.  The '\n' character is used to break
   * the string into separate lines.
   */
  public static void drawCenterString(GC gc, String str, Rectangle bounds) {
    int h = gc.getFontMetrics().getHeight();
    // StringTokenizer drops empty tokens, so blank lines from consecutive newlines are neither
    // counted nor drawn.
    StringTokenizer tok =  new StringTokenizer(str,"\n");
    int l = tok.countTokens();
    // Top offset that centers the whole block vertically; for a bounds height of 100, 3 lines and
    // a font height of 20, t is (100 - 60) / 2 = 20. With more lines than fit, t goes negative and
    // text starts above bounds.y.
    int t = (bounds.height - (l * h)) / 2;
    String s;
    Point p;
    while (tok.hasMoreTokens()) {
      s = tok.nextToken();
      p = gc.stringExtent(s);
      // Each line is centered on its own width; a line wider than bounds gets a negative offset
      // and spills past both edges.
      gc.drawString(s,bounds.x + ((bounds.width - p.x) / 2),bounds.y + t);
      t += h;
    }
  }
  
  /**
   * Adds an action to a given menu
   * @param menu menu to fill
   * @param action action listing item for menu
   */
  public static void addActionToMenu(Menu menu, IAction action) {
    ActionContributionItem aci = new ActionContributionItem(action);
    // An index of -1 appends the item at the end of the menu.
    aci.fill(menu,-1);
  }
  /**
   * Adds a separating line to a menu
   */
  public static void addSeparatorToMenu(Menu menu) {
    new MenuItem(menu,SWT.SEPARATOR);
  }

}
