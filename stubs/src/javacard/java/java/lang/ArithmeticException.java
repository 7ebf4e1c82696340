/* Stand-in for the Java Card API's java.lang.ArithmeticException (see Object.java). */
package java.lang;

public class ArithmeticException extends RuntimeException {
	public ArithmeticException() {
	}
}
