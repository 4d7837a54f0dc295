package com.lanvarex.feedtimer.chart;

import android.content.Context;

import java.util.Date;

import org.achartengine.GraphicalView;

/**
 * Every chart type should implement this interface.
 * 
 */
public interface IGeneralChart {
	/** The name of the chart. */
	public static final String NAME = "name";
	/** The description of the chart. */
	public static final String DESC = "desc";

	/**
	 * Returns the View object of the chart for the desired period and
	 * displaying mode (0=default since mode values can be different for each
	 * chart type).
	 * 
	 * @param context
	 *            Android context.
	 * @param start
	 *            start date.
	 * @param end
	 *            end date.
	 * @param mode
	 *            displaying mode.
	 * @return the chart view.
	 */
	public GraphicalView getView(Context context, Date start, Date end, int mode);

	/**
	 * @return the chart name.
	 */
	public String getName();

	/**
	 * @return the description of the chart type.
	 */
	public String getDesc();
}
