/*
 * Holds an attribute's name, kind code and value strings; print lists the values only for the
 * DISCRETE kind, and both accessors read the values array, which this class itself never assigns.
 */
package com.quanetor.mllib.supervised.symbolic;

public class AttributeBase {

  protected short type;
  protected String name;
  protected String[] values;
  public static final int DISCRETE = 1;
  public static final int CONTINUOUS = 3;

  public AttributeBase(final String name) {
    this.name = new String(name);
  }

  public void print() {
    System.out.println("Name:" + name + "\ntype:" + type + "\nAttributes:");
    if (type == DISCRETE) {
      for (int i = 0; i < values.length; i++) {
        System.out.print(" " + values[i]);
      }
      System.out.println("\n");
    }
  }

  public String getValue(final int idx) {
    return values[idx];
  }

  public int getValueCount() {
    return values.length;
  }
}
