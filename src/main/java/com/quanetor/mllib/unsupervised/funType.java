/*
 * Abstract base requiring each concrete subclass to supply a double-to-double generator function.
 */
package com.quanetor.mllib.unsupervised;

abstract class funType {
     abstract double generator(double x);
  }
