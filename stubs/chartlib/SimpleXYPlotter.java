/*
 * Stand-in for the maker's own chartlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package chartlib;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JFrame;
import javax.swing.JPanel;

/** A plain window that draws every series of a plot as points scaled to the data range. */
public class SimpleXYPlotter {
	private final int width;
	private final int height;

	public SimpleXYPlotter(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void showGraph(final XYPlotInfo plot) {
		JFrame frame = new JFrame(plot.title);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(new JPanel() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g0) {
				super.paintComponent(g0);
				Graphics2D g = (Graphics2D) g0;
				double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
				double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
				for (XYSeriesInfo s : plot.series) {
					for (int i = 0; i < s.x.length; i++) {
						minX = Math.min(minX, s.x[i]);
						maxX = Math.max(maxX, s.x[i]);
						minY = Math.min(minY, s.y[i]);
						maxY = Math.max(maxY, s.y[i]);
					}
				}
				int m = 30, w = getWidth() - 2 * m, h = getHeight() - 2 * m;
				g.drawString(plot.xLabel, getWidth() / 2, getHeight() - 5);
				g.drawString(plot.yLabel, 5, getHeight() / 2);
				g.drawRect(m, m, w, h);
				for (XYSeriesInfo s : plot.series) {
					g.setColor(s.color);
					for (int i = 0; i < s.x.length; i++) {
						int px = m + (int) (w * (s.x[i] - minX) / Math.max(maxX - minX, 1e-12));
						int py = m + h - (int) (h * (s.y[i] - minY) / Math.max(maxY - minY, 1e-12));
						if (s.shapeType == 10)
							g.drawRect(px - 3, py - 3, 6, 6);
						else if (s.shapeType == 12)
							g.drawOval(px - 3, py - 3, 6, 6);
						else
							g.fillRect(px - 1, py - 1, 2, 2);
					}
				}
			}
		});
		frame.setSize(width, height);
		frame.setVisible(true);
	}
}
