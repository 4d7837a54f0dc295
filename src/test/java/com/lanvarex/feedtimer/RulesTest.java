/*
 * Tests the storage queries over periods and kinds, the date and duration wording of DateHelper,
 * and theme switching in ThemeManager, without any screen. Timestamps come from
 * HistoryActivityTest.at, and wording is produced with the application context.
 */
package com.lanvarex.feedtimer;

import android.content.Context;

import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.model.FeedingEvent.KindOf;
import com.lanvarex.feedtimer.util.ThemeManager;
import com.lanvarex.util.DateHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static com.lanvarex.feedtimer.HistoryActivityTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules under the screens: stored periods and sums, dates and durations, themes. */
public class RulesTest extends AppTest {
    /**
     * The application is the context for DateHelper's string lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void periodsTakeTheFeedingsThatOverlapThem() {
        addEvent(at(1, 9, 0), at(1, 9, 30), KindOf.LEFT_BREAST);
        // The feeding runs 9:00–9:30. Periods that only touch it, ending at 9:00 or starting at
        // 9:30, find nothing; ones sharing a minute with it find it, and per-kind counts follow
        // the same rule.
        long[][] periods = { { at(1, 9, 30), at(1, 10, 0) }, { at(1, 8, 30), at(1, 9, 0) },
                { at(1, 9, 29), at(1, 10, 0) }, { at(1, 8, 30), at(1, 9, 1) } };
        int[] found = { 0, 0, 1, 1 };
        for (int i = 0; i < periods.length; i++) {
            Date from = new Date(periods[i][0]), to = new Date(periods[i][1]);
            assertEquals("period " + i, found[i], db().getEventsBetweenDates(from, to).size());
            assertEquals("period " + i, found[i], db().countByKindOf(KindOf.LEFT_BREAST, from, to));
            assertEquals("period " + i, 0, db().countByKindOf(KindOf.RIGHT_BREAST, from, to));
        }
    }

    @Test
    public void ongoingFeedingsAreLeftOutOfSums() {
        addEvent(at(1, 9, 0), at(1, 9, 30), KindOf.LEFT_BREAST);
        addEvent(at(1, 11, 0), at(1, 11, 10), KindOf.RIGHT_BREAST);
        // A feeding with no end is still running; both sums leave it out, so the left total stays
        // 30 minutes and the right total within day 1 is 10.
        db().addFeedingEvent(new FeedingEvent(null, "BabyName", new Date(at(1, 12, 0)), null,
                KindOf.LEFT_BREAST, 0, ""));
        assertEquals(30 * MIN, db().sumDurationOfOneKind(KindOf.LEFT_BREAST));
        assertEquals(10 * MIN, db().sumDurationOfOneKind(KindOf.RIGHT_BREAST, new Date(at(1, 0, 0)),
                new Date(at(2, 0, 0))));
    }

    @Test
    public void dayDiffCountsCalendarDays() {
        // Calendar dates are compared, not 24-hour spans: 23:00 to 1:00 the next day is 1, almost
        // a whole day on one date is 0, and reversed order gives the negative.
        assertEquals(1, DateHelper.dayDiff(new Date(at(4, 23, 0)), new Date(at(5, 1, 0))));
        assertEquals(-1, DateHelper.dayDiff(new Date(at(5, 1, 0)), new Date(at(4, 23, 0))));
        assertEquals(0, DateHelper.dayDiff(new Date(at(5, 0, 0)), new Date(at(5, 23, 59))));
        assertEquals(29, DateHelper.dayDiff(new Date(at(1, 12, 0)), new Date(at(30, 8, 0))));
    }

    @Test
    public void relativeTimesByHowLongAgo() {
        long now = System.currentTimeMillis();
        // Each age carries a 5 s margin so the clock moving during the call cannot push it across
        // a boundary; past two hours, nonzero minutes follow "h".
        long[] ago = { 30 * 1000, MIN + 5000, 5 * MIN + 5000, 120 * MIN + 5000, 121 * MIN + 5000 };
        String[] said = { "just now", "1 minute ago", "5 minutes ago", "2 hours ago", "2 h 1 minute ago" };
        for (int i = 0; i < ago.length; i++) {
            assertEquals(said[i], DateHelper.getRelativeTimeFromNow(context, new Date(now - ago[i])));
        }
        // 18 hours ago and any future time fall back to the form getHumanReadableDate gives with a
        // null third argument and true.
        Date longAgo = new Date(now - 18 * 60 * MIN);
        assertEquals(DateHelper.getHumanReadableDate(context, longAgo, null, true),
                DateHelper.getRelativeTimeFromNow(context, longAgo));
        Date future = new Date(now + 5 * MIN);
        assertEquals(DateHelper.getHumanReadableDate(context, future, null, true),
                DateHelper.getRelativeTimeFromNow(context, future));
    }

    @Test
    public void durationsReadAsWordsOrAbbreviations() {
        // Seconds are dropped once there are hours, a whole number of hours keeps a trailing
        // space, and a negative length keeps its sign.
        long[] ms = { 1000, 45 * 1000, 60 * MIN, 62 * MIN + 3000, 120 * MIN + 1000 * 30, -5 * MIN };
        String[] words = { "1 second", "45 seconds", "1 hour ", "1 hour 2 minutes", "2 hours ", "-5 minutes" };
        String[] abbrev = { "1 sec", "45 sec", "1 hr ", "1 hr 2 min", "2 hr ", "-5 min" };
        for (int i = 0; i < ms.length; i++) {
            assertEquals(words[i], DateHelper.getHumanReadableDuration(context, ms[i], false));
            assertEquals(abbrev[i], DateHelper.getHumanReadableDuration(context, ms[i], true));
        }
    }

    @Test
    public void timeRangesShareTheirAmOrPm() {
        // When both ends share AM or PM it is written once, after the end; otherwise each end gets
        // its own.
        assertEquals("9:00–10:30 AM", DateHelper.getTimeRangeStr(new Date(at(1, 9, 0)), new Date(at(1, 10, 30))));
        assertEquals("1:00–2:15 PM", DateHelper.getTimeRangeStr(new Date(at(1, 13, 0)), new Date(at(1, 14, 15))));
        assertEquals("11:30 AM–12:10 PM", DateHelper.getTimeRangeStr(new Date(at(1, 11, 30)), new Date(at(1, 12, 10))));
    }

    @Test
    public void themesWrapAndUnknownIndexesFallBackToLight() {
        ThemeManager themes = ThemeManager.getInstance();
        // setNextTheme returns the new theme's style and wraps from dark back to light;
        // setSelected takes 1 as dark and turns 2 or -1 into 0.
        assertEquals(R.style.AppThemeDark, themes.setNextTheme());
        assertEquals(R.style.AppThemeLight, themes.setNextTheme());
        themes.setSelected(1);
        assertTrue(themes.isDarkThemeSelected());
        themes.setSelected(2);
        assertEquals(0, themes.getSelected());
        themes.setSelected(-1);
        assertEquals(0, themes.getSelected());
    }
}
