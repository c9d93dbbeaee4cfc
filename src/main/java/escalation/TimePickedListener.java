/*
 * Last step of the date-then-time pick: it merges the time chosen in the clock dialog with the
 * date carried from DatePickedListener into the shared picked calendar, then shows the result in
 * the field's text view. Seconds and smaller units keep whatever the calendar already held.
 */
package escalation;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

class TimePickedListener implements TimePickerDialog.OnTimeSetListener {

        final DatePickedListener datePickedListener;
        final int year;
        final int month;
        final int day;

        TimePickedListener(DatePickedListener datePickedListener, int year, int month, int day) {
            this.datePickedListener = datePickedListener;
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            datePickedListener.clickListener.pickedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            datePickedListener.clickListener.pickedCalendar.set(Calendar.MINUTE, minute);
            datePickedListener.clickListener.pickedCalendar.set(Calendar.YEAR, year);
            datePickedListener.clickListener.pickedCalendar.set(Calendar.MONTH, month);
            datePickedListener.clickListener.pickedCalendar.set(Calendar.DAY_OF_MONTH, day);

            datePickedListener.clickListener.textView.setText(
                    datePickedListener.clickListener.format.format(
                            datePickedListener.clickListener.pickedCalendar.getTime()));
        }
    }
