/*
 * Draws labeled training points and a decision boundary in a square Swing panel whose side is
 * width pixels. setTrainingPoints maps each vector's features 1 and 2, scaled to unit length, into
 * pixel coordinates with y flipped, so larger values appear higher on screen. paintComponent draws
 * the points, then a polyline through dpList using the same mapping.
 */
package com.quanetor.mllib.gui;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.gui.SVMInputSpaceDisplayPanel.AbstractPoint;
import com.quanetor.mllib.gui.SVMInputSpaceDisplayPanel.CirclePoint;
import com.quanetor.mllib.gui.SVMInputSpaceDisplayPanel.PlusPoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class NormalizedInputSpaceView extends JPanel
{

    private static final long serialVersionUID = 2266141079796005933L;

    protected List<AbstractPoint> points = new ArrayList<AbstractPoint>();
    
    /**
     * While null, no decision boundary is drawn.
     */
    List<DataPoint> dpList;
    
    /**
     * Pixel side length, used to map unit coordinates to the screen. For example, with width 400,
     * (0.6, 0.8) maps to cx 240 and cy 400 - 320 = 80.
     */
    protected double scale;

    public NormalizedInputSpaceView(int width) {
	setLayout(null);
	setBackground(Color.WHITE);
	setSize(width, width);
	scale = width;
    }

    public void setTrainingPoints(List<FeatureVector> fvList) {
	// Replaces earlier points rather than appending. Labels other than 1 and -1 produce no point.
	points = new ArrayList<AbstractPoint>(fvList.size());
	for (FeatureVector fv : fvList) {
	    AbstractPoint dp = null;
	    SparseVector sv= fv.getSparseVector();
	    // x and y are features 1 and 2 of the vector scaled to unit length.
	    float[] normalized = Utils.normalize(new float[] {sv.get(1), sv.get(2)});
	    double x=normalized[0];
	    double y=normalized[1];
	    double cx = x * scale;
	    double cy = scale - y * scale;

	    if (fv.getLabel()==1) {
		dp = new PlusPoint(cx, cy,x,y,
			Color.BLACK);
	    } else if (fv.getLabel()==-1) {
		dp = new CirclePoint(cx, cy,x,y,
			Color.BLACK);
	    }
	    if (dp != null)
		points.add(dp);
	}

    }

    public List<AbstractPoint> getPoints() {
	return points;
    }

    public double getScale() {
	return scale;
    }


    public List<DataPoint> getDpList() {
        return dpList;
    }

    public void setDpList(List<DataPoint> dpList) {
        this.dpList = dpList;
    }

    @Override
    protected void paintComponent(Graphics g) {
	super.paintComponent(g);
	Graphics2D g2d = (Graphics2D) g;

	for (AbstractPoint ap : points)
	    ap.draw(g2d);

	if(dpList!=null)
	    drawDecisionBoundary(g2d,dpList);
    }
    
    /**
     * Joins the points in list order with straight segments, so the list must already be ordered
     * along the boundary. An empty list draws an empty path.
     */
    public void drawDecisionBoundary(Graphics2D g, List<DataPoint> dpList)
    {
	

	GeneralPath path = new GeneralPath();
	boolean first=true;
	for(DataPoint dp:dpList)
	{
	    double x=dp.getX()*scale;
	    double y = scale-dp.getY()*scale;
	    if(first)
	    {
		path.moveTo((float)x, (float)y);
		first=false;
	    }
	    else
		path.lineTo((float)x, (float)y);
	}
	
	g.draw(path);
	
    }
    
    /**
     * Divides each coordinate by the Euclidean length. For example, (3, 4) has length 5 and
     * becomes (0.6, 0.8). Under float division, (0, 0) yields NaN.
     */
    public static float[] normalize(DataPoint dp)
    {
	float[] normalized = new float[2];
	double sum=dp.getX()*dp.getX()+dp.getY()*dp.getY();
	sum=Math.sqrt(sum);
	normalized[0]=(float)(dp.getX()/sum);
	normalized[1]=(float)(dp.getY()/sum);
	return normalized;
    }

}
