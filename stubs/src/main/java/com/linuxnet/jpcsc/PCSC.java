// Stand-in for com.linuxnet.jpcsc.PCSC of the JPCSC library (not available): the constants used.
package com.linuxnet.jpcsc;

public class PCSC {
	public static final int SCOPE_USER = 0, SCOPE_TERMINAL = 1, SCOPE_SYSTEM = 2;
}
