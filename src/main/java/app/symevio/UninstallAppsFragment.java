/*
 * Lists applications that can be removed from a device and sends an uninstall request for the one
 * the user confirms. onCreateView opens the user DAO, fills an UninstallListAdapter from the
 * "uninstall" array, and makes a row click open a confirmation dialog. On OK, the dialog takes
 * that index's ID and summary.device_id into uninstallApp. uninstallApp shows a blocking loading
 * dialog and posts a Volley form request, whose callbacks show a toast and close the dialog.
 */
package app.symevio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mellazo.starteam.R;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.UserDao;

public class UninstallAppsFragment extends Fragment {
	View view;
	JSONObject data;
	UninstallListAdapter adapter;
	/**
	 * Created by showLoading and cancelled by whichever callback runs for the request.
	 */
	Dialog progressDialog = null;
	/**
	 * Opened in onCreateView; getParams reads the first stored user's id from it when the request
	 * is sent.
	 */
	UserDao dbHelper = null;
	private ListView listView;
	public UninstallAppsFragment() {
	}

	/** The JSON goes in the arguments, so that a fragment the system re-creates has it too. */
	public UninstallAppsFragment(JSONObject data) {
		setArguments(AppUtils.jsonArguments(data));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = AppUtils.jsonArgument(this);
	}

	private void showLoading() {
		// The dialog cannot be cancelled by the user, so it blocks taps on the list until a
		// callback cancels it.
		progressDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(false);
		progressDialog.setContentView(R.layout.loading_simple);
		progressDialog.show();
	}

	private void uninstallApp(final String device, final String kit){
		showLoading();
		Log.d("SymeVio", "status: intra"+device+":::"+kit);
		// The path "uninstallApplication" is appended directly to the configured base URL.
		String url = getString(R.string.web_url_symevio)+"uninstallApplication";
		// A reply that arrives after the fragment detaches is dropped.
		Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("SymeVio", "status: "+response);
				if (getActivity() == null) return;
				// Only a body equal to "ok", ignoring case, counts as success; every other body
				// gets the error toast.
				if (response.equalsIgnoreCase("ok")){
					Toast.makeText(getActivity().getApplicationContext(), "Pending install instruction", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity().getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
				}
				progressDialog.cancel();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (getActivity() == null) return;
				progressDialog.cancel();
				Toast.makeText(getActivity().getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
			}
		}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("device", device);
				params.put("software", kit);
				params.put("UserID", Integer.toString(dbHelper.getFirst().getUserId()));
				return params;
			}
		};
		// The first timeout is 4000 ms, with at most 2 retries. With the default backoff
		// multiplier of 1, each retry doubles the timeout: 4000, then 8000, then 16000 ms.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				4000,
				2,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		Volley.newRequestQueue(getActivity()).add(stringRequest);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.symevio_applications, container, false);
		try {
			dbHelper = new UserDao(getActivity());
			// A failed open is only logged; dbHelper is then assigned but not opened.
			dbHelper.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		listView = view.findViewById(R.id.pull_refresh_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

				alert.setTitle("Do you want to uninstall?");
				alert.setIcon(android.R.drawable.ic_dialog_alert);


				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// position indexes the "uninstall" array directly, matching the order
							// in which the adapter was filled.
							JSONArray resultArray = data.getJSONArray("uninstall");
							JSONObject device = data.getJSONObject("summary");
							JSONObject kit = resultArray.getJSONObject(position);
							Log.d("SymeVio", "status: intra"+device.getString("device_id")+":::"+kit.getString("ID"));
							uninstallApp(device.getString("device_id"), kit.getString("ID"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				// Cancel needs no action; the dialog closes itself.
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

				alert.show();
			}

		});

		adapter = new UninstallListAdapter(getActivity());
		JSONObject apps = null;
		try {
			JSONArray resultArray = data.getJSONArray("uninstall");
			for (int i = 0; i < resultArray.length(); i++){
				apps = resultArray.getJSONObject(i);
				// Only name, version and platform are read here. A missing key ends the loop,
				// keeping the rows added before it.
				UninstallInfo app = new UninstallInfo(apps.getString("short_name"), apps.getString("version"), "Platform "+apps.getString("platform"), "", "");
				adapter.addItem(app);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();

		listView.setAdapter(adapter);

		return view;
	}

}
