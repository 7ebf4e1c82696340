/* Stand-in for the Java Card API's java.lang.NegativeArraySizeException (see Object.java). */
package java.lang;

public class NegativeArraySizeException extends RuntimeException {
	public NegativeArraySizeException() {
	}
}
