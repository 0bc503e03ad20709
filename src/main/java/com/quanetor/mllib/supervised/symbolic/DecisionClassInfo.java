/*
 * Pairs a class number with its name in two public fields.
 */
package com.quanetor.mllib.supervised.symbolic;

public class DecisionClassInfo {

  public short No;
  public String name;

  public DecisionClassInfo(final short No, final String name) {
    this.No = No;
    this.name = name;
  }
}
