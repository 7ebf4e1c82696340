package com.ibm.bluez.jcop.eclipse;

import org.eclipse.jface.wizard.IWizard;

/**
 * Code generation wizard that reports errors and progress text to its parent page.
 */
public interface ICodeGenWizard extends IWizard {

    /**
     * Set the parent of this wizard, used to notify parent of errors and
     * descriptions
     */
    void setParentPage(IWizPageCodeGen parent);
}
