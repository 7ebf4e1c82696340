/*
 * String-to-string map contract that adds a value-based lookup (searchKey), a key array and access
 * to a raw java.util.Map alongside the usual operations.
 */
package com.ibm.bluez.jcop.eclipse;

import java.util.Map;

/**
 * Map from strings to strings with convenience methods
 */
public interface IStringMap {
    String put(String key, String value);

    String get(String key);

    boolean containsKey(String key);

    String remove(String key);

    void clear();

    boolean containsValue(String value);

    String searchKey(String value);

    String[] getKeys();

    Map getMap();

    int size();
}
