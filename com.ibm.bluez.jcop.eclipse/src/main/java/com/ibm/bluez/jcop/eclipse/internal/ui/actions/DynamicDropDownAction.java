/*
 * Abstract drop-down action that is its own menu creator, so the subclass refills a fresh menu
 * each time one is requested, while running the button delegates to an optional default action.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Drop-down action whose menu is rebuilt by the subclass each time it is shown.
 */
public abstract class DynamicDropDownAction extends Action implements IMenuCreator {
  
  private Menu fMenu;
  
  public DynamicDropDownAction() {
    super();
    // This registration is what makes the workbench call getMenu and dispose on this object.
    setMenuCreator(this);
  }
  
  public final void dispose() {
    if (fMenu != null) {
      fMenu.dispose();
      fMenu= null;
    }
    _dispose();
  }
  
  protected void _dispose() {
    // stub.  Allow subclass api rather than force use.
  }
  
  protected abstract void populateMenu(Menu menu);
  
  protected IAction getDefaultAction() {
    return null;
  }
  
  public final Menu getMenu(Control parent) {
    // Only one menu is held: the previous one is disposed before it is replaced, for either parent
    // type.
    if (fMenu != null) {
      fMenu.dispose();
    }
    fMenu= new Menu(parent);
    populateMenu(fMenu);
    return fMenu;
  }
  
  public final Menu getMenu(Menu parent) {
    if (fMenu != null) {
      fMenu.dispose();
    }
    fMenu= new Menu(parent);
    populateMenu(fMenu);
    return fMenu;
  }
  
  public void run() {
    IAction defaultAction= getDefaultAction();
    if (defaultAction != null) {
      defaultAction.run();
    }
  }
}
