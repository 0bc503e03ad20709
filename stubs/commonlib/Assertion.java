/*
 * Stand-in for the maker's own commonlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package commonlib;

public class Assertion {
	private Assertion() {
	}

	/** Throws an unchecked error when cond is false, whether or not assertions are enabled. */
	public static void assertIt(boolean cond) {
		if (!cond)
			throw new IllegalStateException("assertion failed");
	}
}
