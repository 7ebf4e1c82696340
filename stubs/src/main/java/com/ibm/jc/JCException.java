// Stand-in for com.ibm.jc.JCException of the card-tools library (not available): a card or
// terminal error; errorCode is the card's status word (0 when the error did not come from the card).
package com.ibm.jc;

public class JCException extends RuntimeException {
	public int errorCode;

	public JCException(String msg) {
		super(msg);
	}

	public JCException(String msg, int sw) {
		super(msg + " (SW " + Integer.toHexString(sw).toUpperCase() + ")");
		errorCode = sw;
	}
}
