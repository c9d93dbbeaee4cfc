/*
 * Opens a bottom-sheet number pad time picker tinted with the app's primary color; TimeSetCallback
 * writes the chosen time into target.
 */
package com.mellazo.tickets;

import android.view.View;
import android.widget.TextView;

import com.mellazo.starteam.R;
import com.philliphsu.bottomsheetpickers.time.numberpad.NumberPadTimePickerDialog;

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
        NumberPadTimePickerDialog timePickerDialog =
                new NumberPadTimePickerDialog();
        timePickerDialog.setAccentColor(owner.getResources().getColor(R.color.colorPrimary));
        timePickerDialog.show(owner.getSupportFragmentManager(), TicketNextStep.TAG);
        // The listener is attached right after show on the same thread, before the user can enter
        // a time, so the choice still reaches TimeSetCallback.
        timePickerDialog.setOnTimeSetListener(new TimeSetCallback(this));
    }
}
