/*
 * Implements funType's generator as Math.cos, which takes its argument in radians.
 */
package com.quanetor.mllib.unsupervised;

class cosfun extends funType {
    @Override
    double generator(double x)
    {
         return Math.cos(x);
    }
}
