/*
 * Shows a device's alarms, passed in as JSON, in an expandable list with four severity groups, and
 * lets the user close one of them on the server. onCreateView opens the user database and calls
 * groupAlarms to fill groupNames and childrenByGroup from data. It then hands both to
 * AlarmsListAdapter and expands every group. Tapping an alarm opens a confirmation dialog with a
 * description field; confirming posts the alarm ID, the current user's ID and the description
 * through Volley, and a reply of "true" finishes the hosting activity. The click listener and the
 * request both read state set up in onCreateView, so they only work after it has run.
 */
package app.gallevan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mellazo.starteam.R;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.UserDao;

public class AlarmsFragment extends Fragment{
 
    View rootView;
    ExpandableListView listView;
    AlarmsListAdapter adapter;
    /**
     * Group labels in display order. A group position in the list is an index into this list, and
     * each label is the key for that group's alarms in childrenByGroup.
     */
    List<String> groupNames; 
    HashMap<String, List<JSONObject>> childrenByGroup;
    /**
     * JSON holding the "alarms" array, read in onCreate from the arguments that the one-argument
     * constructor sets.
     */
    JSONObject data;
    private static String logTag = "DeviceAlarms";
    /**
     * Shared between showLoadingDialog and the request callbacks, which cancel whichever dialog
     * was shown last.
     */
    Dialog loadingDialog = null; 
    
    /**
     * Opened in onCreateView; the close request reads the current user's ID from it when Volley
     * builds the request body.
     */
    UserDao dbHelper = null;
    
    public AlarmsFragment() {
    }

    /**
     * Keeps the given JSON in the fragment arguments, so that a fragment the system re-creates has
     * it too.
     */
    @SuppressLint("ValidFragment")
	public AlarmsFragment(JSONObject o){
		setArguments(AppUtils.jsonArguments(o));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = AppUtils.jsonArgument(this);
	}
    
    /**
     * Full-screen, translucent and not cancelable, so the back key cannot dismiss it; it stays
     * until a response or error callback cancels it.
     */
    private void showLoadingDialog() {
		loadingDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent); 
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(R.layout.loading_simple);
		loadingDialog.show();		
	}
	
	/**
	 * Asks for confirmation, then sends the close request for the given alarm object, which must
	 * carry an "ID" field.
	 */
	private void closeAlarm(final JSONObject alarm){	
	
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage("Are you sure you want to close this alarm?")
	           .setCancelable(true)
	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   showLoadingDialog();
	            	   // The clicked AlertDialog holds the view inflated from close_alert_dialog;
	            	   // it is kept so getParams can read the description later, when Volley
	            	   // builds the body.
	            	   final Dialog d = (Dialog) dialog;
				
	                   String requestURL = getString(R.string.web_url_gallevan) + "closeAlarm";
				
				
						RequestQueue queue = Volley.newRequestQueue(getActivity());
						StringRequest postRequest = new StringRequest(Request.Method.POST, requestURL,
								new Response.Listener<String>(){

									@Override
									public void onResponse(String response) {
										Log.d(logTag, response);
										if (getActivity() == null) return;
										// The server answers in plain text. Only "true", in any
										// letter case, counts as success, and finishing the
										// activity leaves the alarm screen; any other body shows
										// the error toast.
										if (response.equalsIgnoreCase("true")){
											getActivity().finish();
										}
										else
										{
											Toast.makeText(getActivity().getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_LONG).show();
										}
										
										// Cancelled on both branches so the blocking overlay goes
										// away whatever the reply.
										loadingDialog.cancel();
									}					
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										if (getActivity() == null) return;
										loadingDialog.cancel();
										Log.d(logTag, "eroare"+error.getMessage());
										NetworkResponse networkResponse = error.networkResponse;
								        if (networkResponse != null && networkResponse.data != null) {
								                // A 400 and any other status are handled alike: the
								                // error body is decoded as UTF-8 and logged, and the
								                // user sees only the overlay close.
								                switch (networkResponse.statusCode) {
								                    case 400:
								                        try {
								                        	String str = new String(networkResponse.data, "UTF-8");
								                            Log.d(logTag,"statusCode:::"+str);
								                        } catch (UnsupportedEncodingException e) {
								                            // UTF-8 is always available
								                        }
								                        break;
										        default:
								                    try {
								                    	String str = new String(networkResponse.data, "UTF-8");
								                        Log.d(logTag,"statusCode:::"+str);
								                    } catch (UnsupportedEncodingException e) {
								                        // UTF-8 is always available
								                    }
								                    break;

								                }
								                
								            }
										
									}
								}) { 
							// Called by Volley when it builds the form-encoded POST body. If the
							// alarm has no "ID", the stack trace is printed and alarmID stays
							// null.
							@Override
						    protected Map<String,String> getParams() 
						    {  
						        Map<String,String>  params = new HashMap<String, String>();
						        String alarmID = null;
						        try {
						          alarmID = alarm.getString("ID");
						        
						        } catch (JSONException e) {
									e.printStackTrace();
								}
						       
						        
						        // Looked up on the dialog, which finds the EditText inside the
						        // custom view set on the builder.
						        EditText et = (EditText) d.findViewById(R.id.description);
						        
						        params.put("AlarmID", alarmID);  
						        params.put("UserID", Integer.toString(dbHelper.getFirst().getUserId()));
						        params.put("Description", et.getText().toString());    
						        return params;  
						    }
						};
						// Each attempt times out after 4000 ms. With two retries and a backoff
						// multiplier of 1.0 the timeout stays at 4000 ms, so up to three attempts
						// run before the error listener is called.
						int socketTimeout = 4000;//4 seconds
						DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1.0f);
						postRequest.setRetryPolicy(policy);
						queue.add(postRequest);
								
							
	               }
	           })
	           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    // The view with the description field must be set before create, so the dialog shows it
	    // and getParams can find it.
	    builder.setView(getActivity().getLayoutInflater().inflate(R.layout.close_alert_dialog, null));
	    AlertDialog alert = builder.create();
	    alert.show();
			
		
	}

	/**
	 * Rebuilds groupNames and childrenByGroup from o's "alarms" array, sorting each alarm by its
	 * "severity" string parsed as an int: 0 goes to Info, 1 to Minor, 2 to Major, 3 to Critical,
	 * and any other value is dropped. For example, severity "2" lands in the Major list at group
	 * position 2.
	 */
	private void groupAlarms(JSONObject o) {

		// preparing labels list data
		this.groupNames = new ArrayList<String>();
		this.childrenByGroup = new HashMap<String, List<JSONObject>>();
		
		//adding groups
		groupNames.add("Info");
		groupNames.add("Minor");
		groupNames.add("Major");
		groupNames.add("Critical");
		
		List<JSONObject> infoAlarms = new ArrayList<JSONObject>();
		List<JSONObject> minorAlarms = new ArrayList<JSONObject>();
		List<JSONObject> majorAlarms = new ArrayList<JSONObject>();
		List<JSONObject> criticalAlarms = new ArrayList<JSONObject>();
		
		
		try {
			JSONArray data_array = o.getJSONArray("alarms");
			for (int i = 0; i < data_array.length(); i++){
				JSONObject a = data_array.getJSONObject(i);
			
				int severity = Integer.parseInt(a.getString("severity"));
				switch(severity){
				//infoalarms
				case 0: 	infoAlarms.add(a);
				break;
				case 1: 	minorAlarms.add(a);
				break;
				case 2: 	majorAlarms.add(a);
				break;
				case 3: 	criticalAlarms.add(a);
				break;
				}
			}
		
		} catch (JSONException e) {
			// On a JSON error the alarms read before it stay in their lists, the rest are skipped,
			// and the message is shown.
			Toast.makeText(getActivity(), "Error: " + e.getMessage() , Toast.LENGTH_LONG).show();
		}
		
		// All four labels always get a list, possibly empty, so the lookups by label in the
		// adapter and the click listener find an entry.
		childrenByGroup.put(groupNames.get(0), infoAlarms); // Header, Child data
		childrenByGroup.put(groupNames.get(1), minorAlarms);
		childrenByGroup.put(groupNames.get(2), majorAlarms);
		childrenByGroup.put(groupNames.get(3), criticalAlarms);

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.gallevan_alarms, container, false);
        // Opened here so closeAlarm can query the user; an SQLException is only printed.
        dbHelper = new UserDao(getActivity());
		
		try {
			dbHelper.open();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
        //setting the layout
        listView = (ExpandableListView) rootView.findViewById(R.id.alarmsList);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	        @Override
	        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
	                long id) {
	        	// Maps the clicked position back through the same label list and map the adapter
	        	// reads, so this is the alarm shown in that row. Returning false leaves the click
	        	// to the list's default handling.
	        	JSONObject a = childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
	        	closeAlarm(a);
	            return false;
	            
	        }
	    });

        // Load data
		groupAlarms(data);

		adapter = new AlarmsListAdapter(getActivity(), groupNames, childrenByGroup);

		listView.setAdapter(adapter);

		//Expand all groups 
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}

        return rootView;
    }
}
