/*
 * Background task that writes every stored feeding event to a new text file in external storage
 * and reports the outcome as a toast. doInBackground builds the whole file in memory, a header
 * line then one CSV line per event, publishes progress after each event and writes everything at
 * once. result[0] stays empty until a failure or cancel message is set, which is how success is
 * detected; cleanupTask then refreshes the history list.
 */
package com.lanvarex.feedtimer.db;

import android.content.Context;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.activity.HistoryActivity;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.util.DateHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import trikita.log.Log;

public class ExportTask extends IETaskBase {

	@Override
	protected String getTitle(Context ctx) {
		return ctx.getString(R.string.export_events);
	}

	@Override
	protected String[] doInBackground(Void... params) {
		String[] result = { "" };
		if (!ImportExport.getInstance().isExternalStorageWritable()) {
			result = new String[] { getContext().getString(R.string.sd_card_not_mounted) };
		} else {
			// The name carries the current timestamp; an existing file of the same name is
			// replaced.
			String fn = "exp_" + DateHelper.getCurrentTimeStamp() + ".txt";
			Log.d(TAG, "export file name:" + fn);
			File f = ImportExport.getInstance().getStorageDir(getContext().getString(R.string.app_name_orig));

			File outFile = new File(f, fn);

			try {
				if (outFile.exists()) {
					outFile.delete();
				}

				outFile.createNewFile();
				setMsg(getContext().getString(R.string.create_file) + "\n" + outFile.getPath());

				FileWriter out = new FileWriter(outFile);
				String outbuf = "# FEED, Baby name, Begin time, End time, Left/Right/Bottle, Amount, Notes";
				int cnt = 0;

				List<FeedingEvent> all = DatabaseManager.getInstance().getAllFeedingEvents();
				// The progress maximum is the event count, so cnt runs from 1 up to it.
				setMaxValue(all.size());
				for (FeedingEvent fe : all) {
					outbuf += "\n" + fe.toCsvString();
					Log.v(TAG, "EXPORT FE: " + fe.getId().toString() + " // " + fe.getId().getTime());
					publishProgress(++cnt);
					// On cancel the loop stops after the current event, but the lines gathered so
					// far are still written and the cancel message is kept.
					if (isCancelled()) {
						result = new String[] { getContext().getString(R.string.export_cancelled) };
						break;
					}
				}
				try {
					out.write(outbuf);
					out.flush();
				} finally {
					out.close();
				}
				if (result[0].length() == 0) {
					result = new String[] { getContext().getString(R.string.successful_export_to) + " " + outFile.getName() };
				}
			} catch (IOException e) {
				// Covers file creation and write errors; this message replaces any cancel message.
				result = new String[] { getContext().getString(R.string.export_failed) + e.getLocalizedMessage() };
				e.printStackTrace();
			}
		}
		Log.i(TAG, result[0]);
		return result;
	}

	@Override
	protected void cleanupTask(String[] result) {
		if (getContext() != null) {
			getContext().setProgressBarIndeterminateVisibility(false);
			((HistoryActivity) getContext()).refreshListView();
		}
		showResult(result);
	}
}
