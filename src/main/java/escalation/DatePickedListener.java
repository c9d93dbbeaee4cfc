package escalation;

import android.app.TimePickerDialog;

import com.philliphsu.bottomsheetpickers.date.d_2;

import java.util.Calendar;

class DatePickedListener implements d_2.d_3{
    final DateTimePickerClickListener clickListener;

    DatePickedListener(DateTimePickerClickListener click) {
        clickListener = click;
    }

    @Override
    public void a(d_2 view, final int year, final int month,
                          final int day) {

        TimePickerDialog timePickerDialog = new TimePickerDialog(clickListener.fragment.getContext(),
                new TimePickedListener(this, year, month, day),
                clickListener.calendar.get(Calendar.HOUR_OF_DAY),
                clickListener.calendar.get(Calendar.MINUTE),
                false);
        timePickerDialog.show();
    }
}
