/*
 * Shows a cancelable list dialog of file names, titled with a path, and hands the tapped name to
 * the shared ImportExport instance. The list and path are read from the argument bundle at the
 * moment it is attached, so the arguments must carry them before the dialog is built. The dialog
 * is built on ImportExport's stored context rather than on the fragment's own. If showing throws a
 * state error, the user gets a toast instead of a crash.
 */
package com.lanvarex.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.db.ImportExport;

import trikita.log.Log;

public class FileSelectorFragment extends DialogFragment {
    final String TAG = this.getClass().getSimpleName();

    private String[] mFileList;
    private String mPath;
    protected String mChosenFile;

    @Override
    public void setArguments(Bundle args) {
        // Reading the bundle here means a null args throws before the superclass call; an absent
        // key leaves the field null.
        mFileList = args.getStringArray("fileList");
        mPath = args.getString("path");
        super.setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(ImportExport.getInstance().getContext());
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setTitle(getString(R.string.file_selector_title, mPath));

        // Without a list the dialog still appears, with its title and cancel button but no items.
        if (mFileList == null) {
            Log.e(TAG, "Showing file picker before loading the file list");
            return builder.create();
        }

        builder.setItems(mFileList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position in mFileList, so the name passed on matches
                // the row that was shown.
                mChosenFile = mFileList[which];
                ImportExport.getInstance().setChosenFile(mChosenFile);
            }
        });

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // DialogFragment.show commits a fragment transaction, which throws IllegalStateException
        // if the host has already saved its state.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            Log.d(TAG, "Exception", e);

            // The toast is skipped when ImportExport holds no context.
            if (ImportExport.getInstance().getContext() != null) {
                Toast.makeText(ImportExport.getInstance().getContext(),
                               R.string.failed_to_show_files, Toast.LENGTH_LONG).show();
            }

        }

    }
}
