// Stand-in for AChartEngine, which no registry serves: keeps how one series is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Only the colour has a getter here; AChartEngine also reads the other values.
 */
public class XYSeriesRenderer {
	private PointStyle pointStyle;
	private boolean fillPoints;
	private float lineWidth;
	private boolean displayChartValues;
	private int color;

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setDisplayChartValues(boolean displayChartValues) {
		this.displayChartValues = displayChartValues;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
