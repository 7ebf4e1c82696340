/* Stand-in for the Java Card API's java.lang.ArrayIndexOutOfBoundsException (see Object.java). */
package java.lang;

public class ArrayIndexOutOfBoundsException extends IndexOutOfBoundsException {
	public ArrayIndexOutOfBoundsException() {
	}
}
