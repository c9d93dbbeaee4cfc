/*
 * Shows participants in a RecyclerView with a text filter. The adapter keeps two lists: an
 * unchanging copy of every participant, which the filter searches, and the list currently on
 * screen, which the filter replaces. Each row shows the name, the e-mail and one status word taken
 * from the two flags.
 */
package participants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import java.util.ArrayList;
import java.util.Locale;

/** The participants list; its filter keeps the people whose name or e-mail holds the text typed. */
public class AttendeeAdapter extends RecyclerView.Adapter<AttendeeAdapter.AttendeeViewHolder> implements Filterable {
    private final ArrayList<Attendee> all;
    private ArrayList<Attendee> shown;
    Context context;

    public AttendeeAdapter(ArrayList<Attendee> attendees, Context context) {
        // A private copy, so the filter always searches the full set even after the shown list has
        // been replaced.
        this.all = new ArrayList<>(attendees);
        // The caller's own list is shown until the first filter result replaces it.
        this.shown = attendees;
        this.context = context;
    }

    public static class AttendeeViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, emailView, statusView;

        public AttendeeViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_adapterAttendee_name);
            emailView = view.findViewById(R.id.tv_adapterAttendee_email);
            statusView = view.findViewById(R.id.tv_adapterAttendee_status);
        }
    }

    @NonNull
    @Override
    public AttendeeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AttendeeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_attendee, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AttendeeViewHolder holder, int position) {
        Attendee attendee = shown.get(position);
        holder.nameView.setText(attendee.getName());
        holder.emailView.setText(attendee.getEmail());
        // Checked in wins over confirmed: flags "1"/"1" give "Checked in", "0"/"1" give "Going",
        // and anything else gives "Invited".
        holder.statusView.setText(attendee.getCheckedIn().equals("1") ? "Checked in" : attendee.getConfirmed().equals("1") ? "Going" : "Invited");
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // A null or blank query becomes "", and contains("") is true, so every participant
                // matches.
                String query = text == null ? "" : text.toString().toLowerCase(Locale.ROOT).trim();
                ArrayList<Attendee> matches = new ArrayList<>();
                for (Attendee a : all) {
                    // Both sides are lower-cased with Locale.ROOT, so the match ignores case
                    // without depending on the device language.
                    if (a.getName().toLowerCase(Locale.ROOT).contains(query) || a.getEmail().toLowerCase(Locale.ROOT).contains(query)) {
                        matches.add(a);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // Runs on the main thread, where swapping the list and calling
                // notifyDataSetChanged is allowed.
                shown = (ArrayList<Attendee>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
