/*
 * Holds the app-wide theme choice as an index into a small table of style resources, with a
 * parallel table saying which entry is dark. One lazily created shared instance is used: callers
 * cycle or set the index, then read the style id or pick between a light and a dark value. When
 * the app is started from the launcher between 22:00 and 04:59 and the light entry is selected, it
 * moves to the dark entry.
 */
package com.lanvarex.feedtimer.util;

import android.content.Intent;

import com.lanvarex.feedtimer.R;
import com.lanvarex.util.DateHelper;

import java.util.Date;

import trikita.log.Log;

public class ThemeManager {
    protected final String TAG = getClass().getSimpleName();
    private static ThemeManager instance = null;

    /**
     * Parallel to darks: index i of each array describes the same theme, so both arrays must keep
     * the same length.
     */
    private final int [] themes = { R.style.AppThemeLight, R.style.AppThemeDark };
    private final boolean [] darks = { false, true };
    private int selected = 0;

    public static ThemeManager getInstance() {
        if (instance == null)
            instance = new ThemeManager();

        return instance;
    }

    private ThemeManager() {}

    /**
     * Wraps around: with two themes, 0 goes to 1 and 1 goes back to 0.
     */
    public int setNextTheme() {
        selected++;

        if (selected >= themes.length)
            selected = 0;

        return getTheme();
    }

    public int getTheme() {
        return themes[selected];
    }

    public boolean isDarkThemeSelected() {
        return darks[selected];
    }

    public int lightOrDark(int light, int dark) {
        return (darks[selected] ? dark : light);
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Out-of-range indices such as 5 or -1 fall back to 0, the light entry.
     */
    public void setSelected(int index) {
        selected = index;

        if ((selected < 0) || (selected >= themes.length))
            selected = 0;
    }

    public void initTheme(Intent intent) {

        // initiated through the launcher
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN) &&
            intent.getCategories() != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
           ) {

            // extractTime gives milliseconds since local midnight, so 23:15 becomes 83,700,000 ms
            // and the first element of the split is hour 23.
            long hour = DateHelper.splitUpTimestamp(DateHelper.extractTime(new Date()))[0];
            Log.d(TAG, "hour: " + hour);

            // Acts only while light is selected; with two entries, setNextTheme moves index 0 to
            // 1, the dark style.
            if (((hour >= 22) || (hour < 5)) && !isDarkThemeSelected()) {
                setNextTheme();
            }

        }
    }
}
