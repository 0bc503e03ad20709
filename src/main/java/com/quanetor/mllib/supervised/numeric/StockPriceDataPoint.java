/*
 * Holds one price and its relative time, and returns them as a two-element array with the price
 * first.
 */
package com.quanetor.mllib.supervised.numeric;

import com.quanetor.mllib.IDataPoint;

public class StockPriceDataPoint implements IDataPoint {
	public double price;
	public long relativeTime;

	public StockPriceDataPoint(double price, long rel_time) {
		this.price = price;
		this.relativeTime = rel_time;
	}

	public double[] toArray() {
		double[] d = new double[2];
		d[0] = price;
		// The long time is widened to double, so any value above 2^53 loses precision.
		d[1] = relativeTime;
		return d;
	}

	public void print() {
		System.err.println(price + "," + relativeTime);

	}
}
