// Stand-in for AChartEngine (no registry serves it): the settings of an x/y chart; the drawing
// reads the axis limits, colours and text labels, the rest is only kept.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.LinkedHashMap;
import java.util.Map;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    /**
     * The axis titles and their text size are only kept, so no axis titles are drawn, unlike
     * AChartEngine, which draws them along the axes.
     */
    private String xTitle = "";
    private String yTitle = "";
    private float axisTitleTextSize = 12;
    private float pointSize = 3;
    private int axesColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY;
    private int xLabels = 5;
    private int yLabels = 5;
    private boolean zoomButtonsVisible;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private boolean showCustomTextGrid;
    /**
     * Limits that are never set stay 0 here and are not worked out from the series, unlike
     * AChartEngine, which computes unset limits from the data before drawing.
     */
    private double xAxisMin, xAxisMax, yAxisMin, yAxisMax;
    private double[] panLimits;
    private double[] zoomLimits;
    private double barSpacing;
    private final Map<Double, String> xTextLabels = new LinkedHashMap<>();
    private final Map<Double, String> yTextLabels = new LinkedHashMap<>();

    public void setXTitle(String title) {
        xTitle = title;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getYLabelsColor() {
        return yLabelsColor;
    }

    /**
     * There is one y scale here, so the scale index is not kept.
     */
    public void setYLabelsColor(int scale, int color) {
        yLabelsColor = color;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomXEnabled = x;
        zoomYEnabled = y;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public boolean isShowCustomTextGrid() {
        return showCustomTextGrid;
    }

    public void setShowCustomTextGrid(boolean show) {
        showCustomTextGrid = show;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public void setPanLimits(double[] limits) {
        panLimits = limits;
    }

    public void setZoomLimits(double[] limits) {
        zoomLimits = limits;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public Map<Double, String> getYTextLabels() {
        return yTextLabels;
    }

    public void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }
}
