package com.mellazo.tickets;

import android.text.format.DateFormat;
import android.view.ViewGroup;

import com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Writes the time chosen in the picker into the target view. */
class TimeSetCallback implements BottomSheetTimePickerDialog.OnTimeSetListener {
    final TimePickerClickListener parent;

    TimeSetCallback(TimePickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onTimeSet(ViewGroup viewGroup, int hourOfDay, int minute) {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);

        parent.target.setText(DateFormat.getTimeFormat(parent.owner)
                .format(cal.getTime()));

    }
}
