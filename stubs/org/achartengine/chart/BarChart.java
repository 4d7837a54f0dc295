// Stand-in for AChartEngine (no registry serves it): range bars, a rectangle between each pair of
// points of a series, as RangeCategorySeries makes them.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BarChart extends XYChart {

    public enum Type {
        DEFAULT, STACKED
    }

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, XYSeries series, int index, Paint paint) {
        double halfWidth = 0.5 / (1 + xyRenderer.getBarSpacing());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getSeriesRendererAt(index).getColor());
        for (int i = 0; i + 1 < series.getItemCount(); i += 2) {
            double x = series.getX(i);
            canvas.drawRect(toX(x - halfWidth), toY(series.getY(i + 1)), toX(x + halfWidth),
                    toY(series.getY(i)), paint);
        }
    }
}
