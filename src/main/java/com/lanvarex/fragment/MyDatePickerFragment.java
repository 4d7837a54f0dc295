/*
 * Shows a date picker preset from the calendar that getArgs fills, which defaults to today, and
 * titled through setTitle. The chosen date goes straight to the hosting activity, which must be an
 * EventDetailsActivity or the cast throws.
 */
package com.lanvarex.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.DatePicker;

import com.lanvarex.feedtimer.activity.EventDetailsActivity;

import java.util.Calendar;

public class MyDatePickerFragment extends GeneralDialogFragment implements DatePickerDialog.OnDateSetListener {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getArgs();

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, with January as 0, which is what DatePickerDialog expects,
        // so no adjustment is needed.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // use the Calendar to pre-set the values in the picker
        Dialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        setTitle(dialog);
        return dialog;
    }

    // interface to communicate with the activity
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        ((EventDetailsActivity)getActivity()).setPickedDate(year, monthOfYear, dayOfMonth);
    }
}
