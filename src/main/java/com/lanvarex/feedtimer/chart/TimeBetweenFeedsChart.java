/*
 * Builds a smoothed line chart of feeding times by time of day. getView loads events from one day
 * before to one day after the requested range. getValues turns them into three arrays of 1440
 * per-minute averages: feed durations in four-hour buckets first, then gaps between consecutive
 * feed starts in four-hour and whole-day buckets. getView then sizes the axes, the labels and one
 * renderer per array from those values. incrementInPeriod adds an interval's length to every
 * minute of the bucket-aligned span it touches and counts each addition, so getValues can divide
 * the sums into averages.
 */
package com.lanvarex.feedtimer.chart;

import android.content.Context;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.util.ColorHelper;
import com.lanvarex.util.DateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TimeBetweenFeedsChart extends AbstractDemoChart {
	@Override
	public GraphicalView getView(Context context, Date after, Date before, int mode) {
		// The extra day on each side lets getValues find the feed before the range, so the first
		// gap inside the range can be measured.
		List<FeedingEvent> fe = getEvents(DateHelper.addDays(after, -1), DateHelper.addDays(before, 1));
		List<double[]> values = getValues(fe, after, before);

		// maxNum becomes the longest array length (1440 when any series exists) and maxValue the
		// largest average in minutes; both bound the axes, pan and zoom.
		double maxValue = 0;
		double maxNum = 0;
		for (double[] l : values) {
			maxNum = Math.max(maxNum, l.length);
			for (double v : l) {
				maxValue = Math.max(maxValue, v);
			}

		}

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		setRendererColorsAndLabels(renderer, context);

		renderer.setMargins(getMargins(context, 20, 46, 40, 0));

		int[] colors = new int[] { 
			ColorHelper.getInstance().getHoloColor("green11"), 
			ColorHelper.getInstance().getHoloColor("green5"),
			ColorHelper.getInstance().getHoloColor("orange5"),
			ColorHelper.getInstance().getHoloColor("darkGrey")};

		int cntr = 0;
		for (@SuppressWarnings("unused") double[] value : values) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			// Series past the last color reuse it; the three series use indices 0, 1 and 2. Only
			// the first series, feed durations, is filled below its line.
			int color = colors[cntr >= (colors.length - 1) ? (colors.length - 1) : cntr];
			r.setColor(color);
			r.setPointStyle(PointStyle.POINT);
			r.setFillBelowLine(cntr == 0);
			r.setFillBelowLineColor(color);
			r.setLineWidth(2.5f);
			r.setDisplayChartValues(false);
			renderer.addSeriesRenderer(r);
			cntr++;
		}

		// Limits are x-min, x-max, y-min, y-max; the 30 minutes above maxValue leave headroom over
		// the highest point, and zoom is horizontal only.
		renderer.setPanLimits(new double[] { -1, maxNum + 1, 0, maxValue + 30 });
		renderer.setZoomEnabled(true, false);
		renderer.setZoomLimits(new double[] { -1, maxNum + 1, 0, maxValue + 30 });

		setChartXYMinMax(
				renderer, 
				getPeriodString(after, before),
				context.getString(R.string.time_of_day), 
				context.getString(R.string.avg_dur_bw_feeds), 
				-1, maxNum + 1, 
				0, 
				maxValue + 30);
		
		float dmetric = context.getResources().getDisplayMetrics().density;

		// X labels: minutes of the day, stepped in whole hours
		int w = (int) (context.getResources().getDisplayMetrics().widthPixels / dmetric);
		int xStepSize = 50;
		int maxLabelNumber = w / xStepSize;
		final int daysInTimestamp = 24 * 60;
		// Minutes per label, rounded up to whole hours: a 360 dp wide screen gives 360/50 = 7
		// labels, 1440/7 = 205 minutes, rounded up to 240, so the labels run 00:00, 04:00 ...
		// 24:00.
		int xInc = ((daysInTimestamp / maxLabelNumber + 59) / 60) * 60;

		for (int i = 0; i <= daysInTimestamp; i += xInc) {
			int hi = i / 60;
			int mi = i % 60;
			// Zero-pads hours and minutes into hh:mm; the last label at 1440 prints as 24:00.
			renderer.addXTextLabel(i, (((hi < 10) ? "0" : "") + hi) + ":" + (((mi < 10) ? "0" : "") + mi));
		}
		
		int h = (int) (context.getResources().getDisplayMetrics().heightPixels / dmetric);
		
		// Y labels: durations in minutes, stepped in tens of minutes
		int yStepSize = 25;
		maxLabelNumber = h / yStepSize;
		int maxYvalue = 60 + (int) maxValue;
		// Same scheme, rounded up to tens of minutes: 640 dp high gives 25 labels, and with
		// maxValue 180 the top of 240 gives 240/25 = 9, rounded up to a step of 10.
		int yInc = ((maxYvalue / maxLabelNumber + 9) / 10) * 10;

		for (int i = 0; i <= maxYvalue; i += yInc) {
			int hi = i / 60;
			int mi = i % 60;
			renderer.addYTextLabel(i, (((hi < 10) ? "0" : "") + hi) + ":" + (((mi < 10) ? "0" : "") + mi));
		}
		
		int vcntr = 0;
		String dc[] = new String[values.size()];
		for (@SuppressWarnings("unused") double[] d : values) {
			dc[vcntr++] = "";
		}

		// 0.5 is the curve smoothness for the cubic line chart.
		return ChartFactory.getCubeLineChartView(context, buildBarDataset(dc, values), renderer, 0.5f);
	}

	/**
	 * Events are taken in list order. An event that ends before from only becomes the previous
	 * feed. The loop stops after handling the first event that starts after to.
	 */
	private List<double[]> getValues(List<FeedingEvent> fe, Date from, Date to) {
		List<double[]> result = new ArrayList<double[]>();

		FeedingEvent last = null;
		
		// period lengths in minutes
		double periods[] = new double [] {4.0*60, 24.0 * 60 };
		// Rows of values and cntr follow periods. values2 and cntr2 hold feed durations with a
		// fixed 240-minute period.
		double [][] values = new double [periods.length][24*60]; 
		double [][] cntr = new double [periods.length] [24*60];
		double [][] cntr2 = new double [1][24*60];
		double [][] values2 = new double [1][24*60];
		for (int i = 0; i < fe.size(); i++) {
			FeedingEvent f = fe.get(i);
			if (f.getEndTime().before(from)) {
				last = f;
				continue;
			}
			
			// A gap is recorded only when there is a previous feed and the current one starts
			// after from; it runs from the previous start to this start.
			if (last != null && f.getStartTime().after(from)) {
				long start = DateHelper.extractTime(last.getStartTime()).getTime();
				long end = DateHelper.extractTime(f.getStartTime()).getTime();
				
				incrementInPeriod(values, cntr, periods, start, end);
			}

			long start = DateHelper.extractTime(f.getStartTime()).getTime();
			long end = DateHelper.extractTime(f.getEndTime()).getTime();

			// Each feed's own length goes into the duration series, including the one that starts
			// after to, before the loop breaks.
			incrementInPeriod(values2, cntr2, new double [] { 240.0 }, start, end);
			
			if (f.getStartTime().after(to)) {
				break;
			}

			last = f;
		}

		// Turns sums into averages; untouched minutes keep 0 instead of being divided by zero. The
		// single duration row is averaged only on the first pass.
		for (int j = 0; j < periods.length; j++) {
			for (int i = 0; i < values[j].length; i++) {
				double v = cntr[j][i];
				if (v > 0) {
					values[j][i] /= v;
				}
				if (j == 0) {
					v = cntr2[j][i];
					if (v > 0) {
						values2[j][i] /= v;
					}
				}
			}
		}

		// Duration row first, so it takes the first color and the fill in getView.
		Collections.addAll(result, values2);
		Collections.addAll(result, values);

		return result;
	}
	
	/**
	 * Adds diff, the interval length in whole minutes, to every minute slot from start rounded
	 * down to end rounded up to a multiple of each period, and counts one hit per slot. With
	 * period 240, a start at 05:30 (330) and an end at 07:10 (430) give diff 100, first 240 and
	 * last 480, so slots 240 to 479 each gain 100.
	 */
	private void incrementInPeriod(double[][] values, double[][] cntr, double[] periods, long start, long end) {
		// interval crossing midnight
		if (end < start) {
			// 23:00 to 01:00 becomes 1380 to 1500 minutes, diff 120; with period 240 the span 1200
			// to 1679 wraps into slots 1200-1439 and 0-239.
			end += DateHelper.MSEC_PER_DAY;
		} 

		long sstart = start / (60 * 1000);
		long send = end / (60 * 1000);
		long diff = send - sstart;
		
		for (int i = 0; i < periods.length; i++) {
			long mod = (long)periods[i];
			long first = sstart - sstart%mod;
			long last = (send/mod)*mod;
			if (last < send) {
				last += mod;
			}
			
			// At most one day of minutes, so no minute is counted twice for one interval.
			for (long j = first; j < Math.min(last, first + values[i].length); j++) {
				int index = (int)j % values[i].length; 
				values[i][index] += diff;
				cntr[i][index] ++;
			}
		}

	}

	@Override
	public String getName() {
		return "Sales growth";
	}

	@Override
	public String getDesc() {
		return "The sales growth across several years (time chart)";
	}
}
