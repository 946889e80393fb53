// Stand-in for AChartEngine, which no registry serves: draws each value of each series as a plain
// bar in its renderer's colour, scaled to the renderer's Y axis maximum; no axes, grid or zoom.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		setBackgroundColor(renderer.getBackgroundColor());
	}

	public XYMultipleSeriesDataset getDataset() {
		return dataset;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			paint.setColor(renderer.getSeriesRendererAt(s).getColor());
			float width = getWidth() / (float) series.getItemCount();
			for (int i = 0; i < series.getItemCount(); i++) {
				float top = getHeight() * (1 - (float) (series.getY(i) / renderer.getYAxisMax()));
				canvas.drawRect(i * width + width / 4, top, (i + 1) * width - width / 4, getHeight(), paint);
			}
		}
	}
}
