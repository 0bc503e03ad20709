/*
 * Traces the zero-level curve of a trained two-feature SVM classifier and returns it as a closed
 * outline. findDecisionBoundary takes the bounding box of fvList and dumps a fine grid of outputs
 * through prepareGrid. It then scans a coarser grid column by column and refines each sign change
 * with doBisection. Every evaluation goes through calcOutput, so a subclass must set fvList and
 * classifier, as its train method does, before a boundary is requested.
 */
package com.quanetor.mllib.gui;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mathlib.cg.ConvexHullUtils;
import mathlib.cg.DataPoint2D;

public abstract class AbstractSVMHandler implements ISVMHandler {

    protected List<FeatureVector> fvList;

    protected SVMClassifier classifier;

    protected String suffix = null;

    public AbstractSVMHandler() {
    }

    @Override
    public List<DataPoint> findDecisionBoundary() {
        // x is the value at each vector's lowest stored index and y the value at its highest. With
        // an empty fvList the bounds stay inverted, no column is scanned and an empty list comes
        // back.
        double xmin = Double.MAX_VALUE, xmax = Double.NEGATIVE_INFINITY,
                ymin = Double.MAX_VALUE, ymax = Double.NEGATIVE_INFINITY;
        for (FeatureVector fv : fvList) {
            double x = (double) fv.getSparseVector().get(fv.getSparseVector().getMinIndex());
            double y = (double) fv.getSparseVector().get(fv.getSparseVector().getMaxIndex());
            if (x > xmax) {
                xmax = x;
            }
            if (x < xmin) {
                xmin = x;
            }
            if (y > ymax) {
                ymax = y;
            }
            if (y < ymin) {
                ymin = y;
            }
        }

        // A failed grid dump is only printed, and tracing still runs.
        try {
            prepareGrid(xmin, xmax, ymin, ymax);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The scan uses 100 steps per axis. For example, x in 0..10 gives a step of 0.1. A zero
        // range on an axis gives a step of 1, so that axis is scanned at one value.
        double gridX = xmax > xmin ? (xmax - xmin) / 100 : 1;
        double gridY = ymax > ymin ? (ymax - ymin) / 100 : 1;

        List<DataPoint> boundaryList = new ArrayList<>();

        // In each column f1 carries the previous sample's output, so each y costs one calcOutput
        // call. A pair of samples with strictly opposite signs is bisected; otherwise a sample
        // within 0.015 of zero is kept as it is.
        double eps = 0.001, y = ymin;
        for (double x = xmin; x <= xmax; x += gridX) {
            double f1 = 0.0f;
            y = ymin;
            f1 = calcOutput(x, y);
            if (Math.abs(f1) < 0.015) {
                boundaryList.add(new DataPoint(x, y));
            }
            y += gridY;
            while (y <= ymax) {
                double f2 = calcOutput(x, y);

                if ((f1 > 0 && f2 < 0) || (f1 < 0 && f2 > 0)) {
                    DataPoint dp = doBisection(x, y - gridY, y, f1, f2, eps);
                    boundaryList.add(dp);
                } else if (Math.abs(f2) < 0.015) {
                    boundaryList.add(new DataPoint(x, y));
                }

                y += gridY;
                f1 = f2;
            }
        }
        System.out.println("boundaryList:" + boundaryList.size());
        if (!boundaryList.isEmpty()) {
            List<DataPoint2D> points = new ArrayList<>(boundaryList.size());
            for (DataPoint dp : boundaryList) {
                points.add(new DataPoint2D(dp.getX(), dp.getY()));
            }

            // The column points are unordered, so they are replaced by their convex hull. The
            // upper chain followed by the reversed lower chain walks one continuous outline.
            ConvexHullUtils.ConvexHull ch = ConvexHullUtils.hulls(points);
            List<DataPoint2D> chList = new ArrayList<>(ch.getUpperChain());
            List<DataPoint2D> rest = new ArrayList<>(ch.getLowerChain());
            Collections.reverse(rest);
            chList.addAll(rest);
            boundaryList.clear();
            for (DataPoint2D p : chList) {
                boundaryList.add(new DataPoint(p.getX(), p.getY()));
            }
        }
        return boundaryList;
    }

    /**
     * Writes outputs on a 200-step grid to svm_boundary<suffix>.dat in the home directory, one
     * line per x with comma-separated values for rising y. The writer is closed in finally, and a
     * write error still propagates to the caller.
     */
    protected void prepareGrid(double xmin, double xmax, double ymin, double ymax) throws IOException {
        BufferedWriter out = null;
        String homeDir = System.getProperty("user.home");
        String path = homeDir + "/svm_boundary";
        if (this.suffix != null) {
            path += this.suffix;
        }
        path += ".dat";
        try {
            out = new BufferedWriter(new FileWriter(path));

            double gridX = xmax > xmin ? (xmax - xmin) / 200 : 1;
            double gridY = ymax > ymin ? (ymax - ymin) / 200 : 1;

            double y = ymin;
            for (double x = xmin; x <= xmax; x += gridX) {
                y = ymin;
                StringBuilder sb = new StringBuilder(100);
                for (; y <= ymax; y += gridY) {
                    double f1 = calcOutput(x, y);
                    sb.append(f1).append(",");
                }
                String s = sb.toString();
                // Drops the comma appended after the last value.
                s = s.substring(0, s.length() - 1);
                out.write(s);
                out.newLine();
            }
        } finally {
            Utils.close(out);
        }
    }

    /**
     * Keeps fleft as the sign reference: the end whose output shares its sign moves, so the root
     * stays bracketed, and an exact zero at the midpoint moves yright. With gridY 0.1 and eps
     * 0.001 it takes 7 halvings (0.1/128 ≈ 0.00078) and returns the final midpoint.
     */
    protected DataPoint doBisection(double x, double yleft, double yright, double fleft, double fright, double eps) {
        while (Math.abs(yright - yleft) > eps) {
            double ymid = (yright + yleft) / 2;
            double fmid = calcOutput(x, ymid);
            if (fleft * fmid > 0) {
                yleft = ymid;
            } else {
                yright = ymid;
            }
        }
        return new DataPoint(x, (yleft + yright) / 2.0);
    }

    /**
     * Places x and y at indices 1 and 2, narrowed to float, and returns the classifier's raw
     * signed output.
     */
    protected double calcOutput(double x, double y) {
        SparseVector sp = new SparseVector(2);
        sp.add(1, (float) x);
        sp.add(2, (float) y);
        FeatureVector fv = new FeatureVector(0, sp, null, -1);
        return classifier.calcOutput(fv);
    }

    public abstract void train() throws Exception;

    public abstract Model getModel();
}
