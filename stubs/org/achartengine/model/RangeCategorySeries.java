// Stand-in for AChartEngine (no registry serves it): ranges, the n-th at x = n + 1.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class RangeCategorySeries extends CategorySeries {
    private final List<Double> maxValues = new ArrayList<>();

    public RangeCategorySeries(String title) {
        super(title);
    }

    public void add(double minValue, double maxValue) {
        add(minValue);
        maxValues.add(maxValue);
    }

    /**
     * Two points a range, (x, min) then (x, max).
     */
    @Override
    public XYSeries toXYSeries() {
        XYSeries series = new XYSeries(getTitle());
        for (int i = 0; i < values.size(); i++) {
            series.add(i + 1, values.get(i));
            series.add(i + 1, maxValues.get(i));
        }
        return series;
    }
}
