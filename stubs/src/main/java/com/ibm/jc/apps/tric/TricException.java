/*
 * Stand-in for the off-card tools' converter error com.ibm.jc.apps.tric.TricException: a class that
 * cannot be converted, with the source file it came from (null if unknown) and the 1-based line
 * (0 if unknown). The Converter stand-in throws it.
 */
package com.ibm.jc.apps.tric;

public class TricException extends RuntimeException {
	private final String source;
	private final int line;

	public TricException(String message, String source, int line) {
		super(message);
		this.source = source;
		this.line = line;
	}

	public String getSourceFileName() {
		return source;
	}

	public int getLineNo() {
		return line;
	}
}
