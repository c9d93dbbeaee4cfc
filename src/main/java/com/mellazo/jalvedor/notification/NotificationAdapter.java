/*
 * RecyclerView adapter that shows notification items as cards with a title, a body, a reformatted
 * sent time and a colored read marker. It keeps the list it was given rather than a copy, so the
 * owning screen changes items through that same list. Card taps go through each holder's onClick
 * to the NotificationItemClickListener, along with the item's adapter position.
 */
package com.mellazo.jalvedor.notification;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import model.NotificationItem;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    private ArrayList<NotificationItem> items;
    private NotificationItemClickListener listener;

    Context context;

    public NotificationAdapter(ArrayList<NotificationItem> items, NotificationItemClickListener listener, Context context) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout colorIndicator;
        TextView titleView;
        TextView messageView;
        TextView dateView;

        CardView cardView;

        public NotificationViewHolder(View view) {
            super(view);

            cardView = (CardView) view.findViewById(R.id.cv_jalvedor_notification);
            colorIndicator = (LinearLayout) view.findViewById(R.id.ll_alert_notif);
            titleView = (TextView) view.findViewById(R.id.tv_jalvedor_notificationTitle);
            messageView = (TextView) view.findViewById(R.id.tv_jalvedor_notificationMessage);
            dateView = (TextView) view.findViewById(R.id.tv_jalvedor_createdAt);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAbsoluteAdapterPosition can be RecyclerView.NO_POSITION while the holder is being
            // removed, and that value reaches the listener unchanged.
            listener.onItemClick(v, getAbsoluteAdapterPosition());
        }
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_jalvedor_notifications, parent, false);

        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        // position indexes the shared list directly, so the list must not shrink without a
        // matching notify call.
        NotificationItem currentItem = items.get(position);

        String title = currentItem.getTitle();
        String body = currentItem.getBody();
        int read = currentItem.getRead();
        String sentAt = currentItem.getSentAt();

        holder.titleView.setText(title);
        holder.messageView.setText(body);

        // sentAt must contain both a ':' and a space, or lastIndexOf returns -1 and substring
        // throws. For "X 14:30:15", where X has no spaces, time is cut to "X 14:30" and then to
        // "14:30", date becomes "X", and the card shows "14:30  X".
        String time = sentAt.substring(0, sentAt.lastIndexOf(":"));
        String date = sentAt.substring(0, sentAt.lastIndexOf(" "));
        time = time.substring(time.lastIndexOf(" ") + 1);

        holder.dateView.setText(time + "  " + date);

        // read == 0 marks an unread item with one color; any other value gets the other color.
        holder.colorIndicator.setBackgroundColor(Color.parseColor(read == 0 ? "#33cc33" : "#cccccc"));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface NotificationItemClickListener {
        void onItemClick(View view, int position);
    }
}
