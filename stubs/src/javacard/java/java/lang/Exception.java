/* Stand-in for the Java Card API's java.lang.Exception (see Object.java). */
package java.lang;

public class Exception extends Throwable {
	public Exception() {
	}
}
