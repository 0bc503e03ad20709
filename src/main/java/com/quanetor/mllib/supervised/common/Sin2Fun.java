/*
 * Returns sin(x·x), whose oscillation quickens as |x| grows.
 */
package com.quanetor.mllib.supervised.common;

class Sin2Fun implements FunType {
	public double generator(double x) {
		return Math.sin(x * x);
	}
}
