/*
 * Opens the platform date picker on the owner screen, seeded with the given year, month and day,
 * and passes the pick to DateSetListener. The stored hour and minute only seed the time picker
 * that follows the date.
 */
package com.mellazo.tickets;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

class DatePickerClickListener implements View.OnClickListener {
        final TicketNextStep owner;
        final TextView target;
        final int hour;
        final int minute;
        final int year;
        final int month;
        final int day;

DatePickerClickListener(TicketNextStep owner, TextView target,
        int hour, int minute, int year, int month, int day) {
        this.owner = owner;
        this.target = target;
        this.hour = hour;
        this.minute = minute;
        this.year = year;
        this.month = month;
        this.day = day;
        }


@Override public void onClick(View v) {
DatePickerDialog datePickerDialog = new DatePickerDialog(owner,
        new DateSetListener(this), year, month, day);
        datePickerDialog.show();

        }
        }
