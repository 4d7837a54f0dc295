/*
 * Drives the history screen under Robolectric: feedings are stored through the inherited helpers,
 * the screen is opened the way the main screen's button opens it, and rows are found by turning
 * group and child indexes into ListView child positions. A tap opens the details activity from the
 * recorded result request, and handBack passes that activity's result code and intent back to the
 * history before the list is checked again. Because at, openHistory, row and adapter are static,
 * the import and rules tests reuse them. The last test builds the adapter alone, with no history
 * screen behind it.
 */
package com.lanvarex.feedtimer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvarex.feedtimer.activity.EventDetailsActivity;
import com.lanvarex.feedtimer.activity.HistoryActivity;
import com.lanvarex.feedtimer.activity.MainActivity;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.model.FeedingEvent.KindOf;
import com.lanvarex.widget.ExpandableListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryActivityTest extends AppTest {

    /**
     * clear() drops the current time's seconds and milliseconds, so at(1, 9, 0) is exactly
     * 9:00:00.000 on day 1 of one fixed month in the default time zone, and equal calls give equal
     * values.
     */
    static long at(int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2024, Calendar.MARCH, day, hour, minute);
        return cal.getTimeInMillis();
    }

    /** History as the main screen's button opens it. */
    static HistoryActivity openHistory() {
        // The main screen is fully set up before its History button is clicked, and the intent
        // that click records is then used to build the history, so whatever the button puts in it
        // reaches the screen as in the app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        main.findViewById(R.id.HistBtn).performClick();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // idle() is called before returning so that callers inspect the list only after the
        // screen's queued work has run.
        idle();
        return history;
    }

    static ExpandableListView list(HistoryActivity history) {
        return history.findViewById(R.id.resultsLV);
    }

    /**
     * Callers use the app's own adapter type to count groups and read children, so the cast is
     * part of what the tests check.
     */
    static ExpandableListAdapter adapter(HistoryActivity history) {
        return (ExpandableListAdapter) list(history).getExpandableListAdapter();
    }

    /** The row on screen of a group (child -1) or of a child. */
    static View row(HistoryActivity history, int group, int child) {
        ExpandableListView lv = list(history);
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        // Example: with group 0 collapsed and group 1 expanded, (1, 1) is flat position 3 (group
        // 0, group 1, child 0, child 1); subtracting the first visible position gives the index
        // among laid-out views, so the row must be on screen or getChildAt returns null.
        return lv.getChildAt(lv.getFlatListPosition(packed) - lv.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row and opens the details it asks for. */
    static ActivityController<EventDetailsActivity> tapRow(HistoryActivity history, int group, int child) {
        ExpandableListView lv = list(history);
        // A collapsed group's children have no flat position or view, so the group is expanded and
        // laid out before its child is looked up.
        lv.expandGroup(group);
        idle();
        int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // Passing the row view and its flat position makes the list call its click listener as a
        // real tap would.
        lv.performItemClick(row(history, group, child), flat, 0);
        // Peeking leaves the request recorded, so handBack can take it later and deliver the
        // result against the same intent.
        return Robolectric.buildActivity(EventDetailsActivity.class,
                shadowOf(history).peekNextStartedActivityForResult().intent).setup();
    }

    /** Back on the details, then its result handed to the history as Android would. */
    static void back(ActivityController<EventDetailsActivity> details, HistoryActivity history) {
        // Only the key-down event is dispatched; the details screen must finish on it, which
        // handBack asserts.
        details.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        handBack(details, history);
    }

    static void handBack(ActivityController<EventDetailsActivity> details, HistoryActivity history) {
        // A result is only delivered once the activity ends, so an unfinished details screen fails
        // here rather than at a later, less clear assertion.
        assertTrue(details.get().isFinishing());
        // Running the controller through pause, stop and destroy lets everything the details do
        // while closing happen before the result goes back.
        details.pause().stop().destroy();
        ShadowActivity shadow = shadowOf(details.get());
        // Taking the request removes the one tapRow peeked at, so each opened details screen is
        // answered once.
        ShadowActivity.IntentForResult request = shadowOf(history).getNextStartedActivityForResult();
        // receiveResult delivers the details' result code and data to the history's
        // onActivityResult as the framework would, and idle lets the screen refresh.
        shadowOf(history).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    @Test
    public void historyGroupsFeedingsByDayOldestFirst() {
        // Four feedings over two days are added out of order, and the bottle feeding is stored
        // directly with amount 90 and a note so its row has a summary; groups and rows must still
        // come out sorted.
        addEvent(at(2, 8, 0), at(2, 8, 30), KindOf.LEFT_BREAST);
        FeedingEvent noted = new FeedingEvent(null, "BabyName", new Date(at(1, 21, 0)),
                new Date(at(1, 21, 20)), KindOf.NUTRITION, 90, "ok");
        db().addFeedingEvent(noted);
        addEvent(at(1, 9, 0), at(1, 9, 15), KindOf.RIGHT_BREAST);
        addEvent(at(2, 6, 0), at(2, 6, 10), KindOf.BOTH_BREASTS);

        HistoryActivity history = openHistory();
        // Group 0 is day 1 and starts collapsed while group 1, the latest day, starts expanded;
        // only the collapsed header shows its feed count.
        assertEquals(2, adapter(history).getGroupCount());
        assertFalse(list(history).isGroupExpanded(0));
        assertTrue(list(history).isGroupExpanded(1));
        assertEquals("2 feeds", text(row(history, 0, -1), R.id.count_on_day));
        assertEquals(View.GONE, row(history, 1, -1).findViewById(R.id.count_on_day).getVisibility());

        // Within day 2 the 6:00 feeding is #1, so child 1 is the 8:00 left-breast feeding numbered
        // "#2"; each row's tag is its FeedingEvent.
        View second = row(history, 1, 1);
        FeedingEvent event = (FeedingEvent) second.getTag();
        assertEquals(at(2, 8, 0), event.getStartTime().getTime());
        assertEquals("#2", text(second, R.id.list_item_num_on_day));
        assertEquals(event.createTitle(), text(second, R.id.list_item_entry_title));
        // The left-breast row hides its summary line, and its kind badge is tinted with the kind's
        // colour.
        assertEquals(View.GONE, second.findViewById(R.id.list_item_entry_summary).getVisibility());
        assertEquals("Left", text(second, R.id.list_item_kindOf));
        GradientDrawable badge = (GradientDrawable) second.findViewById(R.id.list_item_kindOf).getBackground();
        assertEquals(KindOf.getColor(KindOf.LEFT_BREAST, history), badge.getColor().getDefaultColor());

        // Day 1 must be expanded to lay out its rows; the 21:00 bottle feeding follows the 9:00
        // one as child 1 and shows its subtitle.
        list(history).expandGroup(0);
        idle();
        View bottle = row(history, 0, 1);
        assertEquals(View.VISIBLE, bottle.findViewById(R.id.list_item_entry_summary).getVisibility());
        assertEquals(noted.createSubtitle(), text(bottle, R.id.list_item_entry_summary));
    }

    @Test
    public void editingKindAmountAndNotesIsStoredOnBack() {
        addEvent(at(1, 9, 0), at(1, 9, 15), KindOf.RIGHT_BREAST);
        HistoryActivity history = openHistory();
        ActivityController<EventDetailsActivity> details = tapRow(history, 0, 0);
        EventDetailsActivity activity = details.get();
        assertEquals(activity.getString(R.string.x_long, "15 minutes"),
                ((TextView) activity.findViewById(R.id.durationText)).getText());
        ((Spinner) activity.findViewById(R.id.kindOfSpinner)).setSelection(4);
        ((TextView) activity.findViewById(R.id.editAmount)).setText("120");
        ((TextView) activity.findViewById(R.id.editNotes)).setText("burped");
        // idle lets the spinner selection and text changes reach their listeners before Back is
        // pressed.
        idle();
        back(details, history);

        // Feedings are looked up by start time; the chosen spinner position must end as NUTRITION,
        // and the row, refreshed by the returned result, shows "Bottle" with the new subtitle.
        FeedingEvent stored = db().getFeedingEvent(new Date(at(1, 9, 0)));
        assertEquals(KindOf.NUTRITION, stored.getKindOf());
        assertEquals(120, stored.getAmount());
        assertEquals("burped", stored.getNote());
        View row = row(history, 0, 0);
        assertEquals("Bottle", text(row, R.id.list_item_kindOf));
        assertEquals(stored.createSubtitle(), text(row, R.id.list_item_entry_summary));
    }

    @Test
    public void deletingRemovesTheFeedingAndItsDay() {
        addEvent(at(1, 9, 0), at(1, 9, 15), KindOf.RIGHT_BREAST);
        addEvent(at(2, 9, 0), at(2, 9, 15), KindOf.LEFT_BREAST);
        HistoryActivity history = openHistory();
        // Group 1 is day 2, whose only feeding is child 0.
        ActivityController<EventDetailsActivity> details = tapRow(history, 1, 0);
        clickMenu(details.get(), "Delete");
        // Delete finishes the details with result code 1, checked here before the result is handed
        // back.
        assertEquals(1, shadowOf(details.get()).getResultCode());
        handBack(details, history);

        assertNull(db().getFeedingEvent(new Date(at(2, 9, 0))));
        assertEquals(1, db().getAllFeedingEvents().size());
        // With its only feeding gone, day 2's group disappears, leaving one.
        assertEquals(1, adapter(history).getGroupCount());
    }

    @Test
    public void addingByHandStoresOnSaveAndNothingOnCancel() {
        addEvent(at(1, 9, 0), at(1, 9, 15), KindOf.RIGHT_BREAST);
        HistoryActivity history = openHistory();
        clickMenu(history, "Add");
        Intent request = shadowOf(history).peekNextStartedActivityForResult().intent;
        // Add opens the details with eventId 0 instead of a start time; the default -1 would show
        // if the extra were absent.
        assertEquals(0L, request.getLongExtra("eventId", -1));

        ActivityController<EventDetailsActivity> details = Robolectric.buildActivity(EventDetailsActivity.class, request).setup();
        assertEquals(View.VISIBLE, details.get().findViewById(R.id.date_editor).getVisibility());
        // Back is followed by EventDetailsActivityTest.answer(true), and the count staying at 1
        // shows that this path stores nothing.
        details.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        EventDetailsActivityTest.answer(true);
        handBack(details, history);
        assertEquals(1, db().getAllFeedingEvents().size());

        clickMenu(history, "Add");
        // A new request must be peeked, since handBack took the first one.
        details = Robolectric.buildActivity(EventDetailsActivity.class,
                shadowOf(history).peekNextStartedActivityForResult().intent).setup();
        clickMenu(details.get(), "Save");
        back(details, history);
        assertEquals(2, db().getAllFeedingEvents().size());
        // The saved feeding falls on a later day than day 1, so it is child 0 of a second group,
        // and its start equals the newest stored feeding's.
        assertEquals(2, adapter(history).getGroupCount());
        FeedingEvent added = (FeedingEvent) adapter(history).getChild(1, 0);
        assertEquals(db().getLastEvent().getStartTime(), added.getStartTime());
    }

    @Test
    public void adapterKeepsDaysAndEventsInOrder() {
        List<Date> days = new ArrayList<>();
        Map<Date, List<FeedingEvent>> events = new HashMap<>();
        // A bare Activity is enough to build the adapter; its day list and map start empty.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ExpandableListAdapter adapter = new ExpandableListAdapter(activity, days, events);
        long[] starts = { at(5, 10, 0), at(3, 10, 0), at(5, 8, 0), at(4, 12, 0), at(5, 12, 0), at(1, 1, 0) };
        // addChild returns {group, child} after insertion. Traced: day 5 10:00 gives {0,0}; day 3
        // goes before it, {0,0}; day 5 8:00 precedes 10:00 in group 1, {1,0}; day 4, {1,0}; day 5
        // 12:00 is day 5's third, {2,2}; day 1, {0,0}, leaving days 1, 3, 4, 5.
        int[][] positions = { { 0, 0 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 2, 2 }, { 0, 0 } };
        List<FeedingEvent> added = new ArrayList<>();
        for (int i = 0; i < starts.length; i++) {
            FeedingEvent event = new FeedingEvent(RuntimeEnvironment.getApplication(), "B",
                    new Date(starts[i]), new Date(starts[i] + 600000), KindOf.LEFT_BREAST, 0, "");
            added.add(event);
            assertArrayEquals("event " + i, positions[i], adapter.addChild(event));
        }
        // Adding the day-5 10:00 feeding again returns its existing place {3,1} and leaves day 5
        // with three children, so it is not added twice.
        assertArrayEquals(new int[] { 3, 1 }, adapter.addChild(added.get(0)));
        assertEquals(3, adapter.getChildrenCount(3));

        // Removing day 5's first child keeps its group, while removing day 4's only child drops
        // the day, so group 2 becomes day 5, keyed at midnight.
        adapter.removeChild(3, 0);
        assertEquals(4, adapter.getGroupCount());
        adapter.removeChild(2, 0);
        assertEquals(3, adapter.getGroupCount());
        assertEquals(at(5, 0, 0), ((Date) adapter.getGroup(2)).getTime());
    }
}
