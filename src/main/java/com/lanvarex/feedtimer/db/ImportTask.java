/*
 * Runs one import in the background: it reads the chosen file line by line, rejoins a quoted note
 * that spans several lines, and hands each line not starting with # to ImportExport.importOneLine.
 * It counts created, updated and skipped lines as it goes. Progress is published per line against
 * a maximum taken from countLines, and cancellation is checked after each line. The returned
 * messages, a summary plus a cancel or failure notice when needed, go to cleanupTask, which
 * refreshes HistoryActivity when an activity is attached.
 */
package com.lanvarex.feedtimer.db;

import android.app.Activity;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.activity.HistoryActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ImportTask extends IETaskBase {
    public ImportTask(File importFile) {
        super();
        mImportFile = importFile;
    }
    /**
     * Returns {""} without reading anything when the file is null or missing.
     */
    @Override
    protected String[] doInBackground(Void... vd) {
        String ret[] = { "" };
        if (mImportFile != null && mImportFile.exists()) {
            setMsg(getContext().getString(R.string.read_file) + mImportFile.getName());
            ret = importFile(mImportFile);
        }
        return ret;
    }

    /**
     * With 3 created, 1 updated and 2 skipped, the parts read 3 plus the created text, 1 plus the
     * updated text, and 2 plus the skipped text, joined by ", \n"; with none skipped the text ends
     * in a period after the updated part.
     */
    protected String buildResultString(int created, int updated, int skipped) {
        Activity ctx = getContext(); // may be refreshed after rotation ...
        String skipInfo = (skipped > 0)?
                ", \n" + skipped + " " + ctx.getString(R.string.lines_skipped) + ".":
                ".";
        return created + " "
                + ctx.getString(R.string.new_events_created)
                + ", \n" + updated + " "
                + ctx.getString(R.string.events_updated)
                + skipInfo;
    }

    /**
     * Lines starting with # are neither imported nor counted, but they still advance progress. A
     * cancel returns the notice followed by the counts so far; an IOException closes the reader
     * and returns the failure text with the exception message, then the counts.
     */
    private String[] importFile(File importFile) {
        String msgs[];
        String line;
        int lineNr = 0;
        int created = 0, updated = 0, skipped = 0;
        BufferedReader rd = null;
        try {
            setMaxValue(ImportExport.countLines(importFile));
            FileInputStream fileIS = new FileInputStream(importFile);
            rd = new BufferedReader(new InputStreamReader(fileIS));
            line = rd.readLine();
            while (line != null) {
                if (!line.startsWith("#")) {
                    // At most seven fields, so the note, field 6, keeps its separators; trailing
                    // empty fields are kept, so "FEED,a,," yields four elements, not two.
                    // Semicolons are tried only when commas give fewer than six fields.
                    String[] stringArray = line.split(",",7);
                    if (stringArray.length < 6) {
                        stringArray = line.split(";",7);
                    }
                    if (stringArray[0].trim().equals("FEED")
                            && stringArray[stringArray.length-1].trim().startsWith("\"")) {
                        // quoted last field may span several lines
                        String multiLine = stringArray[stringArray.length - 1].trim();
                        // Keeps reading while the note has no closing quote, that is, while it
                        // does not end in a quote, ends in an escaped quote, or is only the
                        // opening quote. For "one on one line and two" on the next, the joined
                        // text is unescaped to one, newline, two; at end of file the partial text
                        // is kept. A quoted note that fits on one line has no newline, so
                        // unEscapeString keeps its quotes.
                        while (!multiLine.endsWith("\"") || multiLine.endsWith("\\\"") || multiLine.equals("\"")) {
                            line = rd.readLine();
                            if (line == null) {
                                break;
                            }
                            multiLine += "\n" + line;
                        }
                        stringArray[stringArray.length - 1] = ImportExport.getInstance().unEscapeString(multiLine);
                    }
                    Dao.CreateOrUpdateStatus status;
                    status = ImportExport.getInstance().importOneLine(stringArray);
                    // A null status comes from the BABY and WEIGHT types; a status with neither
                    // flag set marks a rejected line.
                    if (status == null) {
                        skipped++;
                    } else if (status.isCreated()) {
                        created++;
                    } else if (status.isUpdated()) {
                        updated++;
                    } else {
                        skipped++;
                    }
                }
                line = rd.readLine();
                publishProgress(++lineNr);
                if (isCancelled()) {
                    rd.close();
                    msgs = new String[] {
                            getContext().getString(R.string.import_cancelled),
                            buildResultString(created, updated, skipped)
                    };
                    return msgs;
                }
            }
            rd.close();
            msgs = new String[] {
                    buildResultString(created, updated, skipped)
            };
        } catch (IOException ex) {
            ex.printStackTrace();
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }
            msgs = new String[] {
                    getContext().getString(R.string.import_failed) + ex.getLocalizedMessage(),
                    buildResultString(created, updated, skipped)
            };
        }
        return msgs;
    }

    @Override
    protected String getTitle(Context ctx) {
        return ctx.getString(R.string.import_events);
    }

    @Override
    protected void cleanupTask(String[] msgs) {
        // After detachActivity there may be no activity, in which case the list refresh is skipped
        // but showResult still runs.
        if (getContext() != null) {
            getContext().setProgressBarIndeterminateVisibility(false);
            ((HistoryActivity)getContext()).refreshListView();
        }
        showResult(msgs);
    }

}
