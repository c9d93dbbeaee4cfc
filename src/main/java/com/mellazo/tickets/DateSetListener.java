/*
 * Handles the chosen date by saving it on the owner screen and writing it into the target view
 * with a midnight time. It then opens a 24-hour time picker, and TimeSetListener merges the time
 * it returns into the same text.
 */
package com.mellazo.tickets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.util.Log;
import android.widget.DatePicker;

/** Show the time picker dialog on date selection. */
class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final DatePickerClickListener parent;

    DateSetListener(DatePickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        parent.owner.pickerYear = year;
        // The picker reports months from 0, so 0 becomes 1 for January before the month is stored
        // and shown.
        parent.owner.pickerMonth = month+1;
        parent.owner.pickerDay = dayOfMonth;
        String selectedMonth = Integer.toString(parent.owner.pickerMonth);
        String selectedDay = Integer.toString(parent.owner.pickerDay);

        // Pads to two digits, e.g. month 3 and day 7 become "03" and "07", giving text like
        // "-03-07 00:00" after the year.
        if(parent.owner.pickerMonth < 10){
            selectedMonth = "0"+selectedMonth;
        }
        if(parent.owner.pickerDay < 10){
            selectedDay = "0"+selectedDay;
        }
        Log.d(TicketNextStep.TAG,"CALENDAR DATAS form :: "+parent.owner.pickerYear+"-"+selectedMonth+"-"+selectedDay+" 00:00");
        parent.target.setText(parent.owner.pickerYear+"-"+selectedMonth+"-"+selectedDay+" 00:00");
        //Call timePicker after calendar select
        TimePickerDialog timePickerDialog = new TimePickerDialog(parent.owner, new TimeSetListener(this),parent.hour, parent.minute, true);
        timePickerDialog.show();

    }
}
