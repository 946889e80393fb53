// Stand-in for AChartEngine, which no registry serves: keeps how a chart is drawn and the
// renderers of its series.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private final Map<Double, String> xTextLabels = new LinkedHashMap<Double, String>();
	/**
	 * Most setters here only store their value, and nothing in this stub reads them, unlike
	 * AChartEngine, which draws grid, axes, labels, pan and zoom from them.
	 */
	private int xLabels;
	private double yAxisMax;
	private float axisTitleTextSize;
	private String yTitle;
	private Paint.Align yLabelsAlign;
	private boolean showGrid;
	private int gridColor, axesColor, marginsColor, labelsColor, xLabelsColor, backgroundColor;
	private int[] yLabelsColor = new int[1];
	private boolean panX, panY, zoomX, zoomY, zoomButtonsVisible, clickEnabled, applyBackgroundColor;
	private double barSpacing;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	public void setYAxisMax(double yAxisMax) {
		this.yAxisMax = yAxisMax;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setAxisTitleTextSize(float axisTitleTextSize) {
		this.axisTitleTextSize = axisTitleTextSize;
	}

	public void setYTitle(String yTitle) {
		this.yTitle = yTitle;
	}

	public void setYLabelsAlign(Paint.Align yLabelsAlign) {
		this.yLabelsAlign = yLabelsAlign;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}

	public void setAxesColor(int axesColor) {
		this.axesColor = axesColor;
	}

	public void setMarginsColor(int marginsColor) {
		this.marginsColor = marginsColor;
	}

	public void setLabelsColor(int labelsColor) {
		this.labelsColor = labelsColor;
	}

	public void setXLabelsColor(int xLabelsColor) {
		this.xLabelsColor = xLabelsColor;
	}

	public void setYLabelsColor(int scale, int color) {
		yLabelsColor[scale] = color;
	}

	public void setPanEnabled(boolean x, boolean y) {
		panX = x;
		panY = y;
	}

	public void setZoomButtonsVisible(boolean zoomButtonsVisible) {
		this.zoomButtonsVisible = zoomButtonsVisible;
	}

	public void setZoomEnabled(boolean x, boolean y) {
		zoomX = x;
		zoomY = y;
	}

	public void setClickEnabled(boolean clickEnabled) {
		this.clickEnabled = clickEnabled;
	}

	public void setBarSpacing(double barSpacing) {
		this.barSpacing = barSpacing;
	}

	public void setApplyBackgroundColor(boolean applyBackgroundColor) {
		this.applyBackgroundColor = applyBackgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Gives 0 while applyBackgroundColor is false, unlike AChartEngine, which returns the set
	 * colour either way.
	 */
	public int getBackgroundColor() {
		return applyBackgroundColor ? backgroundColor : 0;
	}
}
