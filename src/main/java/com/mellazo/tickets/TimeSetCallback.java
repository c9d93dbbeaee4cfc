package com.mellazo.tickets;

import android.view.ViewGroup;

import com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/** Writes the time chosen in the picker into the target view as "HH:mm", the form the ticket fields are read in. */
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

        parent.target.setText(new SimpleDateFormat("HH:mm", Locale.US)
                .format(cal.getTime()));

    }
}
