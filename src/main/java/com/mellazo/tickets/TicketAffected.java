/*
 * Lets the user pick one owner or device from a list supplied by the server and returns it to the
 * caller as JSON. onResume reads the intent extras and calls loadFieldOptions, which decrypts the
 * response, turns its records into Company items without repeating a display name, and passes them
 * to showItems to fill the list. A row click stores that single item in selectedItems and
 * clickedTicketId and shows the done button; onDoneClicked copies clickedTicketId into the static
 * selectedTicketId and finishes with the result. Static IDs let a later instance of this screen
 * mark the previous pick again when its list arrives.
 */
package com.mellazo.tickets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.tickets.SpinnerItemAdapter;
import crypto.CryptoUtils;
import model.Company;
import network.FieldOptionsService;
import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellazo.starteam.R;

import androidx.core.content.ContextCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketAffected extends AppCompatActivity {
    /**
     * Replaced with a single {ID, name} object on each row click; before any click it holds
     * whatever restoreSelection parsed from the caller, which can be several entries.
     */
    private JSONArray selectedItems = new JSONArray();
    private ListView listView = null;
    private FloatingActionButton fab = null;
    /**
     * Backing list of the shown rows; showItems clears and refills this same list, and the
     * SpinnerItemAdapter is built over it.
     */
    private ArrayList<Company> items = null;
    /**
     * Display names seen so far, used to skip repeated names across responses; a "pull" load
     * empties it first. nameAdapter wraps this same list.
     */
    private List<String> names = null;
    private String userId = null;
    private String company = null;
    private String selectedJson = null;
    LoadingDialog progressDialog;

    private boolean hasMorePages = true;

    private ArrayAdapter<String> nameAdapter = null;
    private SpinnerItemAdapter adapter;
    private SearchView searchView;
    SharedPreferences preferences;
    String authHeader;

    private String affectedType = null;
    private static String logTag = "TicketNextStep";
    /**
     * Static, so both outlive the activity. clickedTicketId is the last clicked row's ID;
     * selectedTicketId is set from it only on done, or by markSelected. -1 means none.
     */
    static int selectedTicketId = -1;
    static int clickedTicketId = -1;

    /**
     * Returns the chosen item to the caller with RESULT_OK as the "result" extra, a JSON array
     * string such as [{"ID":"12","name":...}].
     */
    private void onDoneClicked(View view) {
        Intent resultIntent = new Intent();
        JSONObject result = new JSONObject();

        JSONArray data = new JSONArray();
        // The click becomes the remembered selection only here, so leaving without pressing done
        // keeps the earlier selectedTicketId.
        selectedTicketId = clickedTicketId;

        try {
            String selectedItem;
            // Only the first selected entry is returned.
            if(selectedItems.length() > 1) {
                data.put(selectedItems.getJSONObject(0));
                selectedItem = data.toString();
            } else {
                selectedItem = selectedItems.toString();
            }

            resultIntent.putExtra("result", selectedItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // RESULT_OK is set even if building the JSON failed; in that case the intent carries no
        // "result" extra.
        setResult(Activity.RESULT_OK, resultIntent);
        finish();

    }

    /**
     * Requests up to 3000 options for field ("owners" or "devices") from offset, filtered by
     * keyword. With status "pull" the seen-name list is emptied first; otherwise names already
     * seen are left out of the new rows.
     */
    private void loadFieldOptions(String keyword, int offset, String userId, String company, String field, String status) {

        progressDialog.toggleLoading("Loading datas ...", true);
        // A relative path resolved against the api_url base with the values joined in as given.
        // For example, userId 5, field devices and offset 0 give
        // search_field_options/5?company=...&q=&field=devices&limit=3000&offset=0.
        String UrlCommand = "mobile/api/easeedesk/tickets/search_field_options/"+userId+"?company="+company+"&q="+keyword+"&field="+field+"&limit=3000&offset=" + offset;
        preferences = getApplicationContext().getSharedPreferences("sharedPrefDataAdmin", Context.MODE_PRIVATE);
        String jwt = preferences.getString("jwt","1");
        authHeader = "Bearer "+jwt;

        // Callbacks run on the main thread through the main executor, so they can touch views and
        // the adapter directly.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getString(R.string.api_url)).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(this)).build();
        FieldOptionsService service = retrofit.create(FieldOptionsService.class);
        // The request runs asynchronously; the loading dialog stays up until one of the callbacks
        // hides it.
        service.getFieldOptions(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, UrlCommand).enqueue(new Callback<ResponseBody>(){

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.toggleLoading(null, false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            // Only a successful HTTP 200 is read; other codes, like the failure callback, close the
            // loading dialog and show the generic error text.
            if (response.isSuccessful() && response.code() == 200) {

                // A "pull" starts the name dedupe from empty, so every record in this response can
                // be shown.
                if (status.equalsIgnoreCase("pull")) {
                    names.clear();
                    nameAdapter.clear();
                }

                nameAdapter.notifyDataSetChanged();
                try {
                    // The response body is encrypted.
                    String convertedInputStream = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), "UTF-8"), "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_IV_PLACEHOLDER");

                    final JSONObject jsonObject = new JSONObject(convertedInputStream);

                    // This local status shadows the status parameter: from here on it is the _meta
                    // object, not the pull mode.
                    JSONObject status = jsonObject.getJSONObject("_meta");
                    JSONObject datas = jsonObject.getJSONObject("data");

                    String _status = status.getString("status");

                    // The dialog is hidden before the records are read. When _status is not
                    // SUCCESS, no rows change and no error is shown.
                    progressDialog.toggleLoading(null, false);
                    ArrayList<Company> fetchedItems = new ArrayList<Company>();

                    if (_status.equalsIgnoreCase("SUCCESS")) {
                        JSONArray res = datas.getJSONArray("records");
                        // A page of fewer than 100 records counts as the last one. For example, 40
                        // records set hasMorePages to false, while 100 or more set it to true.
                        if (res.length() < 100) {
                            hasMorePages = false;
                        } else {
                            hasMorePages = true;
                        }
                        for (int i = 0; i < res.length(); i++) {
                            JSONObject obj = res.getJSONObject(i);

                            // Devices are named by device_name and everything else by fullname. A
                            // record whose name is already in names is skipped, so of two records
                            // with the same name only the first ID is kept.
                            if(field.equalsIgnoreCase("devices")) {
                                if (!names.contains(obj.getString("device_name"))) {
                                    fetchedItems.add(new Company(obj.getString("ID"), obj.getString("device_name"), new JSONArray()));
                                    names.add(obj.getString("device_name"));
                                }
                            } else {
                                if (!names.contains(obj.getString("fullname"))) {
                                    fetchedItems.add(new Company(obj.getString("ID"), obj.getString("fullname"), new JSONArray()));
                                    names.add(obj.getString("fullname"));
                                }
                            }


                        }
                        // Replaces the shown rows with this response's items, even when none are
                        // new.
                        showItems(fetchedItems);

                    }

                } catch (Exception e) {
                    // Any failure in decrypting or parsing, such as a missing key or a null body,
                    // ends the same way as a failed request.
                    progressDialog.toggleLoading(null, false);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            } else {
                progressDialog.toggleLoading(null, false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
            }
        });

    }

    /**
     * Checks the list rows whose IDs match the entries passed in by the caller; a missing selection
     * reads as empty, an unparsable one is ignored and selectedItems keeps its previous value.
     */
    private void restoreSelection() {

        try {
            selectedItems = new JSONArray(selectedJson != null ? selectedJson : "[]");
            for (int d = 0; d < selectedItems.length(); d++) {
                JSONObject getSelected = selectedItems.getJSONObject(d);
                String selectedItem = getSelected.getString("ID");
                // For each selected ID every row is checked or unchecked, so with several entries
                // only the row matching the last ID stays checked. With no items yet, as at the
                // call in onCreate, only the parse takes effect.
                for (int i = 0; i < items.size(); i++) {


                    if(selectedItem.equalsIgnoreCase(items.get(i).getId())) {
                        listView.setItemChecked(i, true);
                    } else {
                        listView.setItemChecked(i, false);

                    }
                    nameAdapter.notifyDataSetChanged();
                    nameAdapter.notifyDataSetChanged();
                }
            }

            nameAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
        }
    }

    /**
     * Marks the item whose ID equals val written as text, e.g. 42 matches "42", and unmarks all
     * others. selectedTicketId is set only when a match exists.
     */
    public void markSelected(int val){
        for (Company item :items){
            if (item.getId().equals(String.valueOf(val))) {
                item.setSelected(true);
                selectedTicketId = val;
            } else {
                item.setSelected(false);
            }
        }
    }

    /**
     * Refills items in place and re-marks the static selection from an earlier pick. It then
     * builds a fresh SpinnerItemAdapter over items and attaches it to the list.
     */
    public void showItems(ArrayList<Company> list) {
        items.clear();
        items.addAll(list);
        if (selectedTicketId != -1) {
            markSelected(selectedTicketId);
        }
        adapter = new SpinnerItemAdapter(this, items);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Unmarks the item whose ID equals val as text and redraws; the static selectedTicketId keeps
     * its value.
     */
    public void clearSelection(int val){
        for (Company item :items){
            if (item.getId().equals(String.valueOf(val))) {
                item.setSelected(false);
                val = -1;
            }
        }
        // adapter is only set in showItems, so there is nothing to refresh before the list arrives.
        if (adapter != null) adapter.notifyDataSetChanged();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_affected);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);


        progressDialog = new LoadingDialog(this);
        items = new ArrayList<>();
        names = new ArrayList<>();

        // The same four extras are read again in onResume, which is where they drive the request.
        affectedType = getIntent().getStringExtra(IntentKeys.ticketAffectedKey);
        selectedJson = getIntent().getStringExtra(IntentKeys.ticketAffectedItemsKey);
        userId = getIntent().getStringExtra(IntentKeys.ticketAffectedUserIdKey);
        company = getIntent().getStringExtra(IntentKeys.ticketAffectedCompanyIdKey);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        AppUtils.getPreference("userDinamicData", this);


        searchView = (SearchView) findViewById(R.id.searchViewAffectedUser);
        searchView.clearFocus();
        searchView.setIconifiedByDefault(false);
        // Returning true consumes the close event, so the close button does not clear or collapse
        // the search box.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {

                // adapter is null until the first response, so typing before then filters nothing.
                if (adapter != null) adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (adapter != null) adapter.getFilter().filter(query);
                // Returning false leaves the SearchView's own submit handling in place.
                return false;
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        // The list view is not given nameAdapter; it gets the SpinnerItemAdapter in showItems.
        nameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);

        restoreSelection();
        // selectedItems stays empty if the selection extra was missing or not JSON.
        if(selectedItems.length() > 0) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

        // items is still empty here, because rows only arrive after onResume's request.
        if (items.size() < 100) {
            hasMorePages = false;
        }

       listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The clicked item is read through the adapter at that position and then looked up
                // in items by name.
                Company clicked = (Company) parent.getAdapter().getItem(position);
                JSONObject jsonObject = new JSONObject();
                // Each click starts a new selection, so a click leaves at most one entry.
                selectedItems = new JSONArray();

                for (int i = 0; i < items.size(); i++) {

                    // Rows are matched by name; loadFieldOptions skips repeated names, so at most
                    // one row matches.
                    if (items.get(i).getName().equals(clicked.getName())) {

                        try {
                            jsonObject.put("ID", items.get(i).getId());
                            jsonObject.put("name", items.get(i).getName());

                            Log.d(TicketAffected.class.getSimpleName(),"Id: "+String.valueOf(selectedTicketId));
                            for (int p = 0; p < items.size(); p++) {
                                items.get(p).setSelected(false);
                            }
                            // IDs must be integer text. A NumberFormatException here is not
                            // caught, since only JSONException is handled.
                            clickedTicketId = Integer.parseInt(items.get(i).getId());
                            view.setBackgroundColor(Color.GREEN);
                            items.get(i).setSelected(true);
                            // Hands the updated flags to the adapter so that the refresh below
                            // redraws exactly one marked row.
                            adapter.setItems(items);

                            Toast.makeText(getApplicationContext(), "Selected:  " + items.get(i).getName(),
                                    Toast.LENGTH_SHORT).show();

                            selectedItems.put(jsonObject);
                            adapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                    }

                    }

                }

               // The done button shows only when a matching item was found.
               if(selectedItems.length() > 0) {
                    fab.setVisibility(View.VISIBLE);
                } else {
                    fab.setVisibility(View.GONE);
                }

            }
        });

        // The done button finishes the screen with the current selection.
        fab.setOnClickListener(v -> onDoneClicked(v));

    }


    /**
     * The Up button unmarks the remembered item and then goes back without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            if (selectedTicketId != -1) {
                clearSelection(selectedTicketId);
            }

            onBackPressed();

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(logTag, "tes");
        affectedType = getIntent().getStringExtra(IntentKeys.ticketAffectedKey);
        selectedJson = getIntent().getStringExtra(IntentKeys.ticketAffectedItemsKey);
        userId = getIntent().getStringExtra(IntentKeys.ticketAffectedUserIdKey);
        company = getIntent().getStringExtra(IntentKeys.ticketAffectedCompanyIdKey);


        // affectedType must be integer text, because parseInt throws on null or other text. 0
        // loads owners, and any other number loads devices.
        if(Integer.parseInt(affectedType) == 0) {
            // Each resume reloads from offset 0 with no keyword in "pull" mode, replacing the
            // rows.
            loadFieldOptions("", 0, userId, company, "owners", "pull");
        } else {
            loadFieldOptions("", 0, userId, company, "devices", "pull");
        }


    }
}
