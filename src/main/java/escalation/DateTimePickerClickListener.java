package escalation;

import android.view.View;
import android.widget.TextView;

import com.mellazo.starteam.R;
import com.philliphsu.bottomsheetpickers.date.d_2;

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
        d_2 datePickerDialog = new d_2();
        datePickerDialog.q(R.color.colorPrimary);
        datePickerDialog.show(fragment.getFragmentManager(), "EscalationItem");
        datePickerDialog.A(calendar);
        datePickerDialog.B(new DatePickedListener(this));
    }
}
