/*
 * Stand-in for the maker's own chartlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package chartlib;

import java.util.ArrayList;
import java.util.List;

/** A titled plot made of series. */
public class XYPlotInfo {
	final String title;
	final String xLabel;
	final String yLabel;
	final List<XYSeriesInfo> series = new ArrayList<XYSeriesInfo>();

	public XYPlotInfo(String title, String xLabel, String yLabel) {
		this.title = title;
		this.xLabel = xLabel;
		this.yLabel = yLabel;
	}

	/** The flag is kept for the callers; every series is drawn as points. */
	public void addSeries(XYSeriesInfo s, boolean b) {
		series.add(s);
	}
}
