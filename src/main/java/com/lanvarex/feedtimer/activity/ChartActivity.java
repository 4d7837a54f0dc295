/*
 * Shows one of three feeding charts, chosen by the "chartId" intent extra, inside the layout's
 * chart container, limited to a date window. The window lives in periodBegin, periodEnd and
 * periodStep. An action-bar drop-down of period lengths sets the step and recomputes the window.
 * Prev/next menu items, shown only for a nonzero step, shift the window by whole steps. Every
 * change rebuilds the chart view from scratch, and the window is carried across recreation through
 * the saved instance state.
 */
package com.lanvarex.feedtimer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.chart.AbstractDemoChart;
import com.lanvarex.feedtimer.chart.DailyRoutineChart;
import com.lanvarex.feedtimer.chart.FeedingSourceChart;
import com.lanvarex.feedtimer.chart.TimeBetweenFeedsChart;
import com.lanvarex.feedtimer.db.DatabaseManager;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.util.ThemeManager;
import com.lanvarex.util.DateHelper;

import java.util.Date;

import org.achartengine.GraphicalView;

/**
 * Activity, which is used to show tendencies
 * during a given period of time.
 */
public class ChartActivity extends GeneralActivity implements ActionBar.OnNavigationListener {
    /**
     * Chart implementation picked once in onCreate by setChart and asked for a new view on every
     * refresh.
     */
    private AbstractDemoChart aChart;
    private Date periodBegin = new Date();
    private Date periodEnd = new Date();
    /**
     * Window length in days; 0 selects the whole recorded range and hides the prev/next items.
     */
    private int periodStep = 0; //0 means all
    /**
     * Labels of R.array.periods in drop-down order, so an index from the navigation callback
     * indexes this array directly.
     */
    private String[] mPeriods;

    /**
     * Choose chart
     *
     * @param resid id of the chart to be displayed
     */
    private void setChart(int resid) {
        // Maps the menu id passed as the "chartId" extra to a chart; any other id leaves aChart as
        // it was.
        switch (resid) {
            case R.id.avgInbeetweenChart:
                aChart = new TimeBetweenFeedsChart();
                break;
            case R.id.feedingSourceChart:
                aChart = new FeedingSourceChart();
                break;
            case R.id.dailyRoutineChart:
                aChart = new DailyRoutineChart();
                break;
            default:
                break;
        }
    }

    /**
     * @return this method gets the aChart and asks for the aChart view
     * which should be displayed on the screen
     * It is also synchronized the chart with the selected
     * period and period step
     */
    private GraphicalView getChartView() {
        // Each call builds a new view, which the caller must add to the chart container.
        return aChart.getView(this, periodBegin, periodEnd, periodStep);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after invalidateOptionsMenu in onNavigationItemSelected, so the prev/next
        // items appear or vanish whenever the step changes.
        if (periodStep != 0) {
            MenuItem miPrev = menu.add(getString(R.string.menu_prev));
            miPrev.setIcon(ThemeManager.getInstance().lightOrDark(R.drawable.ic_navigate_before_black_24dp, R.drawable.ic_navigate_before_white_24dp));
            MenuItemCompat.setShowAsAction(miPrev, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            MenuItem miNext = menu.add(getString(R.string.menu_next));
            miNext.setIcon(ThemeManager.getInstance().lightOrDark(R.drawable.ic_navigate_next_black_24dp, R.drawable.ic_navigate_next_white_24dp));
            MenuItemCompat.setShowAsAction(miNext, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayout(R.layout.chart_common);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            periodBegin = new Date(savedInstanceState.getLong("periodBegin", periodBegin.getTime()));
            periodEnd = new Date(savedInstanceState.getLong("periodEnd", periodEnd.getTime()));
            periodStep = savedInstanceState.getInt("periodStep", periodStep);
        } else {
            // On a fresh start the window collapses to the end of the last recorded day with step
            // 0, and the drop-down selection below then sets the real begin and step.
            periodEnd = DateHelper.endOfDay(DatabaseManager.getInstance().getMaxEndDate());
            periodBegin = periodEnd;
            periodStep = 0; //0=>all
        }
        // Given before the chart view is built at the next steps, since the charts read feeding
        // data.
        FeedingEvent.setStaticContext(this);
        Intent intent = getIntent();
        int resid = intent.getIntExtra("chartId", 0);
        setChart(resid);

        mPeriods = getResources().getStringArray(R.array.periods);
        LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
        GraphicalView chartView = getChartView();
        layout.addView(chartView);

        //register period drop down navigation
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ab.getThemedContext(),
                    R.array.periods, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            getSupportActionBar().setListNavigationCallbacks(adapter, this);
            // Without saved state, position 0 is the default for the feeding source chart and
            // position 1 for the others. After recreation the position is recovered from the
            // restored periodStep.
            if (savedInstanceState == null) {
                if (resid == R.id.feedingSourceChart) {
                    getSupportActionBar().setSelectedNavigationItem(0); //the first period is the default for the feeding source chart

                } else {
                    getSupportActionBar().setSelectedNavigationItem(1);
                }
            } else {
                //set the selected item on onCreate
                int idOfPeriodStep = getIdOfPeriodStep();
                getSupportActionBar().setSelectedNavigationItem(idOfPeriodStep);
            }
        }
    }

    private int getIdOfPeriodStep() {
        //find the dropdown navigation item which matches the periodStep
        String needle = periodStep + " ";
        if (periodStep == 0) {
            needle = (String) getResources().getText(R.string.range_all);
        }
        for (int i = 0; i < mPeriods.length; i++) {
            if (mPeriods[i].equals(needle) || mPeriods[i].startsWith(needle)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved as epoch milliseconds under the same keys that onCreate reads back.
        savedInstanceState.putLong("periodBegin", periodBegin.getTime());
        savedInstanceState.putLong("periodEnd", periodEnd.getTime());
        savedInstanceState.putInt("periodStep", periodStep);
    }

    /**
     * Rebuild the chart view for the current period
     */
    private void refreshChartView() {
        LinearLayout chartHolder = (LinearLayout) findViewById(R.id.chart);
        // Clears the old chart so the container holds only the new one.
        chartHolder.removeAllViews();
        chartHolder.addView(getChartView());
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        String needle = mPeriods[itemPosition];
        if (needle.equals(getString(R.string.range_all))) {
            this.periodBegin = DatabaseManager.getInstance().getMinBeginDate();
            this.periodEnd = DateHelper.endOfDay(DatabaseManager.getInstance().getMaxEndDate());
            this.periodStep = 0;
        } else {
            // Every label other than the "all" label must start with an integer followed by a
            // space. For "7 days" the step is 7 and begin becomes the start of the day six days
            // before periodEnd, giving seven calendar days. periodEnd is kept, so changing the
            // step after paging keeps the current end.
            this.periodStep = Integer.parseInt(needle.split(" ")[0]);
            //ie: periodBegin=12. january; periodEnd=13. january => back +1 day =>12. january => 2 "last number of days"
            this.periodBegin = DateHelper.startOfDay(DateHelper.addDays(periodEnd, -1 * (this.periodStep - 1)));
        }
        refreshChartView();
        this.invalidateOptionsMenu(); //hide the prev/next buttons if its necessary

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The prev/next items were added without ids, so they are recognised by their titles.
        if (item.getTitle() != null) {
            Date minBegin = DatabaseManager.getInstance().getMinBeginDate();
            Date maxEnd = DateHelper.endOfDay(DatabaseManager.getInstance().getMaxEndDate());
            if (item.getTitle().equals(getString(R.string.menu_prev))) {
                // A step is allowed while begin is still after the first record, so one step may
                // overshoot it. With step 7 and begin one day after the first record, begin moves
                // six days before it, and further prev presses do nothing.
                if (periodBegin.after(minBegin)) { //don't step out to the beginning
                    periodBegin = DateHelper.addDays(periodBegin, periodStep * -1);
                    periodEnd = DateHelper.addDays(periodEnd, -1 * periodStep);
                    refreshChartView();
                }
                return true;
            } else if (item.getTitle().equals(getString(R.string.menu_next))) {
                // Mirrors the prev check: a step is allowed while end is before the end of the
                // last recorded day.
                if (periodEnd.before(maxEnd)) { //don't step out to the end
                    periodBegin = DateHelper.addDays(periodBegin, periodStep);
                    periodEnd = DateHelper.addDays(periodEnd, periodStep);
                    refreshChartView();
                }
                return true;
            }
        }
        // Items that are not prev or next, or that have no title, go to the superclass.
        return super.onOptionsItemSelected(item);
    }


}
