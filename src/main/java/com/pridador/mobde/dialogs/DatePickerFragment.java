/*
 * Builds a date dialog whose first day is read from the device clock each time the dialog is
 * created. The listener given to newInstance receives the year, month and day the user picks.
 */
package com.pridador.mobde.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Opens a date picker on the current date and reports the chosen date to the listener.
 */
public class DatePickerFragment extends DialogFragment {

    /**
     * Set only by newInstance and kept in memory; it is not put in the fragment's arguments.
     */
    private DatePickerDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar.MONTH counts from 0, the same base DatePickerDialog takes, so the month needs
        // no shift.
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
