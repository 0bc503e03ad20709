/*
 * Static helpers for simple statistics over arrays or over one coordinate of IDataPoint vectors,
 * number formatting, and string parsing with fallback defaults. variance builds on average when it
 * must estimate the mean itself. Both formatters share one NumberFormat, so each call resets its
 * digit limits before formatting.
 */
package com.quanetor.mllib.supervised.common;

import com.quanetor.mllib.IDataPoint;

import java.text.NumberFormat;
import java.util.Vector;

public class GenUtils {

    private static NumberFormat nf = NumberFormat.getInstance();

    public static final int POPULATION_VARIANCE = 1;
    public static final int SAMPLE_VARIANCE_BIASED = 2;
    public static final int SAMPLE_VARIANCE_UNBIASED = 3;


	private GenUtils() {
	}

    public static Object[] movingAverage(Object[] list, int size) {
        return null;
    }

    public static double average(double[] list) {
        double sum = 0.0;
        for (int i = 0; i < list.length; ++i)
            sum += list[i];
        // An empty array gives 0.0/0 and so NaN.
        return sum / list.length;
    }

    public static double average(Vector<IDataPoint> dataPoints, int Idx) {
        double sum = 0.0;
        for (int i = 0; i < dataPoints.size(); ++i)
            sum += dataPoints.elementAt(i).toArray()[Idx];
        return sum / dataPoints.size();
    }

    /**
     * @param varianceType POPULATION_VARIANCE SAMPLE_VARIANCE_BIASED SAMPLE_VARIANCE_UNBIASED
     * (mu is needed only for POPULATION_VARIANCE computations)
     */
    public static double variance(Vector<IDataPoint> dataPoints, int Idx, double mu, int varianceType) {
        double M = 0.0;
        // Population variance takes the caller's mu; the other types compute the mean from the
        // data.
        if (POPULATION_VARIANCE == varianceType)
            M = mu;
        else
            M = average(dataPoints, Idx);

        int N = 0;
        // Any type other than these two divides by n-1. For values 1, 2, 3 (mean 2, squared sum 2)
        // the biased result is 2/3 and the unbiased is 1.
        if (SAMPLE_VARIANCE_BIASED == varianceType || POPULATION_VARIANCE == varianceType)
            N = dataPoints.size();
        else
            N = dataPoints.size() - 1;
        double s = 0.0;
        for (int i = 0; i < dataPoints.size(); ++i) {
            double val = (dataPoints.elementAt(i).toArray()[Idx] - M);
            s += val * val;
        }
        return s / N;
    }

    public static String formatDouble(double value, int noInt, int noFrac) {
        nf.setMaximumFractionDigits(noFrac);
        // Extra high-order integer digits are dropped, so in an English locale
        // formatDouble(1234.5678, 2, 2) gives "34.57".
        nf.setMaximumIntegerDigits(noInt);
        return nf.format(value);
    }

    public static String formatFloat(float value, int noInt, int noFrac) {

        nf.setMaximumFractionDigits(noFrac);
        nf.setMaximumIntegerDigits(noInt);
        return nf.format(value);
    }


    public static int getInt(String intStr, int defVal) {
        int val = defVal;
        // Both null and unparsable text such as "12x" fall back to defVal.
        if (intStr == null) return defVal;
        try {
            val = Integer.parseInt(intStr);
        } catch (NumberFormatException nfx) {
            return defVal;
        }
        return val;
    }

    public static double getDouble(String doubleStr, double defVal) {
        double val = defVal;
        if (doubleStr == null) return defVal;
        try {
            // Like getInt, any NumberFormatException yields defVal instead of propagating.
            val = Double.parseDouble(doubleStr);
        } catch (NumberFormatException nfx) {
            return defVal;
        }
        return val;
    }

}
