package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * An action that wraps and combines a collection of actions that runs them all in reversed order.
 */
public class ReverseCollectionAction extends Action implements ICollectionAction {

		private LinkedList list = new LinkedList();

		/**
		 * Instantiates a new reverse collection action.
		 * 
		 * @param text
		 *            the text
		 */
		public ReverseCollectionAction(String text) {
			super(text);
		}

		/* @see com.ibm.bluez.jcop.eclipse.internal.ui.shell.ICollectionAction#add(org.eclipse.jface.action.IAction) */
		public void add(IAction action) {
			// addFirst keeps the list newest-first, so run executes actions in the reverse of the
			// order they were added; adding A, B, C runs C, B, A.
			list.addFirst(action);
		}

		/* @see com.ibm.bluez.jcop.eclipse.internal.ui.shell.ICollectionAction#size() */
		public int size() {
			return list.size();
		}
  
		/* @see org.eclipse.jface.action.IAction#run() */
		public void run() {
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				((IAction)iter.next()).run();
			}
		}
	}
