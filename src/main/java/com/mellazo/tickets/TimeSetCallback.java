package com.mellazo.tickets;

import android.text.format.DateFormat;
import android.view.ViewGroup;

import j5.a_2;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Writes the time chosen in the picker into the target view. */
class TimeSetCallback implements a_2.a_3 {
    final TimePickerClickListener parent;

    TimeSetCallback(TimePickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void a(ViewGroup viewGroup, int hourOfDay, int minute) {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);

        parent.target.setText(DateFormat.getTimeFormat(parent.owner)
                .format(cal.getTime()));

    }
}
