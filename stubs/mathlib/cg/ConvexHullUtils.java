/*
 * Stand-in for the maker's own mathlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package mathlib.cg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Convex hull by the monotone chain method. */
public class ConvexHullUtils {
	private ConvexHullUtils() {
	}

	/** The upper and lower chains of a hull, each from the leftmost to the rightmost point. */
	public static class ConvexHull {
		private final List<DataPoint2D> upper;
		private final List<DataPoint2D> lower;

		ConvexHull(List<DataPoint2D> upper, List<DataPoint2D> lower) {
			this.upper = upper;
			this.lower = lower;
		}

		public List<DataPoint2D> getUpperChain() {
			return upper;
		}

		public List<DataPoint2D> getLowerChain() {
			return lower;
		}
	}

	public static ConvexHull hulls(List<DataPoint2D> points) {
		List<DataPoint2D> sorted = new ArrayList<DataPoint2D>(points);
		sorted.sort(Comparator.comparingDouble(DataPoint2D::getX).thenComparingDouble(DataPoint2D::getY));
		return new ConvexHull(chain(sorted, -1), chain(sorted, 1));
	}

	/** sign 1 keeps left turns only (lower chain), -1 right turns only (upper chain). */
	private static List<DataPoint2D> chain(List<DataPoint2D> sorted, int sign) {
		List<DataPoint2D> c = new ArrayList<DataPoint2D>();
		for (DataPoint2D p : sorted) {
			while (c.size() >= 2 && sign * cross(c.get(c.size() - 2), c.get(c.size() - 1), p) <= 0)
				c.remove(c.size() - 1);
			c.add(p);
		}
		return c;
	}

	private static double cross(DataPoint2D o, DataPoint2D a, DataPoint2D b) {
		return (a.getX() - o.getX()) * (b.getY() - o.getY()) - (a.getY() - o.getY()) * (b.getX() - o.getX());
	}
}
