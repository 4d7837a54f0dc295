// Stand-in for AChartEngine (no registry serves it): point styles, kept by the renderer.
package org.achartengine.chart;

public enum PointStyle {
    POINT
}
