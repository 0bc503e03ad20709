/*
 * Stand-in for the maker's own commonlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package commonlib;

import com.quanetor.mllib.supervised.common.GenUtils;

public class Statistics {
	private Statistics() {
	}

	/**
	 * @param type 1 population (about mean), 2 biased sample, 3 unbiased sample variance, as in
	 *            GenUtils' constants
	 */
	public static double variance(double[] values, double mean, int type) {
		double m = mean;
		if (type != GenUtils.POPULATION_VARIANCE) {
			m = 0;
			for (double v : values)
				m += v;
			m /= values.length;
		}
		double s = 0;
		for (double v : values)
			s += (v - m) * (v - m);
		return s / (type == GenUtils.SAMPLE_VARIANCE_UNBIASED ? values.length - 1 : values.length);
	}
}
