/*
 * Supplies the sine of x squared as the funType generator; for example, x = 2 gives sin(4).
 */
package com.quanetor.mllib.unsupervised;

class sin2fun extends funType {
    @Override
    double generator(double x) {
        return Math.sin(x * x);
    }
}
