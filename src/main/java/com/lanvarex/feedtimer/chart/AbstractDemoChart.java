package com.lanvarex.feedtimer.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.lanvarex.feedtimer.db.DatabaseManager;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.util.FeedingEventComparator;
import com.lanvarex.feedtimer.util.ThemeManager;
import com.lanvarex.util.ColorHelper;
import com.lanvarex.util.DateHelper;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Abstract class that uses as basis for all the charts.
 * 
 */
public abstract class AbstractDemoChart implements IGeneralChart {

	/**
	 * Final instance fields, not static, so each chart instance resolves these colors when it is
	 * constructed.
	 */
	public final int COLOR_HOLO_BLUE = ColorHelper.getInstance().getHoloColor("blue8");
	public final int COLOR_HOLO_DKBLUE = Color.parseColor("#0099CC");
	public final int COLOR_HOLO_PURPLE = ColorHelper.getInstance().getHoloColor("purple8");
	public final int COLOR_HOLO_DKPURPLE = Color.parseColor("#9933CC");
	public final int COLOR_HOLO_GREEN = ColorHelper.getInstance().getHoloColor("green8");
	public final int COLOR_HOLO_DKGREEN = Color.parseColor("#669900");
	public final int COLOR_HOLO_ORANGE = ColorHelper.getInstance().getHoloColor("orange8");
	public final int COLOR_HOLO_DKORANGE = Color.parseColor("#FF8800");
	public final int COLOR_HOLO_RED = Color.parseColor("#FF4444");
	public final int COLOR_HOLO_DKRED = Color.parseColor("#CC0000");

	/**
	 * Sizes are in dp and are multiplied by the display density before use. For example, at
	 * density 2.0 TEXT_SIZE_MICRO gives 24 px.
	 */
	public final int TEXT_SIZE_MICRO = 12;
	public final int TEXT_SIZE_SMALL = 14;
	public final int TEXT_SIZE_MEDIUM = 18;
	public final int TEXT_SIZE_LARGE = 22;

	/**
	 * Returns the start and end dates in human readable format.
	 * 
	 * @param start
	 *            start date.
	 * @param end
	 *            end date.
	 * @return period string.
	 */
	protected String getPeriodString(Date start, Date end) {
		// With a zero day difference the title is only the start date; otherwise it reads "start -
		// end". Both use the default locale date format.
		String title = DateFormat.getDateInstance().format(start);
		if (DateHelper.dayDiff(start, end) != 0)
			title += " - " + DateFormat.getDateInstance().format(end);
		return title;
	}

	/**
	 * Sets the charts text colors and label text sizes and formats axes.
	 * 
	 * @param renderer
	 *            renderer / {@link XYMultipleSeriesRenderer}.
	 * @param context
	 *            application context.
	 */
	protected void setRendererColorsAndLabels(XYMultipleSeriesRenderer renderer, Context context) {

		// Axis and label color depends on the current theme.
		int color = ThemeManager.getInstance().lightOrDark(Color.DKGRAY, Color.GRAY);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: at density 1.5 the labels are 12 * 1.5 = 18 px, and the chart title is 14 * 1.5
		// = 21 px.
		float textSize = metrics.density * TEXT_SIZE_MICRO;

		renderer.setAxisTitleTextSize(textSize);
		renderer.setChartTitleTextSize(metrics.density * TEXT_SIZE_SMALL);
		renderer.setLabelsTextSize(textSize);
		renderer.setLegendTextSize(textSize);
		renderer.setShowLegend(false);
		renderer.setPointSize(5f);
		renderer.setLabelsColor(color);
		renderer.setAxesColor(color);
		renderer.setXLabelsColor(color);
		// Only Y scale 0 is colored; a chart with more Y scales would need more calls.
		renderer.setYLabelsColor(0, color);
		// Zero automatic labels on both axes, so only the text labels a chart adds with
		// addXTextLabel/addYTextLabel are shown.
		renderer.setXLabels(0);
		renderer.setYLabels(0);

		// Show zoom buttons
		renderer.setZoomButtonsVisible(true);

		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		// Show custom grid
		renderer.setShowCustomTextGrid(true);
	}

	/**
	 * Returns list of events between start and end dates.
	 * 
	 * @param start
	 *            start date.
	 * @param end
	 *            end date.
	 * @return events list.
	 */
	protected List<FeedingEvent> getEvents(Date start, Date end) {
		// Sorts the returned list in place, so it must be mutable. DailyRoutineChart counts feeds
		// per day by walking consecutive events, which relies on this ordering.
		List<FeedingEvent> events = DatabaseManager.getInstance().getEventsBetweenDates(start, end);
		// Sort the events
		Collections.sort(events, new FeedingEventComparator());
		return events;
	}

	/**
	 * Sets the chart title and axis titles and min-max values of the charts x
	 * and y axis.
	 * 
	 * @param renderer
	 *            renderer / {@link XYMultipleSeriesRenderer}.
	 * @param chartTitle
	 *            title of the chart.
	 * @param xTitle
	 *            title of x axis.
	 * @param yTitle
	 *            title of y axis.
	 * @param xMin
	 *            min of x axis.
	 * @param xMax
	 *            max of x axis.
	 * @param yMin
	 *            min of y axis.
	 * @param yMax
	 *            max of y axis.
	 */
	protected void setChartXYMinMax(XYMultipleSeriesRenderer renderer, String chartTitle, String xTitle,
			String yTitle, double xMin, double xMax, double yMin, double yMax) {
		renderer.setChartTitle(chartTitle);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
	}

	/**
	 * Adds each different <tt>x</tt>'s and <tt>y</tt>'s to the time series for
	 * every titles.
	 * 
	 * @param titles
	 *            an array of titles.
	 * @param xValues
	 *            a list of double arrays of the <tt>x</tt> values.
	 * @param yValues
	 *            a list of double arrays of the <tt>y</tt> values.
	 * @return time series objects.
	 */
	protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> xValues, List<double[]> yValues) {
		// xValues and yValues need at least titles.length entries. Each y array must be at least
		// as long as its x array or indexing fails; extra y values are ignored.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			TimeSeries series = new TimeSeries(titles[i]);
			Date[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			int seriesLength = xV.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(xV[k], yV[k]);
			}
			dataset.addSeries(series);
		}
		return dataset;
	}

	/**
	 * Builds a category series using the provided values.
	 * 
	 * @param titles
	 *            an array of titles.
	 * @param values
	 *            double array of the <tt>y</tt> values.
	 * @return category series object.
	 */
	protected CategorySeries buildCategoryDataset(String titles, double[] values) {
		// Labels are numbered from 1 in the order of the values.
		CategorySeries series = new CategorySeries(titles);
		int k = 0;
		for (double value : values) {
			series.add("Project " + ++k, value);
		}

		return series;
	}

	/**
	 * Builds a multiple category series using the provided values.
	 * 
	 * @param title
	 *            title of the category dataset.
	 * @param xValues
	 *            a list of string array of the <tt>x</tt> values.
	 * @param values
	 *            a list of double array of the <tt>y</tt> values.
	 * @return multiple category series object.
	 */
	protected MultipleCategorySeries buildMultipleCategoryDataset(String title, List<String[]> xValues,
			List<double[]> values) {
		MultipleCategorySeries series = new MultipleCategorySeries(title);
		int i = 0;
		for (double[] value : values) {
			// xValues is read at the same index as values, so it needs at least as many entries.
			series.add(2007 + i + "", xValues.get(i), value);
			i++;
		}
		return series;
	}

	/**
	 * Builds default renderer with the specified colors.
	 * 
	 * @param colors
	 *            array of colors.
	 * @return default renderer instance.
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		DefaultRenderer renderer = new DefaultRenderer();
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		// Margins and text sizes here are raw pixels, not scaled by density.
		renderer.setMargins(new int[] { 20, 30, 15, 0 });
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	/**
	 * Makes a new dataset with the given titles and values.
	 * 
	 * @param titles
	 *            a string array of titles.
	 * @param values
	 *            a list of double array values.
	 * @return xy multiple series dataset.
	 */
	protected XYMultipleSeriesDataset buildBarDataset(String[] titles, List<double[]> values) {
		// Same length rules as buildDateDataset. Each title's array becomes one bar series.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		int length = titles.length;

		for (int i = 0; i < length; i++) {
			CategorySeries series = new CategorySeries(titles[i]);
			double[] v = values.get(i);
			int seriesLength = v.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(v[k]);
			}
			dataset.addSeries(series.toXYSeries());
		}
		return dataset;
	}

	/**
	 * Makes a new renderer with the given colors.
	 * 
	 * @param colors
	 *            array of colors.
	 * @return xy multiple series renderer with the colors added.
	 */
	protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		// Fixed pixel sizes, unlike the density-scaled sizes in setRendererColorsAndLabels.
		renderer.setAxisTitleTextSize(16);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	/**
	 * Converts dip to pixel measure.
	 * 
	 * @param context
	 *            application context.
	 * @param dip
	 * @return scaled value for px.
	 */
	protected int dipToPx(Context context, int dip) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The cast truncates toward zero: 5 dip at density 1.5 gives 7.5, then 7 px.
		return (int) (dip * metrics.density);
	}

	/**
	 * Returns the scaled margins for the different device settings.
	 * 
	 * @param context
	 *            application context.
	 * @param top
	 * @param right
	 * @param bottom
	 * @param left
	 * @return margin array.
	 */
	protected int[] getMargins(Context context, int top, int right, int bottom, int left) {
		// The array keeps the parameter order top, right, bottom, left, and each value is
		// truncated. At density 2.0, (20, 40, 40, 0) gives {40, 80, 80, 0}.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { (int) (top * metrics.density), (int) (right * metrics.density),
				(int) (bottom * metrics.density), (int) (left * metrics.density) };
	}

}
