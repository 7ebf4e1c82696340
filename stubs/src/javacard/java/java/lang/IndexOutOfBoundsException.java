/* Stand-in for the Java Card API's java.lang.IndexOutOfBoundsException (see Object.java). */
package java.lang;

public class IndexOutOfBoundsException extends RuntimeException {
	public IndexOutOfBoundsException() {
	}
}
