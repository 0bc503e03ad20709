package com.quanetor.mllib.gui;

import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.FeatureVector;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

/**
 * A simple panel for displaying input vectors. This panel displays
 * only 2 attributes of the input vectors.
 */
public class SVMInputSpaceDisplayPanel extends JPanel implements MouseListener {
    private static final long serialVersionUID = 1L;

    /**
     * List of the training points
     */
    protected List<AbstractPoint> points = new ArrayList<AbstractPoint>();

    /**
     * Scaling factor.
     */
    protected double scale;

    /**
     * Current mode of the panel
     */
    protected int mode;

    /**
     * Path points for a general decision boundary, in data coordinates. When null, no such
     * boundary is drawn.
     */
    List<DataPoint> dpList;

    /**
     * Constructs a new display panel
     *
     * @param width width of the panel
     */
    public SVMInputSpaceDisplayPanel(int width) {
        super();
        setLayout(null);
        setBackground(Color.WHITE);
        setSize(width, width);
        addMouseListener(this);
    }

    /**
     * Sets training points
     *
     * @param fvList training points
     */
    public void setTrainingPoints(List<FeatureVector> fvList) {
        // Replaces any earlier points, including ones added by clicking. The first stored index of
        // each vector gives the x value and the last gives the y value, so a vector with one entry
        // puts the same value on both axes.
        points = new ArrayList<AbstractPoint>(fvList.size());
        for (FeatureVector fv : fvList) {
            AbstractPoint dp = null;
            SparseVector sv = fv.getSparseVector();
            double x = sv.get(sv.getMinIndex());
            double y = sv.get(sv.getMaxIndex());
            // Display position is the data value divided by scale, so scale must be set first. The
            // default of 0 yields infinite or NaN positions. For example, a value of 3.0 with
            // scale 0.05 lands at pixel 60.
            double cx = x / scale;
            double cy = y / scale;
            // Only labels 1 and -1 are shown. Any other label leaves dp null and the vector is
            // skipped.
            if (fv.getLabel() == 1) {
                dp = new PlusPoint(cx, cy, x, y, Color.BLACK);
            } else if (fv.getLabel() == -1) {
                dp = new CirclePoint(cx, cy, x, y, Color.BLACK);
            }
            if (dp != null) {
                this.points.add(dp);
            }
        }
    }

    /**
     * The alphas to use
     */
    protected double[] alphas;
    /**
     * Support vectors
     */
    protected List<FeatureVector> supportVectors;
    /**
     * Bias term
     */
    protected double bias;

    /**
     * Sets linear decision boundary info, which replaces the curve points of an earlier model
     *
     * @param alphas         the alphas
     * @param supportVectors support vectors
     * @param bias           bias term
     */
    public void setLinearDecisionBoundaryInfo(double[] alphas, List<FeatureVector> supportVectors, double bias) {
        this.bias = bias;
        this.alphas = alphas;
        this.supportVectors = supportVectors;
        this.dpList = null;
    }

    /**
     * Resets all points to original states.
     */
    public void resetState() {
        // Clears NEW_LABELED, LABELED and HIDE alike, so every point goes back to its stored
        // color.
        for (AbstractPoint ap : points) {
            ap.setState(NONE);
        }
    }

    /**
     * Sets the instance state.
     *
     * @param fv    feature vector
     * @param state new state
     */
    public void setInstanceState(FeatureVector fv, int state) {
        SparseVector sv = fv.getSparseVector();
        // Compared in data units, within the precision that train.dat keeps.
        double x = sv.get(sv.getMinIndex());
        double y = sv.get(sv.getMaxIndex());
        for (AbstractPoint ap : points) {
            if (Math.abs(ap.x - x) < 1e-5 && Math.abs(ap.y - y) < 1e-5) {
                ap.setState(state);
            } else if (ap.getState() == NONE) {
                ap.setState(HIDE);
            }
        }
    }

    /**
     * Returns the list of the points.
     *
     * @return data points
     */
    public List<AbstractPoint> getPoints() {
        return points;
    }

    /**
     * Returns the current scaling factor.
     *
     * @return the scaling factor
     */
    public double getScale() {
        return scale;
    }

    /**
     * Returns the current mode.
     *
     * @return current mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the scaling factor.
     *
     * @param scale scaling factor
     */
    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Sets current mode
     *
     * @param mode new mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Mode for adding new positive examples
     */
    public final static int ADD_POSITIVE_MODE = 1;
    /**
     * Mode for adding new negative examples
     */
    public final static int ADD_NEGATIVE_MODE = 2;
    /**
     * Deletion mode
     */
    public final static int DELETE_MODE = 4;
    /**
     * Running (no editing allowed)
     */
    public final static int RUNNING_MODE = 8;
    /**
     * Point states. HIDE makes a point draw in white.
     */
    public final static int NEW_LABELED = 1;
    public final static int LABELED = 2;
    public final static int NONE = 0;
    public final static int HIDE = 4;

    /**
     * Paints itself
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        // Hidden points are drawn first so that the visible ones, drawn in the second pass, are
        // not painted over where they overlap.
        for (AbstractPoint ap : points) {
            if (ap.getState() == HIDE) {
                ap.draw(g2d);
            }
        }
        for (AbstractPoint ap : points) {
            if (ap.getState() != HIDE) {
                ap.draw(g2d);
            }
        }
        if (dpList != null)
            drawDecisionBoundary(g2d, dpList);
        if (alphas != null) {
            drawLinearDecisionBoundary(g2d, alphas, supportVectors, bias);
        }
    }

    /**
     * Mouse clicked handler.
     */
    public void mouseClicked(MouseEvent me) {
        double x = me.getPoint().getX();
        double y = me.getPoint().getY();
        // Inverse of the mapping in setTrainingPoints: the pixel position is the display
        // coordinate, and multiplying by scale recovers the data value.
        double scaledX = x * scale;
        double scaledY = y * scale;
        System.out.println("mouseClicked: " + x + "," + y);
        if (mode == ADD_POSITIVE_MODE) {
            PlusPoint pp = new PlusPoint(x, y, scaledX, scaledY, Color.BLACK);
            // Drawn at once on the component graphics instead of through repaint. paintComponent
            // redraws it later from the list.
            Graphics2D g = (Graphics2D) getGraphics();
            pp.draw(g);
            g.dispose();
            points.add(pp);
        } else if (mode == ADD_NEGATIVE_MODE) {
            CirclePoint cp = new CirclePoint(x, y, scaledX, scaledY, Color.BLACK);
            Graphics2D g = (Graphics2D) getGraphics();
            cp.draw(g);
            g.dispose();
            points.add(cp);
        } else if (mode == DELETE_MODE) {
            // A 4 by 4 pixel box centred on the click. Only the first point found in it is
            // removed.
            Rectangle2D.Double rect = new Rectangle2D.Double(x - 2, y - 2, 4, 4);
            Iterator<AbstractPoint> it = points.iterator();
            AbstractPoint p;
            while (it.hasNext()) {
                p = it.next();
                if (p.isContained(rect)) {
                    it.remove();
                    // The removed point is drawn again in the background color to erase it without
                    // a full repaint; its state would override that color.
                    p.setColor(this.getBackground());
                    p.setState(NONE);
                    Graphics2D g = (Graphics2D) getGraphics();
                    p.draw(g);
                    g.dispose();
                    break;
                }
            }
        }
    }

    /**
     * Draws the decision boundary as a path through the given data points.
     */
    public void drawDecisionBoundary(Graphics2D g, List<DataPoint> dpList) {
        GeneralPath path = new GeneralPath();
        boolean first = true;
        for (DataPoint dp : dpList) {
            // Data values are divided by scale to get pixel positions, the same mapping as for
            // training points. An empty list yields an empty path.
            double x = dp.getX() / scale;
            double y = dp.getY() / scale;
            if (first) {
                path.moveTo((float) x, (float) y);
                first = false;
            } else {
                path.lineTo((float) x, (float) y);
            }
        }
        g.draw(path);
    }

    /**
     * Draw linear decision boundary.
     *
     * @param g              graphics to use
     * @param alphas         all the alphas
     * @param supportVectors support vectors
     * @param bias           bias term
     */
    public void drawLinearDecisionBoundary(Graphics2D g, double[] alphas, List<FeatureVector> supportVectors, double bias) {
        // only two dimensions are used
        double[] w = new double[2];
        // Each alpha pairs with the support vector at the same index, so supportVectors needs at
        // least alphas.length entries. Only indices 1 and 2 of each sparse vector feed the
        // weights.
        for (int i = 0; i < alphas.length; i++) {
            FeatureVector sv = supportVectors.get(i);
            w[0] += (sv.getLabel() * alphas[i]) * sv.getSparseVector().get(1);
            w[1] += (sv.getLabel() * alphas[i]) * sv.getSparseVector().get(2);
        }

        // apply all points
        double y1;
        double y2;
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        // Bounds come from the data values x and y, not the display positions. With no points they
        // stay infinite.
        for (AbstractPoint dp : points) {
            if (dp.x > maxX)
                maxX = dp.x;
            if (dp.x < minX)
                minX = dp.x;
            if (dp.y > maxY)
                maxY = dp.y;
            if (dp.y < minY)
                minY = dp.y;
        }
        System.out.println("w[0]:" + w[0] + " w[1]:" + w[1]);
        // draw line
        GeneralPath path = new GeneralPath();
        // the boundary w0*x + w1*y - bias = 0 at the ends of the points' x range, in pixels
        y1 = (bias - w[0] * minX) / w[1];
        y2 = (bias - w[0] * maxX) / w[1];
        System.out.println("x:" + minX + " y:" + y1 + " x2:" + maxX + " y2:" + y2);
        path.moveTo((float) (minX / scale), (float) (y1 / scale));
        path.lineTo((float) (maxX / scale), (float) (y2 / scale));
        g.draw(path);
    }

    @Override
    public void mouseEntered(MouseEvent me) {
    }

    @Override
    public void mousePressed(MouseEvent me) {
    }

    @Override
    public void mouseReleased(MouseEvent me) {
    }

    @Override
    public void mouseExited(MouseEvent me) {
    }

    /**
     * A basic abstract point for the display panel.
     */
    public abstract static class AbstractPoint {
        /* center x and y (these are for displaying) */
        double cx;

        double cy;

        double x;

        double y;

        Color color;

        boolean positive;

        int state;

        /**
         * Constructs a new basic point.
         *
         * @param cx    center x
         * @param cy    center y
         * @param x     original x
         * @param y     original y
         */
        public AbstractPoint(double cx, double cy, double x, double y) {
            this.cx = cx;
            this.cy = cy;
            this.x = x;
            this.y = y;
            // New points start unmarked and are drawn in their own color.
            this.state = SVMInputSpaceDisplayPanel.NONE;
        }

        /**
         * Returns original scaled x.
         *
         * @return original x to use
         */
        public double getScaledX() {
            return x;
        }

        /**
         * Returns original scaled y.
         *
         * @return original y to use
         */
        public double getScaledY() {
            return y;
        }

        /**
         * Draws itself to graphics context
         *
         * @param g graphics
         */
        public abstract void draw(Graphics2D g);

        /**
         * Returns its color.
         *
         * @return its color
         */
        public Color getColor() {
            // Any state other than NONE overrides the stored color.
            if (state == SVMInputSpaceDisplayPanel.NEW_LABELED) {
                return Color.RED;
            } else if (state == SVMInputSpaceDisplayPanel.LABELED) {
                return Color.BLUE;
            } else if (state == SVMInputSpaceDisplayPanel.HIDE) {
                return Color.WHITE;
            }
            return color;
        }

        /**
         * Sets its color
         */
        public void setColor(Color color) {
            this.color = color;
        }

        /**
         * Checks whether it is contained in the rectangle.
         *
         * @param rect rectangle to use
         * @return whether it is contained in the rectangle
         */
        public boolean isContained(Rectangle2D.Double rect) {
            // Bounds are inclusive on all sides and are tested against the display position.
            return (cx >= rect.x && cx <= rect.x + rect.width)
                    && (cy >= rect.y && cy <= rect.y + rect.height);
        }

        /**
         * Returns whether it is positive example.
         *
         * @return whether it is positive example
         */
        public boolean isPositive() {
            return positive;
        }

        /**
         * Sets whether it is positive example.
         *
         * @param positive whether it is positive example
         */
        public void setPositive(boolean positive) {
            this.positive = positive;
        }

        /**
         * Gets state of the point.
         *
         * @return return state of the point
         */
        public int getState() {
            return state;
        }

        /**
         * Sets state of the point
         *
         * @param state new state
         */
        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Plus sign point
     */
    static public class PlusPoint extends AbstractPoint {

        /**
         * @param cx    center x
         * @param cy    center y
         * @param x     original x
         * @param y     original y
         * @param color color to use
         */
        public PlusPoint(double cx, double cy, double x, double y, Color color) {
            super(cx, cy, x, y);
            this.color = color;
            this.positive = true;
        }

        public void draw(Graphics2D g) {
            // The previous graphics color is restored so later drawing on the same context is
            // unaffected.
            Color origColor = g.getColor();
            g.setColor(getColor());
            // Each arm reaches 2 pixels from the centre, giving a plus 4 pixels across.
            int d = 2;
            Line2D.Double line = new Line2D.Double(cx - d, cy, cx + d, cy);
            g.draw(line);
            line = new Line2D.Double(cx, cy - d, cx, cy + d);
            g.draw(line);
            g.setColor(origColor);
        }
    }

    /**
     * Circle point
     */
    static public class CirclePoint extends AbstractPoint {

        /**
         * @param cx    center x
         * @param cy    center y
         * @param x     original x
         * @param y     original y
         * @param color color to use
         */
        public CirclePoint(double cx, double cy, double x, double y, Color color) {
            super(cx, cy, x, y);
            this.color = color;
            this.positive = false;
        }

        public void draw(Graphics2D g) {
            Color origColor = g.getColor();
            g.setColor(getColor());
            int radius = 4;
            // The ellipse's bounding box starts at the centre, so the 4-pixel disc lies right of
            // and below (cx, cy).
            g.fill(new Ellipse2D.Double(cx, cy, radius, radius));
            g.setColor(origColor);
        }
    }

    public List<DataPoint> getDpList() {
        return dpList;
    }

    /**
     * Sets the curve points of the decision boundary, which replace an earlier linear boundary
     */
    public void setDpList(List<DataPoint> dpList) {
        this.dpList = dpList;
        this.alphas = null;
    }
}
