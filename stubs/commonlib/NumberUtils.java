/*
 * Stand-in for the maker's own commonlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package commonlib;

import com.quanetor.mllib.supervised.common.GenUtils;

/** The same parsing and formatting as the project's GenUtils, to which it hands on. */
public class NumberUtils {
	private NumberUtils() {
	}

	public static int getInt(String s, int def) {
		return GenUtils.getInt(s, def);
	}

	public static double getDouble(String s, double def) {
		return GenUtils.getDouble(s, def);
	}

	public static String formatDouble(double v, int maxIntDigits, int maxFracDigits) {
		return GenUtils.formatDouble(v, maxIntDigits, maxFracDigits);
	}
}
