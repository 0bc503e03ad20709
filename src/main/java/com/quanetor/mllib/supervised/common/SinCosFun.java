/*
 * Returns cos(x)·sin(x), which equals half of sin(2x).
 */
package com.quanetor.mllib.supervised.common;

class SinCosFun implements FunType {
	public double generator(double x) {
		return Math.cos(x) * Math.sin(x);
	}
}
