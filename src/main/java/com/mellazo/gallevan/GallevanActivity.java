package com.mellazo.gallevan;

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

import com.mellazo.starteam.R;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import adapter.GallevanPagerAdapter;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import app.util.IntentKeys;

/**
 * Loads the summary information for the given device and shows it in a view pager
 * with a title indicator.
 */
public class GallevanActivity extends AppCompatActivity{
	
	private int deviceId;
	private String deviceName;
	private String deviceUser;
	
	/**
	 * Android view pager class, used to scroll through the gallevan fragments.
	 */
	private ViewPager pager;
	
	Dialog loadingDialog = null;
	
    /**
     * The tab bar
     */ 
    TitlePageIndicator indicator;
    
	/**
	 * A custom font
	 */
	private Typeface segoeTypeface;

	/**
	 * A custom font containing icons
	 */
	private Typeface fontAwesomeTypeface; 	


	/**
	 * Loads the summary data from the server containing info about the tabs to be displayed
	 */
    private void loadDeviceSummary(){
        String url = getString(R.string.web_url_gallevan) + "deviceSummary/" + deviceId;
        JsonObjectRequest deviceSummaryAPIRequest = new JsonObjectRequest(Request.Method.GET, url,null
        		, new Response.Listener<JSONObject>(){
    	    @Override
    	    public void onResponse(JSONObject response) {
    	    	Log.d("Gallevan", response.toString());
                pagerAdapter = new GallevanPagerAdapter(getSupportFragmentManager(), response);
                pagerAdapter.prepare();
                pager.setAdapter(pagerAdapter);
                
                // Bind the title indicator to the adapter
                indicator = (TitlePageIndicator)findViewById(R.id.indicator);
                indicator.setViewPager(pager);
                indicator.setVisibility(View.VISIBLE);
                
                loadingDialog.cancel();

    	    }
    	}, new Response.ErrorListener() {
    	    @Override
    	    public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingDialog.cancel();	                
    	        //TODO Display a warning alert to user as appropriate
    	        Log.d("Gallevan", String.valueOf(error.getMessage()));

    	    }
    	}){
            // Sends the device id as a request parameter
            @Override
            protected Map<String,String> getParams() {
            	 Map<String, String>  params = new HashMap<String, String>();  
                 params.put("DeviceID", Integer.toString(deviceId));  
                return params;
            }
        };

        //Give the request a 4 second timeout and up to two retries.
        deviceSummaryAPIRequest.setRetryPolicy(new DefaultRetryPolicy(4000,2,(float) 1.0));

        Volley.newRequestQueue(this).add(deviceSummaryAPIRequest);
    }

    /**
     * What to do when the activity is created.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gallevan);
		
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			deviceId =extras.getInt(IntentKeys.deviceIdKey);
			deviceName = extras.getString(IntentKeys.deviceNameKey);
			deviceUser=extras.getString(IntentKeys.deviceUserKey);
		}
		
		// Set up action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("Gallevan");
		actionBar.setSubtitle( deviceName+ "(" + deviceUser +")"); //Show Device name
		actionBar.setIcon(R.drawable.ic_gallevan);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.gallevan_basic)));

        // Create custom typefaces
        segoeTypeface = Typeface.createFromAsset(getAssets(),"fonts/SEGOEUI.TTF");
        fontAwesomeTypeface =Typeface.createFromAsset(getAssets(),"fonts/fontawesome-webfont.ttf");


        // Display a please wait while the device info downloads
        showLoadingDialog();

        if(getPreference("SwipeHelper") == null)
            setPreference("SwipeHelper","");

        final RelativeLayout swipeHelperView = (RelativeLayout)findViewById(R.id.swipeHelper);
        swipeHelperView.setVisibility( getPreference("SwipeHelper").equalsIgnoreCase("") ?View.VISIBLE : View.GONE );

        swipeHelperView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeHelperView.setVisibility( View.GONE);//Dismiss the warning
                setPreference("SwipeHelper", "checked");

            }
        });



        pager = (ViewPager)findViewById(R.id.pager);

        Log.d("Gallevan",deviceId+ " "+ pager);
        
        if(deviceId>0){
	        setPreference("SelectedDeviceID",Integer.toString(deviceId));
	        setPreference("SelectedDeviceName",deviceName);
	        setPreference("SelectedDeviceUser",deviceUser);
	       
	        loadDeviceSummary();
        } else {
        	Toast.makeText(getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_LONG).show();
        	loadingDialog.cancel();
        }

	}

    /**
     * What to do when someone selects an option from the option menu.
     * 
     * Currently the only menuitemid is when someone selects the up arrow at the top left of the screen.
     * @param item the menu item that was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home ) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onResume(){
		super.onResume();

        Log.d("Gallevan","onResume");

	}
	    
	private void showLoadingDialog(){
		loadingDialog = new Dialog(this, android.R.style.Theme_Translucent);
		
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setCancelable(false);

		loadingDialog.setContentView(R.layout.loading_simple);

		loadingDialog.show();
	}
	
	GallevanPagerAdapter pagerAdapter;
	
	private String getPreference(String key){
		SharedPreferences settings = GallevanActivity.this.getSharedPreferences("USER", MODE_PRIVATE);
        return settings.getString(key, null);		
	}
	private void setPreference(String key, String value){
		SharedPreferences settings = GallevanActivity.this.getSharedPreferences("USER", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    	editor.putString(key, value);
	    	editor.commit();    
	}
}
