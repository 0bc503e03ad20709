/*
 * Supplies cos(x), with x in radians, as a FunType.
 */
package com.quanetor.mllib.supervised.common;

class CosFun implements FunType {
	public double generator(double x) {
		return Math.cos(x);
	}
}
