/*
 * Shows a ticket's escalation forms as tabs, one page per escalation type. onCreate opens the
 * local user store and reads the ticket and company IDs. It calls loadTicketInfo only when
 * escalation forms are already saved in preferences; in every other case the screen finishes at
 * once. loadTicketInfo fetches dynamic field options for the first stored user and saves the
 * decrypted response under "userDinamicData". It then calls setupEscalationTabs, which builds the
 * pager from the saved forms' data.escalation_types.
 */
package com.mellazo.tickets;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import api.ApiClient;
import api.ApiService;

import crypto.CryptoUtils;

import app.db.UserDao;

import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import com.google.android.material.tabs.TabLayout;
import com.mellazo.starteam.R;

import escalation.EscalationPagerAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.sql.SQLException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketEscalate extends AppCompatActivity {

    LoadingDialog progressDialog;
    private ViewPager viewPager = null;
    private EscalationPagerAdapter pagerAdapter = null;
    private TabLayout tabLayout = null;
    private static String logTag = "TicketEscalate";
    private String ticketId = null;
    private String company = null;
    ApiService apiService;
    private UserDao dbHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_escalate);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

        // Initialize loading dialog.
        progressDialog = new LoadingDialog(this);

        // Instantiate UserDao.
        dbHelper = new UserDao(this);
        try {
            dbHelper.open();
        } catch (SQLException e) { /* Ignore */ }

        viewPager = findViewById(R.id.container);
        tabLayout = findViewById(R.id.tabs);
        apiService = ApiClient.getRetrofit().create(ApiService.class);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            ticketId = extras.getString(IntentKeys.ticketIdKey);
            company = extras.getString(IntentKeys.ticketAffectedCompanyIdKey);
            // Only whether saved forms exist matters here; setupEscalationTabs reads them again
            // after the request.
            String savedTicketEscalationFormsJson = AppUtils.getPreference("userTicketEscalationForms", this);

            // The ticket info is only loaded when escalation forms are saved.
            if (savedTicketEscalationFormsJson != null) {
                loadTicketInfo(company);
                return;
            }
        } else if (extras != null) {
            return;
        }

        // Reached when the extras are missing or no escalation forms are saved.
        finish();
    }

    private void loadTicketInfo(String company) {

        progressDialog.toggleLoading("Loading ticket info...", true);

        // Uses the user ID of the first row in the local user store, sent together with the
        // company.
        int userId = dbHelper.getFirst().getUserId();
        apiService.getDynamicFieldOptions(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, userId, company).enqueue(new Callback<ResponseBody>(){

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(logTag, "activity/start ::: "+response.toString());
                // The dialog is hidden first for every response. A reply other than a successful
                // 200 does nothing more and shows no message.
                progressDialog.toggleLoading(null, false);

                if (response.isSuccessful() && response.code() == 200) {
                    Log.d(logTag, "results:: da"+response);
                    progressDialog.toggleLoading(null, false);
                try {

                    // The response body is encrypted.
                    String convertedInputStream = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), "UTF-8"), "YOUR_ENCRYPTION_KEY", "YOUR_ENCRYPTION_IV");


                    final JSONObject jsonObject = new JSONObject(convertedInputStream);
                    final JSONObject meta = jsonObject.getJSONObject("_meta");

                    // This call expects "OK", unlike the "SUCCESS" checked in TicketAffected.
                    final String status = meta.getString("status");

                    if (status.equalsIgnoreCase("OK")) {
                         // Stores the decrypted response text; TicketAffected reads the same
                         // "userDinamicData" key in its onCreate.
                         AppUtils.setPreference("userDinamicData", jsonObject.toString(), TicketEscalate.this);
                        // Tabs come from the separately saved escalation forms, not from this
                        // response.
                        setupEscalationTabs();

                    } else {
                        progressDialog.toggleLoading(null, false);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }

                 } catch (Exception e) {
                        // Decrypt or parse errors are only logged, with no message to the user.
                        e.printStackTrace();
                     progressDialog.toggleLoading(null, false);
                 }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure shows a short message and hides the dialog.
                Toast.makeText(TicketEscalate.this, "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                progressDialog.toggleLoading(null, false);
            }
        });
    }

    /**
     * Parses the saved escalation forms and, if data.escalation_types exists, gives each type a
     * page. Missing keys or bad JSON leave the pager empty without a message.
     */
    public void setupEscalationTabs() {
        // Retrieve saved forms.
        String escalationForms = AppUtils.getPreference("userTicketEscalationForms", this);

        try {
            // Create JSON object.
            JSONObject fetchedData = new JSONObject(escalationForms);

            // If the key data exists.
            if (fetchedData.has("data")) {

                JSONObject data = fetchedData.getJSONObject("data");

                // If the key escalation types exists.
                if (data.has("escalation_types")) {

                    // Retrieve escalation types.
                    JSONArray escalationTypes = data.getJSONArray("escalation_types");

                    // Initialize the pager adapter.
                    pagerAdapter = new EscalationPagerAdapter(getSupportFragmentManager(), escalationTypes,
                            ticketId, escalationTypes.length());
                    viewPager.setAdapter(pagerAdapter);
                    // Keeps up to three pages on each side of the current one alive, so forms on
                    // nearby tabs keep their state when the user switches tabs.
                    viewPager.setOffscreenPageLimit(3);
                    // Creates one tab per adapter page, titled from the adapter's page titles, and
                    // keeps the tab and the page in step.
                    tabLayout.setupWithViewPager(viewPager);
                }
            }
        } catch (JSONException e) { /* Ignore JSON exception */ }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button behaves like back.
        if (id == android.R.id.home){
            onBackPressed();

        }

        return super.onOptionsItemSelected(item);
    }
}
