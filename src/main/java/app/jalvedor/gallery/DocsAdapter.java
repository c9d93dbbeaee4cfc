/*
 * Binds a list of DocItems to RecyclerView rows built from adapter_doc and passes each tap, with
 * its position, to the ItemClickListener given at construction. The list is held by reference, so
 * after changing it the owner must call a notify method for the rows to follow.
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

import app.util.AppUtils;

import java.util.ArrayList;

/**
 * Rows of an event's documents: the file name, its size and who shared it; a tap opens it.
 */
public class DocsAdapter extends RecyclerView.Adapter<DocsAdapter.DocViewHolder> {
    private ArrayList<DocItem> docs;
    private ItemClickListener itemClickListener;
    Context context;

    public DocsAdapter(ArrayList<DocItem> docs, ItemClickListener itemClickListener, Context context) {
        this.docs = docs;
        this.itemClickListener = itemClickListener;
        this.context = context;
    }

    @NonNull
    @Override
    public DocViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_doc, parent, false);
        return new DocViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DocViewHolder holder, int position) {
        DocItem doc = docs.get(position);
        holder.nameText.setText(doc.getFileName());
        // The size text is parsed as a long and formatted by AppUtils.humanReadableByteCount with
        // true as its second argument, then joined to the sharer's name with a middle dot. A size
        // that is not a whole number throws NumberFormatException here.
        holder.detailsText.setText(AppUtils.humanReadableByteCount(Long.parseLong(doc.getFileSize()), true) + " · " + doc.getFullName());
    }

    @Override
    public int getItemCount() {
        return docs.size();
    }

    public class DocViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        TextView detailsText;

        public DocViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_adapterDoc_name);
            detailsText = itemView.findViewById(R.id.tv_adapterDoc_details);
            // The holder itself is the click listener, so each row gets its listener once at
            // creation, not on every bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAbsoluteAdapterPosition gives the row's current place in the list. It is
            // RecyclerView.NO_POSITION (-1) while the row is being removed, and that value reaches
            // the listener unchanged.
            itemClickListener.onItemClick(v, getAbsoluteAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
