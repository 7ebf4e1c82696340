/* Stand-in for the Java Card API's java.lang.ClassCastException (see Object.java). */
package java.lang;

public class ClassCastException extends RuntimeException {
	public ClassCastException() {
	}
}
