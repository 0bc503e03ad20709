/*
 * Supplies the identity mapping as the funType generator, returning each input unchanged.
 */
package com.quanetor.mllib.unsupervised;

class identfun extends funType {
    @Override
    double generator(double x) {
        return x;
    }
}
