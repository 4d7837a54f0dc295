/*
 * Builds a two-ring doughnut chart comparing, for each feeding kind, the number of feeds and their
 * total duration between start and end. getView asks the database for a per-kind count and summed
 * duration, builds slice labels and a text summary, then plots either every kind or only kinds
 * with at least one feed. With no feeds at all, one placeholder slice with empty labels is drawn
 * and the title shows the no-data string. Slice colors come from each kind and feed
 * buildCategoryRenderer in slice order.
 */
package com.lanvarex.feedtimer.chart;

import android.content.Context;
import android.util.DisplayMetrics;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.db.DatabaseManager;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.util.ColorHelper;
import com.lanvarex.util.DateHelper;

import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * A chart to compare number and total duration of feeding events grouped by the
 * source of feeding.
 * 
 */
public class FeedingSourceChart extends AbstractDemoChart {

	/**
	 * Returns the chart on a double ring.
	 */
	@Override
	public GraphicalView getView(Context context, Date start, Date end, int mode) {
		DatabaseManager dm = DatabaseManager.getInstance();
		FeedingEvent.KindOf[] kindOfArr = FeedingEvent.KindOf.values();
		String[] numOfFeedsLabels = new String[kindOfArr.length];
		String[] totalDurationLabels = new String[kindOfArr.length];
		double[] numOfFeedsValues = new double[kindOfArr.length];
		double[] totalDurationValues = new double[kindOfArr.length];
		MultipleCategorySeries series = new MultipleCategorySeries("FeedingSource");
		String summarizedService = "";
		int differentEvents = 0;
		// Counts are kept as doubles because the ring series takes double arrays; the int copy
		// drives the label and summary text. Example: a kind with 3 feeds gets the label "<kind>:
		// 3" plus one summary line.
		for (int i = 0; i < kindOfArr.length; i++) {
			numOfFeedsValues[i] = dm.countByKindOf(kindOfArr[i], start, end);
			int numOfFeeds = (int) numOfFeedsValues[i];
			numOfFeedsLabels[i] = kindOfArr[i].toString() + ": " + numOfFeeds;
			totalDurationValues[i] = dm.sumDurationOfOneKind(kindOfArr[i], start, end);
			totalDurationLabels[i] = DateHelper.getHumanReadableDuration(context, (long) totalDurationValues[i], true);
			if (numOfFeeds > 0) {
				differentEvents++;
				summarizedService += "\n"
						+ kindOfArr[i].toString()
						+ ": "
						+ context.getString(R.string.summarize_feeds, totalDurationLabels[i],
								numOfFeeds);
			}
		}

		int[] colors;
		// Full path is taken only when every kind has feeds, so the unfiltered arrays and
		// kind-ordered colors already line up index for index.
		if (differentEvents == kindOfArr.length) {
			// If there are data for every types of feeding, show them all
			// together
			series.add("Number of feeds", numOfFeedsLabels, numOfFeedsValues);
			series.add("Total duration of feeds", totalDurationLabels, totalDurationValues);
			colors = new int[kindOfArr.length];
			for (int i = 0; i < kindOfArr.length; i++) {
				colors[i] = FeedingEvent.KindOf.getColor(kindOfArr[i], context);
			}
		} else {
			int size = differentEvents;
			// A size of 1 keeps the arrays non-empty, so the chart still gets one slice when
			// nothing was recorded.
			if (differentEvents == 0) {
				// If there are no data to show
				size = 1;
			}
			colors = new int[size];
			String[] filteredTotalDuration = new String[size];
			String[] filteredNumOfFeeds = new String[size];
			double[] filteredNumOfFeedValues = new double[size];
			double[] filteredTotalDurationValues = new double[size];
			int k = 0;
			// Show only those values which are greater than 0 (present)
			for (int i = 0; i < kindOfArr.length; i++) {
				// Keeps kinds with a positive count; with no data it keeps only index 0, so k
				// never exceeds size. Example: counts 2, 0, 1 give size 2, filled from the first
				// and third kinds.
				if (numOfFeedsValues[i] > 0 || (i == 0 && differentEvents == 0)) {
					if (differentEvents == 0) {
						// If there are no data to show
						filteredTotalDuration[k] = "";
						filteredNumOfFeeds[k] = "";
					} else {
						filteredTotalDuration[k] = totalDurationLabels[i];
						filteredNumOfFeeds[k] = numOfFeedsLabels[i];
					}
					// colors[k] must match slice k, since the renderer adds one series renderer
					// per color in array order.
					colors[k] = FeedingEvent.KindOf.getColor(kindOfArr[i], context);
					filteredNumOfFeedValues[k] = numOfFeedsValues[i];
					filteredTotalDurationValues[k] = totalDurationValues[i];
					k++;
				}
			}
			series.add("Number of feeds", filteredNumOfFeeds, filteredNumOfFeedValues);
			series.add("Total duration of feeds", filteredTotalDuration, filteredTotalDurationValues);
		}
		DefaultRenderer renderer = buildCategoryRenderer(colors);

		int txtColor = ColorHelper.getInstance().getThemedColor(context, android.R.color.primary_text_light,
				android.R.color.primary_text_dark);
		// The summary is still empty only when no kind had any feeds.
		if (summarizedService.equals(""))
			summarizedService += context.getString(R.string.no_data);

		renderer.setApplyBackgroundColor(false);
		renderer.setBackgroundColor(ColorHelper.getInstance().getThemedColor(context,
				android.R.color.background_light, android.R.color.background_dark));
		renderer.setLabelsColor(txtColor);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		renderer.setChartTitleTextSize(metrics.density * TEXT_SIZE_SMALL);
		renderer.setLabelsTextSize(metrics.density * TEXT_SIZE_MICRO);
		// The title holds the period on its first line, followed by one line per kind that has
		// feeds.
		renderer.setChartTitle(getPeriodString(start, end) + "\n" + summarizedService);
		renderer.setShowLegend(false);

		return ChartFactory.getDoughnutChartView(context, series, renderer);
	}

	@Override
	public String getDesc() {
		return "Number and total duration of feeds";
	}

	@Override
	public String getName() {
		return "Feeding source distribution";
	}
}
