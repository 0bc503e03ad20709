/*
 * Loads labelled instances and an SVM model, then draws an approximate decision boundary for data
 * whose features 1 and 2 are the plotting axes. createGrid pads the data's range in those features
 * and evaluates the classifier at each grid point. It then plots the instances as two series,
 * label 1 versus any other label, and adds a red series of grid points whose output is near zero
 * relative to the output range. findMin and findMax take that range from fvList, and verbose turns
 * on printing of the raw grid and the chosen boundary points.
 */
package com.quanetor.mllib.test;

import chartlib.SimpleXYPlotter;
import chartlib.XYPlotInfo;
import chartlib.XYSeriesInfo;

import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import commonlib.NumberUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates decision boundary plot for 2D by playing with grid.
 *
 */
public class DecisionBoundaryPlotCreator {

    /**
     * Instances read from the data file; their features 1 and 2 set the plot range and give the
     * plotted points.
     */
    protected List<FeatureVector> fvList;
    protected SVMClassifier classifier;
    /**
     * When true, createGrid prints the output matrix and the boundary points to standard output.
     */
    protected boolean verbose = false;

    /**
     * Both files are read here, so createGrid can be called again without reloading; read failures
     * surface as the constructor's exception.
     */
    public DecisionBoundaryPlotCreator(String dataFile, String modelFile) throws Exception {
        DataReader dr = new DataReader(dataFile);
        fvList = dr.loadInstances(false);
        classifier = new SVMClassifier(modelFile);
    }

    /**
     * Samples the classifier on a (len+1) x (len+1) grid spanning the data's range in features 1
     * and 2, then plots both classes and the grid points whose output is near zero. The grid array
     * has len+1 cells per side because both loops include their end value.
     */
    public void createGrid(int len) {
        double xMin = findMin(1);
        double xMax = findMax(1);

        double yMin = findMin(2);
        double yMax = findMax(2);

        double width = xMax - xMin;
        double height = yMax - yMin;

        // Pads each axis by 10% of the data range on both sides; for example, feature values from
        // 0 to 10 become -1 to 11.
        xMin -= (0.1 * width);
        xMax += (0.1 * width);

        yMin -= (0.1 * height);
        yMax += (0.1 * height);

        //set the deltas.
        double xdelta = (xMax - xMin) / len;
        // With a padded range of 12 and len 24, each step is 0.5.
        double ydelta = (yMax - yMin) / len;

        float[][] grid = new float[len + 1][len + 1];

        int i = 0;
        int j = 0;
        double outMin = Double.POSITIVE_INFINITY;
        double outMax = Double.NEGATIVE_INFINITY;

        // Because x and y advance by repeated addition, rounding can stop a loop one step short;
        // cells it never reaches keep their initial 0.
        for (double x = xMin; x <= xMax; x += xdelta) {
            j = 0;
            for (double y = yMin; y <= yMax; y += ydelta) {
                SparseVector sv = new SparseVector();
                sv.add(1, (float) x);
                sv.add(2, (float) y);

                // Each grid point becomes a feature vector holding only features 1 and 2, and
                // calcOutput is evaluated on that vector.
                FeatureVector fv = new FeatureVector(0, sv, null, -1);
                grid[i][j] = (float) classifier.calcOutput(fv);
                if (grid[i][j] > outMax)
                    outMax = grid[i][j];
                if (grid[i][j] < outMin)
                    outMin = grid[i][j];
                j++;
            }
            i++;
        }
        // outRange scales the near-zero test below; for outputs from -2 to 3 it is 5.
        double outRange = outMax - outMin;
        //let's plot it.

        XYPlotInfo plot = new XYPlotInfo("", "X", "Y");

        double[] x;
        double[] y;

        List<FeatureVector> class1List = new ArrayList<FeatureVector>();
        List<FeatureVector> class2List = new ArrayList<FeatureVector>();
        for (FeatureVector fv : fvList) {
            if (fv.getLabel() == 1) {
                class1List.add(fv);
            } else {
                class2List.add(fv);
            }
        }
        x = new double[class1List.size()];
        y = new double[class1List.size()];

        i = 0;

        for (FeatureVector fv : class1List) {
            x[i] = fv.getSparseVector().get(1);
            y[i] = fv.getSparseVector().get(2);
            i++;
        }

        XYSeriesInfo class1 = new XYSeriesInfo(x, y);

        x = new double[class2List.size()];
        y = new double[class2List.size()];

        i = 0;
        for (FeatureVector fv : class2List) {
            x[i] = fv.getSparseVector().get(1);
            y[i] = fv.getSparseVector().get(2);
            i++;
        }

        XYSeriesInfo class2 = new XYSeriesInfo(x, y);

        class1.setDrawColor(Color.black);

        class1.setShapeType(10);
        plot.addSeries(class1, false);

        class2.setDrawColor(Color.black);
        class2.setShapeType(12);
        plot.addSeries(class2, false);

        if (verbose)
            dumpMatrix(grid);

        // xp and yp rebuild each cell's coordinates with the same additions as the sampling loops,
        // so point (i, j) is placed where grid[i][j] was computed.
        double xp = xMin;
        double yp = yMin;
        //visit corner points and add corner points satisfying the condition.
        List<Point> dbList = new ArrayList<Point>();
        for (i = 0; i < grid.length; i++) {
            yp = yMin;
            for (j = 0; j < grid.length; j++) {

                double val = grid[i][j];
                // Cells exactly equal to 0, including any the sampling loops left unfilled, are
                // not plotted.
                if (val != 0) {
                    // With outRange 5, a cell is kept when its output lies strictly between -0.25
                    // and 0.25.
                    if (Math.abs(val / outRange) < 0.05) {
                        dbList.add(new Point(xp, yp));
                    }
                }
                yp += ydelta;

            }
            xp += xdelta;
        }
        if (verbose) {
            System.out.println("------------------");
            for (Point point : dbList) {
                System.out.println(point);
            }
            System.out.println("------------------");
        }
        x = new double[dbList.size()];
        y = new double[dbList.size()];

        i = 0;
        for (Point p : dbList) {
            x[i] = p.x;
            y[i] = p.y;
            i++;
        }

        XYSeriesInfo db = new XYSeriesInfo(x, y);
        db.setDrawColor(Color.red);
        db.setShapeType(13);

        plot.addSeries(db, false);

        SimpleXYPlotter p = new SimpleXYPlotter(500, 400);
        p.showGraph(plot);
    }

    /**
     * Walks rows by the first dimension and also uses mat.length for the columns, so it expects a
     * square matrix such as the grid.
     */
    public static void dumpMatrix(float[][] mat) {
        for (int i = 0; i < mat.length; i++) {
            for (int j = 0; j < mat.length; j++) {
                System.out.print(NumberUtils.formatDouble(mat[i][j], 1, 2) + " ");
            }
            System.out.println();
        }
    }

    /**
     * Holds the coordinates of one boundary grid point; toString gives the form printed in verbose
     * mode.
     */
    class Point {

        double x;
        double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("Point::[");

            buf.append("x=").append(x);
            buf.append(",y=").append(y);

            buf.append(']');
            return buf.toString();
        }
    }

    /**
     * Returns the largest value of feature idx over fvList, or negative infinity when the list is
     * empty; findMin mirrors it with positive infinity.
     */
    protected double findMax(int idx) {
        double max = Double.NEGATIVE_INFINITY;
        for (FeatureVector fv : fvList) {
            float val = fv.getSparseVector().get(idx);
            if (val > max)
                max = val;
        }
        return max;
    }

    protected double findMin(int idx) {
        double min = Double.POSITIVE_INFINITY;
        for (FeatureVector fv : fvList) {
            float val = fv.getSparseVector().get(idx);
            if (val < min)
                min = val;
        }
        return min;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

}
