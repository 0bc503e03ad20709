/*
 * Rescales feature vectors loaded from a data file and saves them to another file. Scaling divides
 * each feature by its largest absolute value across all vectors, while normalizing treats each
 * vector on its own. Both work in place on the loaded vectors before they are written.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FeatureVector;

import commonlib.Assertion;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.util.List;

public class PreprocUtils {

    /**
     * Loads the vectors, scales them in place and writes them to outFile; assignIds is passed
     * through to the loader.
     */
    public static void scale(String dataFile, String outFile, boolean assignIds) throws IOException {
        DataReader dr = new DataReader(dataFile);
        List<FeatureVector> fvList = dr.loadInstances(assignIds);
        scale(fvList);
        DataWriter.save(fvList, outFile);
    }


    public static void normalize(String dataFile, String outFile, boolean assignIds) throws IOException {
        DataReader dr = new DataReader(dataFile);
        List<FeatureVector> fvList = dr.loadInstances(assignIds);
        normalize(fvList);
        DataWriter.save(fvList, outFile);
    }

    /**
     * The first pass records each feature's range over all vectors, and the second divides each
     * stored value by its largest magnitude; e.g. values 2, 5 and 10 become 0.2, 0.5 and 1.0, and
     * -4 and 2 become -1.0 and 0.5. A feature that is 0 throughout stays 0. Only stored entries
     * are visited.
     */
    protected static void scale(List<FeatureVector> fvList) {
        TIntObjectHashMap featureRangeMap = new TIntObjectHashMap();
        // first pass
        for (FeatureVector fv : fvList) {
            SparseVector sv = fv.getSparseVector();
            TIntArrayList orderList = sv.getOrderList();
            for (int i = 0; i < orderList.size(); i++) {
                int ordIdx = orderList.get(i);
                // Ranges are created on demand, one for each feature index that appears in any
                // vector.
                Range range = (Range) featureRangeMap.get(ordIdx);
                if (range == null) {
                    range = new Range();
                    featureRangeMap.put(ordIdx, range);
                }
                range.update(sv.get(ordIdx));
            }
        }
        // second pass
        for (FeatureVector fv : fvList) {
            SparseVector sv = fv.getSparseVector();
            TIntArrayList orderList = sv.getOrderList();
            for (int i = 0; i < orderList.size(); i++) {
                int ordIdx = orderList.get(i);
                Range range = (Range) featureRangeMap.get(ordIdx);
                // Every feature seen here was recorded in the first pass over the same list, so
                // its range is always present.
                Assertion.assertIt(range != null);
                // Takes the largest magnitude over both signs; the max > 0 test keeps an all-zero
                // feature from dividing by zero.
                double max = Math.max(range.max, -range.min);
                double scaled = max > 0 ? sv.get(ordIdx) / max : 0;
                sv.set(ordIdx,(float) scaled);
            }
        }
    }

    /**
     * Each vector is normalized on its own, with no statistics shared across the list.
     */
    protected static void normalize(List<FeatureVector> fvList) {
        for (FeatureVector fv : fvList) {
            SparseVector sv = fv.getSparseVector();
            sv.normalize();
        }
    }

    /**
     * Starting at opposite infinities makes the first update set both bounds to that value; e.g.
     * updates 3 then -1 give max 3 and min -1.
     */
    public static class Range {
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;

        public void update(double value) {
            if (value > max) max = value;
            if (value < min) min = value;
        }
    }
}
