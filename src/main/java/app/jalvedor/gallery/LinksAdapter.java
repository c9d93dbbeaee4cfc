/*
 * Binds a list of LinkItems to rows built from adapter_link, showing each link's address and the
 * sharer's name, and passes each tap with its position to the ItemClickListener. The list is held
 * by reference, so sorting or changing it needs a notify call for the rows to follow.
 */
package app.jalvedor.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import java.util.ArrayList;

/**
 * Rows of an event's links: the address and who shared it; a tap opens it.
 */
public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.LinkViewHolder> {
    private ArrayList<LinkItem> links;
    private ItemClickListener itemClickListener;
    Context context;

    public LinksAdapter(ArrayList<LinkItem> links, ItemClickListener itemClickListener, Context context) {
        this.links = links;
        this.itemClickListener = itemClickListener;
        this.context = context;
    }

    @NonNull
    @Override
    public LinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_link, parent, false);
        return new LinkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LinkViewHolder holder, int position) {
        LinkItem link = links.get(position);
        // getUrl returns the stored file name, which is where a link's address lives, so the
        // address becomes the row's title.
        holder.nameText.setText(link.getUrl());
        holder.detailsText.setText(link.getFullName());
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    public class LinkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        TextView detailsText;

        public LinkViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_adapterLink_name);
            detailsText = itemView.findViewById(R.id.tv_adapterLink_details);
            // The holder is its own click listener, so each row gets its listener once at creation
            // rather than on every bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it matches the list after moves. During removal
            // it is RecyclerView.NO_POSITION (-1), and that value is passed on unchanged.
            itemClickListener.onItemClick(v, getAbsoluteAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
