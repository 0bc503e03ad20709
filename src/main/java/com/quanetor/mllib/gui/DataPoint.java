package com.quanetor.mllib.gui;

/**
 * One point of the SVM decision boundary in data coordinates.
 */
public class DataPoint {
	private final double x;
	private final double y;

	public DataPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
