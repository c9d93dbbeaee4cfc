/*
 * Reuses convertView when the list offers one and otherwise inflates layoutRes through the
 * inflater given at construction. Text is written straight from the Ticket's package-private
 * fields, so the layout must contain both TextView ids.
 */
package app.tickets2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mellazo.starteam.R;

import java.util.List;

/**
 * Rows of resolved tickets: number and subject, status and time of resolution.
 */
public class TicketAdapter extends ArrayAdapter<Ticket> {
    private final int layoutRes;
    private final LayoutInflater inflater;

    public TicketAdapter(Context context, int layoutRes, List<Ticket> tickets, LayoutInflater inflater) {
        super(context, layoutRes, tickets);
        this.layoutRes = layoutRes;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(layoutRes, parent, false);
        // For id "12", subject "Printer", status "Closed" and resolved "10:30", the row reads "#12
        // Printer" and "Closed, 10:30".
        Ticket ticket = getItem(position);
        ((TextView) row.findViewById(R.id.tv_ticketResolved_subject)).setText("#" + ticket.id + " " + ticket.subject);
        ((TextView) row.findViewById(R.id.tv_ticketResolved_status)).setText(ticket.statusName + ", " + ticket.resolved);
        return row;
    }
}
