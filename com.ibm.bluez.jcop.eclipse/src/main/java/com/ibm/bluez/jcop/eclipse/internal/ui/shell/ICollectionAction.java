/*
 * Action that gathers other actions through add and reports how many via size.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import org.eclipse.jface.action.IAction;

public interface ICollectionAction extends IAction{
	
	void add(IAction action);
	
	int size();
	
}
