/*
 * Parses the records argument once and gives that single JSONObject as the only child of each of
 * the six groups, so TicketDetailsAdapter picks what to show for each group from the full record.
 * Every group is expanded once the adapter is set. If the records do not parse, the inflated
 * layout is returned with no adapter. The host must implement TicketDetailsListener.
 */
package app.tickets2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.mellazo.starteam.R;

import app.util.IntentKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details tab of a ticket: TicketDetailsAdapter's six groups (details, description,
 * attachments, affected, assignee, dates), each shown with the ticket's records.
 */
public class TicketDetailsFragment extends Fragment {
    /**
     * The order of this list is the adapter's group order and the order of the indices expanded
     * below; the names also serve as keys of the children map.
     */
    private static final List<String> GROUPS = Arrays.asList("Details", "Description", "Attachments", "Affected", "Assignee", "Dates");

    public static TicketDetailsFragment newInstance(String records, String ticketId) {
        TicketDetailsFragment fragment = new TicketDetailsFragment();
        Bundle args = new Bundle(2);
        args.putString(IntentKeys.ticketDatasKey, records);
        args.putString(IntentKeys.ticketIdKey, ticketId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof TicketDetailsListener)) {
            throw new RuntimeException(context + " must implement TicketDetailsListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ticket_details, container, false);
        HashMap<String, List<JSONObject>> children = new HashMap<>();
        try {
            JSONObject records = new JSONObject(getArguments().getString(IntentKeys.ticketDatasKey));
            for (String group : GROUPS) {
                // singletonList gives each group exactly one child, keyed by the group's name.
                children.put(group, Collections.singletonList(records));
            }
        } catch (JSONException e) {
            return rootView;
        }
        ExpandableListView list = rootView.findViewById(R.id.ticketDetailsList);
        // The adapter also receives the ticket id, the activity, and a mutable copy of the group
        // names.
        list.setAdapter(new TicketDetailsAdapter(getContext(), new ArrayList<>(GROUPS), children,
                getArguments().getString(IntentKeys.ticketIdKey), getActivity()));
        // Expanding runs after setAdapter because the list has no groups before that.
        for (int i = 0; i < GROUPS.size(); i++) {
            list.expandGroup(i);
        }
        return rootView;
    }

    public interface TicketDetailsListener { }
}
