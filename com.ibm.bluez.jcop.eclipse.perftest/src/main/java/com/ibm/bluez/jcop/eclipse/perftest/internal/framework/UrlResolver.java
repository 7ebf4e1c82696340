/*
 * Subclasses map a name to a string; resolvePath keeps it up to the last slash, so "a/b/c" gives
 * "a/b/".
 */
package com.ibm.bluez.jcop.eclipse.perftest.internal.framework;

public abstract class UrlResolver {

  public abstract String resolve(String name);

  public String resolvePath(String name) {
    String r = resolve(name);
    return r.substring(0, r.lastIndexOf('/') + 1);
  }

}
