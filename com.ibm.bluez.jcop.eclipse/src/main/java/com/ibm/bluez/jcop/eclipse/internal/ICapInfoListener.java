package com.ibm.bluez.jcop.eclipse.internal;

/**
 * A listener for cap info changes.
 */
public interface ICapInfoListener {
  /**
   * Called whenever the cap info changes.
   */
  void capInfoChanged();
}
