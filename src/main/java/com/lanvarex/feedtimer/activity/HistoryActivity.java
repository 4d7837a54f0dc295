/*
 * Shows every feeding event in an expandable list with one group per day, and lets the user add,
 * edit, delete, import and export events. A LoadHistoryTask reads all events in the background and
 * groups them by start of day; its onPostExecute installs the adapter and a click listener. That
 * listener remembers which child was opened in EventDetailsActivity, so that onActivityResult can
 * update, move or remove that entry in place without reloading everything. Import and export run
 * through the shared ImportExport instance: a running task is resumed on recreation, a storage
 * permission grant retries the action, and refreshListView reloads the list.
 */
package com.lanvarex.feedtimer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.db.DatabaseManager;
import com.lanvarex.feedtimer.db.ImportExport;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.util.FeedingEventComparator;
import com.lanvarex.feedtimer.util.ThemeManager;
import com.lanvarex.util.DateHelper;
import com.lanvarex.view.GeneralProgressDialog;
import com.lanvarex.widget.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import trikita.log.Log;

/**
 * Activity showing the feeding history grouped by day
 */
public class HistoryActivity extends GeneralActivity {
	/**
	 * Activity request codes; they sit in a separate number space from the permission codes below,
	 * so the shared value 1 causes no clash.
	 */
	static final int SET_EVENT_DETAILS = 1;
	static final int NEW_EVENT = 2;
	/**
	 * Permission request codes, matched in onRequestPermissionsResult to retry the import or
	 * export once access is granted.
	 */
	public static final int PERMISSION_REQUEST_WRITE_EXT_STORAGE = 1;
	public static final int PERMISSION_REQUEST_READ_EXT_STORAGE = 2;

	private LoadProgressDialog progressDialog;
	private LoadHistoryTask historyLoader;
	private ExpandableListView resultsLV;
	private Activity context;
	/**
	 * The group and child positions of the event opened for editing; -1 means none, and
	 * onActivityResult resets both to -1 after handling each result.
	 */
	private int mGroupPosition = -1;
	private int mClickedChildPosition = -1;
	/**
	 * The adapter's own object for the opened event, so edits applied to it show up directly in
	 * the list.
	 */
	private FeedingEvent mClickedEvent;

	@Override
	public void onCreate(Bundle savedInstance) {
		Log.i(TAG, "onCreate");
		// Indeterminate progress bar on the action bar; must precede setContentView
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Must be set before super.onCreate, because GeneralActivity.onCreate inflates the layout
		// and toolbar from this value.
		super.setLayout(R.layout.history);
		super.onCreate(savedInstance);

		resultsLV = findViewById(R.id.resultsLV);
		context = this;

        FeedingEvent.setStaticContext(this);

        // If there is any running task to import/export, it continues
        if (ImportExport.getInstance().getStatus() == AsyncTask.Status.RUNNING) {
            ImportExport.getInstance().continueTask(this);
        } else {
            historyLoader = new LoadHistoryTask();
            historyLoader.execute();
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "Back button pressed");
			ImportExport.getInstance().cancelTask();
			super.onPause();
		}

		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items are later matched by title text, not by id, so these titles must stay
		// different from each other.
		MenuItem item = menu.add(R.string.menu_add);
		item.setIcon(ThemeManager.getInstance()
                .lightOrDark(R.drawable.ic_add_black_24dp, R.drawable.ic_add_white_24dp));
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);

		SubMenu importExportMenu = menu.addSubMenu(R.string.menu_import_export);
		importExportMenu.add(R.string.menu_item_import);
		importExportMenu.add(R.string.menu_item_export);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getTitle() != null) {
			if (item.getTitle().equals(getString(R.string.menu_add))) {
				// New events get eventId 0, while existing ones are opened with their start time
				// in milliseconds, which acts as the event's id.
				startActivityForResult(new Intent(this, EventDetailsActivity.class)
                        .putExtra("eventId", 0L), NEW_EVENT);
				return true;

				// Importing/Exporting
			} else if (item.getTitle().equals(getString(R.string.menu_item_import))) {
				ImportExport.getInstance().importEvents(this);
				return true;

			} else if (item.getTitle().equals(getString(R.string.menu_item_export))) {
				ImportExport.getInstance().exportEvents(this);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the list when EventDetailsActivity returns.
	 *
	 * @param requestCode
	 *            The integer request code originally supplied to
	 *            startActivityForResult(), allowing you to identify who this
	 *            result came from.
	 * @param resultCode
	 *            The integer result code returned by the child activity through
	 *            its setResult()
	 * @param intent
	 *            An Intent object that can return result data to the caller.
	 *            Here it carries the event data from EventDetailsActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Log.i(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
		// Group and child index of the row to select afterwards; both stay -1 when nothing was
		// added or moved, and then no row is selected.
		int[] selectedChild = { -1, -1 };
		ExpandableListAdapter expandableListAdapter = ((ExpandableListAdapter) resultsLV
                .getExpandableListAdapter());

		if (intent != null) {
            Bundle metaInfo = intent.getExtras();
            if (requestCode == SET_EVENT_DETAILS && resultCode == Activity.RESULT_OK) {
                if (mGroupPosition >= 0 && mClickedChildPosition >= 0) {
                    if (mClickedEvent != null) {
                        Log.d(TAG, " before: " + mClickedEvent.toString());

                        // Bundle.getLong and getInt return 0 when a key is absent, so a missing
                        // extra becomes epoch time or amount 0.
                        mClickedEvent.setEndTime(new Date(metaInfo.getLong("endTime")));

                        mClickedEvent.setKindOf(FeedingEvent.KindOf.getEnum(metaInfo.getString("kindOf")));

                        mClickedEvent.setAmount(metaInfo.getInt("amount"));
                        mClickedEvent.setNote(metaInfo.getString("notes"));

                        // If startTime is changed, we have to move Child into another Group
                        if (mClickedEvent.getStartTime().getTime() != metaInfo.getLong("startTime")) {
                            expandableListAdapter.removeChild(mGroupPosition, mClickedChildPosition);

                            mClickedEvent.setStartTime(new Date(metaInfo.getLong("startTime")));

                            selectedChild = expandableListAdapter.addChild(mClickedEvent);
                        }

                        Log.d(TAG, "  after: " + mClickedEvent.toString());

                        expandableListAdapter.notifyDataSetChanged();

                        // Selects the moved item
                        if (selectedChild[0] != -1) {
                            resultsLV.setSelectedChild(selectedChild[0], selectedChild[1], true);
                        }
                    }
                } else {
                    Log.i(TAG, " UNEXPECTED: mGroupPos=" + mGroupPosition + ", mChildPos=" + mClickedChildPosition);
                }

            } else if (requestCode == NEW_EVENT) {
                // Only the start time comes back for a new event, so the complete event is read
                // from the database using that time.
                long startTime = metaInfo.getLong("startTime");

                FeedingEvent fe = DatabaseManager.getInstance().getFeedingEvent(new Date(startTime));
                selectedChild = expandableListAdapter.addChild(fe);

                Log.d(TAG, " new: " + fe.toString());
                // Selects the newly added item
                if (selectedChild[0] != -1) {
                    resultsLV.setSelectedChild(selectedChild[0], selectedChild[1], true);
                }
                expandableListAdapter.notifyDataSetChanged();

            } else {
                throw new IllegalArgumentException("Invalid requestCode: " + requestCode);
            }
        }

        // RESULT_FIRST_USER: the event was deleted
        if (requestCode == SET_EVENT_DETAILS && resultCode == Activity.RESULT_FIRST_USER) {
            if (mGroupPosition >= 0 && mClickedChildPosition >= 0) {
                expandableListAdapter.removeChild(mGroupPosition, mClickedChildPosition);
                Log.d(TAG, " removed: " + mClickedEvent.toString());
                expandableListAdapter.notifyDataSetChanged();
            }
        }

        // The click state is cleared after each result, so a later result cannot act on a stale
        // position.
        mGroupPosition = -1;
        mClickedChildPosition = -1;
        mClickedEvent = null;
	}

	/**
	 * Converts an absolute list position into a child of the ListView, which holds only the
	 * visible rows. For example, with first visible row 10 and 5 children, rows 10 to 14 map to
	 * children 0 to 4, so position 12 gives child 2 and position 15 gives null.
	 */
	private View getViewByPosition(int pos, ExpandableListView view) {
		final int firstVisiblePosition = view.getFirstVisiblePosition();
		final int lastVisiblePosition = view.getChildCount() + firstVisiblePosition - 1;

		Log.d(TAG, "getViewByPosition(" + pos + "), visible: " + firstVisiblePosition
                + " - " + lastVisiblePosition);
		if (pos >= firstVisiblePosition && pos <= lastVisiblePosition) {
			return view.getChildAt(pos - firstVisiblePosition);
		} else {
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy() HistoryActivity...");
		// Dismissing the dialog before the window is torn down avoids leaving it attached to a
		// destroyed activity.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		if(historyLoader != null) {
			// cancel(false) does not interrupt the thread; the loop in doInBackground ends at its
			// next isCancelled check.
			historyLoader.cancel(false);
		}
		ImportExport.getInstance().detachActivity();
		super.onDestroy();
	}

	/**
	 * Invalidates the current adapter, then reloads and regroups all events from the database with
	 * a fresh LoadHistoryTask.
	 */
	public void refreshListView() {
		ExpandableListAdapter expandableListAdapter = ((ExpandableListAdapter) resultsLV
                .getExpandableListAdapter());
		if(expandableListAdapter != null) {
            expandableListAdapter.notifyDataSetInvalidated();
        }
		historyLoader = new LoadHistoryTask();
		historyLoader.execute();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXT_STORAGE: {
                // An empty grantResults array, which occurs when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Write Permission granted");
                    ImportExport.getInstance().exportEvents(this);
                } else {
                    Log.d(TAG, "Write Permission denied");
                }
                return;
            }
            case PERMISSION_REQUEST_READ_EXT_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Read Permission granted");
                    ImportExport.getInstance().importEvents(this);
                } else {
                    Log.d(TAG, "Read Permission denied");
                }
                return;
            }
        }
    }

    /** <code>AsyncTask</code> for loading Events */
	class LoadHistoryTask extends AsyncTask<Void, Integer, Map<Date, List<FeedingEvent>>> {
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute");

			// Created here on the UI thread; doInBackground, onProgressUpdate and onPostExecute
			// all use this field.
			progressDialog = new LoadProgressDialog(context);
			progressDialog.setTitle(context.getString(R.string.processing));
			progressDialog.setMessage(context.getString(R.string.please_wait));
			progressDialog.show();
		}

		@Override
		protected Map<Date, List<FeedingEvent>> doInBackground(Void... params) {

			List<FeedingEvent> allEventsList = DatabaseManager.getInstance().getAllFeedingEvents();
			// Grouping only compares each event with the previous group, so events of the same day
			// must be adjacent after this sort.
			Collections.sort(allEventsList, new FeedingEventComparator());

			int size = allEventsList.size();

			// The maximum equals the number of events, which matches the count sent through
			// publishProgress.
			progressDialog.setMax(size);

			// LinkedHashMap keeps groups in the order they were inserted, so onPostExecute gets
			// the days in sorted order.
			Map<Date, List<FeedingEvent>> groups = new LinkedHashMap<>();
			Date groupStart = null;
			List<FeedingEvent> children = new ArrayList<>();
			int i = 0;
			for (FeedingEvent child : allEventsList) {
				Date group = DateHelper.startOfDay(child.getStartTime());

				if (groupStart == null) groupStart = group;

				// Trace with days A, A, B: the first two events go into A's list, the third closes
				// A into the map and starts a new list, and B is added after the loop.
				if (!groupStart.equals(group)) {
					groups.put(groupStart, children);
					children = new ArrayList<>();
					groupStart = group;
				}

				children.add(child);

				publishProgress(++i);
				// On cancel the loop stops early, and the events collected so far are still
				// grouped and returned.
				if (this.isCancelled()) break;
			}
			// An empty event list adds nothing here, so the result is an empty map and groupStart
			// stays null without being used.
			if (children.size() > 0) {
				groups.put(groupStart, children);
			}
			return groups;
		}

        @Override
        protected void onPostExecute(Map<Date, List<FeedingEvent>> result) {
            Log.d(TAG, "onPostExecute");

            List<Date> groups = new ArrayList<>(result.keySet());

            final ExpandableListAdapter adapter = new ExpandableListAdapter(context, groups, result);
            resultsLV.setAdapter(adapter);
            if (groups.size() > 0) {
                // Expands the last day and scrolls to the last visible row, which brings the
                // newest group into view.
                resultsLV.expandGroup(result.keySet().size()-1);
                resultsLV.setSelection(resultsLV.getCount() - 1);
            }

            resultsLV.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                            int childPosition, long id) {
                    // Stored so that onActivityResult can update or remove this exact row when
                    // EventDetailsActivity returns.
                    mGroupPosition = groupPosition;
                    mClickedChildPosition = childPosition;

                    FeedingEvent fe = (FeedingEvent) adapter.getChild(groupPosition, childPosition);
                    mClickedEvent = fe;

                    // The start time in milliseconds is sent as the event id.
                    startActivityForResult(new Intent(context,
                            EventDetailsActivity.class)
                            .putExtra("eventId", fe.getStartTime().getTime()),
                            SET_EVENT_DETAILS);

                    return true;
                }
            });

            Log.d(TAG, "HistoryFragment::LoadHistoryTask::onPostExecute getCount="
                    + resultsLV.getCount());
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            // Receives the running count from publishProgress, from 1 up to the maximum set in
            // doInBackground.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "Finishing LoadHistoryTask...");
            super.onCancelled();
        }
    };

	/** Progress dialog shown while the history is loading */
	class LoadProgressDialog extends GeneralProgressDialog {

		public LoadProgressDialog(Activity context) {
			super(context);
		}

		@Override
		public void onBackPressed() {
			Log.d(TAG, "Finishing LoadProgressDialog...");
			// Pressing back while the history is loading closes the whole activity, not just the
			// dialog.
			context.finish();
			super.onStop();
		}
	}
}
