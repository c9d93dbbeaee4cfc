/*
 * Shows one device's summary as swipeable pages. onCreate reads the device id, name, user and
 * starting page from the launching intent, then sets up the action bar, a one-time swipe hint and
 * the ViewPager. For a positive id it saves the selection into the "USER" preferences and fetches
 * the summary with Volley. The whole JSON response goes to DevicePagerAdapter, and the title
 * indicator is bound once pages exist. A non-cancelable loading dialog covers the screen from
 * onCreate until the request succeeds or fails, or until the id is rejected.
 */
package com.mellazo.inventoree;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.mellazo.starteam.R;
import com.viewpagerindicator.TitlePageIndicator;

import api.ApiClient;
import api.ApiService;

import app.devices2.DevicePagerAdapter;

import app.util.IntentKeys;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InventoreeActivity extends AppCompatActivity{

	private static String LOG_TAG = "InventoreeActivity";
	Dialog loadingDialog=null;
	ApiService apiService ;
	private ViewPager viewPager;
	private Typeface titleTypeface,iconTypeface;
	/**
	 * Page to open once the summary arrives. It is 0 when the intent does not carry it, because
	 * Bundle.getInt defaults to 0.
	 */
	private int selectedPage = 0;
	private DevicePagerAdapter pagerAdapter;
	private TitlePageIndicator indicator;
	/**
	 * Stays 0 when the intent lacks it, and onCreate treats 0 as invalid.
	 */
	private int deviceId;
	private String deviceName;
	private String deviceUser;
	/**
	 * Fetches deviceSummary/<id> under the inventory web URL. For id 17 the URL is
	 * web_url_inventoree + "deviceSummary/17". Each call builds a new Volley request queue.
	 */
	private void loadDeviceSummary() {
		final String url = getString(R.string.web_url_inventoree) + "deviceSummary/"+deviceId;
		Log.d("Inventoree", url);
		JsonObjectRequest jsObjRequestDevices = new JsonObjectRequest (Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("Inventoree", response + "");
						// The adapter is rebuilt from the full response on every success, so the
						// page contents come entirely from this JSON.
						pagerAdapter = new DevicePagerAdapter(getSupportFragmentManager(), response);
						pagerAdapter.notifyDataSetChanged();
						viewPager.setAdapter(pagerAdapter);
						// The current item is set only after the adapter, so the pager has pages
						// to select. The true argument animates the scroll to it.
						viewPager.setCurrentItem(selectedPage,true);
						// The indicator is bound to the pager only once it has an adapter, and it
						// is made visible at that point.
						indicator = (TitlePageIndicator)findViewById(R.id.indicator);
						indicator.setViewPager(viewPager);
						indicator.setVisibility(View.VISIBLE);
						// Both listeners cancel the dialog. Because the dialog is non-cancelable,
						// these calls, and the error branch in onCreate, are the only ways it
						// closes.
						loadingDialog.cancel();

					}
				}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error){
				error.printStackTrace();
				loadingDialog.cancel();
				Log.d("Inventoree", "" + error.getMessage());
			}
		}
		){
			@Override
			protected Map<String,String> getParams(){
				Map<String,String> params = new HashMap<String, String>();
				params.put("DeviceID", Integer.toString(deviceId));

				return params;
			}
		};
		// Timeout 4000 ms, 2 retries, backoff multiplier 1. Each retry adds timeout × multiplier,
		// so the attempts wait 4000, 8000 and 16000 ms.
		jsObjRequestDevices.setRetryPolicy(new DefaultRetryPolicy(4000, 2, 1f));
		Volley.newRequestQueue(this).add(jsObjRequestDevices);
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventoree);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		apiService = ApiClient.getRetrofit().create(ApiService.class);

		// With no extras, deviceId and selectedPage stay 0, and onCreate ends in the error branch
		// below.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			deviceId = extras.getInt(IntentKeys.deviceIdKey);
			selectedPage = extras.getInt(IntentKeys.selectedPageKey);
			deviceName = extras.getString(IntentKeys.deviceNameKey);
			deviceUser = extras.getString(IntentKeys.deviceUserKey);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("Inventoree");
		// A missing name or user appears as "null" here, because Java string concatenation prints
		// null that way.
		actionBar.setSubtitle(deviceName + " (" + deviceUser + ")");
		actionBar.setIcon(R.drawable.ic_inventoree);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.inventoree_basic)));

		titleTypeface = Typeface.createFromAsset(getAssets(), "fonts/SEGOEUI.TTF");
		iconTypeface = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

		showLoadingDialog();

        // Hint state: null means the key was never saved and is stored as "". An empty value shows
        // the hint and any other value hides it. Tapping the hint saves "checked", so it stays
        // hidden on later launches.
        if(getPreference("SwipeHelper") == null) {
            savePreference("SwipeHelper","");
        }
		final RelativeLayout swipeHelper = (RelativeLayout)findViewById(R.id.swipeHelper);
        swipeHelper.setVisibility(!getPreference("SwipeHelper").equalsIgnoreCase("")? View.GONE : View.VISIBLE);
        swipeHelper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				swipeHelper.setVisibility(View.GONE);
				savePreference("SwipeHelper", "checked");
			}
		});

		viewPager = (ViewPager) findViewById(R.id.pager);
		// Keeps two pages on each side of the current one in memory, so nearby swipes do not
		// rebuild them.
		viewPager.setOffscreenPageLimit(2);

		Log.d(LOG_TAG, "selectedPage :: " + selectedPage);

		// The selection is saved before the request is sent, so it is stored even if the request
		// later fails.
		if(deviceId > 0) {
			savePreference("SelectedDeviceID", Integer.toString(deviceId));
			savePreference("SelectedDeviceName", deviceName);
			savePreference("SelectedDeviceUser", deviceUser);

			loadDeviceSummary();
		} else {
			Toast.makeText(getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_LONG).show();
			loadingDialog.cancel();
		}
	}

	private void showLoadingDialog() {
		// Translucent full-screen theme, so the loading layout overlays the activity without a
		// dialog frame.
		loadingDialog = new Dialog(InventoreeActivity.this, android.R.style.Theme_Translucent);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(R.layout.loading_simple);
		loadingDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// The toolbar's Up arrow behaves exactly like the back button.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Returns null when the key is absent. onCreate relies on this to detect that the swipe hint
     * was never set up.
     */
    private String getPreference(String key) {
		SharedPreferences pref = getSharedPreferences("USER", MODE_PRIVATE);
		return pref.getString(key,null);	    		
	}
	
	/**
	 * Writes synchronously through commit into the same "USER" file that getPreference reads.
	 */
	private void savePreference(String key, String value){
		SharedPreferences pref = getSharedPreferences("USER", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();		
		editor.putString(key, value);
		editor.commit();	
		
	}
}
