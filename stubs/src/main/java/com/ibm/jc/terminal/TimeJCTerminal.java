// Stand-in for com.ibm.jc.terminal.TimeJCTerminal of the card-tools library (not available): a
// terminal that passes commands on to another one and keeps the time each command took.
package com.ibm.jc.terminal;

import com.ibm.jc.JCTerminal;

import java.util.ArrayList;
import java.util.List;

public class TimeJCTerminal extends JCTerminal {
	private JCTerminal term;
	private final List<Long> times = new ArrayList<>();

	public TimeJCTerminal() {
	}

	/** Times every command sent through term from now on (also those not sent through this one). */
	public JCTerminal init(JCTerminal term) {
		this.term = term;
		term.monitor = (cmd, resp, ns) -> {
			synchronized (times) {
				times.add(ns / 1000);
			}
		};
		return this;
	}

	/** Time in microseconds of the i-th command since the last reset, -1 if there is none. */
	public long getCmdTime(int i) {
		synchronized (times) {
			return i < times.size() ? times.get(i) : -1;
		}
	}

	public void reset() {
		synchronized (times) {
			times.clear();
		}
	}

	public byte[] send(int nad, byte[] apdu, int off, int len) {
		return term.send(nad, apdu, off, len);
	}

	public void open() {
		term.open();
	}

	public void close() {
		term.close();
	}

	public int getState() {
		return term.getState();
	}

	public byte[] powerUp() {
		return term.powerUp();
	}

	protected byte[] transmit(byte[] apdu) {
		return term.send(0, apdu, 0, apdu.length);
	}

	public String toString() {
		return "Time(" + term + ")";
	}
}
