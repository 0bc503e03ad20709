package com.quanetor.mllib.unsupervised;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.text.Collator;
import java.text.NumberFormat;

/**
 * Panel that plots one or more DataSeries as lines or symbols, with a linear
 * or logarithmic y axis.
 */
public class GraphDisplay extends Panel {
	private static final long serialVersionUID = 7448180871132854997L;

	private final int MAX_TICKS = 10;

	private int stHeight; // used to save font height for text stream output

	private int sxSize, sySize; // horizon, vertical graph body size (minus its
								// border)

	private int X0, Y0; // beginning of graph body (inside its border)

	protected int no_ticks = MAX_TICKS;
	protected int no_xticks = MAX_TICKS;
	protected int no_lticks = 0;
	protected boolean xAxisInteger = false;
	protected String gtitle;
	private double MaxX, MaxY, MinY, MinX;

	private Color[] col_list = { Color.yellow, Color.red, Color.green, Color.magenta, Color.blue };

	private int[] plotStyles;
	protected DataSeries dsl[];

	// 1 = linear, 2 = log
	protected int YAxisStyle = 1;

	// sample function scaled to the panel height
	double f(double x) {
		// The sine-plus-cosine sum lies in [0, 4], so the result spans Y0 to height - Y0; for
		// height 200 and Y0 20 that is 20 to 180.
		return (Math.cos(x / 5) + Math.sin(x / 7) + 2) * (getSize().height - 2 * Y0) / 4 + Y0;
	}

	void changeFont(Graphics g, String face, int style, int point) {
		g.setFont(new Font(face, style, point));
		// stringHeight() returns this cached value, so it reflects only the font most recently set
		// through changeFont.
		stHeight = g.getFontMetrics().getHeight();
	}

	int stringWidth(Graphics g, String s) {
		return g.getFontMetrics().stringWidth(s);
	}

	int stringHeight() {
		return stHeight;
	}

	// type: 1 = cross, 2 = circle, 3 = point, 4 = box
	void plotSymbol(Graphics g, int x, int y, int type) {
		// Each symbol spans three pixels, and a type outside 1 to 4 draws nothing.
		int w = 1;
		switch (type) {
		case 1:
			g.drawLine(x - w, y, x + w, y);
			g.drawLine(x, y - w, x, y + w);
			break;
		case 2:
			g.drawOval(x - w, y - w, 2 * w, 2 * w);
			break;
		case 3:
			g.drawLine(x, y, x, y);
			break;
		case 4:
			g.drawRect(x - w, y - w, 2 * w, 2 * w);
			break;
		}
	}

	// set the y axis scaling from "log" or "linear"; other strings are ignored
	public void setYAxisScaling(String s) {
		// Uses the default locale's collation rules; any string other than these two leaves
		// YAxisStyle unchanged.
		Collator aCol = Collator.getInstance();
		if (aCol.compare(s, "log") == 0) {
			YAxisStyle = 2;
		} else if (aCol.compare(s, "linear") == 0) {
			YAxisStyle = 1;
		}
	}

	// find the max & min values over all DataSeries to set the graph scale
	void findDataLimits() {
		// Limits are refreshed only when the first series has grown; otherwise the values from the
		// previous paint are kept.
		if (dsl[0].hasGrown()) {
			MaxX = dsl[0].getMaxX();
			MinX = dsl[0].getMinX();
			MaxY = dsl[0].getMaxY();
			MinY = dsl[0].getMinY();
			for (int i = 1; i < dsl.length; i++) {
				if (MaxX < dsl[i].getMaxX())
					MaxX = dsl[i].getMaxX();
				if (MaxY < dsl[i].getMaxY())
					MaxY = dsl[i].getMaxY();
				if (MinX > dsl[i].getMinX())
					MinX = dsl[i].getMinX();
				if (MinY > dsl[i].getMinY())
					MinY = dsl[i].getMinY();
			}
		}
		// In log mode, MaxY is rounded up to the next power of ten and MinY down to its own power
		// of ten when their mantissas exceed 1.
		if (YAxisStyle != 1) {
			String st = new String();
			String st1 = new String();
			st = ExpNumber.getExponent(MinY, 1, 1, st);
			int le = ExpNumber.getExponent(st);
			double lm = ExpNumber.getMantissa(st);
			st1 = ExpNumber.getExponent(MaxY, 1, 1, st1);
			int ue = ExpNumber.getExponent(st1);
			double um = ExpNumber.getMantissa(st1);
			// add extra factor of order to keep it inside the graph box
			if (um > 1)
				MaxY = Double.valueOf("1.0e" + ++ue);
			// MinY can get factor of order smaller
			if (lm > 1)
				MinY = Double.valueOf("1.0e" + le);
			// This is the number of decades shown; drawLogTicks and setTickLabels divide by it, so
			// it must be positive when the log axis is drawn.
			no_lticks = ue - le;
		}
		// save these new Min & Max back into the dsls
		for (int i = 0; i < dsl.length; i++) {
			// Written back so every series scales against the same bounds.
			dsl[i].setMinY(MinY);
			dsl[i].setMaxY(MaxY);
		}
	}

	// need this for converting normal y val -> coords on log plot
	private double lg(double x) {
		return Math.log(x) / Math.log(10.0);
	}

	void CreateBorder(Graphics g) {
		Color col = g.getColor();
		g.setColor(Color.white);
		// draw the top X axis
		g.drawLine(X0, Y0, X0 + sxSize, Y0);
		// draw the left Y axis
		g.drawLine(X0, Y0, X0, Y0 + sySize);
		// draw the bottom X axis
		g.drawLine(X0, Y0 + sySize, X0 + sxSize, Y0 + sySize);
		// draw the right Y axis
		g.drawLine(X0 + sxSize, Y0, X0 + sxSize, Y0 + sySize);
		// A log axis needs strictly positive limits; otherwise this switches to linear, and the
		// switch persists for later paints.
		if (YAxisStyle == 2 && !(MinY > 0 && MaxY > 0)) {
			YAxisStyle = 1;
		}
		if (YAxisStyle == 2) {
			// draw the y tick marks
			drawLogTicks(g);
		} else {
			drawXAxisTicks(g);
			for (int i = 0; i < no_ticks; i++) {
				// Short 2 px ticks on both sides, starting at the top border; the last step is
				// left to the bottom border.
				g.drawLine(X0 + 2, (int) (Y0 + (float) sySize / no_ticks * i), X0, (int) (Y0 + (float) sySize / no_ticks * i));
				g.drawLine(X0 + sxSize - 2, (int) (Y0 + (float) sySize / no_ticks * i), X0 + sxSize,
						(int) (Y0 + (float) sySize / no_ticks * i));
			}
		}
		setTickLabels(g);
		setGraphTitle(g);
		g.setColor(col);
	}

	// draw the x axis ticks on the top and bottom borders
	void drawXAxisTicks(Graphics g) {
		if (xAxisInteger && dsl[0].hasGrown()) {
			determineNoOfTicks();
		}
		for (int i = 0; i < no_xticks; i++) {
			g.drawLine((int) (X0 + (double) sxSize / no_xticks * i), Y0, (int) (X0 + (double) sxSize / no_xticks * i), Y0 + 2);
			g.drawLine((int) (X0 + (double) sxSize / no_xticks * i), Y0 + sySize, (int) (X0 + (double) sxSize / no_xticks * i), Y0 + sySize - 2);
		}
	}

	/**
	 * For spans under 10, there is one tick per integer; MinX 0 and MaxX 7 give 8 ticks. Wider
	 * spans keep no_xticks and widen the range to whole tens instead: MinX 13 and MaxX 47 become
	 * 10 and 50.
	 */
	private void determineNoOfTicks() {
		int iMaxX = (int) MaxX;
		int iMinX = (int) MinX;
		int diff = (int) (MaxX - MinX);
		if (diff < 10)
			no_xticks = diff + 1;
		else {
			MinX -= iMinX % 10;
			MaxX = Math.ceil(MaxX / 10) * 10;
			System.out.println("MaxX=" + MaxX + " MinX=" + MinX + " iMaxX=" + iMaxX);
			for (int i = 0; i < dsl.length; i++) {
				dsl[i].setMinX(MinX);
				dsl[i].setMaxX(MaxX);
			}
		}
	}

	// draw the log-scaled y tick marks, then the x axis ticks
	void drawLogTicks(Graphics g) {
		double yincr;
		// Integer division: sySize 300 with 4 decades gives a step of 75.
		double intv = sySize / no_lticks;
		for (int i = 0; i < no_lticks; i++) {
			for (int j = 0; j < 5; j++) {
				// j = 0 is the decade line; j = 1 to 4 mark 2, 4, 6 and 8 at intv * (1 -
				// log10(2j)) below it, e.g. 0.699 * intv for 2.
				yincr = j == 0 ? i * intv : intv - lg(2 * j) * intv + i * intv;
				g.drawLine(X0 + 2, (int) (Y0 + yincr), X0, (int) (Y0 + yincr));
				g.drawLine(X0 + sxSize - 2, (int) (Y0 + yincr), X0 + sxSize, (int) (Y0 + yincr));
			}
			// Decade ticks are 3 px, longer than the 2 px minor ticks.
			g.drawLine(X0 + 3, (int) (Y0 + (float) sySize / no_lticks * i), X0, (int) (Y0 + (float) sySize / no_lticks * i));
			g.drawLine(X0 + sxSize - 3, (int) (Y0 + (float) sySize / no_lticks * i), X0 + sxSize, (int) (Y0 + (float) sySize / no_lticks * i));
		}
		drawXAxisTicks(g);
	}

	void setGraphTitle(Graphics g) {
		int sw, sh;
		// The font grows one point per 150 px of width, so sxSize 600 gives 14.
		int fontSize = 10 + sxSize / 150;
		changeFont(g, "Serif", Font.PLAIN, fontSize);
		sh = stringHeight();
		sw = stringWidth(g, gtitle);
		// gtitle comes from initializeGraph, which must run before the first paint.
		g.drawString(gtitle, X0 + (sxSize - sw) / 2, Y0 - (int) (.35 * sh));
	}

	void setTickLabels(Graphics g) {
		int sw, sh;
		int fontSize = 8 + sxSize / 150;
		changeFont(g, "Serif", Font.PLAIN, fontSize);
		sh = stringHeight();
		double num;
		String st;
		// for displaying the X & Y axes data
		NumberFormat nf = NumberFormat.getInstance();
		// In an English locale, 12345.678 formats as "2,345.68", because high-order digits beyond
		// four are dropped.
		nf.setMaximumFractionDigits(2);
		nf.setMaximumIntegerDigits(4);
		// Same fallback as in CreateBorder, so labels match the ticks drawn.
		if (YAxisStyle == 2 && !(MinY > 0 && MaxY > 0))
			YAxisStyle = 1;
		for (int i = 0; i < no_xticks; i++) {
			// One label per tick; the loop stops one short of MaxX, which is labelled separately
			// at the right edge.
			num = MinX + (MaxX - MinX) / no_xticks * i;
			st = nf.format(num);
			sw = stringWidth(g, st);
			g.drawString(st, (int) (X0 + (float) sxSize / no_xticks * i) - sw / 2, Y0 + sySize + 1 * sh);

		}
		// add 1 more x data display
		num = MaxX;
		st = nf.format(num);
		sw = stringWidth(g, st);
		g.drawString(st, X0 + sxSize - sw / 2, Y0 + sySize + 1 * sh);
		// data labels for the Y axis
		if (YAxisStyle == 1) {
			for (int i = 0; i < no_ticks; i++) {
				// The step uses integer division: sySize 305 with 10 ticks gives 30.
				double yincr = sySize / no_ticks * i;
				num = MinY + (MaxY - MinY) / no_ticks * i;
				st = nf.format(num);
				sw = stringWidth(g, st);
				g.drawString(st, X0 - (int) (1.2 * sw), (int) (Y0 + sySize - yincr + sh / 2.5));
			}
		} else {
			// for loop for the y axis data labels
			for (int i = 0; i < no_lticks; i++) {
				double yincr = sySize / no_lticks * i;
				// The label for decade i is MinY * 10^i.
				num = MinY;
				for (int j = 0; j < i; j++)
					num *= 10;
				ExpNumber en = new ExpNumber(num, g, fontSize, "Serif", Font.PLAIN);
				sh = en.getNumberLabelHeight();
				sw = en.getNumberLabelWidth();
				en.drawTickLabel(g, X0 - (int) (1.2 * sw), (int) (Y0 + sySize - yincr + sh / 2.5));
			}
		}

		// add 1 more y data display
		num = MaxY;
		if (YAxisStyle == 1) {
			st = nf.format(num);
			sw = stringWidth(g, st);
			g.drawString(st, X0 - (int) (1.2 * sw), (int) (Y0 + sh / 2.5));
		} else {
			ExpNumber en = new ExpNumber(num, g, fontSize, "Serif", Font.PLAIN);
			sh = en.getNumberLabelHeight();
			sw = en.getNumberLabelWidth();
			en.drawTickLabel(g, X0 - (int) (1.2 * sw), (int) (Y0 + sh / 2.5));
		}
	}

	public void setIntegerXAxis(boolean flag) {
		xAxisInteger = flag;
	}

	public boolean getIntegerXAxis() {
		return xAxisInteger;
	}

	void setGraphDrawInfo(String st) {
		gtitle = new String(st);
	}

	// Initialization method for the graph
	// tit is the graph title, pltStyles[] gives the plot style of each
	// DataSeries in adsl (0 = line, otherwise a symbol type)
	public void initializeGraph(String tit, int[] pltStyles, DataSeries adsl[]) {
		// The arrays are stored, not copied. plotStyles needs an entry per series, and col_list
		// limits the graph to five series.
		plotStyles = pltStyles;
		dsl = adsl;
		setGraphDrawInfo(tit);
	}

	@Override
	public void paint(Graphics g) {
		Color col = g.getColor();
		// draw drop shadow for the panel
		g.setColor(Color.black);
		g.fillRect(4, 4, getSize().width - 4, getSize().height - 4);
		g.setColor(Color.white);
		// draw the panel's border
		g.draw3DRect(2, 2, getSize().width - 2, getSize().height - 2, false);
		g.setColor(col);
		g.setColor(Color.yellow);
		// define the graph size. Let the graph's left and right
		// x coords be at X0 & X0+sxSize, and top & bot y coords
		// at Y0 & Y0+sySize (before allowing for a border)
		X0 = 30;
		Y0 = 20;
		// With width 400 and X0 30, sxSize is 400 - 45 - 4 = 351.
		sxSize = getSize().width - (int) (1.5 * X0) - 4;
		sySize = getSize().height - 2 * Y0 - 4;
		// Stats and scale are recomputed on every paint, before the shared limits are found.
		for (int j = 0; j < dsl.length; j++) {
			dsl[j].calcStats();
			// ask the DataSeries to define the coord system
			dsl[j].setScale(X0, X0 + sxSize, Y0, Y0 + sySize);
		}
		// check the entire data set in all the DataSeries for the
		// greatest max and min values
		findDataLimits();
		// Runs only in log mode, after findDataLimits has written the rounded limits back.
		for (int j = 0; j < dsl.length; j++) {
			if (YAxisStyle != 1)
				dsl[j].setDeltaOffset();
		}
		// now that we have the max & min values, set the remaining aspects of
		// the display window
		CreateBorder(g);
		for (int j = 0; j < dsl.length; j++) {
			g.setColor(col_list[j]);
			// Style 0 draws lines; any other value is passed to plotSymbol as the symbol type.
			if (plotStyles[j] == 0) {
				// draw the line plot style
				if (YAxisStyle == 1) {
					// n points give n - 1 segments, so a one-point series draws nothing.
					for (int i = 0; i < dsl[j].size() - 1; i++) {
						g.drawLine(dsl[j].getScaledX(i), dsl[j].getScaledY(i), dsl[j].getScaledX(i + 1), dsl[j].getScaledY(i + 1));
					}
				} else {
					for (int i = 0; i < dsl[j].size() - 1; i++) {
						g.drawLine(dsl[j].getScaledX(i), dsl[j].getLogScaledY(i), dsl[j].getScaledX(i + 1), dsl[j].getLogScaledY(i + 1));
					}
				}
			} else {
				// plot with the selected symbol type
				for (int i = 0; i < dsl[j].size(); i++) {
					// Symbols follow the Y axis style, as the lines do.
					plotSymbol(g, dsl[j].getScaledX(i), YAxisStyle == 1 ? dsl[j].getScaledY(i) : dsl[j].getLogScaledY(i),
							plotStyles[j]);
				}
			}
		}
		g.setColor(col);
	}
}
