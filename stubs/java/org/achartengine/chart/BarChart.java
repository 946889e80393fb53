// Stand-in for AChartEngine, which no registry serves: the bar chart's type.
package org.achartengine.chart;

public class BarChart {
	public enum Type {
		DEFAULT
	}
}
