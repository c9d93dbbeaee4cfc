/*
 * Shows companies in a spinner-style list that a text query can narrow, drawing the selected
 * company in green. The constructor keeps the given list as the adapter's live contents and a
 * separate list, allItems, as the full set that filtering searches. ItemFilter builds copies of
 * the matching companies on a worker thread, and publishResults swaps them into the live list on
 * the UI thread. Each time a selected row is drawn, its selection is written back to allItems, so
 * the next filter pass copies the right selected flag into its results.
 */
package app.tickets;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.mellazo.starteam.R;

import model.Company;

import java.util.ArrayList;
import java.util.List;

public class SpinnerItemAdapter extends ArrayAdapter<Company> {
    LayoutInflater inflater;
    /**
     * The list getView reads by position. It starts as the same list passed to the superclass, so
     * the adapter's clear and add in publishResults change it too.
     */
    List<Company> items;
    /**
     * New list holding the same Company objects as the one passed in, so filtering the live list
     * never shrinks it; every full search and every empty query starts from all companies.
     */
    List<Company> allItems;
    private ItemFilter filter;
    /**
     * The last query and its results, kept by the filter's worker thread: a query that extends the
     * last one only narrows those results.
     */
    String previousFilter = "";
    List<Company> filtered = new ArrayList<>();
    public SpinnerItemAdapter(Activity context, List<Company> items) {
        super(context, R.layout.spinner_layout,items);
        this.items = items;
        allItems = new ArrayList<>(items);
        this.inflater = context.getLayoutInflater();
        // Builds the filter up front so it exists before the first query.
        getFilter();
    }

    /**
     * Changes only the list getView reads; the superclass, which getCount and publishResults use,
     * keeps the list given to the constructor.
     */
    public void setItems(List<Company> items){
        this.items = items;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Company item = items.get(position);
        // A fresh row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.spinner_layout,null,true);

        TextView name = (TextView) rowView.findViewById(R.id.spinner_tv);
        name.setText(item.getName());
        // Drawing a selected company resets every entry in allItems so only the one with the same
        // id stays selected; filter copies take their flag from allItems, so the selection
        // survives a new search.
        if(item.isSelected()){
            rowView.setBackgroundColor(Color.parseColor("#359C45"));
            for(int i =0;i<allItems.size();i++){
                if(allItems.get(i).getId().equals(item.getId())){
                    allItems.get(i).setSelected(true);
                }
                else{
                    allItems.get(i).setSelected(false);
                }
            }
        }
        else {
            rowView.setBackgroundColor(Color.WHITE);
        }


        return rowView;
    }
    private class ItemFilter extends Filter {



        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            if (constraint != null && constraint.length() > 0) {
                // Example: after "AC", the query "ACM" scans only the previous results, since any
                // name containing ACM also contains AC; a later "B" does not start with "AC", so
                // it scans allItems again.
                ArrayList<Company> tempList = new ArrayList<Company>();

                // while the query only grows, narrow the last results; otherwise search all items

                if(previousFilter.isEmpty() || !constraint.toString().toUpperCase().startsWith(previousFilter)) {
                    for (int i = 0; i < allItems.size(); i++) {
                        if (allItems.get(i).getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            // Matches are new Company objects carrying the id, name, children and
                            // selected flag, not the entries of allItems themselves.
                            Company newItem = new Company(allItems.get(i).getId(), allItems.get(i).getName(), allItems.get(i).getChildren());
                            newItem.setSelected(allItems.get(i).isSelected());
                            tempList.add(newItem);
                        }
                    }
                }
                else{
                    for (int i = 0; i < filtered.size(); i++) {
                        if (filtered.get(i).getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            Company newItem = new Company(filtered.get(i).getId(), filtered.get(i).getName(), filtered.get(i).getChildren());
                            newItem.setSelected(filtered.get(i).isSelected());
                            tempList.add(newItem);
                        }
                    }
                }
                // Kept uppercased because the next query is uppercased before the startsWith
                // check.
                previousFilter = constraint.toString().toUpperCase();
                filtered = tempList;
                results.count = tempList.size();
                results.values = tempList;
            } else {
                // A null or empty query clears the remembered query and publishes allItems itself
                // rather than copies.
                previousFilter = "";
                results.count = allItems.size();
                results.values = allItems;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //add results to listview

            clear();

            // Runs on the UI thread: clear and then add each result replace the adapter's
            // contents, and one notify redraws the list.
            for(Company c :(List<Company>) results.values) {
                add(c);
            }
            notifyDataSetChanged();


        }

    }
}
