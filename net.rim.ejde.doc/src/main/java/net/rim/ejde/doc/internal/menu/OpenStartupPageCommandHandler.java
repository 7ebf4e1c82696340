package net.rim.ejde.doc.internal.menu;

import net.rim.ejde.delegate.HelpPreferencesDelegate;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler class for the menu command that opens the startup page.
 */
public class OpenStartupPageCommandHandler extends AbstractHandler {

  /*
   * Opens the startup page through the help preferences delegate.
   * 
   * @see
   * org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.
   * ExecutionEvent)
   */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // The event is not consulted, so the page opens the same way from any context.
    HelpPreferencesDelegate.getInstance().openStartupPage();
    // The result of execute is reserved by the Eclipse command framework and must be null.
    return null;
  }
}
