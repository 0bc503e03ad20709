/*
 * Returns 1/x, with 1.0e20 standing in for the result when x is zero.
 */
package com.quanetor.mllib.supervised.common;

class InvFun implements FunType {
	public double generator(double x) {
		return (x != 0.0) ? (1.0 / x) : 1.0e20;
	}
}
