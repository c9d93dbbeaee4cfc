/*
 * Shows one support ticket fetched from the server and decides which action buttons the current
 * user sees, from the assignee, the escalation state and workflow data stored in preferences.
 * onCreate binds the views, opens the user session and reads the ticket id from the launching
 * intent. onResume passes the user id to a TicketConfiguration that holds a callback running
 * loadTicketDetails. That request decrypts the reply, bindTicket sets button visibility and click
 * handlers, and a FormsPagerAdapter fills the tabbed ViewPager. Take-over, accept and reject each
 * post an encrypted body and, on a SUCCESS status, reload the ticket so the buttons are worked out
 * again from fresh data.
 */
package com.mellazo.tickets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mellazo.starteam.R;
import com.mellazo.tickets.conversation.ConversationsList;
import com.mellazo.tickets.escalation.RemoveEscalation;
import com.mellazo.tickets.remote.RemoteControlActivity;

import api.ApiClient;
import api.ApiService;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import app.db.UserDao;

import app.devices.Device;
import app.devices.DeviceListAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.tickets2.FormsPagerAdapter;
import app.tickets2.CommentsFragment;
import app.tickets2.TicketDetailsFragment;
import app.tickets2.TicketHistoryFragment;

import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the ticket detail, history and comment fragments and receives their callbacks through the
 * listener interfaces it implements; all state below is per screen and is rebuilt by each reload.
 */
public class TicketActivity extends AppCompatActivity implements Serializable, TicketDetailsFragment.TicketDetailsListener, TicketHistoryFragment.OnFragmentInteractionListener, CommentsFragment.CommentsFragmentListener{
    private static String TAG = "TicketActivity";
    private Typeface typeface;
    /**
     * Positions in the stored formEntities array whose status and type match a next workflow step;
     * openNextStep builds a new array for each workflow that matches the ticket type.
     */
    private JSONArray matchedFormIndexes = null;
    private Button startButton = null;
    private Button escalateButton = null;
    private Button removeEscalationButton = null;

    /**
     * Read from the launching intent in onCreate and used for every request, the conversation
     * screen and the remote-control extras.
     */
    private String ticketId = null;
    ApiService ticketApi;
    LoadingDialog loadingDialog;

    /**
     * Opened in onCreate; getFirst() supplies the current user id that is compared against
     * assignee and escalation fields and sent in every post body.
     */
    private UserDao userSession = null;
    private Button takeOverButton = null;

    private LinearLayout escalationLayout = null;
    private Button acceptButton = null;
    private Button refuseButton = null;
    private LinearLayout takeOverLayout = null;

    private FormsPagerAdapter formsPagerAdapter = null;
    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;
    /**
     * Filled by parseAffectedDevices and shown by showDeviceDialog; onDeviceSelected indexes it
     * with the dialog position, which works because the dialog adapter is built on this same list.
     */
    private List<Device> devices;

    /**
     * Set when the options menu is inflated; parseAffectedDevices hides it when the ticket lists
     * no affected devices.
     */
    MenuItem remoteControlItem;
    /**
     * Created in onCreate with a callback that reloads the ticket; onResume calls loadOptions on
     * it with the current user id.
     */
    private TicketConfiguration configuration;

    /**
     * Rebuilds the device list only when affected_devices is present and non-empty; for example
     * two entries give two Device objects in array order. An empty array leaves both the earlier
     * list and the menu item as they were, and a missing key hides the remote-control entry.
     */
    private void parseAffectedDevices(JSONObject records) throws JSONException {
        JSONArray affectedDevices = new JSONArray();
        if (records.has("affected_devices")) {
            affectedDevices = records.getJSONArray("affected_devices");
            if (affectedDevices.length() > 0) {
                // Cleared before adding so a reload after take-over or accept does not append the
                // same devices again.
                devices.clear();
                for (int i = 0; i < affectedDevices.length(); i++) {
                    JSONObject deviceJSON = affectedDevices.getJSONObject(i);
                    String deviceID = deviceJSON.getString("ID");
                    String deviceName = deviceJSON.getString("device_name");

                    Device d = new Device(deviceID, deviceName);
                    devices.add(d);
                }
            }

        } else {
            remoteControlItem.setVisible(false);
        }

    }
    /**
     * Fetches the ticket, decrypts the reply and, when _meta.status is SUCCESS, binds the buttons
     * and builds a new tab pager from the records. Every path ends by closing the loading dialog;
     * only a network failure shows an error toast.
     */
    private void loadTicketDetails(String ticketID) {
        ticketApi.getTicket(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, ticketID).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // isSuccessful accepts any 2xx code, so the extra check narrows success to exactly
                // 200; a 201 or 204 also closes the dialog here and shows nothing.
                if (!response.isSuccessful() || response.code() != 200) {
                    loadingDialog.toggleLoading(null, false);
                    return;
                }
                try {
                    InputStream stream = response.body().byteStream();
                    // The body is read as UTF-8 text and decrypted into JSON carrying a
                    // _meta.status string and a records object.
                    String res = CryptoUtils.readStream(stream, "UTF-8");

                    String dataString = CryptoUtils.decrypt(res, "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER");
                    JSONObject data = new JSONObject(dataString);

                    String status = data.getJSONObject("_meta").getString("status");
                    // Read before the status check, so a reply without records throws and is
                    // logged even when its status is not SUCCESS.
                    JSONObject records = data.getJSONObject("records");

                    if (status.equalsIgnoreCase("SUCCESS")) {
                        Log.d(TAG, "records :: " + records);
                        // Runs before the pager is set up, so a JSONException from bindTicket also
                        // skips building the tabs for this reload.
                        bindTicket(records);
                        // A new adapter is made on each reload so the fragments receive the latest
                        // records.
                        formsPagerAdapter = new FormsPagerAdapter(getSupportFragmentManager(), records, ticketID);
                        formsPagerAdapter.refresh();
                        viewPager.setAdapter(formsPagerAdapter);
                        // Keeps two pages on each side of the current one alive, so the tab
                        // fragments are not torn down while swiping between them.
                        viewPager.setOffscreenPageLimit(2);

                        // AppUtils.selectedTicketTab is static, so the selected tab survives this reload
                        // and is restored on the next one; onCreate resets it to 0 for a newly
                        // opened ticket.
                        viewPager.setCurrentItem(AppUtils.selectedTicketTab);

                        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int i, float v, int i1) {

                            }

                            @Override
                            public void onPageSelected(int i) {
                                // Stores the page the user picks so the next reload can reopen it.
                                AppUtils.selectedTicketTab = i;
                            }

                            @Override
                            public void onPageScrollStateChanged(int i) {
                            }
                        });

                        // Builds the tabs from the adapter's pages and keeps tab selection and
                        // swiping in step.
                        tabLayout.setupWithViewPager(viewPager);

                    }
                } catch (JSONException e) {
                    Log.d("Test", e.getLocalizedMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after success and after both caught exceptions, so the dialog never
                // stays open on a parse error.
                loadingDialog.toggleLoading(null, false);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Checks whether the ticket type appears in the ticket_types array under data in the stored
     * userTicketEscalationForms JSON; for example with [3, 7] a ticket_type of 7 gives true. A
     * missing preference or key, or malformed JSON, gives false. A non-integer element ends the
     * inner loop, but a match found before it still counts.
     */
    private boolean isEscalationTicketType(int ticket_type) {
        boolean canEscalateTicketType = false;
        if (AppUtils.getPreference("userTicketEscalationForms", this) == null) return false;
        String data = AppUtils.getPreference("userTicketEscalationForms", this);
        try {
            JSONObject object = new JSONObject(data);
            if (!object.has("data")) return false;
            JSONObject data2 = object.getJSONObject("data");
            if (!data2.has("ticket_types")) return false;
            JSONArray ticket_types = data2.getJSONArray("ticket_types");

            try {
                for (int j = 0; j < ticket_types.length(); j++) {
                    if (ticket_type == ticket_types.getInt(j)) {
                        canEscalateTicketType = true;
                    }
                }
            } catch (JSONException e) {
            }

        } catch (JSONException e) {
            return false;
        }
        return canEscalateTicketType;

    }

    /**
     * Opens remote control for the device at the tapped position, passing the device, the ticket
     * id and the user id as a string, then closes the picker.
     */
    private void onDeviceSelected(DialogInterface dialog, int which){
        Intent remoteControl = new Intent(getApplicationContext(), RemoteControlActivity.class);
        remoteControl.putExtra("device", devices.get(which));
        remoteControl.putExtra("ticketId", ticketId);
        remoteControl.putExtra("userId", String.valueOf(userSession.getFirst().getUserId()));
        startActivity(remoteControl);
        dialog.dismiss();
    }

    /**
     * Sends an accept for the escalation; the comments field carries the literal text "null" since
     * accepting needs no comment.
     */
    private void onAcceptClicked(View view){
        JSONObject postData = new JSONObject();
        try {
            postData.put("action", "accept");
            postData.put("ticket", ticketId);
            postData.put("comments", "null");
            postData.put("user", userSession.getFirst().getUserId());
        }catch (JSONException e){}
        postTicketAction(postData);
    }

    /**
     * Finds the workflow whose ID equals the ticket type, takes every step leaving the current
     * status and collects the formEntities whose status and type match that step's target. For
     * example type "4" in status "2" with a step 2 to 3, and entity 5 having status 3 and type 4,
     * gives indexes [5]. If any match, TicketNextStep opens with their form_scheme_id values as a
     * JSON array string. A JSONException anywhere ends the method without feedback.
     */
    private void openNextStep(JSONObject ticket, View view) {
        try {
            JSONObject workFlows = new JSONObject(AppUtils.getPreference("userWorkFlow", this));
            JSONArray workFlowArray = workFlows.getJSONArray("workflows");
            JSONArray workFlowFormArray = workFlows.getJSONArray("formEntities");

            for (int i = 0; i < workFlowArray.length(); i++) {
                JSONObject typeJSON = workFlowArray.getJSONObject(i);
                String typeID = typeJSON.getString("ID");
                String typeNAME = typeJSON.getString("type_name");

                if (typeID.equalsIgnoreCase(ticket.getString("ticket_type"))) {
                    JSONArray stepsArray = typeJSON.getJSONArray("steps");
                    // Reset for each matching workflow so indexes from another workflow are not
                    // carried over.
                    matchedFormIndexes = new JSONArray();

                    for (int j = 0; j < stepsArray.length(); j++) {
                        JSONObject stepJSON = stepsArray.getJSONObject(j);
                        String statusFrom = stepJSON.getString("status_from");

                        if (statusFrom.equalsIgnoreCase(ticket.getString("ticket_status"))) {
                            String statusTo = stepJSON.getString("status_to");

                            // Every form entity is tested for each step leaving the current
                            // status, so an entity reachable through two steps is added twice.
                            for (int k = 0; k < workFlowFormArray.length(); k++) {
                                JSONObject stepFormJSON = workFlowFormArray.getJSONObject(k);
                                String ticketStatus = stepFormJSON.getString("ticket_status_id");
                                String ticketType = stepFormJSON.getString("ticket_type_id");

                                Log.d(TAG, "ticket_status_id ::: " + ticketStatus + " : " + statusTo);
                                Log.d(TAG, "ticket_type_id ::: " + ticketType + " : " + typeID);

                                if (ticketStatus.equalsIgnoreCase(statusTo) && ticketType.equalsIgnoreCase(typeID)) {
                                    matchedFormIndexes.put(k);
                                }
                            }
                        }

                    }

                    if (matchedFormIndexes.length() > 0) {
                        Intent k = new Intent(this, TicketNextStep.class);
                        try {
                            JSONArray formSchemeID = new JSONArray();
                            for (int i2 = 0; i2 < matchedFormIndexes.length(); i2++){
                                // Indexes are stored as JSON values, so each one goes through
                                // toString and parseInt to index formEntities again.
                                JSONObject stepFormJSON = workFlowFormArray.getJSONObject(Integer.parseInt(matchedFormIndexes.get(i2).toString()));
                                formSchemeID.put(stepFormJSON.getString("form_scheme_id"));
                            }

                            // The filter above only keeps entities whose type equals typeID, so
                            // the first match gives the same type id as any other.
                            JSONObject stepFormJSON = workFlowFormArray.getJSONObject(Integer.parseInt(matchedFormIndexes.get(0).toString()));
                            String ticketTypeID = stepFormJSON.getString("ticket_type_id");

                            k.putExtra(IntentKeys.ticketFormIdKey, formSchemeID.toString());
                            k.putExtra(IntentKeys.ticketTypeIdKey, ticketTypeID);
                            k.putExtra(IntentKeys.ticketStatusIdKey, ticket.getString("ticket_status"));
                            // The whole ticket JSON is passed so the next screen can prefill its
                            // forms from the current values.
                            k.putExtra(IntentKeys.ticketFormSelectedDatasKey, ticket.toString());
                            k.putExtra(IntentKeys.ticketTypeNameKey, typeNAME);

                            Log.d(TAG, "form_scheme_id ::: " + matchedFormIndexes);
                            Log.d(TAG, "form_scheme_id ::: " + formSchemeID);
                            Log.d(TAG, "form_scheme_id ::: " + ticketTypeID);
                            Log.d(TAG, "form_scheme_id ::: " + ticket.getString("ticket_status"));
                            startActivity(k);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        } catch (JSONException e) {

                        }
                    }

                }

            }

        } catch (JSONException e) {

        }
    }

    /**
     * Asks for a rejection comment in a dialog built from the reject_dialog layout; OK sends a
     * reject only when the comment is non-empty, otherwise it shows a toast. AlertDialog buttons
     * dismiss the dialog on click, so an empty comment closes it and the user must tap refuse
     * again.
     */
    private void showRejectDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please complete comments field")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Dialog d = (Dialog) dialog;
                        // The inflated layout is the dialog's content, so the comment field is
                        // found through the dialog passed to the click handler.
                        EditText description = (EditText) d.findViewById(R.id.description);
                        if (description.getText().toString().length() > 0) {
                            JSONObject postData = new JSONObject();

                            try {
                                postData.put("action", "reject");
                                postData.put("ticket", ticketId);
                                postData.put("comments", description.getText().toString());
                                postData.put("user", userSession.getFirst().getUserId());
                            } catch (JSONException e) {
                            }
                            postTicketAction(postData);

                        }else{
                            Toast.makeText(TicketActivity.this, "Please complete comments field!", Toast.LENGTH_SHORT).show();
                        }


                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setView(this.getLayoutInflater().inflate(R.layout.reject_dialog, null));
        builder.create().show();
    }
    /**
     * Sets every action button from the ticket record in a fixed order, where later steps override
     * earlier ones. Start and escalate are hidden first, take-over follows the assignee, the
     * escalation rules run next, a workflow match may show start again, and a status_type above 1
     * hides the whole button bar. Click listeners are attached last and capture this records
     * object, so each reload replaces them with fresh data.
     */
    private void bindTicket(JSONObject records) throws JSONException {
        parseAffectedDevices(records);
        startButton.setVisibility(View.GONE);
        escalateButton.setVisibility(View.GONE);
        String assignee = records.getString("assignee");

        // The server sends these ids as strings with "null" meaning absent; absent values stay 0,
        // which the checks below treat as not escalated.
        int ticketEscalationType = 0;
        int escalation_responsible_id = 0;
        Log.d(TAG,"1");
        if (!records.getString("escalation_type").equalsIgnoreCase("null")) {
            ticketEscalationType = Integer.parseInt(records.getString("escalation_type"));
        }
        Log.d(TAG,"2");
        if (!records.getString("escalation_responsible_id").equalsIgnoreCase("null")) {
            escalation_responsible_id = Integer.parseInt(records.getString("escalation_responsible_id"));
        }

        // Take-over is offered to everyone except the current assignee, including when the ticket
        // has no assignee.
        if (!assignee.equalsIgnoreCase("null") && Integer.parseInt(assignee) == userSession.getFirst().getUserId()) {
            takeOverButton.setVisibility(View.GONE);
            takeOverLayout.setVisibility(View.GONE);
        } else {
            takeOverButton.setVisibility(View.VISIBLE);
            takeOverLayout.setVisibility(View.VISIBLE);
        }

        // Escalation rules apply only to types in the stored escalation list and to status_type 1.
        // Types 1 and 5 give accept and refuse to the responsible user, types 2 to 4 show
        // remove-escalation, and 0 offers start and escalate. Values above 5, and tickets outside
        // these rules, leave the escalation layout and remove button as they already were.
        if (isEscalationTicketType(Integer.parseInt(records.getString("ticket_type")))
            && Integer.parseInt(records.getString("status_type")) == 1) {
            if (ticketEscalationType > 0) {
                if (ticketEscalationType == 1 || ticketEscalationType == 5){
                    // Only the escalation's responsible user sees accept and refuse, and take-over
                    // is hidden so the two choices do not overlap.
                    if (escalation_responsible_id == userSession.getFirst().getUserId()) {
                        takeOverButton.setVisibility(View.GONE);
                        takeOverLayout.setVisibility(View.GONE);
                        escalationLayout.setVisibility(View.VISIBLE);
                        acceptButton.setOnClickListener(this::onAcceptClicked);
                        refuseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showRejectDialog();
                            }
                        });
                    }else{
                        escalationLayout.setVisibility(View.GONE);
                    }
                }else if(ticketEscalationType == 2 || ticketEscalationType == 3 || ticketEscalationType == 4){
                    removeEscalationButton.setVisibility(View.VISIBLE);
                    takeOverButton.setVisibility(View.GONE);
                    takeOverLayout.setVisibility(View.GONE);
                    startButton.setVisibility(View.GONE);

                }
            } else {
                // Not escalated: start and escalate are offered and any leftover escalation
                // controls are hidden.
                startButton.setVisibility(View.VISIBLE);
                escalateButton.setVisibility(View.VISIBLE);
                removeEscalationButton.setVisibility(View.GONE);
                escalationLayout.setVisibility(View.GONE);

            }

        }
        Log.d(TAG,"3");
        getSupportActionBar().setTitle(records.getString("subject"));
        // The colour string must be a form Color.parseColor accepts, such as #RRGGBB or #AARRGGBB.
        findViewById(R.id.statusColor).setBackgroundColor(Color.parseColor(records.getString("ticket_type_color")));
        try {
            // Second workflow pass: for each step leaving the current status and each form entity
            // of its target status and type, the matching form in the stored userTicketForms data
            // decides whether start is shown. For example escalation type 1, the current user as
            // assignee and a form with three fields makes start visible.
            JSONObject workFlows = new JSONObject(AppUtils.getPreference("userWorkFlow", this));
            String dataString = AppUtils.getPreference("userTicketForms", this);
            JSONObject data = new JSONObject(dataString);
            JSONObject form = data.getJSONObject("data");
            JSONArray workFlowArray = workFlows.getJSONArray("workflows");
            JSONArray workFlowFormArray = workFlows.getJSONArray("formEntities");
            for (int i = 0; i < workFlowArray.length(); i++) {
                JSONObject typeJSON = workFlowArray.getJSONObject(i);
                String typeID = typeJSON.getString("ID");
                if (typeID.equalsIgnoreCase(records.getString("ticket_type"))) {
                    JSONArray stepsArray = typeJSON.getJSONArray("steps");
                    for (int j = 0; j < stepsArray.length(); j++) {
                        JSONObject stepJSON = stepsArray.getJSONObject(j);
                        String statusFrom = stepJSON.getString("status_from");
                        String statusTo = stepJSON.getString("status_to");
                        if (statusFrom.equalsIgnoreCase(records.getString("ticket_status"))) {
                            for (int k = 0; k < workFlowFormArray.length(); k++) {
                                JSONObject stepFormJSON = workFlowFormArray.getJSONObject(k);
                                String ticket_status = stepFormJSON.getString("ticket_status_id");
                                String ticket_type = stepFormJSON.getString("ticket_type_id");
                                String form_scheme_id = stepFormJSON.getString("form_scheme_id");

                                if (statusTo.equalsIgnoreCase(ticket_status) && ticket_type.equalsIgnoreCase(typeID)) {
                                    Iterator<String> keys = form.keys();
                                    while (keys.hasNext()) {
                                        JSONObject formData = form.getJSONObject(keys.next());
                                        // IDs are compared as integers, so "07" and "7" match.
                                        if (Integer.parseInt(formData.getString("ID")) == Integer.parseInt(form_scheme_id)) {
                                            if (formData.getJSONArray("fields").length() > 0 && !assignee.equalsIgnoreCase("null")) {
                                                if (Integer.parseInt(assignee) == userSession.getFirst().getUserId()) {
                                                    // Types 0 and 1 pass, so start is not shown again
                                                    // while an escalation of type 2 or higher is
                                                    // pending.
                                                    if (ticketEscalationType < 2) {
                                                        startButton.setVisibility(View.VISIBLE);
                                                    }

                                                }
                                            }
                                        }
                                    }

                                }

                                // This runs inside the form-entity loop, so it takes effect only
                                // when the workflow has a step leaving the current status and
                                // formEntities is non-empty; it then gives the content the full
                                // area and hides the button bar.
                                if (Integer.parseInt(records.getString("status_type")) > 1) {
                                    LinearLayout mainLayout = findViewById(R.id.mainLayout);
                                    LinearLayout mainButtons = findViewById(R.id.mainButtons);

                                    // RelativeLayout params are used because they are set on
                                    // mainLayout as a child of a RelativeLayout.
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
                                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    layoutParams.setMargins(0,0,0,0);

                                    mainLayout.setLayoutParams(layoutParams);
                                    mainButtons.setVisibility(View.GONE);
                                }

                            }


                        }
                    }
                }
            }

        } catch (JSONException e) {

        }
        Log.d(TAG,"4");
        // Opens the escalation screen with the ticket ID and company id captured from this bind.
        escalateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent k = new Intent(TicketActivity.this, TicketEscalate.class);
                try {
                    Log.d(TAG, "datas::: " + AppUtils.getPreference("userTicketEscalationForms", TicketActivity.this));
                    k.putExtra(IntentKeys.ticketIdKey, records.getString("ID"));
                    k.putExtra(IntentKeys.ticketAffectedCompanyIdKey, records.getString("company_id"));

                    startActivity(k);

                } catch (JSONException e) {

                }

            }
        });

        // The lambda captures this bind's records, so start always works from the most recently
        // loaded ticket.
        startButton.setOnClickListener(view -> openNextStep(records, view));

        takeOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the ticketId read from the intent rather than the ID inside records.
                takeOverTicket(ticketId);

            }
        });

        removeEscalationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent k = new Intent(TicketActivity.this, RemoveEscalation.class);
                try {
                    k.putExtra(IntentKeys.ticketIdKey, records.getString("ID"));
                    startActivity(k);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } catch (JSONException e) {

                }
            }
        });

    }
    /**
     * Assigns the ticket to the current user by posting an encrypted {"user_id": n} body. On a
     * SUCCESS status the ticket is reloaded so bindTicket hides take-over; a non-200 reply only
     * closes the dialog, without a toast.
     */
    private void takeOverTicket(String ticket_id) {
        loadingDialog.toggleLoading("Updating ticket ...", true);

        int user_id = userSession.getFirst().getUserId();

        JSONObject postData = new JSONObject();

        try {
            postData.put("user_id", user_id);
        } catch (JSONException e) {

        }

        String user_id_string = String.valueOf(userSession.getFirst().getUserId());

        // The JSON is encrypted and sent as plain text, matching the encrypted text the server
        // returns.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(postData.toString(), "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER"));
        Log.d(TAG, "take over :: " + postData.toString());

        ticketApi.takeOverTicket(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, ticket_id, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.code() != 200) {
                    loadingDialog.toggleLoading(null, false);
                    return;
                }
                try{
                    InputStream stream = response.body().byteStream();
                    String res = CryptoUtils.readStream(stream, "UTF-8");

                    String dataString = CryptoUtils.decrypt(res, "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER");
                    JSONObject data = new JSONObject(dataString);
                    JSONObject meta = data.getJSONObject("_meta");
                    String status = meta.getString("status");

                    if(status.equalsIgnoreCase("SUCCESS")){
                        // The reload is asynchronous, so the dialog is closed below before the new
                        // data arrives.
                        loadTicketDetails(ticket_id);
                    }
                }catch(JSONException e){
                    Log.d("Test", e.getLocalizedMessage());
                }catch(Exception e){
                    e.printStackTrace();
                }

                loadingDialog.toggleLoading(null, false);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Sends an accept or reject payload built by onAcceptClicked or showRejectDialog. Unlike
     * takeOverTicket, a non-200 reply shows the error toast, and a SUCCESS status reloads the
     * ticket so the escalation buttons are worked out again.
     */
    private void postTicketAction(JSONObject actionObjects){

        loadingDialog.toggleLoading("Updating ticket ...", true);

        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(actionObjects.toString(), "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER"));
        ticketApi.postEscalationActions(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.code() != 200) {
                    loadingDialog.toggleLoading(null, false);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    return;
                }
                try{
                    InputStream stream = response.body().byteStream();
                    String res = CryptoUtils.readStream(stream, "UTF-8");

                    String dataString = CryptoUtils.decrypt(res, "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER");
                    JSONObject data = new JSONObject(dataString);
                    JSONObject meta = data.getJSONObject("_meta");
                    String status = meta.getString("status");

                    if(status.equalsIgnoreCase("SUCCESS")){
                        loadTicketDetails(ticketId);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                loadingDialog.toggleLoading(null, false);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lists the affected devices in a picker; with an empty list the dialog shows only its title.
     */
    public void showDeviceDialog(){
        DeviceListAdapter deviceListAdapter = new DeviceListAdapter(
                getApplicationContext(),
                R.layout.adapter_device, devices,
                getLayoutInflater()
        );
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a device");
        builder.setAdapter(deviceListAdapter, (dialog, which) -> onDeviceSelected(dialog, which));
        builder.create().show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);
        Toolbar toolbar = findViewById(R.id.toolbar);

        this.setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        loadingDialog = new LoadingDialog(this);
        // The lambda reads the ticketId field when it runs, so it sees the value set further down
        // in onCreate.
        configuration = new TicketConfiguration(this, loadingDialog, () -> loadTicketDetails(ticketId));
        typeface = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        matchedFormIndexes = new JSONArray();
        viewPager = (ViewPager) findViewById(R.id.viewPagerTickets);
        // A newly opened ticket starts on its first tab, since the static index would otherwise
        // keep the tab of the previous ticket.
        AppUtils.selectedTicketTab = 0;
        tabLayout = (TabLayout) findViewById(R.id.viewPagerTicketsTabs);

        startButton = (Button) findViewById(R.id.fab);
        escalateButton = (Button) findViewById(R.id.fabEscalate);
        removeEscalationButton = (Button) findViewById(R.id.fabRemoveEscalation);
        takeOverButton = (Button) findViewById(R.id.fabTakeOver);
        escalationLayout = (LinearLayout) findViewById(R.id.escalationLayout);
        acceptButton = (Button) findViewById(R.id.fabAccept);
        refuseButton = (Button) findViewById(R.id.fabRefuse);
        takeOverLayout = (LinearLayout) findViewById(R.id.fabTakeOverLayout);

        // The API service, device list and session are created here, before onResume can start a
        // request that uses them.
        ticketApi = ApiClient.getRetrofit().create(ApiService.class);
        devices = new ArrayList<>();
        userSession = new UserDao(this);

        try {
            // A failed open is ignored, so later getFirst() calls rely on whatever state UserDao
            // is left in.
            userSession.open();
        }catch(SQLException e){}
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.ticketId = extras.getString(IntentKeys.ticketIdKey);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.easeedesk)));
        }else if(extras == null){
            // Without extras there is no ticket id to load, so the screen closes.
            this.finish();
        }

        Log.d(TAG, "ticketID ticketID ticketID :: " + ticketId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_ticket_activity, menu);
        // Kept so parseAffectedDevices can hide remote control for tickets with no devices.
        remoteControlItem = menu.findItem(R.id.action_remote_control);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_remote_control:
                showDeviceDialog();
                break;
            case R.id.action_conversation:
                // Opens the ticket's conversation list with the same ticket id.
                Intent k = new Intent(TicketActivity.this, ConversationsList.class);
                k.putExtra(IntentKeys.ticketIdKey, ticketId);
                startActivity(k);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            Log.v(TAG, "Permission: "+permissions[0] + "was "+grantResults[0]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to the screen, so options and the ticket reload through the
        // configuration with the current user id.
        configuration.loadOptions(userSession.getFirst().getUserId());
    }
}
