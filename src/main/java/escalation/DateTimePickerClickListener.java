/*
 * Starts the date-then-time pick for one form field when its text view is tapped. It holds what
 * the later dialog callbacks share: the owning fragment, a calendar passed to the date dialog as
 * its minimum date and used to seed the clock, the calendar that receives the choice, the text
 * view to update and the format to write it in.
 */
package escalation;

import android.view.View;
import android.widget.TextView;

import com.mellazo.starteam.R;
import com.philliphsu.bottomsheetpickers.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class DateTimePickerClickListener implements View.OnClickListener {
    final EscalationItemFragment fragment;
    final Calendar calendar;
    final Calendar pickedCalendar;
    final TextView textView;
    final SimpleDateFormat format;

    DateTimePickerClickListener(EscalationItemFragment fragment, Calendar calendar, Calendar pickedCalendar, TextView textView, SimpleDateFormat format) {
        this.fragment = fragment;
        this.calendar = calendar;
        this.pickedCalendar = pickedCalendar;
        this.textView = textView;
        this.format = format;
    }

    @Override
    public void onClick(View v) {
        DatePickerDialog datePickerDialog = new DatePickerDialog();
        datePickerDialog.setAccentColor(fragment.getResources().getColor(R.color.colorPrimary));
        datePickerDialog.show(fragment.getFragmentManager(), "EscalationItem");
        datePickerDialog.setMinDate(calendar);
        datePickerDialog.setOnDateSetListener(new DatePickedListener(this));
    }
}
