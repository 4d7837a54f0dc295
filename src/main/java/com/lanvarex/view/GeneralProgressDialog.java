/*
 * Progress dialog preset to a horizontal bar that the user can cancel, keeping the activity it was
 * built with.
 */
package com.lanvarex.view;

import android.app.Activity;
import android.app.ProgressDialog;

public class GeneralProgressDialog extends ProgressDialog {
    protected final String TAG = this.getClass().getSimpleName();
    private final Activity mCtx;

    public GeneralProgressDialog(Activity context) {
        super(context);
        mCtx = context;
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setCancelable(true);
    }

}
