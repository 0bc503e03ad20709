package com.quanetor.mllib;

/**
 * Contract for a point that can be turned into a double array.
 */
public interface IDataPoint {
	/**
	 * Converts the instance to a double array.
	 * 
	 * @return the double array.
	 */
	public double[] toArray();
}
