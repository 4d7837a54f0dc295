/*
 * Exercises the main screen: the kind toggles, the circle view that starts and ends a timed
 * feeding, the next kind suggested from the last stored feeding, the night-time switch to the dark
 * theme, and the Theme menu. A running feeding outlives the activity through default
 * SharedPreferences keys named on MainActivity and through TimerService, which the paused screen
 * starts to post a notification whose action ends the feeding. Robolectric does not run started
 * services, so each is built and started by hand from the intent the shadow application recorded.
 */
package com.lanvarex.feedtimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvarex.feedtimer.activity.EventDetailsActivity;
import com.lanvarex.feedtimer.activity.MainActivity;
import com.lanvarex.feedtimer.activity.StatsActivity;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.model.FeedingEvent.KindOf;
import com.lanvarex.feedtimer.service.TimerService;
import com.lanvarex.feedtimer.util.ThemeManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
    }

    private static String toggles(MainActivity main) {
        // Reads the three toggle states as a string of L, R and B, empty when none is checked, so
        // one assertion compares the whole state.
        return "" + (((ToggleButton) main.findViewById(R.id.LeftBtn)).isChecked() ? "L" : "")
                + (((ToggleButton) main.findViewById(R.id.RightBtn)).isChecked() ? "R" : "")
                + (((ToggleButton) main.findViewById(R.id.BottleBtn)).isChecked() ? "B" : "");
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tapCircle(MainActivity main) {
        View circle = main.findViewById(R.id.circleView);
        // A down and an up at the view's centre make one tap.
        touch(circle, MotionEvent.ACTION_DOWN, circle.getWidth() / 2f, circle.getHeight() / 2f);
        touch(circle, MotionEvent.ACTION_UP, circle.getWidth() / 2f, circle.getHeight() / 2f);
    }

    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    /** The kind's marks that the circle draws: one arc a breast, one for the bottle. */
    private static int arcs(MainActivity main) {
        // A bare Canvas records drawing on Robolectric's legacy canvas shadow, whose arc paint
        // count tells how many kind marks the circle drew.
        Canvas canvas = new Canvas();
        main.findViewById(R.id.circleView).draw(canvas);
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getArcPaintHistoryCount();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launchSuggestsTheNextKindAfterTheLastFeeding() throws Exception {
        MainActivity main = start().get();
        // With no feeding stored, no kind is preselected and the last-feed label is hidden.
        assertEquals("", toggles(main));
        assertEquals(View.INVISIBLE, visibility(main, R.id.LastFeedLabel));
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getLogo());

        KindOf[] last = { KindOf.LEFT_BREAST, KindOf.RIGHT_BREAST, KindOf.BOTH_BREASTS, KindOf.NUTRITION };
        String[] suggested = { "R", "L", "LR", "B" };
        long end = System.currentTimeMillis() - 5 * MIN;
        for (int i = 0; i < last.length; i++) {
            // Each round adds a feeding that ended 5 minutes ago and starts 1 s later than the
            // previous one's, so it is the latest, then restarts the app: after left the right
            // breast is suggested, after right the left, after both both, after a bottle the
            // bottle.
            addEvent(end - 20 * MIN + i * 1000, end, last[i]);
            resetApp();
            main = start().get();
            assertEquals(last[i].name(), suggested[i], toggles(main));
        }
        // The info line gives the last feeding's end relative to now and names its kind.
        assertEquals("5 minutes ago (Bottle)", ((TextView) main.findViewById(R.id.LastFeedInfo)).getText());
        assertEquals(View.VISIBLE, visibility(main, R.id.LastFeedLabel));
    }

    @Test
    public void launcherStartAtNightSwitchesToTheDarkTheme() {
        int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        for (int local : new int[] { 12, 23 }) {
            // The offset moves the current GMT hour to the wanted local hour and stays within
            // -12..11. Example: at GMT 3, local 23 gives floorMod(32, 24) - 12 = -4, zone
            // GMT-04:00, and local 12 gives 9, zone GMT+09:00.
            int offset = Math.floorMod(local - hour + 12, 24) - 12;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
            start();
            // A start at noon keeps the light theme; one at 23:00 selects the dark theme.
            assertEquals(local == 23, ThemeManager.getInstance().isDarkThemeSelected());
        }
        TypedValue primary = new TypedValue();
        // The dark selection carries into the next start, which resolves colorPrimary to this
        // value.
        start().get().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF303030, primary.data);
    }

    @Test
    public void tappingTheCircleTimesAndStoresAFeeding() {
        MainActivity main = start().get();
        ((ToggleButton) main.findViewById(R.id.LeftBtn)).performClick();
        // A press at the corner without a release leaves the timer stopped.
        touch(main.findViewById(R.id.circleView), MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(View.INVISIBLE, visibility(main, R.id.chronometer1));

        // The first tap starts timing: the chronometer appears, the start button and last-feed
        // info hide, and nothing is stored until the feeding ends.
        tapCircle(main);
        assertEquals(View.VISIBLE, visibility(main, R.id.chronometer1));
        assertEquals(View.INVISIBLE, visibility(main, R.id.StartBtn));
        assertEquals(View.INVISIBLE, visibility(main, R.id.LastFeedInfo));
        assertTrue(db().getAllFeedingEvents().isEmpty());

        // The second tap stores one left-breast feeding and opens its details with eventId set to
        // its start time in milliseconds.
        tapCircle(main);
        List<FeedingEvent> events = db().getAllFeedingEvents();
        assertEquals(1, events.size());
        assertEquals(KindOf.LEFT_BREAST, events.get(0).getKindOf());
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(events.get(0).getStartTime().getTime(), details.getLongExtra("eventId", 0));
        // the next breast is suggested at once
        assertEquals("R", toggles(main));
    }

    @Test
    public void togglesKeepOneKindAndTheCircleShowsIt() {
        MainActivity main = start().get();
        assertEquals(0, arcs(main));
        int[] clicks = { R.id.LeftBtn, R.id.RightBtn, R.id.BottleBtn, R.id.BottleBtn, R.id.LeftBtn, R.id.LeftBtn };
        String[] after = { "L", "LR", "B", "B", "L", "L" };
        int[] marks = { 1, 2, 1, 1, 1, 1 };
        for (int i = 0; i < clicks.length; i++) {
            main.findViewById(clicks[i]).performClick();
            assertEquals("click " + i, after[i], toggles(main));
            assertEquals("click " + i, marks[i], arcs(main));
        }
    }

    @Test
    public void aFeedingRunsOnWhileTheAppIsAwayAndEndsFromTheNotification() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        main.findViewById(R.id.RightBtn).performClick();
        tapCircle(main);
        // Pausing while timing saves the start, the chronometer base and the kind name in
        // preferences and starts TimerService with the show_notification action.
        controller.pause();
        long start = prefs().getLong(MainActivity.START_TIME, 0);
        long base = prefs().getLong(MainActivity.CHRON_BASE, 0);
        assertTrue(base > 0);
        assertEquals(KindOf.RIGHT_BREAST.name(), prefs().getString(MainActivity.BREAST, ""));

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent show = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals("show_notification", show.getAction());
        // Running the recorded service intent by hand posts exactly one notification.
        Robolectric.buildService(TimerService.class, show).create().startCommand(0, 1);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // Robolectric's SystemClock moves time on by 5 s without waiting; the screen started after
        // resetApp restores the saved chronometer base and removes the notification.
        SystemClock.sleep(5000);
        resetApp();
        controller = start();
        main = controller.get();
        Chronometer chron = main.findViewById(R.id.chronometer1);
        assertEquals(base, chron.getBase());
        assertEquals(View.VISIBLE, chron.getVisibility());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // Pausing again brings the notification back; its first action holds the intent that ends
        // the feeding, run here as a second start command.
        controller.pause();
        Robolectric.buildService(TimerService.class, shadowOf(main.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        Intent end = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(TimerService.class, end).create().startCommand(0, 2);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // Ending from the notification removes it but stores nothing yet; the feeding is stored
        // once the screen resumes.
        assertTrue(db().getAllFeedingEvents().isEmpty());

        controller.resume();
        List<FeedingEvent> events = db().getAllFeedingEvents();
        assertEquals(1, events.size());
        // The stored start is the saved start cut to whole seconds: 1234567 ms becomes 1234000.
        assertEquals(start / 1000 * 1000, events.get(0).getStartTime().getTime());
        assertEquals(KindOf.RIGHT_BREAST, events.get(0).getKindOf());
        assertEquals(View.INVISIBLE, chron.getVisibility());
    }

    @Test
    public void aPendingEndIsStoredOnceAndOnlyWithItsStart() {
        long now = System.currentTimeMillis();
        // An end saved with a zero start is discarded: nothing is stored and END_TIME is removed.
        prefs().edit().putLong(MainActivity.START_TIME, 0).putLong(MainActivity.END_TIME, now).apply();
        start();
        assertTrue(db().getAllFeedingEvents().isEmpty());
        assertFalse(prefs().contains(MainActivity.END_TIME));

        // With a start, an end and a kind saved, the next launch stores that feeding and reports
        // its kind as the last breast.
        prefs().edit().putLong(MainActivity.START_TIME, now - 10 * MIN).putLong(MainActivity.END_TIME, now)
                .putString(MainActivity.BREAST, KindOf.NUTRITION.name()).apply();
        start();
        assertEquals(1, db().getAllFeedingEvents().size());
        assertEquals(KindOf.NUTRITION, db().getLastBreast());
    }

    @Test
    public void themeMenuAlternatesTheThemesForEveryScreen() {
        MainActivity main = start().get();
        // Theme finishes the main screen and restarts it, and the chosen theme also applies to
        // screens launched afterwards, such as statistics.
        clickMenu(main, "Theme");
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        TypedValue primary = new TypedValue();
        launch(StatsActivity.class).get().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF303030, primary.data);

        // Theme on the restarted screen switches back to light.
        clickMenu(Robolectric.buildActivity(MainActivity.class, restart).setup().get(), "Theme");
        assertFalse(ThemeManager.getInstance().isDarkThemeSelected());
    }
}
