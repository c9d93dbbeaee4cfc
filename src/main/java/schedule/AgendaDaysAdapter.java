/*
 * Binds a list of agenda days to RecyclerView rows, each showing "Day " plus the day number, the
 * day's date and a background colour taken from the day. A tap is handed to the click listener
 * with the row's adapter position. The list given to the constructor is kept as the same
 * reference, so getItemCount and binding always read its current contents; a change to it shows
 * only after the adapter is notified.
 */
package schedule;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import java.util.ArrayList;

import model.AgendaDay;

/** The event's agenda days as chips ("Day N" and its date, in the day's colour); a tap opens the day. */
public class AgendaDaysAdapter extends RecyclerView.Adapter<AgendaDaysAdapter.DayViewHolder> {
    private final ArrayList<AgendaDay> days;
    private final OnDayClickListener listener;
    Context context;

    public AgendaDaysAdapter(ArrayList<AgendaDay> days, OnDayClickListener listener, Context context) {
        this.days = days;
        this.listener = listener;
        this.context = context;
    }

    public interface OnDayClickListener {
        void onItemClick(View view, int position);
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        TextView numberView, dateView;

        public DayViewHolder(View view) {
            super(view);
            numberView = view.findViewById(R.id.tv_adapterAgendaDay_number);
            dateView = view.findViewById(R.id.tv_adapterAgendaDay_date);
            // The position is read when the tap happens, not when the row is bound, so it stays
            // right after rows move; getAbsoluteAdapterPosition gives NO_POSITION (-1) for a row
            // that is being removed, and that value is passed on as it is.
            view.setOnClickListener(v -> listener.onItemClick(v, getAbsoluteAdapterPosition()));
        }
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_agenda_day, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        AgendaDay day = days.get(position);
        holder.numberView.setText("Day " + day.getDayNumber());
        holder.dateView.setText(day.getEventDay());
        // Only a colour string of exactly seven characters, such as "#1A2B3C", reaches parseColor.
        // Any other length falls back to the fixed default, including the nine-character
        // "#AARRGGBB" form.
        holder.itemView.setBackgroundColor(day.getColor().length() == 7 ? Color.parseColor(day.getColor()) : Color.parseColor("#17698f"));
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
