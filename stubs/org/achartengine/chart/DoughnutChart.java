// Stand-in for AChartEngine (no registry serves it): one ring a category, its slices sized by
// value in the series renderers' colours, each labelled with its title.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Draws each category as a ring, outer ring first, slices starting from the top with labels on the
 * ring; unlike AChartEngine, this stub draws no legend or chart title.
 */
public class DoughnutChart extends AbstractChart {
    private final MultipleCategorySeries dataset;

    public DoughnutChart(MultipleCategorySeries dataset, DefaultRenderer renderer) {
        super(renderer);
        this.dataset = dataset;
    }

    @Override
    protected void draw(Canvas canvas, int left, int top, int right, int bottom, Paint paint) {
        int rings = dataset.getCategoriesCount();
        float radius = Math.min(right - left, bottom - top) / 2f;
        float cx = (left + right) / 2f, cy = (top + bottom) / 2f;
        float thickness = radius / (rings + 1);
        paint.setTextSize(renderer.getLabelsTextSize());
        for (int ring = 0; ring < rings; ring++) {
            double[] values = dataset.getValues(ring);
            String[] titles = dataset.getTitles(ring);
            double sum = 0;
            for (double value : values) {
                sum += value;
            }
            float r = radius - thickness * (ring + 0.5f);
            RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
            float angle = 270;
            for (int i = 0; i < values.length && sum > 0; i++) {
                float sweep = (float) (values[i] / sum * 360);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(thickness * 0.9f);
                paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
                canvas.drawArc(oval, angle, sweep, false, paint);
                double mid = Math.toRadians(angle + sweep / 2);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(renderer.getLabelsColor());
                canvas.drawText(titles[i], cx + (float) (r * Math.cos(mid)), cy + (float) (r * Math.sin(mid)), paint);
                angle += sweep;
            }
        }
    }
}
