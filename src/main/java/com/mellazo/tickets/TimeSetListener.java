/*
 * Final step of the date-then-time chain. It stores the picked hour and minute on the owner screen
 * and rewrites the target text with the full date and time, replacing the 00:00 written by
 * DateSetListener.
 */
package com.mellazo.tickets;

import android.app.TimePickerDialog;
import android.util.Log;
import android.widget.TimePicker;

class TimeSetListener implements  TimePickerDialog.OnTimeSetListener {
    final DateSetListener parent;

    TimeSetListener(DateSetListener parent) {
        this.parent = parent;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {

        // Reaches the owner through DateSetListener and its DatePickerClickListener; the date
        // fields were set there before this dialog opened.
        parent.parent.owner.pickerHour = hour;
        parent.parent.owner.pickerMinute = minute;
        String selectedMonth = Integer.toString(parent.parent.owner.pickerMonth);
        String selectedDay = Integer.toString(parent.parent.owner.pickerDay);
        String selectedHour = Integer.toString(parent.parent.owner.pickerHour);
        String selectedMinute = Integer.toString(parent.parent.owner.pickerMinute);

        // Each part is padded to two digits, e.g. month 3, day 7, hour 9 and minute 5 give "-03-07
        // 09:05" after the year.
        if(parent.parent.owner.pickerMonth < 10){
            selectedMonth = "0"+selectedMonth;
        }
        if(parent.parent.owner.pickerDay < 10){
            selectedDay = "0"+selectedDay;
        }
        if(parent.parent.owner.pickerHour < 10){
            selectedHour = "0"+selectedHour;
        }
        if(parent.parent.owner.pickerMinute < 10){
            selectedMinute = "0"+selectedMinute;
        }

        Log.d(TicketNextStep.TAG,"CALENDAR DATAS form :: "+parent.parent.owner.pickerYear+"-"+selectedMonth+"-"+selectedDay+" "+selectedHour+":"+selectedMinute);
        parent.parent.target.setText(parent.parent.owner.pickerYear+"-"+selectedMonth+"-"+selectedDay+" "+selectedHour+":"+selectedMinute);

    }
}
