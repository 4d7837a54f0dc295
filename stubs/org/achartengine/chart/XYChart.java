// Stand-in for AChartEngine (no registry serves it): axes scaled to the renderer's limits, the
// text labels the chart added, and each series drawn by the subclass.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

public abstract class XYChart extends AbstractChart {
    protected final XYMultipleSeriesDataset dataset;
    protected final XYMultipleSeriesRenderer xyRenderer;
    private int left, top, right, bottom;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(renderer);
        this.dataset = dataset;
        this.xyRenderer = renderer;
    }

    protected float toX(double x) {
        return (float) (left + (x - xyRenderer.getXAxisMin()) * (right - left)
                / (xyRenderer.getXAxisMax() - xyRenderer.getXAxisMin()));
    }

    protected float toY(double y) {
        return (float) (bottom - (y - xyRenderer.getYAxisMin()) * (bottom - top)
                / (xyRenderer.getYAxisMax() - xyRenderer.getYAxisMin()));
    }

    /**
     * Only the text labels the app added are drawn, with no numeric axis labels, unlike
     * AChartEngine, which also draws numeric labels spread along each axis unless their count is
     * set to zero.
     */
    @Override
    protected void draw(Canvas canvas, int left, int top, int right, int bottom, Paint paint) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : xyRenderer.getXTextLabels().entrySet()) {
            float x = toX(label.getKey());
            if (x >= left && x <= right) {
                paint.setColor(xyRenderer.getXLabelsColor());
                canvas.drawText(label.getValue(), x, bottom + paint.getTextSize() * 1.2f, paint);
                drawGridLine(canvas, x, top, x, bottom, paint);
            }
        }
        paint.setTextAlign(xyRenderer.getYLabelsAlign());
        for (Map.Entry<Double, String> label : xyRenderer.getYTextLabels().entrySet()) {
            float y = toY(label.getKey());
            if (y >= top && y <= bottom) {
                paint.setColor(xyRenderer.getYLabelsColor());
                canvas.drawText(label.getValue(), left - 4, y + paint.getTextSize() / 3, paint);
                drawGridLine(canvas, left, y, right, y, paint);
            }
        }
        paint.setColor(xyRenderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            drawSeries(canvas, dataset.getSeriesAt(i), i, paint);
        }
        canvas.restore();
    }

    private void drawGridLine(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        if (xyRenderer.isShowCustomTextGrid()) {
            paint.setColor(xyRenderer.getAxesColor() & 0x40ffffff);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }

    protected abstract void drawSeries(Canvas canvas, XYSeries series, int index, Paint paint);
}
