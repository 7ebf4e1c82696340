/* Stand-in for the Java Card API's java.lang.ArrayStoreException (see Object.java). */
package java.lang;

public class ArrayStoreException extends RuntimeException {
	public ArrayStoreException() {
	}
}
