/*
 * Stand-in for the maker's own chartlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package chartlib;

import java.awt.Color;

/** One series of points to plot. */
public class XYSeriesInfo {
	final double[] x;
	final double[] y;
	Color color = Color.black;
	int shapeType;

	public XYSeriesInfo(double[] x, double[] y) {
		this.x = x;
		this.y = y;
	}

	public void setDrawColor(Color color) {
		this.color = color;
	}

	/** 10 and 12 mark the two classes (square, circle), anything else a small dot. */
	public void setShapeType(int shapeType) {
		this.shapeType = shapeType;
	}
}
