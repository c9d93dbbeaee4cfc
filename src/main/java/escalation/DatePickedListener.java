/*
 * Second step of a date-then-time pick: a chosen date opens the platform time dialog, and the date
 * travels with it into a TimePickedListener that writes the final value.
 */
package escalation;

import android.app.TimePickerDialog;

import com.philliphsu.bottomsheetpickers.date.DatePickerDialog;

import java.util.Calendar;

class DatePickedListener implements DatePickerDialog.OnDateSetListener{
    final DateTimePickerClickListener clickListener;

    DatePickedListener(DateTimePickerClickListener click) {
        clickListener = click;
    }

    @Override
    public void onDateSet(DatePickerDialog view, final int year, final int month,
                          final int day) {

        // The clock starts at the hour and minute of the click listener's calendar, not the picked
        // one, and the false argument shows it in 12-hour mode.
        TimePickerDialog timePickerDialog = new TimePickerDialog(clickListener.fragment.getContext(),
                new TimePickedListener(this, year, month, day),
                clickListener.calendar.get(Calendar.HOUR_OF_DAY),
                clickListener.calendar.get(Calendar.MINUTE),
                false);
        timePickerDialog.show();
    }
}
