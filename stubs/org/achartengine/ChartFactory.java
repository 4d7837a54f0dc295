// Stand-in for AChartEngine (no registry serves it): the three chart views this app asks for.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.DoughnutChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getDoughnutChartView(Context context, MultipleCategorySeries dataset,
                                                     DefaultRenderer renderer) {
        return new GraphicalView(context, new DoughnutChart(dataset, renderer));
    }

    /**
     * Range bars: each pair of points of a series is one bar; stacked or not, they share the x.
     */
    public static GraphicalView getRangeBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                     XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context, new BarChart(dataset, renderer));
    }

    /**
     * Drawn with straight lines between the points; the smoothness is not used.
     */
    public static GraphicalView getCubeLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                     XYMultipleSeriesRenderer renderer, float smoothness) {
        return new GraphicalView(context, new LineChart(dataset, renderer));
    }
}
