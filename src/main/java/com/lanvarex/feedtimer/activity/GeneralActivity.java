/*
 * Base activity that applies the selected theme before the framework builds any views, inflates an
 * optional layout whose toolbar becomes an up-enabled action bar without a title, and then
 * initializes DatabaseManager and the static context of FeedingEvent. The theme choice goes into
 * the saved-state bundle and is read back when the activity is recreated. A subclass must call
 * setLayout before super.onCreate, because onCreate reads the layout id only once. The up button
 * brings MainActivity back to the front.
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

public abstract class GeneralActivity extends AppCompatActivity {
	final String TAG = getClass().getSimpleName();

	/**
	 * -1 means no layout was set, so onCreate skips setContentView and the toolbar, and the
	 * subclass must supply its own content view.
	 */
	private int layout = -1;

    public void setLayout(int layoutId) {
        this.layout = layoutId;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        String categoriesString = getIntent().getCategories() != null
                ? getIntent().getCategories().toString() : "";
        Log.d(TAG, "CREATE action: " + getIntent().getAction()
                + ", categories: " + categoriesString);

        // A restored selection takes priority over the launching intent, so after a rotation the
        // activity keeps its current theme; a missing key falls back to 0.
        if(savedInstanceState != null) {
            int selectedTheme = savedInstanceState.getInt("theme", 0);
            ThemeManager.getInstance().setSelected(selectedTheme);
        } else {
            ThemeManager.getInstance().initTheme(getIntent());
            Log.d(TAG, "CREATE Init Theme: " + ThemeManager.getInstance().getSelected());
		}
        // setTheme has to run before super.onCreate and setContentView, otherwise the views are
        // inflated with the previous theme.
        setTheme(ThemeManager.getInstance().getTheme());

		super.onCreate(savedInstanceState);

        // The layout must contain a view with id toolbar; it is installed as the action bar with
        // the title hidden and the up arrow shown.
        if(layout != -1) {
			setContentView(layout);
			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
		}

		// Both initializers run at the end of onCreate, so the database and FeedingEvent are ready
		// for subclass code that follows super.onCreate.
		DatabaseManager.init(GeneralActivity.this);
		FeedingEvent.setStaticContext(getApplicationContext());

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as "theme" when the activity is recreated.
		outState.putInt("theme", ThemeManager.getInstance().getSelected());
        Log.d(TAG, "SAVE Theme: " + ThemeManager.getInstance().getSelected());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Go back to main activity
				Intent intent = new Intent(GeneralActivity.this, MainActivity.class);
				// CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity in the task
				// and finishes the activities above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				return true;
		}
		// Other items go on to the hosted fragments.
		return super.onOptionsItemSelected(item);
	}
}
