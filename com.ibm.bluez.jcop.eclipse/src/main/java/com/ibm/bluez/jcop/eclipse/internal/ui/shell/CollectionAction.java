/*
 * Action that holds other actions in the order added and, when run, runs each of them in that
 * order; an empty collection does nothing and an action added twice runs twice.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class CollectionAction extends Action implements ICollectionAction {

	private ArrayList list=new ArrayList();
	
	public CollectionAction(String text) {
		super(text);
	}

	public void add(IAction action) {
		list.add(action);
	}
	
	public int size(){
		return list.size();
	}

	public void run() {
		Iterator it;
		for(it=list.iterator(); it.hasNext();){
			((IAction)it.next()).run();
		}
	}

		
}
