/*
 * Stores x,y points and maps them to integer screen coordinates for plotting, on a linear or a
 * base-10 log y scale. calcStats sets two ranges from the points. min/max feed the y and log
 * mappings and can be overridden by the setters. dataMin/dataMax feed the x mapping and are
 * widened by addtoList. setScale supplies the pixel bounds, and setDeltaOffset must follow any
 * change to min/max before getLogScaledY is used. hasGrown lets a caller notice size changes since
 * its last check.
 */
package com.quanetor.mllib.unsupervised;

import java.util.Vector;

/** This class maintains a list of data points and provides functions for
 *  calculating the min and max value of the data points.
 */


public class DataSeries {
    Vector<XYPair> series;

    /**
     * min, max, dataMin and dataMax are pairs of this type that are changed in place rather than
     * replaced.
     */
    class XYPair {
        public double X;
        public double Y;

        XYPair(double X, double Y) {
            this.X = X;
            this.Y = Y;

        }

        void show() {
            System.out.println("X=" + X + " Y=" + Y);
        }
    }

    private int vlen = 0;

    /**
     * Returns true when the size differs from the size seen at the previous call, then stores the
     * new size. The first call on a non-empty series returns true.
     */
    public boolean hasGrown()
    {
    	if (vlen != series.size())
    	{
    		vlen = series.size();
    		return true;
    	}
    	return false;
    }

    private XYPair min;
    private XYPair max;
    public XYPair dataMin;
    public XYPair dataMax;

    /**
     * Pixel bounds set by setScale; delta is the vertical pixel span that the log mapping
     * stretches over.
     */
    private int xmin;
    private int ymin;
    private int xmax;
    private int ymax;
    private int delta;

    /**
     * Log-scale terms: delta1 is the number of decades from min.Y to max.Y, and doffset shifts
     * lg(min.Y) to 0.
     */
    private double delta1;
    private double doffset;

    DataSeries()
    {
        series = new Vector<XYPair>();
        min = new XYPair(0.0, 0.0);
        max = new XYPair(0.0, 0.0);
        // These extents start at 0,0, so addtoList before calcStats widens a range that already
        // includes the origin.
        dataMin = new XYPair(0.0, 0.0);
        dataMax = new XYPair(0.0, 0.0);

    }

    public void add(float X, float Y)
    {
      series.addElement(new XYPair(X, Y));
    }

    public double getMaxX()
    {
      return max.X;
    }

    public double getMinX()
    {
      return min.X;
    }

    public double getMaxY()
    {
      return max.Y;
    }

    public double getMinY()
    {
      return min.Y;
    }

    public void calcStats() {
        // Needs at least one point, because elementAt(0) throws on an empty series.
        XYPair a= series.elementAt(0);
        min.X = a.X;
        min.Y = a.Y;
        max.X = a.X;
        max.Y = a.Y;

        for (int i = 1; i < series.size(); i++) {
            XYPair d = series.elementAt(i);
            if (max.X < d.X) {
                max.X = d.X;
            }
            if (min.X > d.X) {
                min.X = d.X;
            }
            if (max.Y < d.Y) {
                max.Y = d.Y;
            }
            if (min.Y > d.Y) {
                min.Y = d.Y;
            }
        }
        // dataMin/dataMax get the same values here, but later setter calls change only min/max.
        dataMin.X = min.X ;
        dataMin.Y = min.Y ;
        dataMax.X = max.X ;
        dataMax.Y = max.Y ;

    }

    void setMinY(double x)    {  min.Y = x ; }

    void setMaxY(double x)    {  max.Y = x ; }

    void setMinX(double x)    {  min.X = x ; }

    void setMaxX(double x)    {  max.X = x ; }

    public void showList() {
        for (int i = 0; i < series.size(); i++) {
            XYPair d = series.elementAt(i);
            System.out.println(d.X+" "+d.Y);
        }

    }

    public void fillList (funType fun, double xl, double xu, int noInterval) {
        double x = xl;
        // Samples noInterval+1 points with both ends included: xl 0, xu 6.28 and noInterval 10
        // give 11 points 0.628 apart. x advances by repeated addition, so the last x can differ
        // slightly from xu.
        double delta = (xu - xl)/noInterval ;
        for (int i = 0; i < noInterval+1; i++, x+=delta) {
            series.addElement(new XYPair(x, fun.generator(x)));
        }
    }

    public void addtoList(double x, double y, int ind, int mode)
	{
     // Mode 1 appends the point and widens only dataMin/dataMax. Any other mode overwrites the
     // point at ind and leaves every range unchanged.
     if (mode ==1) {
        series.addElement(new XYPair(x, y));
        // INTERNAL DATA MIN/MAX MANIPULATION
        if  (dataMin.X > x ) {
                dataMin.X = x ;
        }
        if (dataMax.X < x ) {
                dataMax.X = x ;
        }
        if  (dataMin.Y > y ) {
                 dataMin.Y = y ;
        }
        if  (dataMax.Y < y ) {
                 dataMax.Y = y  ;
        }
      }
      else series.setElementAt(new XYPair(x,y), ind) ;
   }

    public void setDeltaOffset() {
        // min.Y and max.Y must both be positive, since lg of 0 is -Infinity and lg of a negative
        // number is NaN.
        delta1 = lg(max.Y)-lg(min.Y);
        doffset = -lg(min.Y);

    }

    public void setScale(int xlow, int xhigh, int ylow, int yhigh) {
        xmin = xlow;
        xmax = xhigh;
        ymin = ylow;
        ymax = yhigh;
        delta = ymax - ymin;
    }

    public int getScaledX(int pos) {
        XYPair d = series.elementAt(pos);
        // With dataMin.X 0, dataMax.X 10, xmin 50 and xmax 450, a point with X 5 gives xs 0.5 and
        // pixel 250.
        double xs = (d.X - dataMin.X) / (dataMax.X - dataMin.X);

        return (int) ((xmax - xmin) * xs + xmin);
    }


    public int getScaledY(int pos) {
        XYPair d = series.elementAt(pos);
        // The scale is flipped for screen coordinates: min.Y maps to ymax and max.Y to ymin. With
        // min 0, max 100, ymin 20 and ymax 220, a point with Y 25 lands at 170, and the int cast
        // truncates any fraction.
        double ys = (d.Y - min.Y) / (max.Y - min.Y);
         return (int) (ymax - (ymax - ymin) * ys);
    }

    private double lg(double x) {
        return Math.log(x)/Math.log(10);
      }


    /**
     * With min.Y 0.01 and max.Y 100, delta1 is 4 and doffset is 2, so y 1 lands at ymax - delta/2.
     * min.Y maps to ymax and max.Y to ymin.
     */
    public int getLogScaledY(int pos) {
        XYPair d = series.elementAt(pos);
        return (int) (ymax - (lg(d.Y)+doffset)/delta1*delta);
    }

    public float getRawY(int pos) {
        XYPair d = series.elementAt(pos);
        return (float) d.Y;
    }

    public int getymax() {
        return ymax;
    }

    public int getymin() {
        return ymin;
    }

    public void showDoffset() {
        System.out.println("doffset="+doffset+" delta1="+delta1+" delta="+delta);
    }

    public int size() { return series.size() ; }

    public static void main(String[] args) {
        // Samples the function object over 0 to 6.28 in 10 intervals, computes the ranges and
        // prints the points.
        DataSeries ds = new DataSeries();
        funType f = new cosfun();
        ds.fillList(f, 0, 6.28, 10) ;
        ds.calcStats();
        ds.showList();
    }
}
