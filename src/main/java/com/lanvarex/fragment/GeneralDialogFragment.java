/*
 * Base for picker dialogs: reads an optional date, in epoch milliseconds, and an optional title
 * from the arguments into a calendar and a string that subclasses use. Subclasses call getArgs
 * first, then setTitle on the dialog they create.
 */
package com.lanvarex.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import trikita.log.Log;

public class GeneralDialogFragment extends DialogFragment {
    private final String TAG = getClass().getSimpleName();

    protected final Calendar calendar = Calendar.getInstance();
    private String title = "";

    protected void getArgs() {
        Bundle args = this.getArguments();

        if (args != null) {
            // Bundle.getLong returns 0 for an absent key, so a missing or zero date leaves the
            // calendar at the current time.
            if (args.getLong("date") != 0L) {
                calendar.setTime(new Date(args.getLong("date")));
            }

            if (args.getString("title") != null) {
                title = args.getString("title");
            }

        } else {
            Log.i(TAG, "args null");
        }
    }

    // ignore state errors raised while the view is torn down
    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
        }  catch (IllegalStateException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * An empty title leaves the dialog's default title in place.
     */
    protected void setTitle(Dialog dialog) {
        if (!title.equals("")) {
            dialog.setTitle(title);
        }
    }

}
