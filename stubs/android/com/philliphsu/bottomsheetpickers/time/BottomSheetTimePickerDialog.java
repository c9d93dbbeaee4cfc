package com.philliphsu.bottomsheetpickers.time;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for BottomSheetPickers' time picker dialog (com.philliphsu:bottomsheetpickers), which no
 * registry serves: a dialog fragment showing the platform's time picker, whose choice goes to the
 * OnTimeSetListener.
 */
public abstract class BottomSheetTimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(ViewGroup viewGroup, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int accentColor;

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setAccentColor(int color) {
        accentColor = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(requireContext(), (picker, hour, minute) -> {
            if (listener != null) {
                listener.onTimeSet(picker, hour, minute);
            }
        }, 0, 0, true);
    }
}
