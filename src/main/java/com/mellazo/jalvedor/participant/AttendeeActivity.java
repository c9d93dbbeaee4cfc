/*
 * Shows the participants of one event in a list with three tabs and a search box. onCreate calls
 * init, which reads the event id from the launching intent, binds the views, builds the API
 * service and starts the first load. loadParticipants fetches the list, decrypts and parses it
 * inside Retrofit's callback, refills the shared attendees list and swaps in a new adapter.
 * Selecting a tab clears the search and reloads with a server-side filter, while typing in the
 * search view filters the current adapter. The tab listener reloads only once some adapter exists,
 * so it depends on a first load that returned participants.
 */
package com.mellazo.jalvedor.participant;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.mellazo.starteam.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.LoadingDialog;
import app.util.SessionStore;

import api.ApiClient;
import api.ApiService;

import participants.Attendee;
import participants.AttendeeAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Displays the participants of an event,
 * The user can search for a particular person among participants
 * The participants are also labeled as checked in/going/all
 */
public class AttendeeActivity extends AppCompatActivity {

    /**
     * Shared list filled by every successful load; it is cleared only when the response holds at
     * least one participant, so an empty response leaves the previous entries in place.
     */
    ArrayList<Attendee> attendees;
    ApiService api;

    RecyclerView recyclerView;
    LinearLayout placeholder;

    TabLayout tabLayout;
    TabItem goingTab, checkedInTab, allTab;

    SearchView searchView;

    AttendeeAdapter adapter;

    /**
     * Stays null when the intent has no "eventId" extra, and is then passed to the API as null.
     */
    String eventId;
    Intent intent;

    private LoadingDialog loader;

    /**
     * Empties the query without submitting it, so the list from the next load is not filtered by
     * old text; when the search view is expanded, setupToolbar runs again to set the toolbar,
     * title and up button anew.
     */
    private void clearSearch(SearchView searchView) {
        searchView.setQuery("", false);

        if(!searchView.isIconified())
            setupToolbar();
    }

    /**
     * Queries the event participants from the API
     * @param filter
     *        - The participants API can be filtered by particpants who have checked in or going
     *          Filter indicates the filter to be applied to the request
     * @param isInitialLoad
     *        - Initial load is carried out when the page is accessed
     *        Only the going participants are shown
     */
    private void loadParticipants(String filter, boolean isInitialLoad) {
        // The loader is shown before the asynchronous call, and both onResponse and onFailure hide
        // it again.
        loader.toggleLoading("Loading participants ...", true);

        api.getParticipants(
                SessionStore.getAuthorizationHeader(),
                AppUtils.deviceInfo,
                eventId,
                filter
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a 200 counts; another 2xx code such as 204 passes isSuccessful but still
                // falls to the error toast below.
                if(response.isSuccessful() && response.code() == 200) {
                    try {
                        InputStream inputStream = response.body().byteStream();
                        // The body is read as UTF-8 text and decrypted with CryptoUtils before
                        // JSON parsing; any exception in reading, decrypting or parsing is caught
                        // below and only logged, and the loader is still hidden afterwards.
                        String plainText = CryptoUtils.decrypt((CryptoUtils.readStream(inputStream, "UTF-8")), "YOUR_AES_KEY", "YOUR_AES_IV");
                        JSONObject jsonRes = new JSONObject(plainText);

                        String resStatus = jsonRes.getString("status");
                        // Any status other than SUCCESS or ERROR does nothing except hide the
                        // loader.
                        if(resStatus.equals("SUCCESS")) {
                            JSONArray jsonParticipants = jsonRes.getJSONArray("details");

                            if(jsonParticipants.length() > 0) {
                                // Reset list
                                attendees.clear();
                                placeholder.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);

                                // Both counts are rebuilt on every load and are used only for the
                                // tab labels.
                                int goingCount = 0, checkedInCount = 0;

                                for (int i = 0; i < jsonParticipants.length(); i++) {
                                    JSONObject participant = jsonParticipants.getJSONObject(i);

                                    // Map JSONObject to Java class
                                    String eventAttendanceID = participant.getString("id");
                                    String attendeeName = participant.getString("name");
                                    String attendeeUsername = participant.getString("firstname");
                                    String attendeeAvatar = participant.getString("user_avatar_url");
                                    String attendeeEmail = participant.getString("email");
                                    // Both flags are compared as the strings "1" and "0", not as
                                    // numbers or booleans.
                                    String checkedInStatus = participant.getString("checked_in");
                                    String confirmationStatus = participant.getString("confirmed");

                                    // Count checked in
                                    if(checkedInStatus.equals("1")) {
                                        checkedInCount ++;
                                    }

                                    // Count going
                                    if(confirmationStatus.equals("1") && checkedInStatus.equals("0"))
                                        goingCount ++;

                                    // Attendee to be added to the list
                                    Attendee a = new Attendee(eventAttendanceID, attendeeName, attendeeUsername, attendeeAvatar, attendeeEmail, checkedInStatus, confirmationStatus);
                                    attendees.add(a);
                                }

                                // The first load filters locally with the same going rule as
                                // goingCount, so the list shown on opening matches the Going tab.
                                if(isInitialLoad == true) {
                                    ArrayList<Attendee> going = new ArrayList<>();
                                    for (Attendee a : attendees) {
                                        if (a.getConfirmed().equals("1") && a.getCheckedIn().equals("0"))
                                            going.add(a);

                                        adapter = new AttendeeAdapter(going, getApplicationContext());
                                    }

                                    // In case going tab has no participants
                                    if(going.size() == 0) {
                                        placeholder.setVisibility(View.VISIBLE);
                                        recyclerView.setVisibility(View.GONE);
                                    } else {
                                        placeholder.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // Later loads show the list exactly as the server returned it
                                    // for the chosen filter, with no local filtering.
                                    adapter = new AttendeeAdapter(attendees, getApplicationContext());
                                }

                                // A new adapter replaces the old one on each load, which drops any
                                // search filter; clearSearch resets the query text to match.
                                recyclerView.setAdapter(adapter);

                                // Labels are set only when no filter was sent (first load or the
                                // All tab), because only then does the response hold every
                                // participant; for example 5 participants with 2 confirmed and not
                                // checked in and 1 checked in give Going (2), Checked in (1), All
                                // (5).
                                if(filter == null) {
                                    tabLayout.getTabAt(0).setText("Going (" + goingCount +")");
                                    tabLayout.getTabAt(1).setText("Checked in (" + checkedInCount +")" );
                                    tabLayout.getTabAt(2).setText("All (" + attendees.size() + ")");
                                }

                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty array shows the placeholder and keeps the previous
                                // adapter and attendees list untouched.
                                placeholder.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        } else if(resStatus.equals("ERROR")) {
                            String message = jsonRes.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }

                loader.toggleLoading(null, false);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                loader.toggleLoading(null, false);
            }
        });

    }

    /**
     * On navigating between each tab the participant list is updated accordingly
     * Based on clicking on each tab, checked, going, or all participants are shown
     */
    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                clearSearch(searchView);
                // Tab positions map to filters: 0 sends "confirmed", 1 sends "checked_in", and 2
                // sends null for everyone.
                switch (tab.getPosition()) {
                    case 0:
                        // adapter is null until a load has returned at least one participant, so
                        // until then a tab switch only clears the search and reloads nothing.
                        if(adapter == null)
                            return;

                        loadParticipants("confirmed", false);
                        break;
                    case 1:
                        if(adapter == null)
                            return;

                        loadParticipants("checked_in", false);
                        break;
                    case 2:
                        if(adapter == null)
                            return;

                        loadParticipants(null, false);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_attendeeActivity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Participants");
        // Sets the toolbar's background color directly in code after it becomes the action bar.
        toolbar.setBackgroundColor(Color.parseColor("#125a7d"));

        ActionBar actionBar = getSupportActionBar();
        // Turns on the up arrow, whose press is handled by onSupportNavigateUp.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
    }

    public void init() {
        intent = getIntent();
        if(intent.hasExtra("eventId"))
            eventId = intent.getStringExtra("eventId");

        // The dialog is tied to this activity and is shared by every call to loadParticipants.
        loader = new LoadingDialog(AttendeeActivity.this);

        tabLayout = findViewById(R.id.tab_layout_attendee);
        goingTab = findViewById(R.id.tabItem_going);
        checkedInTab = findViewById(R.id.tabItem_checkedIn);
        allTab = findViewById(R.id.tabItem_all);

        recyclerView = findViewById(R.id.rv_attendeeActivity_attendee);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));

        api = ApiClient.getRetrofit().create(ApiService.class);

        placeholder = findViewById(R.id.ll_jalvedorAttendeActivity_placeholder);

        // Created before the first load, because the response callback clears and fills this list.
        attendees = new ArrayList<>();

        // The first load runs asynchronously, so the tab listener is attached before its response
        // can arrive.
        setupToolbar();
        loadParticipants(null, true);
        setupTabListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendee);
        init();
    }


    /**
     * Setup search view for filtering the show attendees
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_participants, menu);

        // searchView is assigned here, and clearSearch uses this field when a tab is selected.
        MenuItem menuItem = menu.findItem(R.id.action_search_participants);
        searchView = (SearchView) menuItem.getActionView();

        searchView.setQueryHint("Type");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filters the adapter that holds the current tab's list; returning false leaves
                // the default handling in place.
                adapter.getFilter().filter(s);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow closes this screen and returns to the previous one in the back stack.
        finish();
        return true;
    }
}
