/*
 * Builds the comments tab from the ticket records passed as an argument. Each entry of the
 * records' "comments" array becomes a comment_item row showing creator, creation time and text.
 * Tapping a row opens CommentActivity with the ticket and comment ids, and the add button opens
 * TicketAddComment with a null comment id. The hosting activity must implement
 * CommentsFragmentListener, which onAttach checks.
 */
package app.tickets2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mellazo.starteam.R;
import com.mellazo.tickets.ticket.CommentActivity;
import com.mellazo.tickets.ticket.TicketAddComment;

import app.util.IntentKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comments tab of a ticket: its comments (each opens CommentActivity) and the button that
 * opens TicketAddComment.
 */
public class CommentsFragment extends Fragment {

    /**
     * The values go into the arguments Bundle so they survive the system recreating the fragment;
     * records is the whole ticket JSON as text.
     */
    public static CommentsFragment newInstance(String records, String ticketId) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle(2);
        args.putString(IntentKeys.ticketDatasKey, records);
        args.putString(IntentKeys.ticketIdKey, ticketId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The interface has no methods, so this check only limits which activities may host the
        // tab.
        if (!(context instanceof CommentsFragmentListener)) {
            throw new RuntimeException(context + " must implement CommentsFragmentListener");
        }
    }

    /**
     * getArguments() must be non-null here, which holds when the fragment was made by newInstance.
     */
    private void open(Class<?> screen, String commentId) {
        Intent intent = new Intent(getActivity(), screen);
        intent.putExtra(IntentKeys.ticketIdKey, getArguments().getString(IntentKeys.ticketIdKey));
        intent.putExtra(IntentKeys.commentIdKey, commentId);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comments, container, false);
        rootView.findViewById(R.id.addComment).setOnClickListener(v -> open(TicketAddComment.class, null));
        LinearLayout list = rootView.findViewById(R.id.commentsLayout);
        try {
            // Any JSON error, such as a missing "comments" key or a comment without "ID", stops
            // the loop; rows added before it stay, and the tab still shows.
            JSONArray comments = new JSONObject(getArguments().getString(IntentKeys.ticketDatasKey)).getJSONArray("comments");
            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = comments.getJSONObject(i);
                View row = inflater.inflate(R.layout.comment_item, list, false);
                ((TextView) row.findViewById(R.id.creator)).setText(comment.getString("creator") + ", " + comment.getString("created"));
                ((TextView) row.findViewById(R.id.comment)).setText(comment.getString("comment"));
                // Copied into a local so that each row's listener keeps its own comment id.
                String id = comment.getString("ID");
                row.setOnClickListener(v -> open(CommentActivity.class, id));
                list.addView(row);
            }
        } catch (JSONException e) {
        }
        return rootView;
    }

    public interface CommentsFragmentListener { }
}
