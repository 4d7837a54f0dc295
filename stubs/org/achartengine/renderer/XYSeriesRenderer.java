// Stand-in for AChartEngine (no registry serves it): how one line series is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * The point style is stored but, unlike AChartEngine's getPointStyle, cannot be read back here.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle pointStyle = PointStyle.POINT;
    private boolean fillBelowLine;
    private int fillBelowLineColor;
    private float lineWidth = 1;

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public boolean isFillBelowLine() {
        return fillBelowLine;
    }

    public void setFillBelowLine(boolean fill) {
        fillBelowLine = fill;
    }

    public int getFillBelowLineColor() {
        return fillBelowLineColor;
    }

    public void setFillBelowLineColor(int color) {
        fillBelowLineColor = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }
}
