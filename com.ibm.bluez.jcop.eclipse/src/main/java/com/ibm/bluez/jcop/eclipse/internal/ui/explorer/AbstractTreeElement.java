package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PropertyDialogAction;

/**
 * Root class for elements displayed in JCOPProjectExplorer.
 */
public abstract class AbstractTreeElement {
  
  public abstract boolean hasChildren();
  
  public abstract AbstractTreeElement[] getChildren();
  
  public abstract AbstractTreeElement getParent();
  
  /**
   * Refresh the element and all of its children.
   */
  public abstract void refresh(IProgressMonitor monitor);
  
  /**
   * Register an element that might need a label change in the events of a resource change event.
   * @param element
   * @param resource resource to attach the label listener to.  This could be the project
   *                 or could be something more fine-grained, like the JavaClass
   */
  public void register(AbstractTreeElement element, IResource resource) {
    // Registration is delegated up the tree; the root element must override this, or the chain
    // ends in a NullPointerException.
    getParent().register(element, resource);
  }
  
  /**
   * Remove the AbstractTreeElement and its children from the list of elements that might get
   * resource changes.
   */
  public void unregister() {
    // Registering with a null resource is the convention for removal.
    register(this, null);
    AbstractTreeElement[] kids = getChildren();
    for (int i = 0; kids != null && i < kids.length; i++)
      kids[i].unregister();
  }
  
  /**
   * Handle double-click in the JCOP Project Explorer.  By default, the action is
   * passed to its parent.
   */
  public void handleDoubleClick() {
    // use the parent's behavior by default:
    AbstractTreeElement p = getParent();
    // Delegation stops silently at the root, where the parent is null.
    if (p != null) {
      p.handleDoubleClick();
    }
  }
  
  /**
   * Get the JavaElement for this AbstractTreeElement.  By default, the next javaElement is
   * retrieved from the parent.
   */
  public IJavaElement getJavaElement() {
    AbstractTreeElement p = getParent();
    if (p != null) {
      return p.getJavaElement();
    }
    return null;
  }
  
  /**
   * Returns the Shell for the current explorer shell.  By default, the value
   * is retrieved from the parent.
   */
  public Shell getShell() {
    AbstractTreeElement p = getParent();
    if (p != null) {
      return p.getShell();
    }
    return null;
  }
  
  /**
   * Show the property page for a particular element.
   * @param adaptable
   */
  public void showPropertyPage(final IAdaptable adaptable) {
    // A throwaway selection provider feeds the property dialog a fixed selection of just the
    // adaptable. Listener and setSelection calls are ignored.
    Action propAction = new PropertyDialogAction(
      getShell(),
      new ISelectionProvider() {
        public void addSelectionChangedListener(ISelectionChangedListener listener) {}
        public ISelection getSelection() {
          return new StructuredSelection(adaptable);
        }
        public void removeSelectionChangedListener(ISelectionChangedListener listener) {}
        public void setSelection(ISelection selection) {}
      }
    );
    propAction.run();
  }
  
  /**
   * Returns the index of the element in the array, comparing with equals.
   * @param array
   * @param element
   * @return the index, or -1 if not found or the array is null
   */
  public final int indexOf(Object[] array, Object element) {
    // Null entries match only a null element; otherwise equals is called on the array entry.
    if (array != null)
      for (int i = 0; i < array.length; i++)
        if ((array[i] == null && element == null) || (array[i] != null && array[i].equals(element)))
          return i;
    return -1;
  }
}
