/*
 * Maps one double to another; DataSeries.fillList samples an implementation over an interval.
 */
package com.quanetor.mllib.supervised.common;

public interface FunType {
	public double generator(double x);
}
