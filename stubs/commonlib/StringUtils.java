/*
 * Stand-in for the maker's own commonlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package commonlib;

import java.util.Arrays;

public class StringUtils {
	private StringUtils() {
	}

	public static String intArray2String(int[] a) {
		return Arrays.toString(a);
	}

	public static String floatArray2String(float[] a) {
		return Arrays.toString(a);
	}
}
