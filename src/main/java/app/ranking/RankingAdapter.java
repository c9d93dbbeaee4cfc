/*
 * Binds ranking entries to rows of adapter_ranking, each showing rank, name and time. The row
 * whose entry user id matches the id given at construction gets a pale yellow background and a
 * bold name. The int id is turned into text before the comparison because entries carry their user
 * id as a string.
 */
package app.ranking;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import java.util.ArrayList;

/** A challenge's ranking; the row of the current user (by server user id) is highlighted. */
public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.RankingViewHolder> {
    private final ArrayList<RankingEntry> entries;
    /**
     * Compared through String.valueOf with each entry's string id, so 42 matches only "42", not
     * "042" or " 42".
     */
    private final int currentUserId;
    Context context;

    public RankingAdapter(ArrayList<RankingEntry> entries, Context context, int currentUserId) {
        this.entries = entries;
        this.context = context;
        this.currentUserId = currentUserId;
    }

    public static class RankingViewHolder extends RecyclerView.ViewHolder {
        TextView rankView, nameView, timeView;

        public RankingViewHolder(View view) {
            super(view);
            rankView = view.findViewById(R.id.tv_adapterRanking_rank);
            nameView = view.findViewById(R.id.tv_adapterRanking_name);
            timeView = view.findViewById(R.id.tv_adapterRanking_time);
        }
    }

    @NonNull
    @Override
    public RankingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RankingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_ranking, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RankingViewHolder holder, int position) {
        RankingEntry entry = entries.get(position);
        boolean mine = entry.getUserId().equals(String.valueOf(currentUserId));
        holder.rankView.setText("#" + entry.getRank());
        holder.nameView.setText(entry.getName());
        holder.timeView.setText(entry.getTime());
        // Both branches set the background and the typeface because recycled holders keep the look
        // of the row they showed before; without the else values, a reused highlighted row would
        // stay yellow and bold.
        holder.itemView.setBackgroundColor(mine ? Color.parseColor("#FFF3CD") : Color.TRANSPARENT);
        holder.nameView.setTypeface(null, mine ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
