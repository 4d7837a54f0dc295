/*
 * Base class for import and export AsyncTasks that keeps a progress dialog alive across activity
 * changes. The activity is re-read from the ImportExport singleton on each use, so a null activity
 * just skips UI work. The background thread records the maximum and the message through
 * setMaxValue and setMsg, which post dialog updates to the UI thread. onProgressUpdate either
 * advances the dialog or rebuilds it from the stored title, message and maximum. Completion and
 * cancellation both dismiss the dialog and pass the result array to the subclass's cleanupTask.
 */
package com.lanvarex.feedtimer.db;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.lanvarex.feedtimer.R;

import java.io.File;

import trikita.log.Log;

abstract class IETaskBase extends AsyncTask<Void, Integer, String[]> {
	protected File mImportFile;
	/**
	 * Uses the runtime class, so logs carry the subclass name.
	 */
	final String TAG = getClass().getSimpleName();
	private int mMaxValue;
	protected String mMsg;
	protected ImportExport.IEProgressDialog mProgressDialog;

	/**
	 * Callable from doInBackground: the value is stored first so a rebuilt dialog can reuse it,
	 * and the dialog is only touched on the UI thread.
	 */
	protected void setMaxValue(final int maxValue) {
		mMaxValue = maxValue;
		if (getContext() != null && (null != mProgressDialog)) {
			getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setMax(mMaxValue);
				}
			});
		}
	}

	public int getMaxValue() {
		return mMaxValue;
	}

	public String getMsg() {
		return mMsg;
	}

	protected void setMsg(final String msg) {
		mMsg = msg;
		if (getContext() != null && (null != mProgressDialog)) {
			getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setMessage(mMsg);
				}
			});
		}
		Log.v(TAG, "MSG: " + msg);
	}

	public ImportExport.IEProgressDialog getProgressDialog() {
		return mProgressDialog;
	}

	abstract protected String getTitle(Context ctx);

	/**
	 * Asks ImportExport each time, so it follows whichever activity is current and may return
	 * null.
	 */
	protected Activity getContext() {
		return ImportExport.getInstance().getContext();
	}

	/**
	 * Posts to the UI thread, so it can be called from doInBackground; does nothing without an
	 * activity.
	 */
	public void showToast(final String toast) {
		Activity ctx = getContext();
		if (ctx != null) {
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), toast, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		Activity ctx = getContext();
		if (ctx != null) {
			ctx.setProgressBarIndeterminateVisibility(true);

			mProgressDialog = ImportExport.getInstance().new IEProgressDialog(ctx);
			mProgressDialog.setTitle(getTitle(ctx));
			// Defaults in effect until the task calls setMaxValue or setMsg.
			mMaxValue = 100;
			mMsg = ctx.getString(R.string.please_wait);
			mProgressDialog.setMessage(mMsg);

			mProgressDialog.show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		int progress = values[0];
		Activity currentContext = getContext();

		if (null != currentContext) {
			if ((null != mProgressDialog) && (mProgressDialog.isShowing())) {
				Log.d(TAG, "onProgressUpdate: " + progress);
				mProgressDialog.setProgress(progress);
			} else {
				// the dialog got lost (e.g. activity recreated), show a new one
				Log.d(TAG, "onProgressUpdate: create new Dialog");
				// The new dialog gets the stored title, message and maximum but shows progress
				// only from the next update, since this one's value is not set.
				mProgressDialog = ImportExport.getInstance().new IEProgressDialog(currentContext);
				mProgressDialog.setTitle(getTitle(currentContext));
				mProgressDialog.setMessage(getMsg());
				mProgressDialog.setMax(getMaxValue());
				mProgressDialog.show();
			}
		} else if (mProgressDialog != null) {
			Log.d(TAG, "onProgressUpdate: dismiss Dialog");
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

	}

	@Override
	protected void onCancelled(String[] result) {
		Log.d(TAG, "onCancelled " + TAG + "...");
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		cleanupTask(result);

		// onCancelled(Result) exists only from Honeycomb, so the superclass is called only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.onCancelled(result);
		}
	}

	@Override
	protected void onPostExecute(String[] result) {
		Log.d(TAG, "onPostExecute");

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		cleanupTask(result);
	}

	protected abstract String[] doInBackground(Void... params);

	protected abstract void cleanupTask(String[] result);

	/**
	 * One long toast per message, shown on the UI thread when called from onPostExecute or
	 * onCancelled.
	 */
	protected void showResult(String[] result) {
		if (getContext() != null) {
			for (String string : result) {
				Toast.makeText(getContext(), string, Toast.LENGTH_LONG).show();
			}
		}

	}
}
