/* Stand-in for the Java Card API's java.lang.NullPointerException (see Object.java). */
package java.lang;

public class NullPointerException extends RuntimeException {
	public NullPointerException() {
	}
}
