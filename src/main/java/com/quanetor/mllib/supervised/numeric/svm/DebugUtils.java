/*
 * Debugging helpers: a Pair of two predictions checked for agreement, and a static list of id and
 * prediction records that is cleared, appended to and printed. The list is shared static state, so
 * records from separate runs pile up until clearPreds is called.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import commonlib.Assertion;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.util.ArrayList;
import java.util.List;

/**
 * Purely util-er...for debugging purposes
 */
public class DebugUtils {
	static List<PredInfo> piList = new ArrayList<PredInfo>();
	
	public static class Pair {
		double pred;
		double pred2;

		/**
		 * @param pred
		 * @param pred2
		 */
		public Pair(double pred, double pred2) {
			this.pred = pred;
			this.pred2 = pred2;
		}

		/**
		 * @return the pred
		 */
		public double getPred() {
			return pred;
		}

		/**
		 * @param pred the pred to set
		 */
		public void setPred(double pred) {
			this.pred = pred;
		}

		/**
		 * @return the pred2
		 */
		public double getPred2() {
			return pred2;
		}

		/**
		 * @param pred2 the pred2 to set
		 */
		public void setPred2(double pred2) {
			this.pred2 = pred2;
		}
	}


	public static void showPairs(TIntObjectHashMap pairMap) {
		// Starting at negative infinity lets the first pair replace it; with an empty map it stays
		// negative infinity when it reaches the assertion.
		double maxDiff = Double.NEGATIVE_INFINITY;

		for (TIntObjectIterator it = pairMap.iterator(); it.hasNext();) {
			it.advance();
			Pair pair = (Pair) it.value();
			// The difference is signed: pairs (1.0, 0.5) and (1.0, 1.0005) give -0.5 and 0.0005,
			// so maxDiff becomes 0.0005.
			double diff = pair.pred2 - pair.pred;
			if (diff  > maxDiff) {
				maxDiff = diff;
			}
		}

		System.out.println(" maxDiff:" + maxDiff);
		Assertion.assertIt(Math.abs(maxDiff) < 0.001);
	}

	public static void clearPreds() {
		piList.clear();
	}

	public static void addPred(int id, double pred) {
		piList.add(new PredInfo(id, pred));
	}

	public static void showPreds() {
		System.out.println("Predictions");
		System.out.println("------------");
		// Records print in the order addPred appended them.
		for (PredInfo pi:piList) {
			System.out.println("id:" + pi.id + " pred:" + pi.pred);
		}
	}

	public static class PredInfo {
		int id;
		double pred;

		public PredInfo(int id, double pred) {
			this.id = id;
			this.pred = pred;
		}
	}

}
