/*
 * Supplies sin(x), with x in radians, as a FunType.
 */
package com.quanetor.mllib.supervised.common;

class SinFun implements FunType {
	public double generator(double x) {
		return Math.sin(x);
	}
}
