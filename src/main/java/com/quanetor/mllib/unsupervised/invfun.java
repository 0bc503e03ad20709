/*
 * Supplies the reciprocal of x as the funType generator.
 */
package com.quanetor.mllib.unsupervised;

class invfun extends funType {
    @Override
    double generator(double x) {
        // Zero maps to 1e20 instead of dividing by zero; for example, 4 gives 0.25.
        return (x != 0 ? 1 / x : 1e20);
    }
}
