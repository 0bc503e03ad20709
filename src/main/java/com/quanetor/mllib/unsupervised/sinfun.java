/*
 * Supplies the sine of x, in radians, as the funType generator.
 */
package com.quanetor.mllib.unsupervised;

class sinfun extends funType {
    @Override
    double generator(double x) {
        return Math.sin(x);
    }
}
