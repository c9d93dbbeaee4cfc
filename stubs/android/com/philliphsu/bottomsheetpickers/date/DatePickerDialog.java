package com.philliphsu.bottomsheetpickers.date;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Stand-in for BottomSheetPickers' date picker dialog (com.philliphsu:bottomsheetpickers), which no
 * registry serves: a dialog fragment showing the platform's date picker from the minimum date on,
 * whose choice goes to the OnDateSetListener.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private Calendar minDate = Calendar.getInstance();
    private int accentColor;

    public void setAccentColor(int color) {
        accentColor = color;
    }

    public void setMinDate(Calendar minDate) {
        this.minDate = minDate;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(requireContext(), (picker, year, month, day) -> {
            if (listener != null) {
                listener.onDateSet(this, year, month, day);
            }
        }, minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        return dialog;
    }
}
