/*
 * Shows a multiple-choice list of options passed in by the caller and returns the IDs the user
 * checks. onCreate reads the title, the option list ({"ID","name"} objects) and the prior
 * selection (a JSON array of IDs) from the intent extras. It fills the parallel lists options and
 * optionLabels and binds the labels to the list view through an ArrayAdapter, then re-checks the
 * prior selection. Each item click rebuilds selectedIds from the checked positions, and save
 * returns them as the "ids" extra.
 */
package com.mellazo.tickets;

import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.IntentKeys;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellazo.starteam.R;
import com.mellazo.tools.WaterDropListView;

import model.Company;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsFiltersAffected extends AppCompatActivity {
	private String tag = "TicketsFiltersAffected";
	// Widget
	private WaterDropListView listView = null;
	
	// Select ID
	private JSONArray selectedIds = new JSONArray();

	/**
	 * options and optionLabels are filled together, so index k in both refers to the same entry.
	 */
	private ArrayList<Company> options = null;
	private String initialSelection = null;
	private List<String> optionLabels = null;
	
	private FloatingActionButton floatingButton = null;
	private ArrayAdapter<String> adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tickets_filters_affected);
		
		// Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		        
        listView = (WaterDropListView) findViewById(R.id.listView);
        
        options = new ArrayList<>();
        optionLabels = new ArrayList<>(); 
		
		BaseBundle extras = getIntent().getExtras();
		// Expects the launching intent to carry extras; TicketsFilters always supplies the title,
		// data and selected keys.
		if (extras.getString(IntentKeys.filtersTitleKey) != null) {
			actionBar.setTitle(extras.getString(IntentKeys.filtersTitleKey));
		}
		
		if (extras.getString(IntentKeys.filtersDatasKey) != null) {
			String datas = extras.getString(IntentKeys.filtersDatasKey);
			try {
				JSONArray array = new JSONArray(datas);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					
					String ID = object.getString("ID");
					String name = object.getString("name");
					
					// Create Company object
					options.add( new Company(ID, name, new JSONArray()));
					optionLabels.add(name);
				}
				
			} catch (JSONException e) {
				
			}
		}
		
		if (extras.getString(IntentKeys.filtersSelectedKey) != null) {
			initialSelection = extras.getString(IntentKeys.filtersSelectedKey);
			
			try {
				// If the selection fails to parse, selectedIds stays empty and nothing is
				// pre-checked.
				selectedIds = new JSONArray(initialSelection);
			} catch (JSONException e) {
				
			}
		}

        
        listView.setPullLoadEnable(false);
        adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_multiple_choice, optionLabels);
        listView.setAdapter(adapter);
        
     // Restore checked items
		restoreCheckedItems();
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            	
            	listView.getHeaderViewsCount();
        		Log.i(tag, "Entered SearchActivity.saveCategoryChoice()");
        		// Checked positions count a header row at position 0, so position i maps to
        		// options index i-1; checking the first option marks position 1 and adds
        		// options.get(0).getId().
        		SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        		Log.i(tag, "checkedPositions: " + checkedPositions.size());
        		
        		// Clear selected id
        		selectedIds = new JSONArray();
        		
        		for (int i = 0; i < listView.getCount(); i++ ){
        			Log.i(tag, "Selected items: " + checkedPositions.get(i));
        			if ( checkedPositions.get(i) ) {
        				JSONObject object = new JSONObject();
        				try {
        					Log.d(tag, "position +++ pos ++ " + (i-1));
        					Log.d(tag, "position +++ pos ++ " + options.get(i-1).getId());
        					Log.d(tag, "position +++ pos ++ " + optionLabels.get(i-1).toString());
        					object.put("ID", options.get(i-1).getId());
        					object.put("name", options.get(i-1).getName());
						} catch (JSONException e) {
							Log.d(tag, "JSONException ++ ");
						}
        				
        				selectedIds.put(options.get(i-1).getId());
        			}
        		}
            }
        });
 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_tickets_filters, menu);
		return true;
	}

	private void restoreCheckedItems() {
		try {
			// Each saved ID is matched case-insensitively against every option, so a duplicate
			// option ID checks every row that carries it.
			for (int i = 0; i < selectedIds.length(); i++) {
				String id = selectedIds.getString(i);
				
				// Check the options with a matching ID
				for (int j = 0; j < options.size(); j++) {
					if (id.equalsIgnoreCase(options.get(j).getId())) {
						// Offset by one for the header row, matching the i-1 used in the click
						// handler.
						listView.setItemChecked(j + 1, true);
					}
				}
			}
			
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
		} else if (id == R.id.action_save) {
			// Returned as a JSON array string of ID strings; the caller's request code decides
			// whether it updates types or statuses.
			getIntent().putExtra("ids", selectedIds.toString());
			setResult(RESULT_OK, getIntent());
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
