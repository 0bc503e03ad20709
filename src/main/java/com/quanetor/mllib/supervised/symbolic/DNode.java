/*
 * A tree node holding an info object, a parent link, and children kept either as one DNode or as a
 * DNode array; the accessors read both shapes.
 */
package com.quanetor.mllib.supervised.symbolic;

public class DNode {

  protected Object info;
  protected Object children;
  protected DNode parent;

  public DNode(final Object info, final DNode parent) {
    this.info = info;
    this.parent = parent;
    children = null;
  }

  public void setChildren(final Object children) {
    this.children = children;
  }

  public DNode getChild(final int i) {
    if (children instanceof DNode && i == 0) {
      return (DNode) children;
    }
    DNode[] kids = (DNode[]) children;
    if (kids != null && kids.length > i) {
      return kids[i];
    }
    return null;
  }

  public int getNoOfChildren() {
    if (children instanceof DNode) {
      return 1;
    } else if (children instanceof DNode[]) {
      return ((DNode[]) children).length;
    }
    // Null children give -1, so callers looping up to this count visit nothing.
    return (-1);
  }
}
