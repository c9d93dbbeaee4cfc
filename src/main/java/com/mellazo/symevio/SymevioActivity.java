/*
 * Shows a summary for one device chosen elsewhere. The device id, name and user arrive as intent
 * extras and are saved to the "USER" preferences. The id and the stored "ID_SP" value then form a
 * GET URL that is fetched with Volley. The JSON reply feeds SymeVioPagerAdapter, whose pages
 * appear in a ViewPager with a title indicator. A full-screen loading dialog opens before the
 * request and closes on success, on error, or when no id was given; a swipe hint stays visible
 * until it is tapped once.
 */
package com.mellazo.symevio;

import app.symevio.SymeVioPagerAdapter;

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

import app.util.IntentKeys;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.mellazo.starteam.R;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SymevioActivity extends AppCompatActivity {
    private Typeface segoeTypeface;
    private Typeface iconTypeface;

    private ViewPager viewPager;
    SymeVioPagerAdapter pagerAdapter;
    TitlePageIndicator indicator;
    /**
     * Created by showLoadingDialog in onCreate before any path can call cancel; the request
     * callbacks depend on that order.
     */
    Dialog loadingDialog = null;

    /**
     * Stays 0 when no extras arrive, which onCreate treats as an error.
     */
    private int deviceId;
    private String deviceName;
    private String deviceUser;

    private void loadDeviceSummary() {
        // For example, id 12 gives web_url_symevio + "deviceSummary/12/" + the stored ID_SP value.
        String url = getString(R.string.web_url_symevio) + "deviceSummary/" + deviceId + "/" + getUserPref("ID_SP");

        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("SymeVio", response.toString());

                                // A new adapter is built from the whole reply each time; the
                                // indicator is bound only after the pager has an adapter.
                                pagerAdapter = new SymeVioPagerAdapter(getSupportFragmentManager(), response);
                                pagerAdapter.notifyDataSetChanged();
                                viewPager.setAdapter(pagerAdapter);

                                indicator = (TitlePageIndicator) findViewById(R.id.indicator);
                                indicator.setViewPager(viewPager);
                                indicator.setVisibility(View.VISIBLE);

                                loadingDialog.cancel();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        loadingDialog.cancel();
                        Log.d("SymeVio", String.valueOf(error.getMessage()));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("DeviceID", Integer.toString(deviceId));

                return params;
            }
        };

        // With a 4000 ms timeout, two retries and a multiplier of 1.0, attempts wait 4 s, then 8
        // s, then 16 s.
        int socketTimeout = 4000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1.0F);
        jsonObjectRequest.setRetryPolicy(policy);
        Volley.newRequestQueue(this).add(jsonObjectRequest);
    }

    private void showLoadingDialog() {
        // Translucent, full-screen and untitled; setCancelable(false) stops the back key from
        // closing it, so only a cancel call in code removes it.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(R.layout.loading_simple);
        loadingDialog.show();
    }

    private String getUserPref(String pref) {
        SharedPreferences loginPrefs = getSharedPreferences("USER", MODE_PRIVATE);
        // Returns null when the key has never been stored.
        return loginPrefs.getString(pref, null);
    }

    private void putUserPref(String pref, String value) {
        SharedPreferences loginPrefs = getSharedPreferences("USER", MODE_PRIVATE);
        SharedPreferences.Editor editorUserPrefs = loginPrefs.edit();
        editorUserPrefs.putString(pref, value);
        // commit writes straight away and blocks the calling thread until the value is stored.
        editorUserPrefs.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symevio);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without extras, deviceId stays 0 and the name and user stay null, so the subtitle reads
        // "null (null)" and the else branch below reports an error.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            deviceId = extras.getInt(IntentKeys.deviceIdKey);
            deviceName = extras.getString(IntentKeys.deviceNameKey);
            deviceUser = extras.getString(IntentKeys.deviceUserKey);
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle("Symevio");
        ab.setSubtitle(deviceName + " (" + deviceUser + ")");
        ab.setIcon(R.drawable.ic_symevio);

        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.symevio_basic));
        ab.setBackgroundDrawable(colorDrawable);

        segoeTypeface = Typeface.createFromAsset(getAssets(), "fonts/SEGOEUI.TTF");
        iconTypeface = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        showLoadingDialog();

        // Stores an empty marker on first run so the equalsIgnoreCase call below never gets null;
        // an empty value means the hint should still be shown.
        if (getUserPref("SwipeHelper") == null) {
            putUserPref("SwipeHelper", "");
        }

        final RelativeLayout helpLayout = (RelativeLayout) findViewById(R.id.swipeHelper);
        // The hint is hidden once the marker holds any non-empty value, such as "checked" after
        // the first tap.
        helpLayout.setVisibility(!getUserPref("SwipeHelper").equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpLayout.setVisibility(View.GONE);
                putUserPref("SwipeHelper", "checked");
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        Log.d("SymeVio", deviceId + " ");
        // The selection is saved to preferences before loading, so later reads of the
        // SelectedDevice keys see this device.
        if (deviceId > 0) {
            putUserPref("SelectedDeviceID", Integer.toString(deviceId));
            putUserPref("SelectedDeviceName", deviceName);
            putUserPref("SelectedDeviceUser", deviceUser);
            loadDeviceSummary();
        } else {
            Toast.makeText(getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_LONG).show();
            loadingDialog.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like the back button, and the call still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("SymeVio", "onResume");
    }
}
