/*
 * Robolectric tests of the feeding details screen, reached from the history list. A test opens a
 * stored feeding's row, turns on the time editor through the toolbar menu, and sets dates and
 * times through the real picker dialogs. It then saves or backs out and checks the stored row
 * through the tests' own DatabaseManager. The helpers chain in that order: editTimes opens the
 * editor, pick returns the newest dialog, pickDate and pickTime press its OK button, and saved
 * presses Save and reads back the stored event.
 */
package com.lanvarex.feedtimer;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lanvarex.feedtimer.activity.EventDetailsActivity;
import com.lanvarex.feedtimer.activity.HistoryActivity;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.model.FeedingEvent.KindOf;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static com.lanvarex.feedtimer.HistoryActivityTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class EventDetailsActivityTest extends AppTest {

    /** Answers the question the screen asked. */
    static void answer(boolean yes) {
        // Idling first lets the activity show its dialog. getLatestDialog then returns the one
        // most recently shown.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The details of the first stored feeding, from the history, with the time editor open. */
    private ActivityController<EventDetailsActivity> editTimes(HistoryActivity history) {
        ActivityController<EventDetailsActivity> details = HistoryActivityTest.tapRow(history, 0, 0);
        clickMenu(details.get(), "Edit times");
        return details;
    }

    private static Dialog pick(EventDetailsActivity details, int view) {
        details.findViewById(view).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void pickDate(EventDetailsActivity details, int view, int day) {
        DatePickerDialog dialog = (DatePickerDialog) pick(details, view);
        // DatePickerDialog months are zero-based, so 2 is March.
        dialog.updateDate(2024, 2, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void pickTime(EventDetailsActivity details, int view, int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) pick(details, view);
        dialog.updateTime(hour, minute);
        // Pressing the dialog's positive button delivers the set callback to the screen, as a
        // user's OK would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private FeedingEvent saved(ActivityController<EventDetailsActivity> details) {
        clickMenu(details.get(), "Save");
        // This reads the stored event, not the screen's copy, so it checks what was persisted.
        return db().getLastEvent();
    }

    /** A hosted fragment with an options menu item of its own. */
    public static class MenuFragment extends Fragment {
        /**
         * Only onOptionsItemSelected sets this flag; the test reads it to see that the click
         * reached the fragment.
         */
        boolean selected;

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            // Without this call the host never asks the fragment for its menu items, so "Fragment
            // item" would not exist.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            menu.add("Fragment item");
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            selected = true;
            // Returning true marks the item as handled.
            return true;
        }
    }

    @Test
    public void aHostedFragmentsMenuItemReachesTheFragment() {
        addEvent(at(1, 9, 0), at(1, 9, 30), KindOf.LEFT_BREAST);
        HistoryActivity history = HistoryActivityTest.openHistory();
        EventDetailsActivity details = HistoryActivityTest.tapRow(history, 0, 0).get();
        for (AppCompatActivity activity : new AppCompatActivity[] { history, details }) {
            MenuFragment fragment = new MenuFragment();
            // commitNow attaches the fragment synchronously. supportInvalidateOptionsMenu rebuilds
            // the toolbar menu, so the fragment's item is present before clickMenu searches for
            // it.
            activity.getSupportFragmentManager().beginTransaction().add(fragment, "menu").commitNow();
            activity.supportInvalidateOptionsMenu();
            clickMenu(activity, "Fragment item");
            // The host's class name is the failure message, which shows which host lost the click.
            assertTrue(activity.getClass().getSimpleName(), fragment.selected);
        }
    }

    @Test
    public void editedTimesAreStoredAndMoveTheRowToItsDay() {
        addEvent(at(1, 9, 0), at(1, 9, 30), KindOf.LEFT_BREAST);
        addEvent(at(5, 9, 0), at(5, 9, 30), KindOf.LEFT_BREAST);
        HistoryActivity history = HistoryActivityTest.openHistory();
        ActivityController<EventDetailsActivity> details = editTimes(history);
        // Changing the start date to the 7th keeps the 9:00 start time, so the id moves from at(1,
        // 9, 0) to at(7, 9, 0).
        pickDate(details.get(), R.id.start_date, 7);
        pickTime(details.get(), R.id.end_time, 9, 45);
        clickMenu(details.get(), "Save");
        assertEquals(View.GONE, details.get().findViewById(R.id.date_editor).getVisibility());
        HistoryActivityTest.back(details, history);

        // The start time is the id, so the edit cannot update the old row in place. Looking up the
        // old key must find nothing.
        assertNull(db().getFeedingEvent(new Date(at(1, 9, 0))));
        FeedingEvent moved = db().getFeedingEvent(new Date(at(7, 9, 0)));
        assertEquals(at(7, 9, 45), moved.getEndTime().getTime());
        // Two day groups remain, and the moved feeding is the first row of group 1.
        assertEquals(2, HistoryActivityTest.adapter(history).getGroupCount());
        FeedingEvent row = (FeedingEvent) HistoryActivityTest.adapter(history).getChild(1, 0);
        assertEquals(moved.getStartTime(), row.getStartTime());
    }

    @Test
    public void pickedDatesKeepTheEndAfterTheStart() {
        addEvent(at(1, 23, 30), at(2, 0, 15), KindOf.LEFT_BREAST);
        ActivityController<EventDetailsActivity> details = editTimes(HistoryActivityTest.openHistory());
        // Moving the start date to the 10th moves the end by the same nine days. The 45 min across
        // midnight is kept.
        pickDate(details.get(), R.id.start_date, 10);
        FeedingEvent event = saved(details);
        assertEquals(at(10, 23, 30), event.getStartTime().getTime());
        assertEquals(at(11, 0, 15), event.getEndTime().getTime());

        clickMenu(details.get(), "Edit times");
        // Moving the end date from the 11th to the 20th pulls the start along, to 23:30 on the
        // 19th.
        pickDate(details.get(), R.id.end_date, 20);
        event = saved(details);
        assertEquals(at(19, 23, 30), event.getStartTime().getTime());
        assertEquals(at(20, 0, 15), event.getEndTime().getTime());
    }

    @Test
    public void pickedTimesCorrectTheDay() {
        // {start, end} before, which time is picked, {start, end} after; all on March 2024
        long[][][] cases = {
                { { at(3, 0, 10), at(3, 0, 40) }, { 1, 23, 50 }, { at(2, 23, 50), at(3, 0, 40) } },
                { { at(3, 7, 0), at(3, 8, 30) }, { 1, 10, 0 }, { at(3, 10, 0), at(3, 10, 0) } },
                { { at(3, 23, 50), at(4, 0, 20) }, { 1, 0, 5 }, { at(4, 0, 5), at(4, 0, 20) } },
                { { at(3, 23, 20), at(3, 23, 50) }, { 0, 0, 10 }, { at(3, 23, 20), at(4, 0, 10) } },
                { { at(3, 9, 0), at(3, 10, 0) }, { 0, 8, 0 }, { at(3, 8, 0), at(3, 8, 0) } },
                { { at(3, 23, 50), at(4, 0, 20) }, { 0, 23, 55 }, { at(3, 23, 50), at(3, 23, 55) } },
        };
        // Case one: a start of 23:50 for a 0:10 to 0:40 feeding would fall after the end on the
        // same day, so the start goes back to 23:50 on the 2nd. Case two: a start of 10:00 after
        // an 8:30 end moves the end up to 10:00 as well. Case four: an end of 0:10 after a 23:20
        // start goes to the next day.
        for (long[][] c : cases) {
            // All cases share one db() instance. Earlier feedings are deleted so that getLastEvent
            // returns this case's feeding.
            resetDb();
            addEvent(c[0][0], c[0][1], KindOf.LEFT_BREAST);
            ActivityController<EventDetailsActivity> details = editTimes(HistoryActivityTest.openHistory());
            pickTime(details.get(), c[1][0] == 1 ? R.id.start_time : R.id.end_time, (int) c[1][1], (int) c[1][2]);
            FeedingEvent event = saved(details);
            assertEquals(new Date(c[2][0]), event.getStartTime());
            assertEquals(new Date(c[2][1]), event.getEndTime());
        }
    }

    private void resetDb() {
        for (FeedingEvent event : db().getAllFeedingEvents()) {
            db().deleteFeedingEvent(event);
        }
    }

    @Test
    public void cancellingChangedTimesAsksFirst() {
        addEvent(at(1, 9, 0), at(1, 9, 30), KindOf.LEFT_BREAST);
        ActivityController<EventDetailsActivity> details = editTimes(HistoryActivityTest.openHistory());
        Dialog picker = pick(details.get(), R.id.start_date);
        picker.dismiss();
        // Back with the editor open and nothing changed closes the editor without asking. The
        // latest dialog is still the dismissed picker.
        details.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertSame(picker, ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, details.get().findViewById(R.id.date_editor).getVisibility());

        clickMenu(details.get(), "Edit times");
        pickTime(details.get(), R.id.end_time, 9, 50);
        details.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // No keeps the editor open. Yes then closes it and drops the picked 9:50, so the stored
        // end stays 9:30.
        answer(false);
        assertEquals(View.VISIBLE, details.get().findViewById(R.id.date_editor).getVisibility());
        details.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(true);
        assertEquals(View.GONE, details.get().findViewById(R.id.date_editor).getVisibility());
        assertEquals(at(1, 9, 30), db().getLastEvent().getEndTime().getTime());
    }
}
