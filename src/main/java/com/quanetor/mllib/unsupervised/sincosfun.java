/*
 * Supplies cos(x) times sin(x), which equals half of sin(2x), as the funType generator.
 */
package com.quanetor.mllib.unsupervised;

class sincosfun extends funType {
    @Override
    double generator(double x) {
        return Math.cos(x) * Math.sin(x);
    }
}
