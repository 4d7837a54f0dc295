package com.lanvarex.feedtimer.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;

import com.lanvarex.feedtimer.db.DatabaseManager;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.util.DateHelper;

import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.RangeCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * A chart to compare time ranges of feeding events. Each event is represented
 * as a colored stripe on a diagram.
 * 
 */
public class DailyRoutineChart extends AbstractDemoChart {

	@SuppressLint("SimpleDateFormat")
	@Override
	public GraphicalView getView(Context context, Date start, Date end, int mode) {
		String title = getPeriodString(start, end);
		List<FeedingEvent> values = getEvents(start, end);
		// dayStart is midnight of the start day. dayEnd is one day after end, not truncated, so
		// the range always covers the end day.
		Date dayStart = DateHelper.startOfDay(start);
		Date dayEnd = DateHelper.addDays(end, 1);
		int days = DateHelper.dayDiff(dayStart, dayEnd);

		// We will have maximum as many series as feeds in one day is,
		// but at least 1
		int numOfSeries = Math.max(1, getMaxFeedsInOneDay(values));
		// Series k holds the k-th event of every day, so numOfSeries must be at least the busiest
		// day's count.
		XYMultipleSeriesDataset dataset = getValues(values, dayStart, dayEnd, numOfSeries);

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		setRendererColorsAndLabels(renderer, context);
		// panning/zooming limits
		double panningLimitX = -1;
		// X can pan one unit before the first day and up to a week past the last. Y is fixed to
		// one day in ms (86,400,000).
		double panningLimitEndX = days + 7;
		renderer.setPanLimits(new double[] { panningLimitX, panningLimitEndX, 0, 24 * 60 * 60 * 1000 });
		renderer.setZoomLimits(new double[] { -1, panningLimitEndX, 0, 24 * 60 * 60 * 1000 });

		for (int i = 0; i < numOfSeries; i++) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(COLOR_HOLO_DKBLUE);
			renderer.addSeriesRenderer(r);
		}
		// Day i is drawn at x = i + 1, so 0.5 .. days + 0.5 frames every bar with half a slot on
		// each side. In mode 0 with days = 10, the view starts at 5.
		double viewStart = 0.5;
		double viewEnd = days + .5;
		if (mode == 0) {
			// Show limited number of days by default
			viewStart = Math.max(.5, days - 5);
		}
		setChartXYMinMax(renderer, title, "", "", viewStart, viewEnd, 0, 24 * 60 * 60 * 1000);
		renderer.setBarSpacing(.1);

		// Sets the X and Y labels
		for (int i = -1; i <= days; i++) {
			// Shows all X labels
			int step = 5;
			String dateStr = DateUtils.formatDateTime(context, DateHelper.addDays(dayStart, i).getTime(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
			// Above mode 5, only every (mode / 5)-th day keeps its label, using integer division.
			// Mode 14 labels every 2nd day, and i = -1 stays blank.
			if (mode > step) {
				// Shows only the nth days
				if (i % (mode / step) != 0) {
					dateStr = "";
				}
			}
			renderer.addXTextLabel(i + 1, dateStr);
		}
		// Shows hours in 1 hour steps counting down
		for (int i = 0; i <= 24 * 60 * 60 * 1000; i += (60 * 60 * 1000)) {
			// The Y axis is inverted: y = 0 is labelled 24:00 and y = 86,400,000 is 00:00. For
			// example, i = 3,600,000 gives "23:00".
			int hour = (24 * 60 * 60 * 1000 - i) / (60 * 60 * 1000);
			String time = "";
			if (hour < 10)
				time += "0";
			time += hour + ":00";
			renderer.addYTextLabel(i, time);
		}

		renderer.setMargins(getMargins(context, 20, 40, 40, 0));

		// Only the first series renderer has chart values and gradient switched off.
		SimpleSeriesRenderer r = renderer.getSeriesRendererAt(0);
		r.setDisplayChartValues(false);
		r.setGradientEnabled(false);
		GraphicalView chart = ChartFactory.getRangeBarChartView(context, dataset, renderer, BarChart.Type.STACKED);
		return chart;
	}

	/**
	 * Creates a {@link XYMultipleSeriesDataset} with maximum of
	 * <tt>numOfSeries</tt> &lt;Date, Double&gt; {@link RangeCategorySeries}
	 * entries filled with <tt>events</tt> in the specified
	 * <tt>dayStart-dayEnd</tt> range.
	 * 
	 * @param events
	 * @param dayStart
	 * @param dayEnd
	 * @param numOfSeries
	 * @return dataset of dailyRoutine
	 */
	private XYMultipleSeriesDataset getValues(List<FeedingEvent> events, Date dayStart, Date dayEnd, int numOfSeries) {
		// The database is queried once per day, days + 1 times in total, so each bar column
		// reflects that single day.
		int days = DateHelper.dayDiff(dayStart, dayEnd);
		RangeCategorySeries[] series = new RangeCategorySeries[numOfSeries];
		for (int i = 0; i < series.length; i += 1) {
			series[i] = new RangeCategorySeries("Feed" + (i + 1));
		}
		for (int i = 0; i <= days; i++) {
			Date start = DateHelper.addDays(dayStart, i);
			Date stop = DateHelper.endOfDay(start);
			addOneDayToSeries(DatabaseManager.getInstance().getEventsBetweenDates(start, stop), start, series);
		}
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (RangeCategorySeries xys : series) {
			dataset.addSeries(xys.toXYSeries());
		}
		return dataset;
	}

	/**
	 * Fills the series array with a single day <tt>events</tt>
	 * 
	 * @param events
	 *            feeding events.
	 * @param day
	 *            day to show.
	 * @param series
	 *            categories of <tt>Date, Double</tt> values.
	 */
	private void addOneDayToSeries(List<FeedingEvent> events, Date day, RangeCategorySeries[] series) {
		Date nextDay = DateHelper.addDays(day, 1);
		int k = 0;
		for (FeedingEvent event : events) {
			// Any events beyond the number of series are dropped for that day.
			if (series.length <= k)
				// In case there are more events than maximum number of series
				break;
			RangeCategorySeries current = series[k];
			// Only display actually visible duration per day
			Date start = new Date(Math.max(event.getStartTime().getTime(), day.getTime()));
			Date end = new Date(Math.min(event.getEndTime().getTime(), nextDay.getTime() - 1));
			// Subtract from 24h so that it becomes Y values for inverse time
			// chart.
			end = DateHelper.extractTime(end);
			start = DateHelper.extractTime(start);
			// Example: 08:00–08:30 (28,800,000–30,600,000 ms) becomes the range
			// 55,800,000–57,600,000.
			current.add(24l * 60 * 60 * 1000 - end.getTime(), 24l * 60 * 60 * 1000 - start.getTime());
			k++;
		}
		// Add "null" values to the rest of the series
		for (int i = k; i < series.length; i += 1) {
			RangeCategorySeries current = series[i];
			// Filler ranges sit one day below y = 0, outside the pan and zoom limits. This keeps
			// every series with one entry per day, so x positions stay aligned.
			current.add(-24l * 60 * 60 * 1000, -24l * 60 * 60 * 1000);
		}
	}

	/**
	 * @param events
	 *            list of feeding events
	 * @return the maximal number of feeds happened in one day.
	 */
	private int getMaxFeedsInOneDay(List<FeedingEvent> events) {
		// This expects events sorted by start time, as getEvents does, and counts runs sharing the
		// same start-of-day, plus the previous feeding when it ran over midnight into that day, as
		// the day's query returns it too. An empty list returns 0.
		Date current = new Date(0);
		FeedingEvent previous = null;
		int max = 0, k = 0;
		for (FeedingEvent e : events) {
			Date start = DateHelper.startOfDay(e.getStartTime());
			if (start.getTime() != current.getTime()) {
				max = Math.max(max, k);
				k = previous != null && previous.getEndTime().after(start) ? 2 : 1;
				current = start;
			} else {
				k++;
			}
			previous = e;
		}
		return Math.max(max, k);
	}

	@Override
	public String getDesc() {
		return "Chart to compare time ranges of feeding events.";
	}

	@Override
	public String getName() {
		return "Daily routine chart";
	}

}
