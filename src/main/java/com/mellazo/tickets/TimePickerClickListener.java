package com.mellazo.tickets;

import android.view.View;
import android.widget.TextView;

import com.mellazo.starteam.R;
import com.philliphsu.bottomsheetpickers.time.numberpad.q_2;

/** Shows the number pad time picker when clicked. */
class TimePickerClickListener implements View.OnClickListener {
    final TicketNextStep owner;
    final TextView target;

    TimePickerClickListener(TicketNextStep owner, TextView target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        q_2 timePickerAdapter =
                new q_2();
        timePickerAdapter.t(owner.getResources().getColor(R.color.colorPrimary));
        timePickerAdapter.show(owner.getSupportFragmentManager(), TicketNextStep.logTag);
        timePickerAdapter.r(new TimeSetCallback(this));
    }
}
