/*
 * Lists devices from the server one page at a time, with a search box, a filter dialog,
 * pull-to-refresh and load-more. Each trigger resets or keeps displayStart and then calls
 * loadDevices, which posts the current filter, page window and search text to getDevicesData
 * through one queue kept for the fragment's life. handleDevicesResponse then replaces the rows for
 * a "pull" or appends them for a "load", stores iTotalRecords, and moves displayStart on to the
 * next page. Tapping a row opens InventoreeActivity for that device.
 */
package app.devices2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.util.IntentKeys;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullAndLoadListView.OnLoadMoreListener;
import com.costum.android.widget.PullToRefreshListView.OnRefreshListener;
import com.mellazo.inventoree.InventoreeActivity;
import com.mellazo.starteam.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesFragment extends Fragment{

	View rootView;

	Dialog filterDialog = null;

	private PullAndLoadListView deviceListView;

	private ArrayAdapter<String> adapter=null;
	private DeviceListAdapter deviceAdapter=null;

	/**
	 * Filter name sent to the server; the filter dialog maps each of its values to a radio button,
	 * and "all" is the default.
	 */
	private String deviceFilter = "all";

	/**
	 * Offset of the next page to request; advanced by 20 after each reply and reset to 0 whenever
	 * the list is rebuilt.
	 */
	private int displayStart = 0;
	private int displayLength = 20;
	/**
	 * Starts at 1 so the first load-more is allowed before any reply has set the real count.
	 */
	private int totalRecords = 1;

	private TextView searchIcon = null;
	private EditText searchBox = null;

	/**
	 * Sent as sSearch with every request, paging included, so later pages stay within the current
	 * search.
	 */
	private String searchText = "";

	private Typeface regularFont;

	private Typeface iconFont;

	private RelativeLayout progressLayout = null;

	/** One queue for every load of this screen, stopped when the fragment is destroyed. */
	private RequestQueue requestQueue = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.new_inventoree_devices, container,false);
		AppUtils.splashTag = "new_inventoree";

		regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/SEGOEUI.TTF");
		iconFont = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/fontawesome-webfont.ttf");

		TextView iconView = (TextView)rootView.findViewById(R.id.btn_open_dialog_icon);
		iconView.setTypeface(iconFont);
		TextView dialogtext = (TextView)rootView.findViewById(R.id.btn_open_dialog_text);
		dialogtext.setTypeface(regularFont);

		progressLayout = (RelativeLayout) rootView.findViewById(R.id.progressBar);

		LinearLayout btnOpenDialog = (LinearLayout)rootView.findViewById(R.id.btn_open_dialog);
		btnOpenDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});

		searchIcon = (TextView)rootView.findViewById(R.id.searchLayoutIcon);
		searchIcon.setTypeface(iconFont);

		searchBox = (EditText) rootView.findViewById(R.id.search);
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the box stores "" but starts no reload, so the list keeps the last
				// search's rows until a refresh or filter change.
				searchText = searchBox.getText().toString();
				if(!searchText.equalsIgnoreCase("")) {
					// A new search starts again from offset 0 and replaces the rows through "pull"
					// mode.
					displayStart = 0;
					displayLength = 20;
					loadDevices("pull");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				searchText = searchBox.getText().toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchText = searchBox.getText().toString();
			}
		});

		deviceAdapter = new DeviceListAdapter(getActivity());
		deviceListView = (PullAndLoadListView) rootView.findViewById(R.id.pull_closed_tickets);
		deviceListView.setVisibility(View.GONE);
		deviceListView.setAdapter(deviceAdapter);

		// The first load uses "load" mode, which appends to the just-cleared adapter and ends a
		// load-more indicator rather than a refresh.
		displayStart = 0;
		displayLength = 20;
		deviceAdapter.clear();
		loadDevices("load");

		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item ID must be numeric text, because it is parsed to an int for the intent;
				// any other text throws here.
				DeviceItem obj = (DeviceItem) deviceListView.getItemAtPosition(position);
				Log.d("ChangeFragment", "fullObject.getId()::::"+obj.getId());
				Intent myIntent = new Intent(getActivity(), InventoreeActivity.class);
				myIntent.putExtra(IntentKeys.deviceIdKey, Integer.parseInt(obj.getId()));
				myIntent.putExtra(IntentKeys.deviceNameKey, obj.getName());
				myIntent.putExtra(IntentKeys.deviceUserKey, obj.getUser());
				myIntent.putExtra(IntentKeys.selectedPageKey, 0);
				startActivity(myIntent);
			}
		});

		// Set a listener to be invoked when the list should be refreshed.
		deviceListView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				displayStart = 0;
				displayLength = 20;
				loadDevices("pull");
			}
		});

		deviceListView.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// With iTotalRecords 45 the first load leaves displayStart at 20, load-more then
				// fetches at 20 and 40, and at 60 it only closes the footer.
				if(displayStart < totalRecords) {
					Log.d("InventoreeDevices", "maxLimit::"+totalRecords);
					loadDevices("load");
				} else {
					deviceListView.onLoadMoreComplete();
				}
			}
		});

		return rootView;
	}

	private void showFilterDialog() {
		final Dialog filterDialog = new Dialog(getActivity());
		filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		filterDialog.setCancelable(true);
		filterDialog.setContentView(R.layout.workstations_filter);
		filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		RadioGroup radioGroup = (RadioGroup) filterDialog.findViewById(R.id.devicesRadioGroup);
		// A filter value not listed below falls back to the R.id.live button, which also stands
		// for "all".
		int checkedItem = R.id.live;
		if(deviceFilter.equalsIgnoreCase("all")){
			checkedItem = R.id.live;
		}
		if(deviceFilter.equalsIgnoreCase("workstations")){
			checkedItem = R.id.workstations;
		}
		if(deviceFilter.equalsIgnoreCase("servers")){
			checkedItem = R.id.servers;
		}
		if(deviceFilter.equalsIgnoreCase("mobiles")){
			checkedItem = R.id.mobiles;
		}
		if(deviceFilter.equalsIgnoreCase("decommissioned")){
			checkedItem = R.id.decommissioned;
		}
		if(deviceFilter.equalsIgnoreCase("inactive")){
			checkedItem = R.id.inactive;
		}
		if(deviceFilter.equalsIgnoreCase("agentless")){
			checkedItem = R.id.agentless;
		}

		radioGroup.check(checkedItem);
		// Picking a button maps it back to its filter name, closes the dialog and rebuilds the
		// list from offset 0.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int selectedId = radioGroup.getCheckedRadioButtonId();
				if(selectedId == R.id.live){
					deviceFilter = "all";
				}
				if(selectedId == R.id.workstations){
					deviceFilter = "workstations";
				}
				if(selectedId == R.id.servers){
					deviceFilter = "servers";
				}
				if(selectedId == R.id.mobiles){
					deviceFilter = "mobiles";
				}
				if(selectedId == R.id.decommissioned){
					deviceFilter = "decommissioned";
				}
				if(selectedId == R.id.inactive){
					deviceFilter = "inactive";
				}
				if(selectedId == R.id.agentless){
					deviceFilter = "agentless";
				}
				filterDialog.dismiss();
				displayStart = 0;
				displayLength = 20;
				deviceAdapter.clear();
				loadDevices("pull");
			}
		});
		filterDialog.show();
	}

	/**
	 * mode is "pull" or "load"; it decides which list indicator is finished and whether
	 * handleDevicesResponse clears the rows first.
	 */
	private void loadDevices(final String mode) {
		progressLayout.setVisibility(View.VISIBLE);

		String url = getString(R.string.web_url) + "getDevicesData";
		Request<String> stringRequest = new StringRequest(Request.Method.POST,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d("InventoreeDevices", response);
						// Replies can arrive after the fragment has been detached; they are then
						// dropped.
						if (getActivity() == null) return;
						try {
							JSONObject jsonResponse = new JSONObject(response);
							handleDevicesResponse(jsonResponse, mode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (getActivity() == null) return;
						Toast.makeText(
								getActivity().getApplicationContext(),
								"There was an error. Please try again.", Toast.LENGTH_SHORT)
								.show();
						// On failure displayStart is not advanced, so the next load-more asks for
						// the same page again.
						if(mode.equalsIgnoreCase("pull")) { deviceListView.onRefreshComplete(); }
				    	if(mode.equalsIgnoreCase("load")) { deviceListView.onLoadMoreComplete(); }
						progressLayout.setVisibility(View.GONE);
					}
				}) {
			@Override
			protected Map<String,String> getParams(){
				Map<String,String> params = new HashMap<String, String>();
				params.put("devices", deviceFilter);
				params.put("iDisplayStart", Integer.toString(displayStart));
				params.put("iDisplayLength", Integer.toString(displayLength));
				params.put("sSearch", searchText);
				params.put("company_selected", "8511");
				params.put("sediu_selected", "1895");
				Log.d("InventoreeDevices", params.toString());
				return params;
			}

		};
		// 4000 ms first timeout and two retries, with the timeout doubling each retry: 4000, 8000,
		// then 16000 ms.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				4000,
				2,
				1f));

		// Every page and search goes to the server: the one queue would otherwise merge requests
		// that share this URL and hand them the same reply.
		stringRequest.setShouldCache(false);
		// Created on the first load and reused for every later one.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getActivity());
		}
		requestQueue.add(stringRequest);
	}

	@Override
	public void onDestroy() {
		// Stopping the queue halts its dispatchers, so requests still waiting are not processed
		// after the fragment is destroyed.
		if (requestQueue != null) {
			requestQueue.stop();
		}
		super.onDestroy();
	}

	public void handleDevicesResponse(JSONObject responseObj, String mode) {
		// Rebuilt for each reply, this adapter collects only the IDs of that reply's rows.
		adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1);
		// "pull" replaces the rows; "load" appends this page after the rows already shown.
		if(mode.equalsIgnoreCase("pull")) { deviceAdapter.clear(); }

		String assetId = null;

		try {
			JSONArray assetsArray = responseObj.getJSONArray("aaData");
			// iTotalRecords arrives as text and bounds load-more; a missing key ends parsing here
			// before any row is added.
			totalRecords = Integer.parseInt(responseObj.getString("iTotalRecords"));
			Log.d("ClassITLogCat", "Assets:::" + assetsArray);

			for (int i = 0; i < assetsArray.length(); i++) {
				JSONObject jsonObj = assetsArray.getJSONObject(i);
				assetId = jsonObj.getString("ID");
				adapter.add(assetId);

				// For example Prenume "A" and Nume "B" give "A B".
				String loggedUser = jsonObj.getString("Prenume") +  " " + jsonObj.getString("Nume");
				// Either name being the literal text "null" shows the user as "n/a".
				if(jsonObj.getString("Nume").equalsIgnoreCase("null") || jsonObj.getString("Prenume").equalsIgnoreCase("null")) {
					loggedUser = "n/a";
				}
				// Each row also keeps its full JSON object and the filter it was loaded under.
				DeviceItem deviceItem = new DeviceItem(jsonObj.getString("ID"), jsonObj.getString("device_icon"),
						jsonObj.getString("Denumire"), loggedUser, jsonObj.getString("DeviceGroup"),
						"", jsonObj.getString("Tip"), jsonObj.getString("DataAccesareDM"), jsonObj, deviceFilter);
				deviceAdapter.addItem(deviceItem);
			}

			deviceAdapter.notifyDataSetChanged();

		} catch (JSONException e) {
		}

		// Shown even when parsing stopped early; rows added before the bad entry stay in the
		// adapter.
		deviceListView.setVisibility(View.VISIBLE);
		if(mode.equalsIgnoreCase("pull")) { deviceListView.onRefreshComplete(); }
		if(mode.equalsIgnoreCase("load")) { deviceListView.onLoadMoreComplete(); }
		// The next page starts 20 further on and keeps its length of 20: start 0, 20, 40.
		displayStart += 20;
		progressLayout.setVisibility(View.GONE);
	}
}
