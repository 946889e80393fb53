// Stand-in for AChartEngine, which no registry serves: how a point is marked.
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
