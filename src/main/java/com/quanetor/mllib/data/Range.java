/*
 * Holds a fixed pair of doubles, low and high, that can be serialised; only the upper bound has a
 * getter, and toString prints both.
 */
package com.quanetor.mllib.data;

import java.io.Serializable;

/**
 * A range of values from low to high.
 */
public class Range implements Serializable {
	private static final long serialVersionUID = 1L;
	private final double low;
	private final double high;

	public Range(double low, double high) {
		this.low = low;
		this.high = high;
	}

	public double getHigh() {
		return high;
	}

	public String toString() {
		return "[" + low + "," + high + "]";
	}
}
