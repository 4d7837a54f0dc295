/*
 * Shows a time picker preset to the hour and minute of the calendar that getArgs fills, and titled
 * through setTitle. The picked time is passed to the hosting activity, which must be an
 * EventDetailsActivity or the cast throws.
 */
package com.lanvarex.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.lanvarex.feedtimer.activity.EventDetailsActivity;

import java.util.Calendar;

public class MyTimePickerFragment extends GeneralDialogFragment implements TimePickerDialog.OnTimeSetListener {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getArgs();
        // HOUR_OF_DAY runs from 0 to 23, for example 21 for 9 PM, which is the form
        // TimePickerDialog takes whatever the display format.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Whether the picker shows a 12- or 24-hour clock follows the device's system setting.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute,
                                                       DateFormat.is24HourFormat(getActivity()));
        setTitle(dialog);
        return dialog;
    }

    // interface to communicate with the activity
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ((EventDetailsActivity)getActivity()).setPickedTime(hourOfDay, minute);

    }
}
