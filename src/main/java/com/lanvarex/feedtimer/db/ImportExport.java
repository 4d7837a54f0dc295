/*
 * Imports and exports feeding events through text files in a folder under the public Downloads
 * directory. One shared instance holds the state, and background tasks reach it through
 * getInstance. importEvents and exportEvents take the current activity, cancel any running task
 * and check storage permission. Import then lists .txt and .csv files in a chooser, and
 * setChosenFile starts an ImportTask on the chosen file, which sends each split line back through
 * importOneLine. The activity reference mCtx and the running task are shared state: detachActivity
 * clears the activity and continueTask sets it again, so code reading getContext must expect null
 * in between.
 */
package com.lanvarex.feedtimer.db;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.j256.ormlite.dao.Dao;
import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.activity.HistoryActivity;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.fragment.FileSelectorFragment;
import com.lanvarex.view.GeneralProgressDialog;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import trikita.log.Log;

@SuppressWarnings({"TryWithIdenticalCatches", "WeakerAccess"})
public class ImportExport {
    protected final String TAG = getClass().getSimpleName();
    // Single shared instance, created on the first getInstance call.
    private static ImportExport instance;
    // One pattern with seconds serves both parsing on import and formatting on export, so exported
    // date texts read back to the same second.
    private final SimpleDateFormat format;
    // Activity used for dialogs, permission requests and string resources; null after
    // detachActivity until continueTask, importEvents or exportEvents sets it again.
    private AppCompatActivity mCtx;
    // Last started import or export task; cancelTask, getStatus and detachActivity act on it.
    private IETaskBase mImportTask;

    @SuppressLint("SimpleDateFormat")
    private ImportExport() {
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static ImportExport getInstance() {
        if (instance == null) {
            instance = new ImportExport();
        }
        return instance;
    }

    // Reads the file to its end and returns the number of lines LineNumberReader saw: "a\nb" and
    // "a\nb\n" both give 2, and an empty file gives 0. Any exception while opening or reading
    // gives -1, but a failing close still throws IOException.
    public static int countLines(File filename) throws IOException {
        LineNumberReader reader = null;
        try {
            reader = new LineNumberReader(new FileReader(filename));
            //noinspection StatementWithEmptyBody
            while ((reader.readLine()) != null) ;
            return reader.getLineNumber();
        } catch (Exception ex) {
            return -1;
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    // A ParseException becomes an IllegalArgumentException, which importOneFeedLine catches to
    // skip the line; a text without seconds fails, which is why fillDbIfEmpty appends ":00".
    public Date parseDateTime(String dtStr) {
        Date dt;
        try {
            dt = format.parse(dtStr);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("unable to parse \"" + dtStr + "\" as " + format.toPattern());
        }
        return dt;
    }

    public String formatDateTime(Date date) {
        return format.format(date);
    }

    // Quotes a text only when it contains a newline, escaping each inner quote with a backslash:
    // x"y, a newline, then z comes back wrapped in quotes as x\"y, newline, z. A text without a
    // newline is returned unchanged, even if it holds quotes or commas.
    public String escapeString(String src) {
        if (src.contains("\n")) {
            return "\"" + src.replace("\"", "\\\"") + "\"";
        }
        return src;
    }

    // Undoes escapeString only for text holding a newline: it drops one leading and one trailing
    // quote where present and turns each backslash-quote back into a quote. Without a newline the
    // text is returned as given, quotes included.
    public String unEscapeString(String src) {
        if (src.contains("\n")) {
            src = src.replaceFirst("^\"", "");
            src = src.replaceFirst("\"$", "");
            return src.replace("\\\"", "\"");
        }
        return src;
    }

    // Field 0 is the line type, fields 2 and 3 are start and end in the pattern with seconds,
    // field 4 is a KindOf name, field 5 is an integer and field 6 is the note; field 1 goes to the
    // FeedingEvent constructor after trimming. A bad date, a start after the end, a non-number in
    // field 5 (NumberFormatException is an IllegalArgumentException) or fewer than seven fields
    // yields a status with neither flag set and a count of 0.
    public Dao.CreateOrUpdateStatus importOneFeedLine(String[] stringArray) {
        Dao.CreateOrUpdateStatus status;
        try {
            Date start = parseDateTime(stringArray[2].trim());
            Date end = parseDateTime(stringArray[3].trim());
            //dump the broken event when start is after end - do we need inform the user about this case??
            if (start.after(end)) {
                throw new IllegalArgumentException("event start (" + start.toString() + ") is after end (" + end.toString() + ")");
            }
            FeedingEvent fe = new FeedingEvent(mCtx,
                    stringArray[1].trim(),
                    start,
                    end,
                    FeedingEvent.KindOf.getEnum(stringArray[4].trim()),
                    Integer.parseInt(stringArray[5].trim()),
                    stringArray[6].trim());
            Log.v(TAG, "IMPORT FE: " + fe.getId().toString() + " // " + fe.getId().getTime());
            //check if it exists
            if (DatabaseManager.getInstance().getFeedingEvent(fe.getId()) == null) {
                // No event carries this id yet, so it is inserted, and the count from
                // addFeedingEvent becomes the status's change count.
                int created = DatabaseManager.getInstance().addFeedingEvent(fe);
                Log.v(TAG, "CREATED: " + fe.toString());
                status = new Dao.CreateOrUpdateStatus(true, false, created);
            } else {
                int updated = DatabaseManager.getInstance().updateFeedingEvent(fe);
                Log.v(TAG, "UPDATED: " + fe.toString());
                status = new Dao.CreateOrUpdateStatus(false, true, updated);
            }
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
            // Failures become a status that is neither created nor updated instead of ending the
            // import, so one bad line does not stop the rest of the file.
            status = new Dao.CreateOrUpdateStatus(false, false, 0);
        } catch (IndexOutOfBoundsException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
            status = new Dao.CreateOrUpdateStatus(false, false, 0);
        }
        return status;
    }

    // Dispatches on the exact text of field 0. BABY and WEIGHT rows return null, which ImportTask
    // counts as skipped; unknown types are logged and return a status with neither flag set.
    public Dao.CreateOrUpdateStatus importOneLine(String[] line) {
        Dao.CreateOrUpdateStatus status;
        switch (line[0]) {
            case "BABY":
                status = null;
                // FIXME: baby import
                break;
            case "WEIGHT":
                status = null;
                // FIXME: weight import
                break;
            case "FEED":
                status = importOneFeedLine(line);
                break;
            default:
                Log.e(TAG, "UNKNOWN LINE TYPE: " + line[0]);
                status = new Dao.CreateOrUpdateStatus(false, false, 0);
        }
        return status;
    }

    // Passes every initData row to importOneLine, but only while no feeding events exist at all.
    // A row lacks the FEED type and the seconds of the import format, so both are added.
    public void fillDbIfEmpty() {
        if (DatabaseManager.getInstance().getAllFeedingEvents().size() == 0) {
            for (String[] initEvent : initData) {
                // The first row becomes FEED, an empty field 1, start and end with ":00" appended,
                // RIGHT_BREAST, 90 and mockup.
                importOneLine(new String[] { "FEED", initEvent[0], initEvent[1] + ":00", initEvent[2] + ":00",
                        initEvent[3], initEvent[4], initEvent[5] });
            }
        }
    }

    // Sample rows with an empty field 1, start and end to the minute, a kind, an integer and a
    // note; fillDbIfEmpty widens each one to the import layout.
    final static String initData[][] = {
            {"", "2013-05-15 16:00", "2013-05-15 16:30", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-15 18:55", "2013-05-15 19:20", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-15 20:16", "2013-05-15 21:30", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-16 03:29", "2013-05-16 03:39", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-16 07:40", "2013-05-16 08:00", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-16 10:15", "2013-05-16 10:45", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-16 13:30", "2013-05-16 13:50", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-16 16:30", "2013-05-16 16:55", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-16 19:25", "2013-05-16 19:45", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-16 21:12", "2013-05-16 22:20", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-17 04:26", "2013-05-17 04:36", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-17 09:05", "2013-05-17 09:35", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-17 12:08", "2013-05-17 12:30", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-17 15:50", "2013-05-17 16:15", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-17 18:40", "2013-05-17 19:05", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-17 20:52", "2013-05-17 21:45", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-18 05:30", "2013-05-18 05:45", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-18 09:02", "2013-05-18 09:30", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-18 13:30", "2013-05-18 14:00", "LEFT_BREAST", "80", "mockup"},
            {"", "2013-05-18 16:00", "2013-05-18 16:20", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-18 18:45", "2013-05-18 19:10", "LEFT_BREAST", "120", "mockup"},
            {"", "2013-05-18 20:45", "2013-05-18 21:45", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-19 04:15", "2013-05-19 04:45", "LEFT_BREAST", "70", "mockup"},
            {"", "2013-05-19 08:53", "2013-05-19 09:20", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-19 11:45", "2013-05-19 12:10", "LEFT_BREAST", "85", "mockup"},
            {"", "2013-05-19 14:25", "2013-05-19 14:45", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-19 17:50", "2013-05-19 18:20", "LEFT_BREAST", "120", "mockup"},
            {"", "2013-05-19 21:07", "2013-05-19 21:45", "RIGHT_BREAST", "90", "mockup"},
            {"", "2013-05-19 23:00", "2013-05-20 01:00", "RIGHT_BREAST", "90", "mockup"}
    };

    // Name of the file picked in the chooser, resolved against mPath.
    protected String mChosenFile;
    // Folder listed by selectFileFromList; setChosenFile needs it to be set first.
    protected File mPath;

    // Starts an ImportTask on the picked name inside mPath and keeps it as the current task, so
    // cancelTask and detachActivity reach it. It relies on selectFileFromList having set mPath in
    // this same instance.
    public void setChosenFile(String chosenFile) {
        mChosenFile = chosenFile;
        mImportTask = (IETaskBase)new ImportTask(getFileWithCheck(mPath, mChosenFile)).execute();
    }

    // Only a mounted state counts as writable; a read-only mount counts just for
    // isExternalStorageReadable.
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // When this returns false, a permission request has been sent and no export starts; the
    // answer arrives later in the activity, which tells the write and read requests apart by
    // their codes.
    public boolean checkWritePermission() {
        boolean haveWritePermission =
                (ContextCompat.checkSelfPermission(mCtx,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!haveWritePermission) {
            Log.d(TAG, "no write permission");
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(mCtx,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    HistoryActivity.PERMISSION_REQUEST_WRITE_EXT_STORAGE);
            return false;
        } else {
            return true;
        }
    }

    // Read-access counterpart of checkWritePermission: false means a request with the read code
    // was sent, and importEvents then does not show the chooser.
    public boolean checkReadPermission() {
        boolean haveReadPermission =
                (ContextCompat.checkSelfPermission(mCtx,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!haveReadPermission) {
            Log.d(TAG, "no read permission");
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(mCtx,
                    new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
                    HistoryActivity.PERMISSION_REQUEST_READ_EXT_STORAGE);
            return false;
        } else {
            return true;
        }
    }

    // Returns the baseDir folder inside public Downloads and creates it when missing; the
    // isDirectory check treats a folder that appeared in the meantime as success. On failure the
    // path is still returned and only logged, so callers must check exists themselves, as
    // selectFileFromList does.
    public File getStorageDir (String baseDir) {
        // Get the directory for the user's public downloads directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), baseDir);
        if (!file.exists()) {
            if (!file.mkdirs() && !file.isDirectory()) {
                Log.e(TAG, "Directory not created:" + file.getPath());
            } else {
                Log.i(TAG, "Directory created:" + file.getPath());
            }
        }
        return file;
    }

    public File getFileWithCheck(File targetDir, String filename) {
        File file = new File(targetDir, filename);
        if (!file.exists()) {
            if (!file.mkdirs() && !file.isDirectory()) {
                Log.e(TAG, "Directory not created:" + file.getPath());
            } else {
                Log.i(TAG, "Directory created:" + file.getPath());
            }
        }
        return file;
    }

    // Starts an ExportTask only when write permission is already granted; otherwise the permission
    // request stays pending and nothing is exported.
    public void exportEvents(AppCompatActivity ctx) {
        mCtx = ctx;
        cancelTask();
        if (checkWritePermission()) {
            mImportTask = (IETaskBase)new ExportTask().execute();
        }
    }

    // Shows a dialog with just an OK button on the current activity, so getContext must not be
    // null here.
    private void warnUser(String caption) {
        new AlertDialog.Builder(getContext())
                .setMessage(caption)
                .setNegativeButton(R.string.ok, null)
                .show();
    }

    // Returns the text from the last slash on, slash included: /storage/x/Download gives
    // /Download.
    private String parentDirName(String parent) {
        return parent.substring(parent.lastIndexOf("/"));
    }

    // If storage is not writable, nothing happens and no warning is shown. Otherwise file names
    // are matched case-insensitively by lower-casing them, and the user is warned when the folder
    // is missing or holds no matching file.
    protected void selectFileFromList() {
        if (getInstance().isExternalStorageWritable()) {
            mPath = getInstance().getStorageDir(getContext().getString(R.string.app_name_orig));
            if (mPath.exists()) {
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        String sel = filename.toLowerCase(Locale.getDefault());
                        return sel.endsWith(".txt") || sel.endsWith(".csv");
                    }
                };
                mFileList = mPath.list(filter);
                if (mFileList != null && mFileList.length > 0) {
                    FileSelectorFragment fsf = new FileSelectorFragment();
                    Bundle bundle = new Bundle();
                    // For mPath /storage/x/Download/Feeds the displayed path is /Download/Feeds/,
                    // the parent's last segment plus the folder name.
                    String dir2show = parentDirName(mPath.getParent())+"/"+mPath.getName() +"/";
                    bundle.putStringArray("fileList", mFileList);
                    bundle.putString("path", dir2show);
                    fsf.setArguments(bundle);
                    fsf.show(getInstance().getContext().getSupportFragmentManager(), "fileChooser");
                }
                else {
                    warnUser(getContext().getString(R.string.no_file_found, mPath.getAbsolutePath()));
                }
            }
            else {
                // Keeps mFileList non-null when the folder is missing.
                mFileList = new String[0];
                warnUser(getContext().getString(R.string.cannot_find_path, mPath.getAbsolutePath()));
            }

        }
    }

    // Returns the most recently modified file, or null for an empty array. Because the search
    // starts at 0 and compares strictly, files reporting lastModified 0 are never picked, and the
    // earlier file wins a tie.
    public File selectFileFromList(File[] fileList) {
        File lastFile = null;
        Date lastModDate = new Date(0);
        for (File file : fileList) {
            Date lastMod = new Date(file.lastModified());
            if (lastMod.getTime() > lastModDate.getTime()) {
                lastFile = file;
                lastModDate = lastMod;
            }
        }
        return lastFile;
    }

    // Cancels only a RUNNING task, with interruption allowed; a pending or finished task is left
    // alone. ImportTask checks isCancelled after each line and returns its partial counts.
    public void cancelTask() {
        if (mImportTask != null) {
            Log.d(TAG, "cancelTask, importTask status: " + mImportTask.getStatus().name());
            if (mImportTask.getStatus() == AsyncTask.Status.RUNNING) {
                mImportTask.cancel(true);
            }
        }
    }

    // Unlike exportEvents, this only opens the file chooser when read permission is granted; the
    // import itself starts later from setChosenFile.
    public void importEvents(AppCompatActivity ctx) {
        mCtx = ctx;
        cancelTask();
        if (checkReadPermission()) {
            selectFileFromList();
        }
    }

    // Reports PENDING before any task has been started, and otherwise the current task's own
    // status, FINISHED included.
    public AsyncTask.Status getStatus() {
        AsyncTask.Status status = AsyncTask.Status.PENDING;
        if (mImportTask != null) {
            status = mImportTask.getStatus();
        }
        return status;
    }

    // Sets the activity again after detachActivity without touching the task, so later getContext
    // calls return ctx.
    public void continueTask(AppCompatActivity ctx) {
        mCtx = ctx;
    }

    // Dismisses the progress dialog of a running task and clears mCtx while the task keeps
    // running; getContext returns null until continueTask.
    public void detachActivity() {
        if (mImportTask != null) {
            Log.d(TAG, "detachActivity, importTask status: " + mImportTask.getStatus().name());
            if (mImportTask.getStatus() == AsyncTask.Status.RUNNING) {
                mImportTask.getProgressDialog().dismiss();
            }
        }
        mCtx = null;
    }

    public AppCompatActivity getContext() {
        return mCtx;
    }

    // Names from the last folder listing; an empty array when the folder was missing.
    private String[] mFileList;
    // Progress dialog whose back key cancels the current task through cancelTask, in place of the
    // back handling of GeneralProgressDialog.
    class IEProgressDialog extends GeneralProgressDialog {
        public IEProgressDialog(Activity ctx) {
            super(ctx);
        }
        public void onBackPressed() {
            Log.d(TAG, "onBackPressed IEProgressDialog...");
            cancelTask();
        }
    }
}
