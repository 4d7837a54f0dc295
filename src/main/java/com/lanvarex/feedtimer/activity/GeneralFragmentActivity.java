/*
 * Base for fragment-hosting activities that applies the current theme, inflates the layout given
 * to setLayout and makes its toolbar an up-enabled action bar, then initializes DatabaseManager
 * and FeedingEvent's static context. Unlike GeneralActivity, it never reads the theme from the
 * launching intent: a fresh start uses whatever ThemeManager already holds, and only a recreated
 * activity restores the selection from its bundle. The toolbar is kept so that fragments can reach
 * it through getToolbar.
 */
package com.lanvarex.feedtimer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.db.DatabaseManager;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.util.ThemeManager;

import trikita.log.Log;

public abstract class GeneralFragmentActivity extends AppCompatActivity {

	final String TAG = getClass().getSimpleName();
	/**
	 * Stays null when no layout was set, or until onCreate has inflated one.
	 */
	private Toolbar toolbar;
	/**
	 * -1 means onCreate sets no content view and no toolbar; setLayout must be called before
	 * super.onCreate.
	 */
	private int layout = -1;

	public Toolbar getToolbar() { return toolbar; }
    public void setLayout(int layoutId) {
        this.layout = layoutId;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			int selectedTheme = savedInstanceState.getInt("theme", 0);
			ThemeManager.getInstance().setSelected(selectedTheme);
		}
        // Called before super.onCreate so that inflated views use the selected theme.
        setTheme(ThemeManager.getInstance().getTheme());

		super.onCreate(savedInstanceState);

        if(layout != -1) {
			setContentView(layout);
			toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
		}

		DatabaseManager.init(GeneralFragmentActivity.this);
		FeedingEvent.setStaticContext(getApplicationContext());

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same "theme" key that onCreate reads back on recreation.
		outState.putInt("theme", ThemeManager.getInstance().getSelected());
		Log.d(TAG, "SAVE Theme: " + ThemeManager.getInstance().getSelected());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Go back to main activity
				Intent intent = new Intent(GeneralFragmentActivity.this, MainActivity.class);
				// These flags return to an existing MainActivity and finish the activities above
				// it, rather than starting a new instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
