/*
 * Typed getters return the value stored under an attribute name or the given default, and setters
 * store int, String, boolean or IStringMap values under a name.
 */
package com.ibm.bluez.jcop.eclipse;

import org.eclipse.core.runtime.CoreException;

/**
 * Typed attribute access for configurations
 *
 */
public interface IConfiguration {
    int getAttribute(String attributeName, int defaultValue) throws CoreException;

    String getAttribute(String attributeName, String defaultValue) throws CoreException;

    boolean getAttribute(String attributeName, boolean defaultValue) throws CoreException;

    /**
     * Maps are read and written through IStringMap rather than a raw Map.
     */
    IStringMap getAttribute(String attributeName, IStringMap defaultValue) throws CoreException;

    void setAttribute(String attributeName, int value);

    void setAttribute(String attributeName, String value);

    void setAttribute(String attributeName, IStringMap map);

    void setAttribute(String attributeName, boolean value);
}
