/*
 * Binds Challenge items to cards in a RecyclerView and narrows the displayed list by status
 * through a Filter. The displayed list is the same ArrayList the caller passed in, while
 * allChallenges keeps a private copy taken at construction. Filtering always starts from that
 * copy, rebuilds the shared list in place, re-sorts it and refreshes the view. A tap on either the
 * card or its start button goes to the OnChallengeClickListener with the row's adapter position,
 * which the caller uses to index its own reference to the same list.
 */
package app.jalvedor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ChallengeAdapter extends RecyclerView.Adapter<ChallengeAdapter.ChallengeViewHolder> implements Filterable {

    /**
     * This is the caller's own list object, not a copy. So publishResults rewrites the caller's
     * list too, and positions reported to the listener index it directly.
     */
    private List<Challenge> challenges;
    private OnChallengeClickListener listener;
    Context context;

    /**
     * Unfiltered copy taken once in the constructor, so later changes to the caller's list do not
     * reach it. The filter reads only from here.
     */
    private List<Challenge> allChallenges;

    public ChallengeAdapter(ArrayList<Challenge> quizList, ChallengeAdapter.OnChallengeClickListener listener, Context context) {
        this.challenges = quizList;
        this.listener = listener;
        this.context = context;
        allChallenges = new ArrayList<>(quizList);
    }

    @Override
    public void onBindViewHolder(ChallengeViewHolder holder, int position) {
        // Each branch below sets visibility, alpha and clickability explicitly, because holders
        // are recycled and would otherwise keep the previous row's look.
        Challenge quiz = challenges.get(position);

        String name = quiz.getTitle();
        String status = quiz.getStatus();
        String active = quiz.getActive();

        String type;

        // Type "1" is an individual challenge, any other type is a team challenge
        if(quiz.getType().equals("1")) {
            type = "Individual challenge";
        } else {
            type = "Team challenge";
        }

        holder.nameText.setText(name);
        holder.categoryText.setText(type);

        // challenge has ended
        if(active.equals("0")) {
            // Ended rows are dimmed, lose the start button and show their status badge. The card
            // itself stays clickable so taps still reach the listener.
            holder.quizCard.setAlpha(0.5f);
            holder.startButton.setClickable(false);
            holder.startButton.setVisibility(View.GONE);
            holder.statusText.setText(status);
            holder.quizCard.setClickable(true);

            // Badge colours follow the status text, which the fragment sets to "Completed" or
            // "Missed" for ended rows.
            if(status.equals("Completed")) {
                holder.statusCard.setCardBackgroundColor(Color.parseColor("#EAF8EE"));
                holder.statusText.setTextColor(Color.parseColor("#09A736"));
            }
            if(status.equals("Missed")) {
                holder.statusCard.setCardBackgroundColor(Color.parseColor("#FFF3E4"));
                holder.statusText.setTextColor(Color.parseColor("#CE9400"));
            }

            holder.statusCard.setVisibility(View.VISIBLE);

        } else { // challenge is still running
            // This is the baseline for running rows. The Completed and Missed branches turn card
            // clicks back on, while Active rows are reached only through the start button.
            holder.quizCard.setClickable(false);

            if(status.equals("Completed")) {
                holder.quizCard.setAlpha(0.5f);
                holder.statusText.setText(status);
                holder.statusCard.setCardBackgroundColor(Color.parseColor("#EAF8EE"));
                holder.statusText.setTextColor(Color.parseColor("#09A736"));
                holder.startButton.setVisibility(View.GONE);
                holder.statusCard.setVisibility(View.VISIBLE);
                holder.quizCard.setClickable(true);
            }

            if(status.equals("Missed")) {
                holder.quizCard.setAlpha(0.5f);
                holder.statusText.setText(status);
                holder.statusCard.setCardBackgroundColor(Color.parseColor("#FFF3E4"));
                holder.statusText.setTextColor(Color.parseColor("#CE9400"));
                holder.startButton.setVisibility(View.GONE);
                holder.statusCard.setVisibility(View.VISIBLE);
                holder.quizCard.setClickable(true);
            }

            if(status.equals("Active")) {
                // Alpha is reset to full here because a recycled holder may still carry the 0.5
                // dimming from an ended row.
                holder.quizCard.setAlpha(1f);
                holder.statusText.setText(status);
                holder.startButton.setClickable(true);
                holder.startButton.setVisibility(View.VISIBLE);
                holder.statusCard.setVisibility(View.GONE);
                holder.quizCard.setClickable(false);
            }
        }
    }

    @Override
    public ChallengeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_challenge, parent, false);
        return new ChallengeViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return challenges.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * performFiltering runs on a worker thread and publishResults on the main thread. So only
     * publishResults touches the shared list and notifies the adapter.
     */
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Challenge> filteredList = new ArrayList<>();

            // An empty constraint, as the to-do tab sends, restores every challenge.
            if (constraint.length() == 0) {
                filteredList.addAll(allChallenges);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();

                for(Challenge quiz : allChallenges) {
                    // This is an exact, case-insensitive match on the whole status. The tab text
                    // "Active" becomes "active" and keeps only rows whose status is "Active".
                    if(quiz.getStatus().toLowerCase().equals(filterPattern)) {
                        filteredList.add(quiz);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;
            results.count = filteredList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is cleared and refilled in place, so the caller's reference stays valid and
            // matches what is shown.
            challenges.clear();
            challenges.addAll((Collection) results.values);
            // The copy was taken before the caller sorted its list, so order is applied again
            // here. Two stable sorts make status the primary key, with running rows first inside
            // each status: Active rows, then Completed rows with active "1" before "0", then
            // Missed rows.
            Collections.sort(challenges, Challenge.byActiveDesc);
            Collections.sort(challenges, Challenge.byStatus);
            notifyDataSetChanged();
        }
    };

    public class ChallengeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        CardView quizCard;
        CardView statusCard;
        TextView nameText;
        TextView categoryText;
        TextView statusText;
        Button startButton;

        public ChallengeViewHolder(View view) {
            super(view);

            quizCard = view.findViewById(R.id.cv_challenge_quiz);
            statusCard = view.findViewById(R.id.cv_challenge_status);
            nameText = view.findViewById(R.id.tv_challenge_name);
            categoryText = view.findViewById(R.id.tv_challenge_category);
            statusText = view.findViewById(R.id.tv_challenge_status);
            startButton = view.findViewById(R.id.btn_challenge_start);

            startButton.setOnClickListener(this);
            quizCard.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Shared by the card and the start button. The listener receives the tapped view and
            // the row's current adapter position.
            listener.onItemClick(v, getAbsoluteAdapterPosition());
        }
    }

    public interface OnChallengeClickListener {
        void onItemClick(View view, int position);
    }
}
