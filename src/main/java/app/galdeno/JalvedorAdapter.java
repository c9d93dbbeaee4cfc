/*
 * Binds a list of events to cards in a RecyclerView: each card shows the title, a start–end range
 * reformatted to day and month, the location, an Offline/Online label and a cover image loaded by
 * Glide. The adapter keeps the very list passed to its constructor, so the owner changes that
 * list's contents and then calls notifyDataSetChanged to redraw. A tap on a card is forwarded,
 * with the card's adapter position, to the listener given at construction.
 */
package app.galdeno;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.mellazo.starteam.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class JalvedorAdapter extends RecyclerView.Adapter<JalvedorAdapter.JalvedorViewHolder> {
    Context context;
    private ArrayList<Jalvedor> events;
    /**
     * Must be non-null by the time a card is tapped, because onClick calls it directly.
     */
    private OnItemClickListener itemClickListener;

    public JalvedorAdapter(ArrayList<Jalvedor> events, OnItemClickListener itemClickListener, Context context) {
        this.events = events;
        this.itemClickListener = itemClickListener;
        this.context = context;
    }

    @NonNull
    @Override
    public JalvedorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_jalvedor, parent, false);
        return new JalvedorViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull JalvedorViewHolder holder, int position) {
        Jalvedor item = events.get(position);
        String jalvedorTitle = item.getTitle();
        String jalvedorDurationStart = item.getEventStart();
        String jalvedorDurationEnd = item.getEventEnd();
        String jalvedorLocation = item.getLocation();
        String jalvedorType = item.getType();
        String jalvedorPhoto = item.getPhoto();
        String jalvedorStatus = item.getStatus();

        // Input text is parsed with an English locale; output uses the default locale, giving a
        // two-digit day and an abbreviated month name.
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
        DateFormat outputFormat = new SimpleDateFormat("dd MMM");
        Date startDate = null;
        Date endDate = null;

        // On a parse failure the dates stay null and are shown as empty.
        try {
            // Start is parsed first, so if only the end fails, the card shows the start date
            // followed by " - " and nothing after it.
            startDate = inputFormat.parse(jalvedorDurationStart);
            endDate = inputFormat.parse(jalvedorDurationEnd);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String startDateFormatted = startDate == null ? "" : outputFormat.format(startDate);
        String endDateFormatted = endDate == null ? "" : outputFormat.format(endDate);

        // Past events are drawn at 30% opacity; the else branch restores full opacity because
        // holders are recycled and may still carry the faded alpha from an earlier past event.
        if (jalvedorStatus.equals("past")) {
            holder.cardView.setAlpha(0.3f);
        } else {
            holder.cardView.setAlpha(1f);
        }
        holder.durationView.setText(startDateFormatted + " - " + endDateFormatted);
        holder.titleView.setText(jalvedorTitle);
        holder.locationView.setText(jalvedorLocation);
        // Only the exact string "1" shows Offline; any other type value shows Online.
        if (jalvedorType.equals("1")) {
            holder.typeView.setText("Offline");
        } else {
            holder.typeView.setText("Online");
        }
        // The image fades in over 1000 ms once Glide has loaded it from the photo URL built by the
        // fragment.
        Glide.with(context)
                .load(jalvedorPhoto)
                .transition(DrawableTransitionOptions.withCrossFade(1000))
                .into(holder.photoView);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }
    
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class JalvedorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cardView;
        TextView titleView;
        TextView durationView;
        TextView locationView;
        TextView typeView;
        ImageView photoView;

        public JalvedorViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cv_jalvedor_event);
            titleView = itemView.findViewById(R.id.tv_jalvedorTitle);
            durationView = itemView.findViewById(R.id.tv_jalvedorDuration);
            locationView = itemView.findViewById(R.id.tv_jalvedorLocation);
            typeView = itemView.findViewById(R.id.tv_jalvedorType);
            photoView = itemView.findViewById(R.id.iv_jalvedorPhoto);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is passed on as RecyclerView reports it, so the listener indexes into
            // the same list this adapter displays.
            int position = getAbsoluteAdapterPosition();
            itemClickListener.onItemClick(v, position);
        }
    }
}
