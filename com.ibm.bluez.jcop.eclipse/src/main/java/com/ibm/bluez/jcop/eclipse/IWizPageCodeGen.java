package com.ibm.bluez.jcop.eclipse;

/**
 * Page that hosts code generation and receives error and progress messages from it.
 */
public interface IWizPageCodeGen {

    /**
     * Notify the page that an error occured during code generation
     */
    void setErrorMessage(String string);

    /**
     * Notify the page about a new step in the code generation
     */
    void setDescription(String string);

    /**
     * Register a code generation task
     */
    void registerCodeGen(ICodeGenerator generator);
}
