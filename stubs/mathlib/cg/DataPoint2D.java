/*
 * Stand-in for the maker's own mathlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package mathlib.cg;

public class DataPoint2D {
	private final double x;
	private final double y;

	public DataPoint2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
