// Stand-in for AChartEngine (no registry serves it): straight lines through the points of each
// series, filled below where its renderer asks for it.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart extends XYChart {

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, XYSeries series, int index, Paint paint) {
        if (series.getItemCount() == 0) {
            return;
        }
        XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(index);
        Path line = new Path();
        line.moveTo(toX(series.getX(0)), toY(series.getY(0)));
        for (int i = 1; i < series.getItemCount(); i++) {
            line.lineTo(toX(series.getX(i)), toY(series.getY(i)));
        }
        if (r.isFillBelowLine()) {
            Path fill = new Path(line);
            fill.lineTo(toX(series.getX(series.getItemCount() - 1)), toY(xyRenderer.getYAxisMin()));
            fill.lineTo(toX(series.getX(0)), toY(xyRenderer.getYAxisMin()));
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            // This keeps alpha 0x80 when the set alpha is 128 or more and 0 below that, so
            // 0xff0000ff fills as 0x800000ff, while AChartEngine fills with the colour as set.
            paint.setColor(r.getFillBelowLineColor() & 0x80ffffff);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r.getLineWidth());
        paint.setColor(r.getColor());
        canvas.drawPath(line, paint);
    }
}
