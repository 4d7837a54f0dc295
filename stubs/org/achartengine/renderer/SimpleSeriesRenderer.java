// Stand-in for AChartEngine (no registry serves it): how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
    private int color = Color.BLUE;
    private boolean displayChartValues;
    private boolean gradientEnabled;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }

    public void setGradientEnabled(boolean enabled) {
        gradientEnabled = enabled;
    }
}
