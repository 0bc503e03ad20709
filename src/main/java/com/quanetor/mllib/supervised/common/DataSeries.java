package com.quanetor.mllib.supervised.common;

import java.util.Vector;

/**
 * Primary data structure for storing and manipulating X/Y series.
 * In its current form both X and Y values of the data
 * series elements should be of type Double.
 */

public class DataSeries {
    class XYPair {
        public double X, Y;

        XYPair(double X, double Y) {
            this.X = X;
            this.Y = Y;
        }

        void show() {
            System.out.println("X=" + X + " Y=" + Y);
        }
    }


    private Vector<XYPair> series;
    private XYPair min, max;
    public XYPair dataMin, dataMax;
    private int xmin, ymin, xmax, ymax, delta;
    private double delta1, doffset;
    private int vlen = 0;
    private double xlFrac = 1.0, xuFrac = 1.0, ylFrac = 1.0, yuFrac = 1.0;

    /**
     * Returns true once each time the size differs from the size seen at the previous call,
     * whether the series grew or shrank.
     */
    public boolean hasGrown() {

        if (vlen != series.size()) {
            vlen = series.size();
            return true;
        } else {
            return false;
        }
    }

    /**
     * No argument constructor.
     * Uses the default value of 1.0 for all four bound fractions.
     */
    public DataSeries() {
        this(1.0, 1.0, 1.0, 1.0);
    }

    /*
      * xlFrac & xuFrac scale the lower and upper x bounds,
      * ylFrac & yuFrac scale the lower and upper y bounds computed by calcStats
      */
    public DataSeries(double xlFrac, double xuFrac, double ylFrac, double yuFrac) {
        series = new Vector<XYPair>();
        min = new XYPair(0.0, 0.0);
        max = new XYPair(0.0, 0.0);
        dataMin = new XYPair(0.0, 0.0);
        dataMax = new XYPair(0.0, 0.0);
        this.xlFrac = xlFrac;
        this.xuFrac = xuFrac;
        this.ylFrac = ylFrac;
        this.yuFrac = yuFrac;
    }

    /*
    * add a datapoint's X and Y values into series vector
    */
    public void add(float X, float Y) {
        series.addElement(new XYPair(X, Y));
    }

    public double getMaxX() {
        return max.X;
    }

    public double getMinX() {
        return min.X;
    }

    public double getMaxY() {
        return max.Y;
    }

    public double getMinY() {
        return min.Y;
    }

    /**
     * Calculates min, max values of the series.
     * Call this after all points have been added.
     */
    public void calcStats() {
        XYPair tp;
        // An empty series makes elementAt(0) throw ArrayIndexOutOfBoundsException.
        tp = series.elementAt(0);
        min.X = tp.X;
        min.Y = tp.Y;
        max.X = tp.X;
        max.Y = tp.Y;

        for (int i = 1; i < series.size(); i++) {
            tp = series.elementAt(i);
            if (max.X < tp.X) max.X = tp.X;
            if (min.X > tp.X) min.X = tp.X;
            if (max.Y < tp.Y) max.Y = tp.Y;
            if (min.Y > tp.Y) min.Y = tp.Y;
        }

        // The fractions multiply the extremes, so min.X 10 with xlFrac 0.9 gives dataMin.X 9; for
        // a negative extreme the same fraction moves the bound the other way.
        dataMin.X = min.X * xlFrac;
        dataMin.Y = min.Y * ylFrac;
        dataMax.X = max.X * xuFrac;
        dataMax.Y = max.Y * yuFrac;
    }

    /**
     * Min/Max Y values can be set here
     */
    public void setMinY(double x) {
        min.Y = x;
    }

    public void setMaxY(double x) {
        max.Y = x;
    }

    /**
     * Min/Max X values can be set here
     */
    public void setMinX(double x) {
        min.X = x;
    }

    public void setMaxX(double x) {
        max.X = x;
    }

    /**
     * Displays the list
     */
    public void showList() {
        for (int i = 0; i < series.size(); i++) {
            XYPair tp = series.elementAt(i);
            System.out.println(tp.X + " " + tp.Y);
        }
    }

    /*
     * Interval, xl, xu given, a list of X, Y values are calculated for the given function
     */
    public void fillList(FunType fun, double xl, double xu, int noInterval) {
        // Produces noInterval + 1 points including both ends: xl 0, xu 1 and noInterval 4 give x =
        // 0, 0.25, 0.5, 0.75, 1. Because x is accumulated, the last value can differ slightly from
        // xu.
        double delta = (xu - xl) / noInterval;
        double x = xl;
        for (int i = 0; i < (noInterval + 1); i++) {
            series.addElement(new XYPair(x, fun.generator(x)));
            x += delta;
        }
    }

    /**
     * List can be built either by addtoList method, adding to the end (mode=1)
     * or by setting an item in the list (any other mode) at the ind. index of the list.
     */
    public void addtoList(double x, double y, int ind, int mode) {
        // Appending widens dataMin/dataMax but not min/max; replacing at ind needs an existing
        // index and changes no bounds.
        if (mode == 1) {
            series.addElement(new XYPair(x, y));
            if (dataMin.X > x) dataMin.X = x;
            if (dataMax.X < x) dataMax.X = x;
            if (dataMin.Y > y) dataMin.Y = y;
            if (dataMax.Y < y) dataMax.Y = y;

        } else {
            series.setElementAt(new XYPair(x, y), ind);
        }
    }

    /**
     * Empties the list
     */
    public void emptyList() {
        series.removeAllElements();
    }

    /**
     * This method sets the value of delta1 and offset which are used for log
     * generation/scaling
     */
    public void setDeltaOffset() {
        // Both min.Y and max.Y must be positive for the logarithms to be finite.
        delta1 = lg(max.Y) - lg(min.Y);
        doffset = -lg(min.Y);
    }

    /*
     * Sets the pixel range that the series is scaled to.
     * @param int xlow, xhigh, ylow, yhigh defines the min/max values of the x and y
     */
    public void setScale(int xlow, int xhigh, int ylow, int yhigh) {
        xmin = xlow;
        xmax = xhigh;
        ymin = ylow;
        ymax = yhigh;
        delta = ymax - ymin;
    }

    /*
     * @param int j is the index of the element in the vector
     * @return x value of the j th element scaled to the X axis range
     */
    public int getScaledX(int j) {
        XYPair tp = series.elementAt(j);
        // X is scaled against the fraction-adjusted dataMin/dataMax, while Y is scaled against
        // min/max. With a range of 0..100, dataMin.X 0 and dataMax.X 10, X 5 gives 50.
        double xs = (tp.X - dataMin.X) / (dataMax.X - dataMin.X);
        return (int) ((xmax - xmin) * xs + xmin);

    }

    /*
       * @param int j is the index of the element in the vector
       * @return y value of the j th element scaled to the Y axis range
    */
    public int getScaledY(int j) {
        XYPair tp = series.elementAt(j);
        // Inverted, so min.Y maps to ymax and max.Y to ymin: with ymin 0, ymax 200 and Y spanning
        // 0..10, Y 2.5 gives 150.
        double ys = (tp.Y - min.Y) / (max.Y - min.Y);
        return (int) (ymax - (ymax - ymin) * ys);
    }

    /*
     * Calculates the base 10 logarithm of an input value
     */

    private double lg(double x) {

        return (Math.log(x) / Math.log(10.0));
    }

    /*
    * @param int j is the index of the element in the vector
    * @return y value of the j th element scaled to the Y axis range given log scale
    */
    public int getLogScaledY(int j) {
        XYPair tp = series.elementAt(j);
        // Needs setDeltaOffset and setScale first. With min.Y 0.1, max.Y 100, ymin 0 and ymax 300,
        // delta1 is 3 and doffset is 1, so Y values 0.1, 1 and 100 give 300, 200 and 0.
        return (int) (ymax - ((lg(tp.Y) + doffset) / delta1) * delta);
    }


    /*
     * @param int j is the index of the element in the vector
     * @return y value of the j th element without scaling
    */
    public float getRawY(int j) {
        return (float) series.elementAt(j).Y;
    }

    public double getRawX(int j) {
        return series.elementAt(j).X;
    }

    public int getymax() {
        return ymax;
    }

    public int getymin() {
        return ymin;
    }

    public void showDoffset() {
        System.out.println("doffset=" + doffset + " delta1=" + delta1 + " delta=" + delta);
    }

    public int size() {
        return series.size();
    }

    public static void main(String argv[]) {

    }

}
