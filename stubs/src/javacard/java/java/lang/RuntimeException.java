/* Stand-in for the Java Card API's java.lang.RuntimeException (see Object.java). */
package java.lang;

public class RuntimeException extends Exception {
	public RuntimeException() {
	}
}
