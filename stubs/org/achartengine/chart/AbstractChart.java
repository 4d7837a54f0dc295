// Stand-in for AChartEngine (no registry serves it): a chart draws its title, then itself below.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.renderer.DefaultRenderer;

public abstract class AbstractChart {
    protected final DefaultRenderer renderer;

    protected AbstractChart(DefaultRenderer renderer) {
        this.renderer = renderer;
    }

    public void draw(Canvas canvas, int width, int height, Paint paint) {
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        int[] margins = renderer.getMargins();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getChartTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        float y = margins[0];
        for (String line : renderer.getChartTitle().split("\n")) {
            y += paint.getTextSize() * 1.2f;
            canvas.drawText(line, width / 2f, y, paint);
        }
        y += paint.getTextSize() * 0.5f;
        // No room is kept for a legend here, unlike AChartEngine, which takes its height from the
        // chart area when the legend is shown.
        draw(canvas, margins[1], (int) y, width - margins[3], height - margins[2], paint);
    }

    /**
     * Draws the chart within left, top, right, bottom.
     */
    protected abstract void draw(Canvas canvas, int left, int top, int right, int bottom, Paint paint);
}
