package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.IStringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Implementation of the IConfiguration interface.
 */
public class Configuration implements
  com.ibm.bluez.jcop.eclipse.IConfiguration {
  /**
   * Implementation of the configuration. This is very simple. We use a
   * hash map.
   */
  protected HashMap storage = new HashMap();

  /**
   * Find an attribute.
   * 
   * @param attributeName - The Name of the attribute.
   * @param defaultValue - The default value, when the attribute could
   *          not be found.
   */
  public int getAttribute(String attributeName, int defaultValue)
    throws CoreException {
    // An absent key yields the caller's default, but a key stored with a null value yields 0
    // instead, so the two cases differ.
    if (!storage.containsKey(attributeName)) {
      return defaultValue;
    }
    Object o = storage.get(attributeName);
    if (o == null) {
      return 0;
    }
    // A value stored under the same name by another typed setter is reported as an error rather
    // than converted.
    if (!(o instanceof Integer)) {
      throw new CoreException(new Status(IStatus.ERROR, JCPlugin
        .getPluginId(), 0, "Wrong Attribute Type", null));
    }
    return (Integer) o;
  }

  /**
   * Get a String Attribute.
   * 
   * @param attributeName - The name of the Attribute.
   * @param defaultValue - The default value, when the attribute could
   *          not be found.
   */
  public String getAttribute(String attributeName, String defaultValue)
    throws CoreException {
    if (!storage.containsKey(attributeName)) {
      return defaultValue;
    }
    Object o = storage.get(attributeName);
    if (o == null) {
      // A key present with a null value reads as the empty string, not as the default.
      return "";
    }

    if (!(o instanceof String)) {
      throw new CoreException(new Status(IStatus.ERROR, JCPlugin
        .getPluginId(), 0, "Wrong Attribute Type", null));
    }
    return (String) o;
  }

  /**
   * Get a boolean Attribute.
   * 
   * @param attributeName - The name of the Attribute.
   * @param defaultValue - The default value, when the attribute could
   *          not be found.
   */
  public boolean getAttribute(String attributeName, boolean defaultValue)
    throws CoreException {
    if (!storage.containsKey(attributeName)) {
      return defaultValue;
    }
    Object o = storage.get(attributeName);
    if (o == null) {
      // A key present with a null value reads as false, not as the default.
      return false;
    }
    if (!(o instanceof Boolean)) {
      throw new CoreException(new Status(IStatus.ERROR, JCPlugin
        .getPluginId(), 0, "Wrong Attribute Type", null));
    }
    return (Boolean) o;
  }

  /**
   * Get a Map Attribute.
   */
  public IStringMap getAttribute(String attributeName,
    IStringMap defaultValue) throws CoreException {
    if (!storage.containsKey(attributeName)) {
      return defaultValue;
    }
    Object o = storage.get(attributeName);
    // A null value fails the type check here, so a key stored as null throws instead of returning
    // null.
    if (!(o instanceof IStringMap)) {
      throw new CoreException(new Status(IStatus.ERROR, JCPlugin
        .getPluginId(), 0, "Wrong Attribute Type", null));
    }
    return (IStringMap) o;
  }

  /**
   * Set an attribute.
   * 
   * @param attributeName - The Name of the attribute.
   * @param value - The value to be set.
   */
  public void setAttribute(String attributeName, int value) {
    // Values are boxed so that the typed getters can tell the stored type apart with instanceof.
    storage.put(attributeName, new Integer(value));
  }

  /**
   * Set an attribute
   */
  public void setAttribute(String attributeName, String value) {
    storage.put(attributeName, value);
  }

  public void setAttribute(String attributeName, IStringMap value) {
    storage.put(attributeName, value);
  }

  public void setAttribute(String attributeName, boolean value) {
    storage.put(attributeName, new Boolean(value));
  }

  /**
   * Define a List of commands within a configuration.
   * 
   * @param cmds The commandlines.
   * @param config The configuration.
   * @param prefix The prefix, which is used to encode the commands.
   */
  public static void cmdsToConfig(String[] cmds,
    com.ibm.bluez.jcop.eclipse.IConfiguration config, String prefix) {
    // The count is written first under prefix + "count"; the entries follow as prefix + "0",
    // prefix + "1", and so on. Stale entries beyond the new count are not removed, but
    // configToCmds never reads past the count.
    config.setAttribute(prefix + "count", cmds.length);
    for (int i = 0; i < cmds.length; i++) {
      config.setAttribute(prefix + i, cmds[i]);
    }
  }

  /**
   * Get a List of command lines from a configuration
   * 
   * @param config The configuration.
   * @param prefix The prefix, which is used to encode the commands.
   */
  public static String[] configToCmds(
    com.ibm.bluez.jcop.eclipse.IConfiguration config, String prefix) {
    int n = 0;
    try {
      // A missing or wrongly typed count gives 0 and so an empty array.
      n = config.getAttribute(prefix + "count", 0);
    } catch (CoreException ce) {
      JCPlugin.log(ce);
    }
    String[] cmds = new String[n];
    for (int i = 0; i < n; i++) {
      try {
        cmds[i] = config.getAttribute(prefix + i, "");
      } catch (CoreException ce) {
        JCPlugin.log(ce);
        // An unreadable entry becomes the empty string so the array keeps its length and
        // positions.
        cmds[i] = "";
      }
    }
    return cmds;
  }

  /**
   * Split a line into commands.
   * 
   * @param line The commands
   * @param delim The delimiter.
   */
  public static String[] textToCmds(String line, String delim) {
    ArrayList list = new ArrayList();
    // StringTokenizer treats each character of delim as a separator and drops empty tokens, so
    // "a;;b" with ";" gives two commands and an empty line gives none.
    StringTokenizer st = new StringTokenizer(line, delim);
    while (st.hasMoreTokens()) {
      list.add(st.nextToken());
    }
    String[] cmds = new String[list.size()];
    list.toArray(cmds);
    return cmds;
  }

  /**
   * Join commands into a line, separated by the delimiter.
   */
  public static String cmdsToText(String[] cmds, String delim) {
    // Unlike textToCmds, empty commands are kept here, so a round trip through both can lose
    // entries.
    String line = "";
    for (int i = 0; i < cmds.length; i++) {
      if (i > 0) {
        line += delim;
      }
      line += cmds[i];
    }
    return line;
  }
}
