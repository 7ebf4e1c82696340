/* Stand-in for the Java Card API's java.lang.Throwable (see Object.java). */
package java.lang;

public class Throwable {
	public Throwable() {
	}
}
