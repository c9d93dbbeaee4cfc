/*
 * Lets the user pick ticket type and status filters, keeps them in the private "USER" shared
 * preferences and hands them back to the activity that launched this one. On creation it restores
 * earlier selections from preferences, then builds type options and de-duplicated status options
 * from the workflow JSON stored under "userWorkFlow". Tapping either text field opens
 * TicketsFiltersAffected with request code 1 for types or 2 for statuses. onActivityResult then
 * replaces the matching selection from the returned "ids" JSON and refreshes the count label.
 * Saving writes both selections back to preferences and returns them as "ticket_type" and
 * "ticket_status" extras.
 */
package com.mellazo.tickets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;
import app.util.IntentKeys;

import com.mellazo.starteam.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsFilters extends AppCompatActivity {
	private LinearLayout contentLayout = null;
	
	private TextView typeText;
	private TextView statusText;
	
	/**
	 * JSON array of selected ID strings; an empty array means no type filter, which leaves the
	 * "All types" hint showing.
	 */
	private JSONArray selectedTypes = new JSONArray();
	private JSONArray selectedStatuses = new JSONArray();
	
	private String tag = "TicketsFilters";
	
	/**
	 * Option objects of the form {"ID", "name"} built in onCreate and passed to the picker as its
	 * full list.
	 */
	private JSONArray typeOptions = new JSONArray();
	private JSONArray statusOptions = new JSONArray();

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
		    // The picker's save action sets "ids" to a JSON array string of the checked IDs, for
		    // example ["3","7"].
		    String ids = data.getExtras().getString("ids");
		    
		    Log.d(tag, "BAR CODE IS:::" + reqCode);
		    Log.d(tag, "BAR CODE IS:::" + resultCode);
		    Log.d(tag, "BAR CODE IS:::ids " + ids);
		    
		    // Request codes match those passed to startActivityForResult in the click listeners: 1
		    // routes to the type selection and 2 to the status selection.
		    switch (reqCode) {
				case 1 : {
					try {
						selectedTypes = new JSONArray(ids);
						
						// The label shows a count rather than names, so three IDs give "3 items
						// selected".
						if (selectedTypes.length() > 0) {
							if (selectedTypes.length() == 1) typeText.setText("1 item selected");
							else typeText.setText(selectedTypes.length() + " items selected");
						} else {
							// Clearing the text lets the "All types" hint show again.
							typeText.setText(null);
						}
					} catch (JSONException e1) {
						
					}
				} break;
				
				case 2 : {
					try {
						selectedStatuses = new JSONArray(ids);
						
						if (selectedStatuses.length() > 0) {
							if (selectedStatuses.length() == 1) statusText.setText("1 item selected");
							else statusText.setText(selectedStatuses.length() + " items selected");
						} else {
							statusText.setText(null);
						}
					} catch (JSONException e1) {
						
					}
				} break;
			}
	    
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tickets_filters);
		
		// Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		////////// Content layout //////////
		contentLayout = (LinearLayout) findViewById(R.id.ticketsFiltersContent);
		
		typeText = (TextView) findViewById(R.id.ticketType);
		statusText = (TextView) findViewById(R.id.ticketStatus);
		
		// Get Saved User Prefs
		if (getUserPref("userFilterTicketType") != null) {
			// getUserPref gives null when the key was never saved; an empty string is skipped as
			// well, so selectedTypes stays empty.
			if (!getUserPref("userFilterTicketType").equalsIgnoreCase("")) {
				try {
					selectedTypes = new JSONArray(getUserPref("userFilterTicketType"));
					
					if (selectedTypes.length() > 0) {
						if (selectedTypes.length() == 1) typeText.setText("1 item selected");
						else typeText.setText(selectedTypes.length() + " items selected");
					} else {
						typeText.setText(null);
					}
					
					
				} catch (JSONException e) {
					
				}
			}
		}
		
		if (getUserPref("userFilterTicketStatus") != null) {
			if (!getUserPref("userFilterTicketStatus").equalsIgnoreCase("")) {
				try {
					selectedStatuses = new JSONArray(getUserPref("userFilterTicketStatus"));
					
					if (selectedStatuses.length() > 0) {
						if (selectedStatuses.length() == 1) statusText.setText("1 item selected");
						else statusText.setText(selectedStatuses.length() + " items selected");
					} else {
						statusText.setText(null);
					}
					
				} catch (JSONException e) {
					
				}
			}
		}
		
		// Load workflows data from preferences
		try {
	        // Expects {"workflows":[{"ID","type_name","steps":[{"status_to","status_to_name"}]}]};
	        // any missing key throws JSONException, which ends the whole loop and keeps only the
	        // options added before it.
	        String userWorkflowsString = AppUtils.getPreference("userWorkFlow", this.getApplicationContext());
	        
            JSONObject userWorkflows = new JSONObject(userWorkflowsString);
            JSONArray workflows = userWorkflows.getJSONArray("workflows");
            for (int i = 0; i < workflows.length(); i++) {
            	JSONObject workflow = workflows.getJSONObject(i);
            	
            	String workflowId = workflow.getString("ID");
            	String workflowName = workflow.getString("type_name");
            	
            	// Add workflow type to list
            	JSONObject typeOption = new JSONObject();
            	typeOption.put("ID", workflowId);
            	typeOption.put("name", workflowName);
            	
            	// Each workflow contributes exactly one type option, even when two workflows share
            	// a name.
            	typeOptions.put(typeOption);
            	
            	// Get statuses for current workflow
            	JSONArray statuses = workflow.getJSONArray("steps");
            	for (int j = 0; j < statuses.length(); j++) {
            		JSONObject status = statuses.getJSONObject(j);
            		
            		String statusId = status.getString("status_to");
                	String statusName = status.getString("status_to_name");
                	
                	Log.d(tag, "status_name ::: " + statusName + " " + statusId);
                	
                	// Add status to list if not already there
                	boolean statusFound = false;
                	JSONObject statusOption = new JSONObject();
	            	statusOption.put("ID", statusId);
	            	statusOption.put("name", statusName);
	            	// Linear scan that skips IDs already listed, compared case-insensitively; if
	            	// two workflows both have a step to status "3", only the first one's name is
	            	// kept.
	            	for (int k = 0; k < statusOptions.length(); k++) {
	            		JSONObject _status = statusOptions.getJSONObject(k);
	            		
	            		String status_id = _status.getString("ID");
	            		_status.getString("name");
	            		
	            		Log.d(tag, "status_id ::: " + _status);
	            		
	            		if (status_id.equalsIgnoreCase(statusId)) statusFound = true;
	            	}
	            	
	            	if (!statusFound) statusOptions.put(statusOption);
            	}
            }

            
        } catch (JSONException e) {
            Log.d(tag, "eeeeeeerrrrrroooorrrr ::: /////"); 
        }
		
		LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpContent.setMargins(0, 0, 0, 0);
		LinearLayout.LayoutParams lpLast = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 20-pixel bottom margin spaces the field from whatever follows it; both text fields
		// get the same params.
		lpLast.setMargins(0, 0, 0, 20);
		
		// Ticket type
		typeText.setLayoutParams(lpLast);
		typeText.setTextSize(16);
		typeText.setHint("All types");
		typeText.setBackground(ContextCompat.getDrawable(this, R.drawable.datetime_bg_style));
		typeText.setTextColor(ContextCompat.getColor(this.getApplicationContext(), android.R.color.black)); 
		typeText.setPadding(20,  11,  20,  11);
		// ...and do the same for the status text.
		statusText.setLayoutParams(lpLast);
		statusText.setTextSize(16);
		statusText.setHint("All statuses");
		statusText.setBackground(ContextCompat.getDrawable(this, R.drawable.datetime_bg_style));
		statusText.setTextColor(ContextCompat.getColor(this.getApplicationContext(), android.R.color.black));
		statusText.setPadding(20,  11,  20,  11);
		
		typeText.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v)  {
				Intent intent = new Intent(TicketsFilters.this, TicketsFiltersAffected.class);
				intent.putExtra(IntentKeys.filtersTitleKey, "Ticket type");
				// The picker receives the current selection to pre-check it, together with the
				// full option list.
				intent.putExtra(IntentKeys.filtersSelectedKey, selectedTypes.toString());
				intent.putExtra(IntentKeys.filtersDatasKey, typeOptions.toString());
				startActivityForResult(intent, 1);
			}
		});
		
		statusText.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v)  {
				Intent intent = new Intent(TicketsFilters.this, TicketsFiltersAffected.class);
				intent.putExtra(IntentKeys.filtersTitleKey, "Ticket status");
				intent.putExtra(IntentKeys.filtersSelectedKey, selectedStatuses.toString());
				intent.putExtra(IntentKeys.filtersDatasKey, statusOptions.toString());
				startActivityForResult(intent, 2);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_tickets_filters, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// Cancelling returns without saving, and the caller receives RESULT_CANCELED with no
			// filter extras.
			setResult(RESULT_CANCELED, getIntent());
			finish();
		} else if (id == R.id.action_save) {
			// Preferences are written before the extras are built, so the next onCreate restores
			// exactly what was returned.
			saveUserPref("userFilterTicketType", selectedTypes.toString());
			saveUserPref("userFilterTicketStatus", selectedStatuses.toString());
			String ticket_type = "";
			String ticket_status = "";
			// IDs are joined with ";" and wrapped in brackets only when there is more than one:
			// ["3","7"] becomes "[3;7]", ["3"] becomes "3", and an empty selection stays "".
			if (selectedStatuses.length() > 0) {
				for (int i = 0; i < selectedStatuses.length(); i++) {

					int transitionTo = 0;
					try {
						// Parsing to int normalises each ID, so "07" is emitted as "7".
						transitionTo = Integer.parseInt(selectedStatuses.getString(i));

						if (i == 0) {
							ticket_status = "" + transitionTo + "";
						} else {
							ticket_status += ";" + transitionTo;
						}
					} catch (JSONException ignored) {}

				}

				if (selectedStatuses.length() > 1) {
					ticket_status = "[" + ticket_status + "]";
				}
			}

			if (selectedTypes.length() > 0) {
				for (int i = 0; i < selectedTypes.length(); i++) {

					int transitionTo = 0;
					try {
						transitionTo = Integer.parseInt(selectedTypes.getString(i));

						if (i == 0) {
							ticket_type = "" + transitionTo + "";
						} else {
							ticket_type += ";" + transitionTo;
						}
					} catch (JSONException ignored) {}

				}

				if (selectedTypes.length() > 1) {
					ticket_type = "[" + ticket_type + "]";
				}
			}
			
			// The extras go on the intent that started this activity, which then becomes the
			// result data.
			getIntent().putExtra("ticket_status", ticket_status);
			getIntent().putExtra("ticket_type", ticket_type);
			setResult(RESULT_OK, getIntent());
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	public String getUserPref(String key) {
        // Both preference helpers use the same private "USER" file, so keys saved here are the
        // ones read back in onCreate.
        SharedPreferences appSharedPrefs = this.getSharedPreferences("USER", Context.MODE_PRIVATE);
        
        return appSharedPrefs.getString(key, null);
	}
	
	public void saveUserPref(String key, String value) {
        SharedPreferences.Editor prefsEditor = this.getSharedPreferences("USER", Context.MODE_PRIVATE).edit();
        prefsEditor.putString(key, value);
        // commit writes synchronously, so the saved filters are stored before finish runs in the
        // save path.
        prefsEditor.commit();
	}
}
