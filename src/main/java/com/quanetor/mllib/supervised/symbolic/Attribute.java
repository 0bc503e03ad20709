/*
 * A named attribute that adds nothing to AttributeBase beyond a package-private constructor.
 */
package com.quanetor.mllib.supervised.symbolic;

class Attribute extends AttributeBase {

  Attribute(final String name) {
    super(name);
  }
}
