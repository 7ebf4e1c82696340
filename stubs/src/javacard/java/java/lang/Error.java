/* Stand-in for java.lang.Error, which a card does not have but a Java compiler needs to tell checked
   exceptions from unchecked ones (see Object.java). */
package java.lang;

public class Error extends Throwable {
	public Error() {
	}
}
