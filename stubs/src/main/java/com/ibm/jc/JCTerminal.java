// Stand-in for com.ibm.jc.JCTerminal of the card-tools library (not available). Kinds:
// "Remote" (the default): TCP to the card simulator on 127.0.0.1, port from the system property
// jcop.remote.port, else the environment variable JCOP_REMOTE_PORT, else 8050 (a param overrides);
// frames are type(1) length(2) data: 01 power up -> ATR, 02 APDU -> response, 03 power down.
// "PCSC": a reader of javax.smartcardio, the one named by param (or "PCSC|name"), else the first.
package com.ibm.jc;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

public abstract class JCTerminal {

	/** Sees every command with its answer and its time in ns (TimeJCTerminal, the shell's trace). */
	public interface Monitor {
		void done(byte[] cmd, byte[] resp, long nanos);
	}

	public Monitor monitor;

	public static JCTerminal getInstance(String kind, String param) {
		int i;
		if (kind != null && param == null && ((i = kind.indexOf('|')) > 0 || (i = kind.indexOf(':')) > 0)) {
			param = kind.substring(i + 1);
			kind = kind.substring(0, i);
		}
		if (kind == null || kind.equalsIgnoreCase("Remote")) return new Remote(param);
		if (kind.equalsIgnoreCase("PCSC")) return new Pcsc(param);
		throw new JCException("Unknown terminal type: " + kind);
	}

	public abstract void open();

	public abstract void close();

	/** Bit 1: open, bit 4: card present. */
	public abstract int getState();

	/** Powers up (or resets) the card and returns its ATR. */
	public abstract byte[] powerUp();

	protected abstract byte[] transmit(byte[] apdu);

	/** Sends a whole command APDU; returns the response data and status word. */
	public byte[] send(int nad, byte[] apdu, int off, int len) {
		byte[] cmd = Arrays.copyOfRange(apdu, off, off + len);
		long t = System.nanoTime();
		byte[] r = transmit(cmd);
		if (monitor != null) monitor.done(cmd, r, System.nanoTime() - t);
		return r;
	}

	/**
	 * Builds the APDU T=0 style: p3 data bytes from data[off] as Lc, or with no data P3 = le
	 * (0 meaning up to 256); le > 0 after data adds an Le byte.
	 */
	public byte[] send(int nad, int cla, int ins, int p1, int p2, int p3, byte[] data, int off, int le) {
		boolean hasData = data != null && p3 > 0;
		byte[] a = new byte[5 + (hasData ? p3 + (le > 0 ? 1 : 0) : 0)];
		a[0] = (byte) cla; a[1] = (byte) ins; a[2] = (byte) p1; a[3] = (byte) p2;
		a[4] = (byte) (hasData ? p3 : le);
		if (hasData) {
			System.arraycopy(data, off, a, 5, p3);
			if (le > 0) a[a.length - 1] = (byte) le;
		}
		return send(nad, a, 0, a.length);
	}

	static int defaultPort() {
		String p = System.getProperty("jcop.remote.port");
		if (p == null) p = System.getenv("JCOP_REMOTE_PORT");
		return p == null ? 8050 : Integer.parseInt(p.trim());
	}

	static class Remote extends JCTerminal {
		private final int port;
		private Socket sock;
		private DataInputStream in;
		private DataOutputStream out;

		Remote(String param) {
			port = param == null || param.isEmpty() ? defaultPort() : Integer.parseInt(param.trim());
		}

		/** Waits up to 10 s for a simulator that is still starting (its port not yet open). */
		public void open() {
			if (sock != null) return;
			try {
				for (int i = 0; sock == null; i++)
					try {
						sock = new Socket("127.0.0.1", port);
					} catch (ConnectException e) {
						if (i == 100) throw e;
						Thread.sleep(100);
					}
				sock.setTcpNoDelay(true);
				in = new DataInputStream(sock.getInputStream());
				out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
			} catch (IOException | InterruptedException e) {
				sock = null;
				throw new JCException("Cannot connect to the simulator on port " + port + ": " + e.getMessage());
			}
		}

		public void close() {
			if (sock == null) return;
			try {
				frame(3, new byte[0]);
			} catch (JCException e) { // a lost connection is closed already
			}
			try {
				if (sock != null) sock.close();
			} catch (IOException e) {
			}
			sock = null;
		}

		public int getState() {
			return sock == null ? 0 : 5;
		}

		/** A connection lost (the simulator was restarted) is opened again. */
		public byte[] powerUp() {
			try {
				return frame(1, new byte[0]);
			} catch (JCException e) {
				if (sock != null) throw e;
				open();
				return frame(1, new byte[0]);
			}
		}

		protected byte[] transmit(byte[] apdu) {
			return frame(2, apdu);
		}

		private byte[] frame(int type, byte[] data) {
			if (sock == null) throw new JCException("Terminal not open");
			try {
				out.writeByte(type);
				out.writeShort(data.length);
				out.write(data);
				out.flush();
				int t = in.readUnsignedByte();
				byte[] r = new byte[in.readUnsignedShort()];
				in.readFully(r);
				if (t == 0xFF) throw new JCException("Simulator: " + new String(r, StandardCharsets.UTF_8));
				if (t != type) throw new JCException("Simulator answered frame type " + t + " to " + type);
				return r;
			} catch (IOException e) {
				try {
					sock.close();
				} catch (IOException e2) {
				}
				sock = null;
				throw new JCException("Connection to the simulator lost: " + e.getMessage());
			}
		}

		public String toString() {
			return "Remote:" + port;
		}
	}

	static class Pcsc extends JCTerminal {
		private final String reader;
		private CardTerminal ct;
		private Card card;

		Pcsc(String reader) {
			this.reader = reader;
		}

		public void open() {
			if (ct != null) return;
			try {
				List<CardTerminal> l = TerminalFactory.getDefault().terminals().list();
				for (CardTerminal t : l)
					if (reader == null || reader.isEmpty() || t.getName().equals(reader)) {
						ct = t;
						return;
					}
			} catch (CardException e) {
			}
			throw new JCException("No PC/SC reader" + (reader == null ? "" : " named " + reader));
		}

		public void close() {
			try {
				if (card != null) card.disconnect(true);
			} catch (CardException e) {
			}
			card = null;
			ct = null;
		}

		public int getState() {
			try {
				return ct == null ? 0 : ct.isCardPresent() ? 5 : 1;
			} catch (CardException e) {
				return 1;
			}
		}

		public byte[] powerUp() {
			if (ct == null) throw new JCException("Terminal not open");
			try {
				if (card != null) card.disconnect(true);
				card = ct.connect("*");
				return card.getATR().getBytes();
			} catch (CardException e) {
				card = null;
				throw new JCException("PC/SC: " + e.getMessage());
			}
		}

		protected byte[] transmit(byte[] apdu) {
			if (card == null) throw new JCException("No card powered up");
			try {
				return card.getBasicChannel().transmit(new CommandAPDU(apdu)).getBytes();
			} catch (CardException e) {
				throw new JCException("PC/SC: " + e.getMessage());
			}
		}

		public String toString() {
			return "PCSC" + (ct == null ? "" : "|" + ct.getName());
		}
	}
}
