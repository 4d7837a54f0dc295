/*
 * Runs the feeding timer screen: tapping inside the circle starts a feeding, and tapping again
 * stores it as a FeedingEvent and opens its details. A running feeding is marked by a nonzero
 * savedBase, the elapsedRealtime at start, which drives the Chronometer. Together with startTime
 * and the selected kind, it is written to SharedPreferences in onPause and read back in onResume,
 * so timing survives the activity being closed. The three toggles and
 * getKindOfToggles/setKindOfToggles map between button states and FeedingEvent.KindOf, and
 * onToggleClicked keeps the toggles in a valid combination.
 */
package com.lanvarex.feedtimer.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.db.DatabaseManager;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.service.TimerService;
import com.lanvarex.feedtimer.util.ThemeManager;
import com.lanvarex.util.ColorHelper;
import com.lanvarex.util.DateHelper;
import com.lanvarex.view.CircleView;

import java.util.Date;

import trikita.log.Log;

/**
 * The primary ui of the app.
 */
public class MainActivity extends GeneralActivity implements View.OnClickListener {

    /**
     * These keys are used both for the saved-instance Bundle and for SharedPreferences, so both
     * stores hold the same names.
     */
    public static final String CHRON_BASE = "chronBase";
    public static final String START_TIME = "startTime";
    public static final String END_TIME   = "endTime";
    public static final String BREAST     = "breast";

    /**
     * The wall-clock start of the running feeding; it becomes the event's start time in
     * stopFeeding.
     */
    private Date     startTime = null;
    private TextView startBtn;
    private TextView lastFeedInfo;
    private TextView lastFeedLabel;
    private ToggleButton leftBtn;
    private ToggleButton rightBtn;
    private ToggleButton bottleBtn;
    private Chronometer  chron;
    private CircleView   circleView;
    /**
     * 0 means no feeding is running; otherwise it holds SystemClock.elapsedRealtime() from
     * startFeeding, used as the chronometer base.
     */
    private long      savedBase    = 0;
    private SharedPreferences mPrefs;
    /**
     * The kind restored from the Bundle or preferences; initToggles only uses it while a feeding
     * is running.
     */
    private FeedingEvent.KindOf mKindOf = FeedingEvent.KindOf.UNKNOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (!getPackageName().endsWith(".debug")) {
            // limit logging outside debug builds
            Log.level(Log.W);
        }
        Log.w("CREATE application: " + getPackageName());

        Log.i("onCreate(savedState:" + savedInstanceState + ")");

        // The layout is handed over before super.onCreate, and the views are looked up only after
        // it.
        setLayout(R.layout.main);

        super.onCreate(savedInstanceState);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // After recreation the bundle supplies the base, start and kind. On a fresh start the
        // preferences are read instead, which may also store a finished feeding.
        if (savedInstanceState != null) {
            savedBase = savedInstanceState.getLong(CHRON_BASE, 0);
            startTime = new Date(savedInstanceState.getLong(START_TIME, new Date().getTime()));
            // An unknown or missing name falls back through getEnumByName, with the current
            // mKindOf (UNKNOWN at first) as the default string.
            mKindOf = FeedingEvent.KindOf.getEnumByName(savedInstanceState.getString(BREAST, mKindOf.name()));
        } else {
            // This may add a feeding to the database, so it runs before initToggles reads the last
            // event below.
            readFromSharedPref(mPrefs);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo_white);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        final int txtColor = ColorHelper.getInstance().getAttrColor(this, R.attr.editTextColor);

        Button histBtn = (Button) findViewById(R.id.HistBtn);
        Button statsBtn = (Button) findViewById(R.id.StatsBtn);
        startBtn = (TextView) findViewById(R.id.StartBtn);
        startBtn.setTextColor(txtColor);
        circleView = (CircleView) findViewById(R.id.circleView);
        lastFeedInfo = (TextView) findViewById(R.id.LastFeedInfo);
        lastFeedLabel = (TextView) findViewById(R.id.LastFeedLabel);
        leftBtn = (ToggleButton) findViewById(R.id.LeftBtn);
        rightBtn = (ToggleButton) findViewById(R.id.RightBtn);
        bottleBtn = (ToggleButton) findViewById(R.id.BottleBtn);
        chron = (Chronometer) findViewById(R.id.chronometer1);

        histBtn.setOnClickListener(this);
        statsBtn.setOnClickListener(this);
        circleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The handler turns the circle into a virtual button: a press is only accepted
                // inside the circle, and the feeding toggles only on release.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_OUTSIDE:
                        Log.v(TAG, "onTouch, ACTION_OUTSIDE");
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                        Log.v(TAG, "onTouch, ACTION_CANCEL");
                        circleView.setVirtualButtonPressed(false);
                        startBtn.setTextColor(txtColor);
                        chron.setTextColor(txtColor);
                        return true;
                    case MotionEvent.ACTION_DOWN:
                        Log.v(TAG, "onTouch, ACTION_DOWN");
                        // Returning false for touches outside the circle stops this view from
                        // taking the rest of the gesture.
                        if (circleView.withinCircle(event.getX(), event.getY())) {
                            circleView.setVirtualButtonPressed(true);
                            int clr = circleView.getActiveColor();
                            startBtn.setTextColor(clr);
                            chron.setTextColor(clr);
                            return true;
                        }
                        return false;
                    // With no break, ACTION_UP falls through to default and always returns true.
                    case MotionEvent.ACTION_UP:
                        Log.v(TAG, "onTouch, ACTION_UP");
                        if (circleView.isVirtualButtonPressed()) {
                            circleView.setVirtualButtonPressed(false);
                            startBtn.setTextColor(txtColor);
                            chron.setTextColor(txtColor);
                            toggleFeeding();
                        }
                    default:
                        return true;
                }
            }
        });
        initToggles();

        // The chronometer is restarted from the saved base, so elapsed time stays correct; e.g. a
        // base of 100000 ms with elapsedRealtime now 160000 shows 01:00.
        if (savedBase > 0) {
            setChronoMode(true);
            chron.setBase(savedBase);
            chron.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // A 0 base is left out of the Bundle; reading it back with default 0 gives the same
        // result.
        if (savedBase != 0) {
            outState.putLong(CHRON_BASE, savedBase);
        }
        if (startTime != null) {
            outState.putLong(START_TIME, startTime.getTime());
        }
        // The current toggle state is saved, not mKindOf, so changes made during the feeding are
        // kept.
        outState.putString(BREAST, getKindOfToggles().name());
    }

    private void updateLastFeedInfo() {
        FeedingEvent lastEvent = DatabaseManager.getInstance().getLastEvent();
        // The static context is set before the event kind is turned into display text.
        FeedingEvent.setStaticContext(this);
        if (lastEvent != null) {
            // The text is the relative time since the last event's end, followed by its kind in
            // parentheses.
            String info = DateHelper.getRelativeTimeFromNow(this, lastEvent.getEndTime()) + " (" + lastEvent.getKindOf().toString() + ")";
            lastFeedInfo.setText(info);
        } else {
            // An empty text also hides lastFeedLabel in setChronoMode.
            lastFeedInfo.setText("");
        }
    }

    /**
     * While a feeding runs, the restored kind is shown. Otherwise the next kind is suggested from
     * the last stored event, or all toggles are cleared if there is none.
     */
    private void initToggles() {
        FeedingEvent.KindOf kindOf = FeedingEvent.KindOf.UNKNOWN;
        if (savedBase > 0) {
            kindOf = mKindOf;
        } else {
            FeedingEvent lastEvent = DatabaseManager.getInstance().getLastEvent();
            if (lastEvent != null) {
                FeedingEvent.KindOf lastKindOf = lastEvent.getKindOf();
                Log.i(TAG, "last breast: " + lastKindOf.name());
                kindOf = getNextBreast(lastKindOf);
            }
        }
        Log.i(TAG, "set breast: " + kindOf.name());
        setKindOfToggles(kindOf);
    }

    /**
     * Breasts alternate (LEFT gives RIGHT and RIGHT gives LEFT), while NUTRITION and BOTH_BREASTS
     * repeat; any other kind gives UNKNOWN.
     */
    private FeedingEvent.KindOf getNextBreast(FeedingEvent.KindOf lastKindOf) {
        if (lastKindOf == FeedingEvent.KindOf.LEFT_BREAST) {
            return FeedingEvent.KindOf.RIGHT_BREAST;
        } else if (lastKindOf == FeedingEvent.KindOf.RIGHT_BREAST) {
            return FeedingEvent.KindOf.LEFT_BREAST;
        } else if (lastKindOf == FeedingEvent.KindOf.NUTRITION) {
            return FeedingEvent.KindOf.NUTRITION;
        } else if (lastKindOf == FeedingEvent.KindOf.BOTH_BREASTS) {
            return FeedingEvent.KindOf.BOTH_BREASTS;
        }
        return FeedingEvent.KindOf.UNKNOWN;
    }

    /**
     * Every branch sets all three toggles, so no earlier state is left behind; UNKNOWN and any
     * other value clear them all.
     */
    private void setKindOfToggles(FeedingEvent.KindOf kindOf) {
        if (kindOf == FeedingEvent.KindOf.RIGHT_BREAST) {
            leftBtn.setChecked(false);
            rightBtn.setChecked(true);
            bottleBtn.setChecked(false);
        } else if (kindOf == FeedingEvent.KindOf.LEFT_BREAST) {
            leftBtn.setChecked(true);
            rightBtn.setChecked(false);
            bottleBtn.setChecked(false);
        } else if (kindOf == FeedingEvent.KindOf.NUTRITION) {
            leftBtn.setChecked(false);
            rightBtn.setChecked(false);
            bottleBtn.setChecked(true);
        } else if (kindOf == FeedingEvent.KindOf.BOTH_BREASTS) {
            leftBtn.setChecked(true);
            rightBtn.setChecked(true);
            bottleBtn.setChecked(false);
        } else {
            leftBtn.setChecked(false);
            rightBtn.setChecked(false);
            bottleBtn.setChecked(false);
        }
        // The circle is kept in step with the toggles.
        circleView.setKindOf(kindOf);
    }

    private void readFromSharedPref(SharedPreferences sharedPref) {
        Log.v(TAG, "readFromSharedPref: before: " + savedBase + "/" + startTime + "/" + mKindOf.name());
        savedBase = sharedPref.getLong(CHRON_BASE, 0);
        // A missing START_TIME yields the current startTime's millis, or 0 when it is null. A 0
        // value is treated below as "no start".
        startTime = new Date(sharedPref.getLong(START_TIME, (startTime == null) ? 0 : startTime.getTime()));
        mKindOf = FeedingEvent.KindOf.getEnumByName(sharedPref.getString(BREAST, mKindOf.name()));

        // A nonzero END_TIME means a finished feeding is waiting to be stored from the saved start
        // time and kind.
        long endTime = sharedPref.getLong(END_TIME, 0);
        if (endTime != 0) {
            if (startTime != null && startTime.getTime() != 0) {
                FeedingEvent event = new FeedingEvent(this, "BabyName", startTime, new Date(endTime), mKindOf, 0, "");
                int res = DatabaseManager.getInstance().addFeedingEvent(event);
                Log.d(TAG, res + " new event added");
            }

            // END_TIME is removed even when no event was added, so the next read (for example in
            // onResume) cannot store the same feeding twice.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(END_TIME);
            editor.apply();
        }
        Log.d(TAG, "readFromSharedPref: after: " + savedBase + "/" + startTime + "/" + mKindOf.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Preferences are read on every resume, so the values written in onPause replace those
        // restored from the Bundle in onCreate.
        readFromSharedPref(mPrefs);
        if (savedBase > 0) {
            setChronoMode(true);
            chron.setBase(savedBase);
            chron.start();
        } else {
            setChronoMode(false);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // All of the app's notifications are cancelled while the screen is visible, including one
        // TimerService may have shown.
        notificationManager.cancelAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Only the display stops; savedBase is kept and written below, so elapsed time is worked
        // out again on resume.
        chron.stop();
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(CHRON_BASE, savedBase);
        // A null start is stored as 0, which readFromSharedPref treats as having no start.
        editor.putLong(START_TIME, (startTime == null) ? 0 : startTime.getTime());
        editor.putString(BREAST, getKindOfToggles().name());
        editor.apply();

        // TimerService is only started while a feeding is running.
        if (savedBase != 0) {
            Intent service = new Intent(getApplicationContext(), TimerService.class);
            service.setAction(TimerService.SHOW_NOTIFICATION);
            startService(service);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item has no id, so onOptionsItemSelected recognizes it by comparing titles.
        MenuItem item = menu.add(getString(R.string.menu_theme));
        item.setIcon(ThemeManager.getInstance().lightOrDark(R.drawable.ic_brightness_4_black_24dp, R.drawable.ic_brightness_high_white_24dp));
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle() != null && item.getTitle().equals(getString(R.string.menu_theme))) {
            // The activity is recreated to apply the new theme; onPause runs during finish and
            // saves the running feeding.
            setTheme(ThemeManager.getInstance().setNextTheme());
            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keep the feeding kind toggles consistent: bottle excludes the breasts
     * and at least one option stays selected.
     * @param view the clicked toggle button */
    public void onToggleClicked(View view) {

        ToggleButton tgButton = (ToggleButton)view;
        // The toggle has already changed when this runs, so isChecked is the new state. For
        // example, with left on and right off, tapping left gives left off, and the code turns it
        // back on.
        boolean on = tgButton.isChecked(); // Current state of the toggle button is on?

        switch(view.getId()) {
            case R.id.LeftBtn:
                if (on) { // If we turned left breast on, we also turn off bottle...
                    ToggleButton b = (ToggleButton) findViewById(R.id.BottleBtn);
                    b.setChecked(false);
                }
                else { // If we turned left breast off,
                    ToggleButton b = (ToggleButton) findViewById(R.id.RightBtn);
                    if(!b.isChecked()) // but the right was also off
                        tgButton.setChecked(true); // we must again turn on left. Don't allow both to be off.
                }
                break;
            case R.id.RightBtn:
                if (on) { // If we turned right breast on, we also turn off bottle...
                    ToggleButton b = (ToggleButton) findViewById(R.id.BottleBtn);
                    b.setChecked(false);
                }
                // If we're turning right breast off, but the left didn't happen to be on:
                else {
                    ToggleButton b = (ToggleButton) findViewById(R.id.LeftBtn);
                    if (!b.isChecked()) // Can't allow both to be off.
                        tgButton.setChecked(true); // Must again turn on right.
                }
                break;
            case R.id.BottleBtn: {
                // Bottle turns both breasts off, and tapping it while checked re-checks it. So
                // only a breast tap can clear the bottle.
                if (on) { // If we're turning the bottle ON,
                    ToggleButton b = (ToggleButton) findViewById(R.id.RightBtn);
                    b.setChecked(false); // we also turn off right breast...
                    b = (ToggleButton) findViewById(R.id.LeftBtn);
                    b.setChecked(false); // we also turn off left breast...
                } else{ // Otherwise, we're turning it off
                    tgButton.setChecked(true); // Must again turn on bottle. Can't be all off.
                }
            }
        }

        // The circle shows the kind that results from the corrected toggles.
        circleView.setKindOf(getKindOfToggles());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.HistBtn:
                startActivity(new Intent(this, HistoryActivity.class));
                break;
            case R.id.StatsBtn:
                startActivity(new Intent(this, StatsActivity.class));
                break;
        }
    }

    private void setChronoMode(boolean enabled) {
        // The two visibilities are always opposite: the timer view shows the chronometer, and the
        // idle view shows last-feed info and the start label.
        int lastFeedVisibility = (enabled) ? View.INVISIBLE : View.VISIBLE;
        int chronoVisibility = (enabled) ? View.VISIBLE : View.INVISIBLE;

        // The last-feed text is refreshed before the label visibility is chosen from it.
        if (lastFeedVisibility == View.VISIBLE) {
            updateLastFeedInfo();
        }
        lastFeedInfo.setVisibility(lastFeedVisibility);
        lastFeedLabel.setVisibility((lastFeedInfo.getText().equals("")) ? View.INVISIBLE : lastFeedVisibility);
        startBtn.setVisibility(lastFeedVisibility);
        chron.setVisibility(chronoVisibility);
        circleView.setColorMode(enabled);
    }

    private void toggleFeeding() {
        // A positive savedBase is the only sign that a feeding is in progress.
        if (savedBase > 0) {
            stopFeeding();
        } else {
            startFeeding();
        }
    }

    private void startFeeding() {
        Log.d(TAG, "startFeeding");
        startTime = new Date();
        // The chronometer counts from this base. savedBase also marks the running state checked by
        // toggleFeeding, onPause and onSaveInstanceState.
        savedBase = SystemClock.elapsedRealtime();
        chron.setBase(savedBase);
        setChronoMode(true);
        chron.start();
    }

    /**
     * Store the finished feeding event to DB and open its details.
     */
    private void stopFeeding() {
        Log.d(TAG, "stopFeeding");
        chron.stop();
        // savedBase is cleared before initToggles, so initToggles reads the last stored event
        // instead of mKindOf.
        savedBase = 0;
        Date endTime = new Date();
        // The kind comes from the toggles at stop time, not at start.
        FeedingEvent.KindOf kindOf = getKindOfToggles();
        FeedingEvent event = new FeedingEvent(this, "BabyName", startTime, endTime, kindOf, 0, "");
        DatabaseManager.getInstance().addFeedingEvent(event);

        circleView.setColorMode(false);
        initToggles();

        // The event id is a Date, and its millis are passed as "eventId".
        startActivityForResult(new Intent(this, EventDetailsActivity.class)
                .putExtra("eventId", event.getId().getTime()), HistoryActivity.SET_EVENT_DETAILS);
    }

    /**
     * Check selected buttons and return corresponding kind of
     *
     * @return the named position of the selected option.
     */
    private FeedingEvent.KindOf getKindOfToggles() {
        // Bottle takes priority over the breasts; two breasts give BOTH_BREASTS, and no selection
        // gives UNKNOWN.
        FeedingEvent.KindOf kindOf = FeedingEvent.KindOf.UNKNOWN;
        if (bottleBtn.isChecked()) {
            kindOf = FeedingEvent.KindOf.NUTRITION;
        } else {
            if (leftBtn.isChecked() && rightBtn.isChecked()) {
                kindOf = FeedingEvent.KindOf.BOTH_BREASTS;
            } else if (leftBtn.isChecked()) {
                kindOf = FeedingEvent.KindOf.LEFT_BREAST;
            } else if (rightBtn.isChecked()) {
                kindOf = FeedingEvent.KindOf.RIGHT_BREAST;
            }
        }

        return kindOf;
    }
}
