// Stand-in for com.linuxnet.jpcsc.Context of the JPCSC library (not available): a PC/SC
// context, handed on to javax.smartcardio.
package com.linuxnet.jpcsc;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class Context {
	private TerminalFactory factory;

	/** The scope and the two names are not used. */
	public void EstablishContext(int scope, String unused, String unused2) {
		factory = TerminalFactory.getDefault();
	}

	public void ReleaseContext() {
		factory = null;
	}

	/** Names of the PC/SC readers; none when PC/SC is not there. */
	public String[] ListReaders() {
		if (factory == null) throw new IllegalStateException("no PC/SC context");
		try {
			List<CardTerminal> l = factory.terminals().list();
			String[] s = new String[l.size()];
			for (int i = 0; i < s.length; i++) s[i] = l.get(i).getName();
			return s;
		} catch (CardException e) {
			return new String[0];
		}
	}
}
