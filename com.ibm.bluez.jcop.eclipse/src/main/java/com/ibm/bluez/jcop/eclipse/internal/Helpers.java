package com.ibm.bluez.jcop.eclipse.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Small array and list helpers.
 */
public class Helpers {

	/**
	 * Index of the first element equal to o, or -1.
	 */
	public static int indexOf(Object[] array, Object o) {
		for (int i = 0; i < array.length; i++)
			if (array[i].equals(o))
				return i;
		return -1;
	}

	/**
	 * The elements' strings with the delimiter between them, e.g. "a,b,c".
	 */
	public static String join(Object[] array, String delimiter) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				buf.append(delimiter);
			buf.append(array[i]);
		}
		return buf.toString();
	}

	public static String join(List list, String delimiter) {
		return join(list.toArray(), delimiter);
	}

	/**
	 * A list with a number of numbered slots: inserted objects are put at their slot, appended ones
	 * after all slots. Empty slots are left out, and objects inserted at the same slot keep their
	 * order. For example 2 slots, append(x), insert(1, b), insert(0, a) give a, b, x.
	 */
	public static class InsertionList {

		private final List[] slots;

		private final List appended = new ArrayList();

		public InsertionList(int slotCount) {
			slots = new List[slotCount];
		}

		public void append(Object o) {
			appended.add(o);
		}

		public void insert(int slot, Object o) {
			if (slots[slot] == null)
				slots[slot] = new ArrayList();
			slots[slot].add(o);
		}

		private List toList() {
			List all = new ArrayList();
			for (int i = 0; i < slots.length; i++)
				if (slots[i] != null)
					all.addAll(slots[i]);
			all.addAll(appended);
			return all;
		}

		public int size() {
			return toList().size();
		}

		public Object[] toArray(Object[] array) {
			return toList().toArray(array);
		}
	}
}
