/*
 * Binds a list of agenda items to cards in a RecyclerView, each showing a name, description,
 * hours, a colour bar and action icons. String flags on each item, compared with "0" and "1",
 * decide which icons are visible, which drawable the check-in icon uses and whether the question
 * and check-in icons are enabled. Clicks on the card or on five of its icons all go to one
 * listener with the clicked view and the adapter position, so the caller tells actions apart by
 * view id.
 */
package com.mellazo.jalvedor.agenda;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import model.AgendaItem;

import java.util.ArrayList;

public class DailyScheduleAdapter extends RecyclerView.Adapter<DailyScheduleAdapter.AgendaViewHolder> {
    /**
     * Kept by reference without copying, so the owner must call the adapter's notify methods after
     * changing the list.
     */
    private ArrayList<AgendaItem> items;
    private OnItemClickListener listener;
    Context context;

    // Constructor to pass the data list and click listener
    public DailyScheduleAdapter(ArrayList<AgendaItem> items, OnItemClickListener listener, Context contextActivity) {
        this.items = items;
        this.listener = listener;
        this.context=contextActivity;
    }


    /**
     * A single callback serves every clickable view in a row, and the view argument identifies
     * which one was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    // ViewHolder class to bind views
    public class AgendaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        View colorBar;
        TextView nameText;
        TextView descriptionText;
        TextView hoursText;

        ImageView checkInIcon;
        ImageView notesIcon;
        ImageView infoIcon;
        ImageView questionIcon;
        ImageView feedbackIcon;

        CardView agendaCard;
        CardView intervalCard;


        public AgendaViewHolder(View itemView) {
            super(itemView);
            colorBar = itemView.findViewById(R.id.view_dailyScheduleAgenda_itemColor);
            agendaCard = itemView.findViewById(R.id.cv_jalvedor_dailyScheduleAgenda);
            intervalCard = itemView.findViewById(R.id.cv_jalvedor_dailyScheduleAgendaInterval);
            nameText= itemView.findViewById(R.id.tv_jalvedor_dailyScheduleAgendaName);
            descriptionText= itemView.findViewById(R.id.tv_jalvedor_dailyScheduleAgendaDescription);
            hoursText= itemView.findViewById(R.id.tv_jalvedor_dailyScheduleAgendaHours);

            checkInIcon= itemView.findViewById(R.id.iv_jalvedor_dailyScheduleAgendaCheckIn);
            notesIcon= itemView.findViewById(R.id.iv_jalvedor_dailyScheduleAgendaNotes);
            infoIcon= itemView.findViewById(R.id.iv_jalvedor_dailyScheduleAgendaInfo);
            questionIcon= itemView.findViewById(R.id.iv_jalvedor_dailyScheduleAgendaQuestion);
            feedbackIcon= itemView.findViewById(R.id.iv_jalvedor_dailyScheduleAgendaFeedback);

            // Only the five icons and the agenda card are registered; the colour bar and interval
            // card do not report clicks.
            checkInIcon.setOnClickListener(this);
            notesIcon.setOnClickListener(this);
            questionIcon.setOnClickListener(this);
            infoIcon.setOnClickListener(this);
            feedbackIcon.setOnClickListener(this);
            agendaCard.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // getAbsoluteAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder is
            // being removed, and that value is passed on unchanged.
            listener.onItemClick(v, getAbsoluteAdapterPosition());
        }
    }

    @NonNull
    @Override
    public AgendaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the row layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_daily_schedule_agenda, parent, false);
        return new AgendaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AgendaViewHolder holder, int position) {
        // Every flag is compared with equals on the string, so a null field throws during binding;
        // any value other than the one tested falls into the else branch, for example active "2"
        // counts as inactive.
        AgendaItem currentItem = items.get(position);
        String name=currentItem.getName();
        String description=currentItem.getDescription();
        String hours=currentItem.getHours();
        String active=currentItem.getActive();
        String color=currentItem.getColor();
        String past=currentItem.getPast();
        String checkInType=currentItem.getCheckInType();
        String userCheckedIn= currentItem.getUserCheckedIn();
        String feedback=currentItem.getFeedback();

        if(checkInType.equals("0")){
            holder.infoIcon.setVisibility(View.GONE);
        }else {
            holder.infoIcon.setVisibility(View.VISIBLE);
        }

        // Use the item's color when it is a full hex code, otherwise the default color
        if(color.length()==7){
            // A seven-character string that is not a valid colour makes parseColor throw
            // IllegalArgumentException, while "#abc" has length 4 and falls back to the default.
            holder.colorBar.setBackgroundColor(Color.parseColor(color));
        }else {
            holder.colorBar.setBackgroundColor(Color.parseColor("#17698f"));
        }

        // Bind the data to the views
        holder.nameText.setText(name);
        holder.descriptionText.setText(description);
        holder.hoursText.setText(hours);
        // The question icon is enabled only for an active slot, and then only when there is no
        // check-in or the user has already checked in.
        if(active.equals("1")){
            holder.intervalCard.setCardBackgroundColor(Color.parseColor("#2b3439"));
            holder.hoursText.setTextColor(Color.WHITE);
            // For an active slot, questions are disabled only when the slot has a check-in and
            // the user has not checked in yet.
            if(!checkInType.equals("0") && userCheckedIn.equals("0")){
                holder.questionIcon.setClickable(false);
                holder.questionIcon.setEnabled(false);
            }else{
                holder.questionIcon.setClickable(true);
                holder.questionIcon.setEnabled(true);
            }
        }else{
            holder.questionIcon.setClickable(false);
            holder.questionIcon.setEnabled(false);
        }
        // This runs after the active block, so a past slot always disables the question icon. A
        // slot that is not past leaves the question icon as the active block set it and only
        // re-enables check-in.
        if(past.equals("1"))
        {
            holder.agendaCard.setAlpha(0.3f);
            holder.intervalCard.setAlpha(0.3f);
            holder.checkInIcon.setClickable(false);
            holder.checkInIcon.setEnabled(false);
            holder.questionIcon.setClickable(false);
            holder.questionIcon.setEnabled(false);
        }
        else{
            holder.agendaCard.setAlpha(1f);
            holder.intervalCard.setAlpha(1f);
            holder.checkInIcon.setClickable(true);
            holder.checkInIcon.setEnabled(true);
        }

        // Check-in and feedback icons depend on the check-in type, checked-in, past and feedback flags
        if(checkInType.equals("0")){
            holder.checkInIcon.setVisibility(View.GONE);
            if(past.equals("1")) {
                if (feedback.equals("1")) {
                    holder.feedbackIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.feedbackIcon.setVisibility(View.GONE);
                }
            } else {
                holder.feedbackIcon.setVisibility(View.GONE);
            }
        }else{
            // Not checked in shows the check-in QR icon, with a different drawable depending on
            // whether the slot is active. Otherwise a past slot with feedback shows the feedback
            // icon in place of the QR icon.
            if(userCheckedIn.equals("0")){
                holder.feedbackIcon.setVisibility(View.GONE);
                if(active.equals("1")){
                    holder.checkInIcon.setVisibility(View.VISIBLE);
                    holder.checkInIcon.setImageResource(R.drawable.ic_qrverde);
                }else{
                    holder.checkInIcon.setVisibility(View.VISIBLE);
                    holder.checkInIcon.setImageResource(R.drawable.ic_qrgri);
                }
            }else{
                if (past.equals("1") && feedback.equals("1")) {
                    holder.checkInIcon.setVisibility(View.GONE);
                    holder.feedbackIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.feedbackIcon.setVisibility(View.GONE);
                    holder.checkInIcon.setVisibility(View.VISIBLE);
                    holder.checkInIcon.setImageResource(R.drawable.ic_qrgalben);
                }
            }

        }

    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so it reflects changes as soon as the
        // owner notifies the adapter.
        return items.size();
    }
}
