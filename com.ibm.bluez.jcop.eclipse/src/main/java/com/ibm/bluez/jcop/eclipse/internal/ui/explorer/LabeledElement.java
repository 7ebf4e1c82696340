/*
 * Base for leaf nodes whose text is a fixed label followed by a value that subclasses supply, or a
 * localized not-set string when that value is null. The label is set once in the constructor, and
 * getText is final so every subclass is shown the same way.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

//===========================================================================================================

abstract class LabeledElement extends AbstractTreeElement
{
	private String fLabel;

	//-------------------------------------------------------------------------

	protected LabeledElement(String label)
	{
		fLabel = label;
	}

	//-------------------------------------------------------------------------

	public boolean hasChildren()
	{
		// A leaf: the viewer sees no children, so getChildren is not asked for any.
		return false;
	}

	//-------------------------------------------------------------------------

	public AbstractTreeElement[] getChildren()
	{
		return null;
	}

	//-------------------------------------------------------------------------

	public final String getText()
	{
		String value = getValue();

		// The value is read on each call, so a refreshed value shows up at the next label update;
		// a label "X" with value "Y" gives "X Y".
		return fLabel + " " + (value == null ? JCPlugin.getString("ui.common.NotSet") : value);
	}

	//-------------------------------------------------------------------------

	protected abstract String getValue();
}

//===========================================================================================================
