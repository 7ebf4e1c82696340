/*
 * Stand-in for the Java Card API's java.lang package (the classes a card has), which no served package
 * holds: the targetpack's Java Card API jars carry it, so that a JCOP project compiles with the card's
 * API alone on its classpath. Declarations only, as in the Java Card 2.x API.
 */
package java.lang;

public class Object {
	public Object() {
	}

	public boolean equals(Object obj) {
		return this == obj;
	}
}
