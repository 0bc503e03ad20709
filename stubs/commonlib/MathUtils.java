/*
 * Stand-in for the maker's own commonlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package commonlib;

public class MathUtils {
	private MathUtils() {
	}

	/** @return the smallest prime that is not less than n */
	public static int findNextPrime(int n) {
		for (int p = Math.max(n, 2);; p++) {
			boolean prime = true;
			for (int d = 2; (long) d * d <= p && prime; d++)
				prime = p % d != 0;
			if (prime)
				return p;
		}
	}
}
