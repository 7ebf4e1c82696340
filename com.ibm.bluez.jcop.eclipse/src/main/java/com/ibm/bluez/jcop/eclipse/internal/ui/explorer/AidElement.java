/*
 * Base for tree elements that show an AID: subclasses store it through setAid, and getValue
 * returns its text, or null while no AID is set.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.explorer;

import com.ibm.bluez.jcop.eclipse.IAID;

/**
 * Root AID object.
 */
abstract class AidElement extends LabeledElement {
  private IAID fAid;
  
  /**
   * Constructor for AidElement
   */
  protected AidElement(String label) {
    super(label);
  }
  
  public IAID getAid() {
    return fAid;
  }

  protected void setAid(IAID aid) {
    fAid = aid;
  }
  
  public String getValue() {
    return fAid == null ? null : fAid.toString();
  }
}
