/* Stand-in for the Java Card API's java.lang.SecurityException (see Object.java). */
package java.lang;

public class SecurityException extends RuntimeException {
	public SecurityException() {
	}
}
