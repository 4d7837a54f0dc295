/*
 * Robolectric tests for the chart screens. Each test seeds feedings, then follows the intents from
 * MainActivity's stats button through StatsActivity to ChartActivity. It draws the chart view into
 * a plain Canvas and reads what the legacy canvas shadow recorded: texts, rect heights, arc
 * sweeps, path bounds and the positions of the y axis labels. Assertions therefore depend on the
 * order of drawing as well as on the values.
 */
package com.lanvarex.feedtimer;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.lanvarex.feedtimer.activity.ChartActivity;
import com.lanvarex.feedtimer.activity.MainActivity;
import com.lanvarex.feedtimer.activity.StatsActivity;
import com.lanvarex.feedtimer.model.FeedingEvent.KindOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.lanvarex.feedtimer.HistoryActivityTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChartActivityTest extends AppTest {

    /** The chart that the Stats screen's button opens. */
    private static ChartActivity openChart(int button) {
        // Each screen is built from the intent the previous one started, so it gets exactly the
        // extras that the click produced.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        main.findViewById(R.id.StatsBtn).performClick();
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        stats.findViewById(button).performClick();
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class,
                shadowOf(stats).getNextStartedActivity()).setup().get();
        // Runs main-looper work queued during setup before the chart is drawn.
        idle();
        return chart;
    }

    /** What the chart view draws. */
    private static ShadowLegacyCanvas draw(ChartActivity chart) {
        ViewGroup holder = chart.findViewById(R.id.chart);
        assertEquals(1, holder.getChildCount());
        View view = holder.getChildAt(0);
        // A view that has not been laid out would draw nothing. A zero size therefore fails here,
        // not later as missing texts.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    private static List<String> texts(ShadowLegacyCanvas canvas) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The heights of the daily routine's stripes, in the order drawn. */
    private static List<Float> stripes(ShadowLegacyCanvas canvas) {
        List<Float> heights = new ArrayList<>();
        for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = canvas.getDrawnRect(i);
            // Rects with no positive height are skipped, so only stripes of positive height are
            // counted.
            if (rect.bottom - rect.top > 0) {
                heights.add(rect.bottom - rect.top);
            }
        }
        return heights;
    }

    /** The y axis labels of a line chart, bottom up: the texts drawn furthest left. */
    private static List<ShadowCanvas.TextHistoryEvent> yLabels(ShadowLegacyCanvas canvas) {
        List<ShadowCanvas.TextHistoryEvent> labels = new ArrayList<>();
        float left = Float.MAX_VALUE;
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
            // A text further left starts the list again. Matching is exact on the float x, so only
            // labels drawn at the same x are collected.
            if (text.x < left) {
                left = text.x;
                labels.clear();
            }
            if (text.x == left) {
                labels.add(text);
            }
        }
        return labels;
    }

    @Test
    public void feedingSourceChartShowsNumberAndLengthPerKind() {
        addEvent(at(1, 9, 0), at(1, 9, 20), KindOf.LEFT_BREAST);
        addEvent(at(1, 12, 0), at(1, 12, 15), KindOf.RIGHT_BREAST);
        addEvent(at(2, 9, 0), at(2, 9, 20), KindOf.LEFT_BREAST);
        ShadowLegacyCanvas canvas = draw(openChart(R.id.feedingSourceChart));
        List<String> texts = texts(canvas);
        assertEquals("Mar 1, 2024 - Mar 2, 2024", texts.get(0));
        // Left adds up 20 + 20 = 40 min over its two feeds.
        assertEquals("Left: 40 min in 2 feeds", texts.get(2));
        assertEquals("Right: 15 min in 1 feeds", texts.get(3));
        assertTrue(texts.containsAll(Arrays.asList("Left: 2", "Right: 1", "40 min", "15 min")));
        // There are four arcs for two kinds. The first arc is two of three feeds: 2/3 × 360 = 240
        // degrees.
        assertEquals(4, canvas.getArcPaintHistoryCount());
        // the left breast's share of the number of feeds
        assertEquals(240f, canvas.getDrawnArc(0).sweepAngle, 0.01f);
    }

    @Test
    public void dailyRoutineChartDrawsAStripePerFeedingAndDay() {
        addEvent(at(1, 8, 0), at(1, 8, 30), KindOf.LEFT_BREAST);
        addEvent(at(1, 23, 0), at(2, 1, 0), KindOf.RIGHT_BREAST);
        addEvent(at(3, 12, 0), at(3, 12, 45), KindOf.NUTRITION);
        ShadowLegacyCanvas canvas = draw(openChart(R.id.dailyRoutineChart));
        assertTrue(texts(canvas).containsAll(Arrays.asList("Mar 1", "Mar 3", "00:00", "12:00", "24:00")));
        List<Float> heights = stripes(canvas);
        // day by day the first feedings: 30 min, 60 min after midnight, 45 min; then the second
        // feeding of the first day, 60 min before midnight
        assertEquals(4, heights.size());
        // The ratios make the check independent of the view's pixel height: 60/30 = 2 and 45/30 =
        // 1.5.
        assertEquals(heights.get(0) * 2, heights.get(1), 0.01f);
        assertEquals(heights.get(0) * 1.5f, heights.get(2), 0.01f);
        assertEquals(heights.get(1), heights.get(3), 0.01f);
    }

    @Test
    public void timeBetweenFeedsChartScalesToTheLongestAverage() {
        addEvent(at(1, 8, 0), at(1, 8, 30), KindOf.LEFT_BREAST);
        addEvent(at(1, 11, 0), at(1, 11, 20), KindOf.RIGHT_BREAST);
        ShadowLegacyCanvas canvas = draw(openChart(R.id.avgInbeetweenChart));
        // three lines (lengths, 4 h and 24 h gaps), the first filled below
        assertEquals(4, canvas.getPathPaintHistoryCount());
        // yLabels keeps only the leftmost texts, so the last one is the highest label drawn.
        List<ShadowCanvas.TextHistoryEvent> labels = yLabels(canvas);
        // the y axis ends 30 min above the longest average, the 3 h gap
        assertEquals("03:20", labels.get(labels.size() - 1).text);
    }

    @Test
    public void aKindsTotalDurationPastTheIntRangeStaysPositive() {
        // The loop adds 600 one-hour feedings, five a day at 1, 5, 9, 13 and 17 o'clock, on days 1
        // to 120. i/5 picks the day, and i%5 × 4 adds to the hour.
        for (int i = 0; i < 600; i++) {
            long start = at(1 + i / 5, 1 + i % 5 * 4, 0);
            addEvent(start, start + 60 * MIN, KindOf.BOTH_BREASTS);
        }
        // One more feeding of 2 h 15 min makes 600 × 60 + 135 = 36135 min, which is 602 hr 15 min.
        // In milliseconds that is 2,168,100,000, above Integer.MAX_VALUE (2,147,483,647).
        addEvent(at(121, 9, 0), at(121, 11, 15), KindOf.BOTH_BREASTS);
        ShadowLegacyCanvas canvas = draw(openChart(R.id.feedingSourceChart));
        assertTrue(texts(canvas).contains("Both: 602 hr 15 min in 601 feeds"));
        // With only one kind present, two arcs are drawn, against four when two kinds are present.
        assertEquals(2, canvas.getArcPaintHistoryCount());
    }

    @Test
    public void aDayShowsEveryStripeWithTheFeedingFromTheNightBefore() {
        // This feeding runs from 22:30 on the 8th to 00:45 on the 9th, so it crosses midnight.
        addEvent(at(8, 22, 30), at(9, 0, 45), KindOf.LEFT_BREAST);
        for (int hour : new int[] { 5, 9, 13, 18 }) {
            addEvent(at(9, hour, 0), at(9, hour, 40), KindOf.RIGHT_BREAST);
        }
        // the night feeding on both days, then the four of the 9th
        assertEquals(6, stripes(draw(openChart(R.id.dailyRoutineChart))).size());
    }

    @Test
    public void theWholeDayGapLineCountsAGapOverMidnightOnce() {
        // Starts at 7:00, 11:00, 22:30 and 5:00 next day give gaps of 240, 690 and 390 min between
        // starts.
        for (long start : new long[] { at(1, 7, 0), at(1, 11, 0), at(1, 22, 30), at(2, 5, 0) }) {
            addEvent(start, start + 20 * MIN, KindOf.LEFT_BREAST);
        }
        ShadowLegacyCanvas canvas = draw(openChart(R.id.avgInbeetweenChart));
        List<ShadowCanvas.TextHistoryEvent> labels = yLabels(canvas);
        // labels.get(1) is the first step above zero. Its minutes divided by its pixel distance
        // from the zero label give minutes per pixel. y grows downward, hence get(0).y minus
        // get(1).y. For example, 1:00 drawn 60 px above 0:00 gives one minute per pixel.
        String[] step = labels.get(1).text.split(":");
        float minutesPerPixel = (Integer.parseInt(step[0]) * 60 + Integer.parseInt(step[1]))
                / (labels.get(0).y - labels.get(1).y);
        // the lengths' fill reaches down to 0; gaps of 240, 690 and 390 min
        RectF zero = new RectF();
        // The bottom of path 0's bounds is the zero level, and the top of path 3's bounds is the
        // day line's highest value.
        canvas.getDrawnPath(0).computeBounds(zero, true);
        RectF dayLine = new RectF();
        canvas.getDrawnPath(3).computeBounds(dayLine, true);
        // The gaps average (240 + 690 + 390) / 3 = 440 min, so the overnight 390 is counted once.
        assertEquals(440, (zero.bottom - dayLine.top) * minutesPerPixel, 0.5);
    }

    @Test
    public void periodsSpanAllOrStepByTheirDays() {
        addEvent(at(1, 9, 0), at(1, 9, 20), KindOf.LEFT_BREAST);
        addEvent(at(20, 9, 0), at(20, 9, 20), KindOf.RIGHT_BREAST);
        ChartActivity chart = openChart(R.id.feedingSourceChart);
        // The default period runs from the first feeding's day to the last.
        assertEquals("Mar 1, 2024 - Mar 20, 2024", texts(draw(chart)).get(0));

        // Navigation item 1 is a seven-day window ending on the last feeding's day: 14 to 20
        // March.
        chart.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        assertEquals("Mar 14, 2024 - Mar 20, 2024", texts(draw(chart)).get(0));
        // Each Previous moves the window back seven days. Here that gives 7 to 13 March, which has
        // no feedings.
        clickMenu(chart, "Previous");
        assertEquals("Mar 7, 2024 - Mar 13, 2024", texts(draw(chart)).get(0));
        assertEquals("No data", texts(draw(chart)).get(1));
        // the first feeding's day is reached, then the window stops
        clickMenu(chart, "Previous");
        clickMenu(chart, "Previous");
        // Two more steps back give 29 February to 6 March, since 2024 is a leap year. That window
        // holds 1 March.
        assertEquals("Feb 29, 2024 - Mar 6, 2024", texts(draw(chart)).get(0));
        clickMenu(chart, "Next");
        assertEquals("Mar 7, 2024 - Mar 13, 2024", texts(draw(chart)).get(0));

        chart.getSupportActionBar().setSelectedNavigationItem(0);
        idle();
        // Back on the all-time period, the toolbar has no items to step with.
        assertEquals(0, ((Toolbar) chart.findViewById(R.id.toolbar)).getMenu().size());
    }
}
