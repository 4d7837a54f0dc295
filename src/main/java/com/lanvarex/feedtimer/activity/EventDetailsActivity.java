/*
 * Shows one feeding event for viewing and editing, or starts a new one when the id from the
 * launching intent finds no event. Start and end are held in two Calendar fields that the date and
 * time pickers change; the view texts are rebuilt from those fields and drawn in the accent color
 * while they differ from the strings saved at the last fill. Times are edited only in the date
 * editor panel and reach the database through the save menu item. Amount, notes and kind are
 * compared and written in saveData on pause, back and delete, and mChanged decides the activity
 * result returned to the caller.
 */
package com.lanvarex.feedtimer.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.db.DatabaseManager;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.util.ThemeManager;
import com.lanvarex.fragment.MyDatePickerFragment;
import com.lanvarex.fragment.MyTimePickerFragment;
import com.lanvarex.util.ColorHelper;
import com.lanvarex.util.DateHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import trikita.log.Log;

public class EventDetailsActivity extends GeneralFragmentActivity implements AdapterView.OnItemSelectedListener,
        View.OnClickListener {

    /**
     * How the screen's edits map to its result: NONE gives RESULT_CANCELED, DELETE gives
     * RESULT_FIRST_USER, and any other value writes currEvent to the database and, when
     * finishing, returns RESULT_OK with the event's fields.
     */
    private enum TypeOfChange {
        NONE, USER_ATTR, BASIC_ATTR, KEY_ATTR, DELETE
    }

    /**
     * The four date and time texts below are also the click targets that open the pickers; their
     * ids tell onClick and the picker callbacks which Calendar to change.
     */
    private TextView startDateText;
    private TextView endDateText;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView durationText;
    /**
     * Working copies of the event's times, which the pickers edit. currEvent keeps its own times
     * until updateEvent copies these into it.
     */
    private Calendar mStartTime = Calendar.getInstance();
    private Calendar mEndTime = Calendar.getInstance();
    /**
     * Accent color for a time text that differs from its saved original; mNormalColor is the
     * layout's color, read before any recoloring.
     */
    private int mChangedColor;
    private FeedingEvent currEvent;
    private EditText amount;
    private EditText notes;

    private AppCompatSpinner kindOfSpinner;
    private ArrayAdapter<CharSequence> spinnerAdapter;
    /**
     * Kind from the spinner, kept here and copied into currEvent only in saveData or when a new
     * event is created.
     */
    private FeedingEvent.KindOf mKindOf = FeedingEvent.KindOf.UNKNOWN;
    private RelativeLayout dateEditor;
    /**
     * Toolbar heights: the single height is used while the date editor is open, and the double
     * height from the dimension resource when it closes. actionBarHeight stays 0 if the theme
     * attribute cannot be resolved.
     */
    private int actionBarHeight;
    private int actionBarDoubleHeight;
    /**
     * Highest kind of change so far. saveData reads it to choose the result and whether to write
     * to the database; it never drops back to NONE once set.
     */
    private TypeOfChange mChanged = TypeOfChange.NONE;
    /**
     * Guards that make each picker callback act once per dialog: cleared when a picker opens, set
     * at the end of the matching setPicked method.
     */
    private boolean mDatePicked;
    private boolean mTimePicked;
    /**
     * Icon views in display order: date, duration, kind, amount, note. The order matches iconIds
     * in onCreate, and setImageViewAlpha uses start index 2 to reach only the last three.
     */
    private View[] imgViewArray;
    private int mNormalColor;
    /**
     * Texts of the four time views as last filled from the event; colorizeText compares against
     * them, so only a change since the last fill is highlighted.
     */
    private String mOrigStartDateText;
    private String mOrigStartTimeText;
    private String mOrigEndDateText;
    private String mOrigEndTimeText;
    /**
     * Id of the last clicked time view. setPickedDate and setPickedTime read it to learn which
     * Calendar the picker result belongs to, so it must be set before a picker opens.
     */
    private int mClickedId;

    @Override
    public void onClick(View v) {
        // Stored before the dialog is shown because the picker reports back later through
        // setPickedDate or setPickedTime, which carry no view id.
        mClickedId = v.getId();
        Log.d(TAG, "onClick: " + mClickedId);
        switch (v.getId()) {
            case R.id.start_date:
                showDatePickerDialog(mStartTime.getTime());
                break;
            case R.id.start_time:
                showTimePickerDialog(mStartTime.getTime(), getString(R.string.set_start_time));
                break;
            case R.id.end_date:
                showDatePickerDialog(mEndTime.getTime());
                break;
            case R.id.end_time:
                showTimePickerDialog(mEndTime.getTime(), getString(R.string.set_end_time));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.setLayout(R.layout.details);
        super.onCreate(savedInstanceState);
        // The id is a time in milliseconds used as the event's start Date for the lookup; a
        // missing extra gives 0. A null result puts the screen in new-event mode, where onStart
        // opens the date editor.
        long eventId = getIntent().getLongExtra("eventId", 0);
        currEvent = DatabaseManager.getInstance().getFeedingEvent(new Date(eventId));

        durationText = (TextView) findViewById(R.id.durationText);

        dateEditor = (RelativeLayout) findViewById(R.id.date_editor);
        // Hidden by default; showDateEditor opens it from the edit menu item, or from onStart for
        // a new event.
        dateEditor.setVisibility(View.GONE);
        startDateText = (TextView) findViewById(R.id.start_date);
        startDateText.setOnClickListener(this);

        startTimeText = (TextView) findViewById(R.id.start_time);
        startTimeText.setOnClickListener(this);

        endDateText = (TextView) findViewById(R.id.end_date);
        endDateText.setOnClickListener(this);

        endTimeText = (TextView) findViewById(R.id.end_time);
        endTimeText.setOnClickListener(this);

        amount = (EditText) findViewById(R.id.editAmount);
        notes = (EditText) findViewById(R.id.editNotes);
        kindOfSpinner = (AppCompatSpinner) findViewById(R.id.kindOfSpinner);
        kindOfSpinner.setOnItemSelectedListener(this);
        spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.kindOf,
                android.R.layout.simple_spinner_item);
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kindOfSpinner.setAdapter(spinnerAdapter);

        int[] iconIds = {
                ThemeManager.getInstance().lightOrDark(R.drawable.ic_calendar_clock_black_24dp,
                        R.drawable.ic_calendar_clock_white_24dp),
                ThemeManager.getInstance().lightOrDark(R.drawable.ic_timer_black_24dp,
                        R.drawable.ic_timer_white_24dp),
                ThemeManager.getInstance().lightOrDark(R.drawable.ic_help_outline_black_24dp,
                        R.drawable.ic_help_outline_white_24dp),
                ThemeManager.getInstance().lightOrDark(R.drawable.ic_weight_black_24dp,
                        R.drawable.ic_weight_white_24dp),
                ThemeManager.getInstance().lightOrDark(R.drawable.ic_comment_black_24dp,
                        R.drawable.ic_comment_white_24dp),
        };
        imgViewArray = new View[]{findViewById(R.id.ic_edit_date), findViewById(R.id.ic_duration),
                findViewById(R.id.ic_kindof), findViewById(R.id.ic_amount),
                findViewById(R.id.ic_note),};
        // Pairs each icon view with the icon at the same index, picking the light or dark variant
        // for the current theme.
        for (int i = 0; i < imgViewArray.length; i++) {
            ((ImageView) imgViewArray[i]).setImageResource(iconIds[i]);
        }
        // Index 0 covers all five icons: full opacity on a dark theme, 0.54 on a light one.
        setImageViewAlpha(0, 1.0f, 0.54f);

        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());
        }
        actionBarDoubleHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_size_x2);

        // Must run before fillViewFromEvent, so that mNormalColor is read from the layout before
        // any text is recolored.
        setDefaultColors();
        fillViewFromEvent();
    }

    /**
     * Sets the alpha of icon views from startIndex to the end, choosing the dark or light value by
     * theme. Before Honeycomb the int overload takes 0 to 255, so 0.54f becomes Math.round(137.7)
     * = 138.
     */
    private void setImageViewAlpha(int startIndex, float alphaDark, float alphaLight) {
        for (int i = startIndex; i < imgViewArray.length; i++) {
            ImageView curr = (ImageView) imgViewArray[i];
            if (ThemeManager.getInstance().isDarkThemeSelected()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    curr.setAlpha(alphaDark);
                } else {
                    curr.setAlpha(Math.round(alphaDark * 0xff));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    curr.setAlpha(alphaLight);
                } else {
                    curr.setAlpha(Math.round(alphaLight * 0xff));
                }
            }
        }
    }

    /**
     * Copies the event (or the current time for a new event) into the working Calendars and views,
     * then takes the shown time strings as the new originals. It runs from onCreate and again
     * after updateEvent, so saved times become the new baseline and lose their highlight.
     */
    private void fillViewFromEvent() {
        if (currEvent != null) {
            String actionBarTitle = DateHelper.getHumanReadableDate(this, currEvent.getStartTime(),
                    null, false);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(actionBarTitle);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                String eventTitle = currEvent.createTitle();
                getSupportActionBar().setSubtitle(eventTitle);
            }
            mStartTime.setTime(currEvent.getStartTime());
            mEndTime.setTime(currEvent.getEndTime());
            // An amount of 0 leaves the field empty; getAmount turns empty text back into 0, so an
            // untouched field does not count as a change.
            if (currEvent.getAmount() != 0) {
                amount.setText(Integer.toString(currEvent.getAmount()));
            }
            notes.setText(currEvent.getNote());
            mKindOf = currEvent.getKindOf();
        } else {
            // For a new event both times start at the current moment with milliseconds cleared,
            // which gives a zero duration.
            mStartTime = Calendar.getInstance();
            mStartTime.set(Calendar.MILLISECOND, 0);
            mEndTime = Calendar.getInstance();
            mEndTime.set(Calendar.MILLISECOND, 0);
        }
        // The spinner entry is found by the kind's string form among the kindOf array labels.
        int spinnerPosition = spinnerAdapter.getPosition(mKindOf.toString());
        kindOfSpinner.setSelection(spinnerPosition);

        durationText.setText(getString(R.string.x_long, getDurationStr()));
        startDateText.setText(date2Text(mStartTime.getTime()));
        startTimeText.setText(time2Text(mStartTime.getTime()));
        endDateText.setText(date2Text(mEndTime.getTime()));
        endTimeText.setText(time2Text(mEndTime.getTime()));
        // Stored right after the texts are set, so the four colorizeText calls below always pick
        // the normal color here.
        storeOrigTimeStrings();
        colorizeText(startDateText, mOrigStartDateText);
        colorizeText(startTimeText, mOrigStartTimeText);
        colorizeText(endDateText, mOrigEndDateText);
        colorizeText(endTimeText, mOrigEndTimeText);
    }

    /**
     * Compares the shown text, not the Calendar, so moving a time away and back to the same
     * formatted value shows the normal color again.
     */
    private void colorizeText(@NonNull TextView textView, String origValue) {
        if (textView.getText().toString().equals(origValue)) {
            textView.setTextColor(mNormalColor);
        } else {
            textView.setTextColor(mChangedColor);
        }
    }

    private void setDefaultColors() {
        mChangedColor = ColorHelper.getInstance().getAttrColor(this, R.attr.colorAccent);
        mNormalColor = startDateText.getCurrentTextColor();
    }

    private void storeOrigTimeStrings() {
        mOrigStartDateText = startDateText.getText().toString();
        mOrigStartTimeText = startTimeText.getText().toString();
        mOrigEndDateText = endDateText.getText().toString();
        mOrigEndTimeText = endTimeText.getText().toString();
    }

    private String getDurationStr() {
        return DateHelper.getHumanReadableDuration(this, getActualDuration(), false);
    }

    /**
     * MEDIUM date and SHORT time formats in the default locale. These strings are also what
     * colorizeText compares, so changes finer than the shown precision do not highlight.
     */
    private String date2Text(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    private String time2Text(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Refreshes start date, start time and duration after mStartTime changes, and warns with a
     * toast if the start is later than the current moment.
     */
    private void updateStartTimeViews() {
        Log.v(TAG, "updateStartTimeViews: " + mStartTime.getTime().toString());
        if (mStartTime.after(Calendar.getInstance())) {
            Toast.makeText(this,
                    "Warning: event starts in future!\n"
                            + DateHelper.getHumanReadableDate(this, mStartTime.getTime(), null,
                            true), Toast.LENGTH_LONG).show();
        }
        startDateText.setText(date2Text(mStartTime.getTime()));
        colorizeText(startDateText, mOrigStartDateText);
        startTimeText.setText(time2Text(mStartTime.getTime()));
        colorizeText(startTimeText, mOrigStartTimeText);
        durationText.setText(getString(R.string.x_long, getDurationStr()));
        startDateText.invalidate();
        startTimeText.invalidate();
        durationText.invalidate();
    }

    /**
     * Same refresh for the end texts and duration, without the future check.
     */
    private void updateEndTimeViews() {
        endDateText.setText(date2Text(mEndTime.getTime()));
        colorizeText(endDateText, mOrigEndDateText);
        endTimeText.setText(time2Text(mEndTime.getTime()));
        colorizeText(endTimeText, mOrigEndTimeText);
        durationText.setText(getString(R.string.x_long, getDurationStr()));
        endDateText.invalidate();
        endTimeText.invalidate();
        durationText.invalidate();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // Passing false keeps attribute edits in the database on every pause, but no result intent
        // is built here.
        saveData(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(TAG, "Back button pressed");
            // With the editor open, Back only closes it (asking first if times changed) and
            // consumes the key; otherwise the data is saved with a result and the activity
            // finishes.
            if (dateEditor.getVisibility() == View.VISIBLE) {
                cancelDateEditor();
                return true;
            } else {
                saveData(true);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies amount, notes and kind from the views into currEvent, raising mChanged to USER_ATTR
     * only from NONE so a time change already recorded is kept. Then it sets the result: NONE
     * gives RESULT_CANCELED, DELETE gives RESULT_FIRST_USER, anything else writes currEvent to the
     * database and, when finish is true, returns RESULT_OK with the event's fields.
     */
    private void saveData(boolean finish) {
        if (currEvent != null) {
            Log.d(TAG, "saveData: currEvent != null " + currEvent.getAmount() + ", "
                    + currEvent.getNote());
            int newAmount = getAmount();
            if (currEvent.getAmount() != newAmount) {
                currEvent.setAmount(newAmount);
                if (mChanged == TypeOfChange.NONE) {
                    mChanged = TypeOfChange.USER_ATTR;
                }
            }
            String newNotes = getNotes();
            if (!currEvent.getNote().equals(newNotes)) {
                currEvent.setNote(newNotes);
                if (mChanged == TypeOfChange.NONE) {
                    mChanged = TypeOfChange.USER_ATTR;
                }
            }
            if (!currEvent.getKindOf().equals(mKindOf)) {
                currEvent.setKindOf(mKindOf);
                if (mChanged == TypeOfChange.NONE) {
                    mChanged = TypeOfChange.USER_ATTR;
                }
            }
            Log.d(TAG, "saveData: changed=" + mChanged.name());
        }
        // With currEvent null (a new event that was never saved) mChanged is only NONE or DELETE,
        // so the database write below is reached only with an event.
        if (mChanged == TypeOfChange.NONE) {
            setResult(Activity.RESULT_CANCELED);
        } else if (mChanged == TypeOfChange.DELETE) {
            setResult(Activity.RESULT_FIRST_USER);
        } else {
            DatabaseManager.getInstance().updateFeedingEvent(currEvent);
            if (finish) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("startTime", currEvent.getStartTime().getTime());
                returnIntent.putExtra("endTime", currEvent.getEndTime().getTime());
                returnIntent.putExtra("kindOf", currEvent.getKindOf().name());
                returnIntent.putExtra("amount", currEvent.getAmount());
                returnIntent.putExtra("notes", currEvent.getNote());
                Log.d(TAG, "saveData: result=" + Activity.RESULT_OK);
                // An embedded activity passes its result through its parent.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, returnIntent);
                } else {
                    getParent().setResult(Activity.RESULT_OK, returnIntent);
                }
            }
        }
    }

    @NonNull
    private String getNotes() {
        return notes.getText().toString();
    }

    /**
     * An empty field means amount 0.
     */
    private int getAmount() {
        int newAmount;
        String amountStr = amount.getText().toString();
        if (!amountStr.equals("")) {
            newAmount = Integer.valueOf(amountStr);
        } else {
            newAmount = 0;
        }
        return newAmount;
    }

    /**
     * Builds three items without ids (edit times, save, delete), later told apart by title. Their
     * visibility follows the date editor: edit and delete while it is closed, save only while it
     * is open. show and hide call supportInvalidateOptionsMenu to rebuild this.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem item;
        item = menu.add(R.string.edit_event_times);
        item.setIcon(ThemeManager.getInstance().lightOrDark(R.drawable.ic_edit_black_24dp,
                R.drawable.ic_edit_white_24dp));
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (dateEditor.getVisibility() == View.VISIBLE) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }

        item = menu.add(R.string.save);
        item.setIcon(ThemeManager.getInstance().lightOrDark(R.drawable.ic_check_circle_black_24dp,
                R.drawable.ic_check_circle_white_24dp));
        MenuItemCompat.setShowAsAction(item,
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if (dateEditor.getVisibility() == View.VISIBLE) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        item = menu.add(R.string.delete_event);
        item.setIcon(ThemeManager.getInstance().lightOrDark(R.drawable.ic_delete_black_24dp,
                R.drawable.ic_delete_white_24dp));
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
        if (dateEditor.getVisibility() == View.VISIBLE) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the editor is open the home button shows a cancel icon and closes the editor
        // instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            Log.i(TAG, "Up button pressed");
            if (dateEditor.getVisibility() == View.VISIBLE) {
                cancelDateEditor();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
        // Items are matched by comparing their title with the same string resources used in
        // onCreateOptionsMenu.
        if (item.getTitle() != null) {
            if (item.getTitle().equals(getString(R.string.edit_event_times))) {
                Log.i(TAG, "Edit button pressed");
                showDateEditor();
                return true;
            } else if (item.getTitle().equals(getString(R.string.delete_event))) {
                Log.i(TAG, "Delete event pressed");
                DatabaseManager.getInstance().deleteFeedingEvent(currEvent);
                // Cleared before saveData so that the attribute comparison there is skipped, and
                // DELETE makes it set RESULT_FIRST_USER.
                currEvent = null;
                mChanged = TypeOfChange.DELETE;
                saveData(false);
                finish();
                return true;
            } else if (item.getTitle().equals(getString(R.string.save))) {
                Log.i(TAG, "Save pressed");
                // Save is only visible with the editor open; the check keeps it from acting
                // otherwise. updateEvent runs first so the refreshed texts are in place when the
                // editor closes.
                if (dateEditor.getVisibility() == View.VISIBLE) {
                    updateEvent();
                    hideDateEditor();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches to time-editing mode: toolbar shrinks to single height, home becomes a cancel icon,
     * the title is hidden, and amount, notes and kind are disabled with their icons dimmed from
     * index 2.
     */
    private void showDateEditor() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) super.getToolbar().getLayoutParams();
        params.height = actionBarHeight;
        params.gravity = Gravity.CENTER_VERTICAL;
        super.getToolbar().setLayoutParams(params);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(
                    ThemeManager.getInstance().lightOrDark(R.drawable.ic_cancel_black_24dp,
                            R.drawable.ic_cancel_white_24dp));
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        dateEditor.setVisibility(View.VISIBLE);
        notes.setEnabled(false);
        kindOfSpinner.setEnabled(false);
        amount.setEnabled(false);
        setImageViewAlpha(2, 0.3f, 0.26f);
        this.supportInvalidateOptionsMenu();
    }

    /**
     * Undoes showDateEditor: double-height toolbar aligned to the bottom, default home indicator,
     * title shown, inputs enabled and all icons at normal alpha.
     */
    private void hideDateEditor() {
        dateEditor.setVisibility(View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(null);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) super.getToolbar().getLayoutParams();
        params.height = actionBarDoubleHeight;
        params.gravity = Gravity.BOTTOM;
        super.getToolbar().setLayoutParams(params);

        notes.setEnabled(true);
        kindOfSpinner.setEnabled(true);
        amount.setEnabled(true);
        setImageViewAlpha(0, 1.0f, 0.54f);
        this.supportInvalidateOptionsMenu();
    }

    /**
     * Asks before discarding edited times; with no change the editor just closes. For a new event
     * timesAreChanged is always true, so the question is always asked.
     */
    private void cancelDateEditor() {
        if (timesAreChanged()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.really_forget)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetEventTimes();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            hideDateEditor();
        }
    }

    /**
     * Closes the editor and restores the working times from the event. Without an event there is
     * nothing to go back to, so the screen closes.
     */
    private void resetEventTimes() {
        hideDateEditor();
        if (currEvent != null) {
            mStartTime.setTime(currEvent.getStartTime());
            mEndTime.setTime(currEvent.getEndTime());
            updateStartTimeViews();
            updateEndTimeViews();
        } else {
            // It is a new event creation, so finish
            finish();
        }
        this.supportInvalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // New-event mode starts directly in the date editor, since times can only be set there.
        if (currEvent == null) {
            showDateEditor();
        }
    }

    /**
     * Shows the date picker to edit start or end time of event.
     */
    private void showDatePickerDialog(Date date) {
        // Cleared here so the next setPickedDate call from this dialog is accepted.
        mDatePicked = false;
        DialogFragment newFragment = new MyDatePickerFragment();
        if (date != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("date", date.getTime());
            newFragment.setArguments(bundle);
        }
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /*
     * Sets the date picked in the date picker dialog and updates the display.
     *
     * @param year Year
     * @param month 0-based month
     * @param day Day of the date selected
     */
    public void setPickedDate(int year, int month, int day) {
        if (mDatePicked) {
            return;
        }
        // Both Calendars get the picked date and keep their own hour and minute. If end then falls
        // before start, the Calendar that was not clicked moves by a day. Example: start 23:00,
        // end 01:00, start date picked: both land on that date, end is earlier, so end moves to
        // the next day.
        Calendar cal = (mClickedId == R.id.start_date) ? mStartTime : mEndTime;
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(year, month, day);
        mStartTime.set(year, month, day);
        mEndTime.set(year, month, day);
        if (mEndTime.before(mStartTime)) {
            if (mClickedId == R.id.start_date) {
                mEndTime.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                mStartTime.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        updateStartTimeViews();
        updateEndTimeViews();
        Log.d(TAG, "setPickedDate(y=" + year + " m=" + month + " d=" + day + ")");
        mDatePicked = true;
    }

    /**
     * Shows the time picker to set the event time.
     */
    public void showTimePickerDialog(Date date, String title) {
        // Cleared here so the next setPickedTime call from this dialog is accepted; the title
        // tells the user which time is being set.
        mTimePicked = false;
        DialogFragment newFragment = new MyTimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        if (date != null) {
            bundle.putLong("date", date.getTime());
        }
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    public void setPickedTime(int hour, int minute) {
        if (mTimePicked) {
            return;
        }
        // Sets the clicked Calendar to the picked time with seconds and milliseconds cleared, then
        // keeps end at or after start and the span under a day. Example: start 00:10 and end 00:40
        // on day 2, start set to 23:50 gives -23 h 10 min, at most -20 h, so start goes back to
        // 23:50 on day 1 for 50 minutes.
        Calendar cal = (mClickedId == R.id.start_time) ? mStartTime : mEndTime;
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        boolean startUpdated = false;
        boolean endUpdated = false;
        if (mClickedId == R.id.start_time) {
            startUpdated = true;
            // A small inversion, for example end 10:30 and start set to 11:00 (-30 min), pulls end
            // up to the new start, leaving zero duration.
            if (mEndTime.before(cal)) {
                endUpdated = true;
                if (shouldCorrectDays()) {
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    endUpdated = false;
                } else {
                    mEndTime.setTimeInMillis(cal.getTimeInMillis());
                }
            }
            // Runs after any correction: if start now lies a day or more before end, start moves
            // one day later.
            if (moreThanOneDay()) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            endUpdated = true;
            // Mirror of the start branch. Example: start 23:50 day 1, end set to 23:55 gives end
            // on day 2 and 24 h 5 min, at least a day, so the check below moves end back to 23:55
            // on day 1.
            if (cal.before(mStartTime)) {
                startUpdated = true;
                if (shouldCorrectDays()) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    startUpdated = false;
                } else {
                    mStartTime.setTimeInMillis(cal.getTimeInMillis());
                }
            }
            if (moreThanOneDay()) {
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        // Only views whose Calendar changed are refreshed; the two flags track this through the
        // correction branches.
        if (startUpdated) {
            updateStartTimeViews();
            Log.d(TAG, "setPickedTime(" + hour + ":" + minute + ") new START = "
                    + mStartTime.getTime().toString());
        }
        if (endUpdated) {
            updateEndTimeViews();
            Log.d(TAG, "setPickedTime(" + hour + ":" + minute + ") new END = "
                    + mEndTime.getTime().toString());
        }
        mTimePicked = true;
    }

    /**
     * End minus start in milliseconds; negative when end is before start.
     */
    private long getActualDuration() {
        return mEndTime.getTimeInMillis() - mStartTime.getTimeInMillis();
    }

    private boolean moreThanOneDay() {
        // Exactly one day already counts.
        return (getActualDuration() >= DateHelper.MSEC_PER_DAY);
    }

    // End lies at least 20 hours before start
    private boolean shouldCorrectDays() {
        // A gap this large is read as the same clock time on the wrong day rather than a real
        // inversion.
        return (getActualDuration() <= -20L * DateHelper.MSEC_PER_HOUR);
    }

    /**
     * True for a new event, or when either working time differs from the event's stored time.
     */
    private boolean timesAreChanged() {
        return currEvent == null || (!mStartTime.getTime().equals(currEvent.getStartTime()))
                || (!mEndTime.getTime().equals(currEvent.getEndTime()));
    }

    /**
     * Writes the working times to the database: a new event is created and added, otherwise start
     * and end are stored separately. The start update is given the event still holding its old
     * start together with the new start, before the field is changed. End is checked last, so when
     * both change mChanged ends as BASIC_ATTR. Any change refills the views and baselines.
     */
    private void updateEvent() {
        if (currEvent == null) {
            currEvent = new FeedingEvent(this, "BabyName", mStartTime.getTime(), mEndTime.getTime(),
                    mKindOf, getAmount(), getNotes());
            DatabaseManager.getInstance().addFeedingEvent(currEvent);
            mChanged = TypeOfChange.KEY_ATTR;
        } else {
            if (!mStartTime.getTime().equals(currEvent.getStartTime())) {
                DatabaseManager.getInstance().updateFeedingEvent(currEvent, mStartTime.getTime());
                currEvent.setStartTime(mStartTime.getTime());
                mChanged = TypeOfChange.KEY_ATTR;
            }
            if (!mEndTime.getTime().equals(currEvent.getEndTime())) {
                currEvent.setEndTime(mEndTime.getTime());
                DatabaseManager.getInstance().updateFeedingEvent(currEvent);
                mChanged = TypeOfChange.BASIC_ATTR;
            }
        }
        if (mChanged != TypeOfChange.NONE) {
            fillViewFromEvent();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (FeedingEvent.getStaticContext() == null) {
            FeedingEvent.setStaticContext(getApplicationContext());
        }
        // The selected label is turned back into a kind; the static context is set first if it is
        // still missing.
        mKindOf = FeedingEvent.KindOf.getEnum((String) parent.getItemAtPosition(pos));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
