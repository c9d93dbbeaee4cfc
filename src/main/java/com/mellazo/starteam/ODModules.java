/*
 * Shows a device's module cards and starts ticket creation for that device. onCreate reads the
 * device extras, opens the user database and requests a device summary. populateDashboard turns
 * that summary into Gallevan, Inventoree and Symevio cards and routes taps to their activities.
 * The menu button runs checkCacheAndLoadForms, which either reuses the stored workflow dialog or
 * refetches ticket data in a fixed chain: workflows, field options, escalation forms,
 * escalation-form removal, forms configuration. Each step saves its response under a key in the
 * "USER" preferences before the next one starts. Picking a workflow in the dialog opens
 * TicketNextStep with the matching form scheme and this device as the affected device.
 */
package com.mellazo.starteam;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellazo.inventoree.InventoreeActivity;
import com.mellazo.gallevan.GallevanActivity;
import com.mellazo.symevio.SymevioActivity;
import com.mellazo.tickets.TicketNextStep;

import app.db.UserDao;

import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import v4.ModuleAdapter;
import v4.ModuleItem;

public class ODModules extends AppCompatActivity {

    /**
     * Shared by every network step. Each step shows it before queuing its request and hides it in
     * both listeners, so during the chain the dialog is hidden and shown again between requests.
     */
    LoadingDialog loadingDialog;
    private ListView modulesList;
    private int deviceId;
    private String deviceName;
    private String deviceUser;
    private String companyId;
    private Typeface segoeTypeface;
    private Typeface awesomeTypeface;
    private int selectedIndex = -1;
    /**
     * Holds one dialog label per stored workflow, or "" where no form entity matches.
     * setupWorkflowDialog and loadFormsConfiguration overwrite it, and the latest array reaches
     * the dialog only through setupWorkflowDialog's setItems call.
     */
    private String[] formTypeNames = null;
    /**
     * Rebuilt on every setupWorkflowDialog call. checkCacheAndLoadForms shows it directly when the
     * server's cache stamp is unchanged, and loadFormsConfiguration shows a fresh one after the
     * reload.
     */
    private AlertDialog.Builder workflowDialogBuilder = null;
    /**
     * The fabMenu button. Its click listener is installed only by setupWorkflowDialog, which first
     * runs once a device summary response has arrived, so before that a tap does nothing.
     */
    private FloatingActionButton menuButton = null;
    /**
     * Opened in onCreate. checkCacheAndLoadForms takes the user id from getFirst() to build both
     * the cache check and the reload chain.
     */
    private UserDao database = null;

    /**
     * Passes the device id, name and user under the shared IntentKeys. The Symevio and Inventoree
     * openers send the same three extras.
     */
    private void openGallevanModule(int devId, String devName, String devUser){

        Intent i = new Intent(ODModules.this, GallevanActivity.class);
        i.putExtra(IntentKeys.deviceIdKey, devId);
        i.putExtra(IntentKeys.deviceNameKey, devName);
        i.putExtra(IntentKeys.deviceUserKey, devUser);
        startActivity(i);
    }

    /**
     * Same three device extras as openGallevanModule, sent to SymevioActivity.
     */
    private void openSymevioModule(int devId, String devName, String devUser){

        Intent i = new Intent(ODModules.this, SymevioActivity.class);
        i.putExtra(IntentKeys.deviceIdKey, devId);
        i.putExtra(IntentKeys.deviceNameKey, devName);
        i.putExtra(IntentKeys.deviceUserKey, devUser);
        startActivity(i);
    }

    /**
     * Its only caller is the menu button listener, so setupWorkflowDialog has already built
     * workflowDialogBuilder by the time the equal-stamp branch shows it. A non-OK status only
     * hides the loader, and a network or parse error also shows the error toast.
     */
    private void checkCacheAndLoadForms(){

        loadingDialog.toggleLoading("Loading options ...", true);
        // The same user id is later passed as the companyId argument of every step in the reload
        // chain, so every chained URL ends with it.
        int userID = database.getFirst().getUserId();
        // The listener disabled the button just before calling here. It is re-enabled as soon as
        // the request is built, not when the response arrives, so the button can be tapped again
        // while the check is still pending.
        menuButton.setClickable(true);
        String urlCachePath = getString(R.string.api_url) + "mobile/api/easeedesk/check_cache/"+userID;
        Request<JSONObject> cacheRequest = new JsonObjectRequest(Request.Method.GET, urlCachePath, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONObject responseObj = response.getJSONObject("_meta");
                            String status = responseObj.getString("status");

                            loadingDialog.toggleLoading(null, false);

                            if(status.equalsIgnoreCase("OK")){

                                String cacheDate = response.getString("data");
                                String oldDate = "";
                                // getUserPreference returns null when nothing is stored yet.
                                // oldDate then stays "", so any non-empty stamp from the server
                                // triggers the full reload.
                                if(getUserPreference("userTicketCache") != null)
                                oldDate =  getUserPreference("userTicketCache");
                                  Log.d("ODModules", "oldDate :: " + oldDate);
                                  Log.d("ODModules", "data :: " + cacheDate+"");
                                // The stored value is the _meta.updated field that
                                // loadFormsConfiguration saved under "userTicketCache". When the
                                // server returns that same stamp, no further requests are made and
                                // the existing dialog appears. Any other stamp starts the reload.
                                if(cacheDate.equalsIgnoreCase(oldDate)){
                                    Log.d("ODModules", "forms not load" );
                                    workflowDialogBuilder.create().show();
                                } else {
                                    Log.d("ODModules", "start loading forms" );
                                    // Starts the chain loadWorkflows, then loadFormFieldOptions,
                                    // loadEscalationForms, removeEscalationForm and
                                    // loadFormsConfiguration. Each step calls the next from its
                                    // success listener, and an error listener ends the chain with
                                    // a toast.
                                    loadWorkflows(database.getFirst().getUserId());
                                }

                            }
                        } catch (JSONException e) {
                            loadingDialog.toggleLoading(null, false);
                            Toast.makeText(ODModules.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                    }




                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.toggleLoading(null, false);
                        Toast.makeText(ODModules.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                });
        // Volley's DefaultRetryPolicy here allows a 15000 ms timeout and one retry. With a
        // multiplier of 1 the retry timeout doubles, so the second attempt waits up to 30000 ms.
        cacheRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        // A new request queue is created for every request in this class rather than reusing one.
        Volley.newRequestQueue(ODModules.this).add(cacheRequest);
    }

    /**
     * Fourth step of the reload chain. An OK response is stored whole under
     * "userTicketEscalationForms". The chain moves on to removeEscalationForm even when the status
     * is not OK or the JSON fails to parse. Only a network error stops it here.
     */
    private void loadEscalationForms(final int companyId){

        loadingDialog.toggleLoading(getString(R.string.load_datas), true);
        String urlPath = getString(R.string.api_url) + "mobile/api/easeedesk/tickets/escalation_forms/" + companyId ;
         Request<JSONObject> remoteCallRequest = new JsonObjectRequest(Request.Method.GET, urlPath, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            JSONObject responseObj = response.getJSONObject("_meta");
                            String status = responseObj.getString("status");

                            if(status.equalsIgnoreCase("OK")) {
                                saveUserPreference("userTicketEscalationForms", response.toString());
                            }
                        } catch (JSONException e) {

                        }
                        // Hidden here only for the next step to show it again right away.
                        loadingDialog.toggleLoading(null, false);
                        removeEscalationForm(companyId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.toggleLoading(null, false);
                        Log.d("ODModules", "getApiFormsContent");
                        Toast.makeText(ODModules.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                });
        // 2500 ms timeout with one retry. The retry waits up to 5000 ms because the multiplier of
        // 1 doubles the timeout.
        remoteCallRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1f));
        Volley.newRequestQueue(ODModules.this).add(remoteCallRequest);
    }

    /**
     * Last step of the reload chain. On OK it stores the whole response under "userTicketForms"
     * and the _meta.updated stamp under "userTicketCache". The next cache check compares against
     * that stamp, so the stamp is saved only when the chain reaches this point with an OK status.
     * It then rebuilds the labels and shows a new workflow dialog. On a non-OK status no dialog
     * appears.
     */
    private void loadFormsConfiguration(final int companyId){

        loadingDialog.toggleLoading(getString(R.string.load_datas), true);
        String urlPath = getString(R.string.api_url) + "mobile/api/easeedesk/tickets/forms_configuration/" + companyId ;
        Request<JSONObject> remoteCallRequest = new JsonObjectRequest(Request.Method.GET, urlPath, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONObject responseObj = response.getJSONObject("_meta");
                            String status = responseObj.getString("status");

                            if (status.equalsIgnoreCase("OK")) {

                                saveUserPreference("userTicketForms", response.toString());
                                // Read from _meta, not from data. If the field is absent, the
                                // JSONException skips saving the stamp and showing the dialog, but
                                // "userTicketForms" has already been written.
                                String updatedDate = responseObj.getString("updated");
                                saveUserPreference("userTicketCache", updatedDate);
                                try {
                                    // Parses the "userWorkFlow" preference, which holds the data
                                    // object from loadWorkflows, with its "workflows" and
                                    // "formEntities" arrays.
                                    JSONObject workFlowData = new JSONObject(AppUtils.getPreference("userWorkFlow", ODModules.this));

                                    JSONArray workFlowArr = workFlowData.getJSONArray("workflows");
                                    // formTypeNames is sized to the workflow count, so a dialog
                                    // position equals a workflow index. Workflows with no matching
                                    // form keep an empty entry instead of being removed, and
                                    // startNextStep relies on this index match.
                                    formTypeNames = new String[workFlowArr.length()];

                                    JSONArray formEntities = workFlowData.getJSONArray("formEntities");

                                    for (int i = 0; i < workFlowArr.length(); i++) {

                                        // Get current json object
                                        JSONObject workFlow = workFlowArr.getJSONObject(i);
                                        String typeName = workFlow.getString("type_name");
                                        String typeId = workFlow.getString("ID");
                                        JSONArray steps = workFlow.getJSONArray("steps");
                                        // Only the first step's status_to is used to match a form.
                                        // A workflow with an empty steps array throws here, and
                                        // the catch leaves that entry and every later one null.
                                        String statusTo = steps.getJSONObject(0).getString("status_to");

                                        int currentFormIndex = -1;
                                        for (int j = 0; j < formEntities.length(); j++) {

                                            JSONObject entity = formEntities.getJSONObject(j);

                                            String formStatusId = entity.getString("ticket_status_id");
                                            String formTypeId = entity.getString("ticket_type_id");

                                            // There is no break, so when several entities match,
                                            // the last index wins. Only whether any entity matched
                                            // affects the label.
                                            if (formStatusId.equalsIgnoreCase(statusTo) && formTypeId.equalsIgnoreCase(typeId)) {
                                                currentFormIndex = j;
                                            }
                                        }


                                        if (currentFormIndex > -1) {
                                            formTypeNames[i] = typeName;
                                        } else {
                                            formTypeNames[i] = "";
                                        }
                                    }
                                } catch (JSONException e) {


                                }

                                // setupWorkflowDialog parses the same preference again, replaces
                                // formTypeNames and creates the builder that is shown on the next
                                // line.
                                setupWorkflowDialog();
                                workflowDialogBuilder.create().show();

                            }
                        } catch (JSONException e) {
                        }
                        // Runs after the dialog is shown, and also on a non-OK status or parse
                        // failure, so the loader never stays up after this step.
                        loadingDialog.toggleLoading(null, false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.toggleLoading(null, false);
                        Log.d("ODModules", "getApiFormsContent");
                       Toast.makeText(ODModules.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                });
        remoteCallRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1f));
        Volley.newRequestQueue(ODModules.this).add(remoteCallRequest);
    }

    /**
     * Fifth step of the reload chain. An OK response is stored whole under
     * "userTicketRemoveEscalationForms". Whatever the status or parse result, it continues to
     * loadFormsConfiguration.
     */
    private void removeEscalationForm(int companyId){

        loadingDialog.toggleLoading(getString(R.string.load_datas), true);
        String urlPath = getString(R.string.api_url) + "mobile/api/easeedesk/tickets/remove_escalation_form/" + companyId ;
        Request<JSONObject> remoteCallRequest = new JsonObjectRequest(Request.Method.GET, urlPath, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            JSONObject responseObj = response.getJSONObject("_meta");
                            String status = responseObj.getString("status");

                            if(status.equalsIgnoreCase("OK")) {
                                saveUserPreference("userTicketRemoveEscalationForms", response.toString());
                            }
                        } catch (JSONException e) {
                         }
                        loadingDialog.toggleLoading(null, false);
                        loadFormsConfiguration(companyId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.toggleLoading(null, false);
                        Log.d("ODModules", "getApiFormsContent");
                        Toast.makeText(ODModules.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                });
        remoteCallRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1f));
        Volley.newRequestQueue(ODModules.this).add(remoteCallRequest);
    }

    /**
     * Third step of the reload chain. An OK response is stored whole under
     * "userTicketsCategories", and the chain then continues to loadEscalationForms, even after a
     * parse failure.
     */
    private void loadFormFieldOptions(final int companyId){
        loadingDialog.toggleLoading(getString(R.string.load_datas), true);
        String urlPath = getString(R.string.api_url) + "mobile/api/easeedesk/tickets/forms_field_options/" + companyId ;
        Request<JSONObject> remoteCallRequest = new JsonObjectRequest(Request.Method.GET, urlPath, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONObject responseObj = response.getJSONObject("_meta");
                            String status = responseObj.getString("status");

                            if( status.equalsIgnoreCase("OK")) {

                                saveUserPreference("userTicketsCategories", response.toString());

                            }
                        } catch (JSONException e) { }
                        loadingDialog.toggleLoading(null, false);
                        loadEscalationForms(companyId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.toggleLoading(null, false);
                        Log.d("ODModules", "getApiFormsContent");
                        Toast.makeText(ODModules.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                });
        remoteCallRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1f));
        Volley.newRequestQueue(ODModules.this).add(remoteCallRequest);
    }

    /**
     * Second step of the reload chain, and the only one that stores just the data object rather
     * than the whole response. It is saved under "userWorkFlow", which setupWorkflowDialog,
     * loadFormsConfiguration and startNextStep parse. On a non-OK status the previously stored
     * workflows stay in place, yet the chain still continues.
     */
    private void loadWorkflows(final int companyId){

        loadingDialog.toggleLoading(getString(R.string.load_datas), true);
        String urlPath = getString(R.string.api_url) + "mobile/api/easeedesk/tickets/workflows/" + companyId ;
         Request<JSONObject> remoteCallRequest = new JsonObjectRequest(Request.Method.GET, urlPath, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            JSONObject responseObj = response.getJSONObject("_meta");
                            String status = responseObj.getString("status");

                            if (status.equalsIgnoreCase("OK")) {

                                JSONObject data = response.getJSONObject("data");
                                saveUserPreference("userWorkFlow", data.toString());


                            }
                        } catch (JSONException e) {
                        }

                        loadingDialog.toggleLoading(null, false);
                        loadFormFieldOptions(companyId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.toggleLoading(null, false);
                        Toast.makeText(ODModules.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                });
        remoteCallRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1f));
        Volley.newRequestQueue(ODModules.this).add(remoteCallRequest);
    }


    /**
     * Uses web_url rather than api_url. The error listener only logs, so after a failure
     * populateDashboard never runs, the list stays empty and the menu button gets no listener.
     */
    private void loadDeviceSummary(int id){

        String urlPath = getString(R.string.web_url) + "getDeviceSummary/" + id ;
        Request<JSONObject> remoteCallRequest = new JsonObjectRequest(Request.Method.GET, urlPath, null,
                new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                populateDashboard(response);
            }


        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("getDashboard", String.valueOf(error.getMessage()));
                    }
                });
        // 10000 ms timeout with two retries. With a multiplier of 1 the attempts wait up to 10000,
        // 20000 and 40000 ms.
        remoteCallRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1f));
        Volley.newRequestQueue(ODModules.this).add(remoteCallRequest);
    }

    /**
     * Builds the three module cards from the summary's "gallevan", "inventoree" and "symevio"
     * objects, then wires the list, the fabAddImages button and the workflow dialog. The wiring
     * runs even when parsing fails partway.
     */
    private void populateDashboard(JSONObject response){

        Log.d("getODModules", response.toString());

        // Every value starts as "", so any field not reached before a JSONException shows up empty
        // on its card.
        String critical_alarms = "", hdd_total = "", hdd_free = "", hdd_used_percent = "",
                ram_size = "", ram_free = "", ram_used = "", ram_used_percent = "",
                inv_hdd_total = "", memory_size = "", cpu_frequency = "",
                sw_licensed = "", sw_suspected = "", sw_installed = "",
                major_alarms = "", minor_alarms = "", cpu_usage = "";

        // One try covers all parsing. The first missing key or object skips every assignment after
        // it.
        try {

            JSONObject gallevan = response.getJSONObject("gallevan");
            JSONObject inventoree = response.getJSONObject("inventoree");
            JSONObject symevio = response.getJSONObject("symevio");
            JSONObject paActiveAlarms = gallevan.getJSONObject("alarms");
            JSONObject paActiveHdd = gallevan.getJSONObject("hdds");
            JSONObject inventoreeHdds = inventoree.getJSONObject("hdds");

            Log.d("dataParse", paActiveAlarms + "\n\n" + paActiveHdd);

            critical_alarms = paActiveAlarms.getString("CriticalAlarms");
            major_alarms = paActiveAlarms.getString("MajorAlarms");
            minor_alarms = paActiveAlarms.getString("MinorAlarms");
            cpu_usage = paActiveAlarms.getString("cpu_usage");

            ram_size = paActiveAlarms.getString("total_ram");
            ram_free = paActiveAlarms.getString("free_ram");
            // Set and logged only. The cards below use ram_used_percent instead.
            ram_used = ram_free;

            hdd_total = paActiveHdd.getString("size");
            hdd_free = paActiveHdd.getString("free_space");

            Log.d("dataParse", ram_size + " " + ram_free + " " + ram_used + " " +hdd_free);

            long hddSize =  Long.parseLong(hdd_total);
            long hddFree =  Long.parseLong(hdd_free);
            // hddFree * 100 / hddSize is long division, so the percentage is truncated before the
            // float conversion, and the round on the next line has nothing left to round. Example:
            // size 500 and free 123 give 12300 / 500 = 24, so 76 is shown. A size of 0 gives 0
            // instead of dividing by zero.
            float hddUsedPercent = hddSize == 0 ? 0 : 100 - hddFree * 100 / hddSize;
            long hddUsed = Math.round(hddUsedPercent);
            hdd_used_percent = String.valueOf(hddUsed);

            Log.d("dataParse", hddSize + " " + hddFree + " " + hddUsed + " " +hdd_used_percent);

            long ramSize =  Long.parseLong(ram_size);
            long ramFree =  Long.parseLong(ram_free);
            // Same truncating long division as the disk figure. Example: total_ram 8000 and
            // free_ram 2000 give 200000 / 8000 = 25, so the card shows 75% RAM. A total of 0 gives
            // 0.
            long ramUsedPercent = ramSize == 0 ? 0 : Math.round(100 - ramFree * 100 / ramSize);
            ram_used_percent = String.valueOf(ramUsedPercent);

            // Storage and memory sizes arrive as strings, are parsed as longs and are formatted by
            // AppUtils.humanReadableByteCount with false as its second argument.
            inv_hdd_total = AppUtils.humanReadableByteCount(Long.parseLong(inventoreeHdds.getString("storage_size")), false);
            memory_size = AppUtils.humanReadableByteCount(Long.parseLong(inventoreeHdds.getString("memory_size")), false);
            cpu_frequency = inventoreeHdds.getString("cpu_frequency");

            sw_licensed = symevio.getString("licensed");
            sw_suspected = symevio.getString("suspected");
            sw_installed = symevio.getString("installed");

            Log.d("dataParse", ramSize + " " + ramFree + " " + ramUsedPercent + " " +ram_used_percent);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A new adapter is created and attached on each call, so repeated summaries replace the
        // list instead of appending to it.
        ModuleAdapter mAdapter = new ModuleAdapter(this);
        modulesList.setAdapter(mAdapter);
        mAdapter.clear();

        // Unit words are appended to the counts here. For example, a CriticalAlarms value of "3"
        // becomes "3 critical", and a cpu_usage of "40" becomes "40% CPU".
        ModuleItem gallevan = new ModuleItem("Gallevan", critical_alarms + " critical", major_alarms + " major", minor_alarms + " minor",
                                                            cpu_usage +"% CPU", ram_used_percent +"% RAM", hdd_used_percent +"% HDD", "\ue60c",
                                                            R.color.gallevan);

        ModuleItem inventoree = new ModuleItem("Inventoree", "CPU", "HDD", "RAM",
                                                            cpu_frequency +" Mhz", inv_hdd_total, memory_size, "\ue60b",
                                                            R.color.inventoree);

        ModuleItem symevio = new ModuleItem("Symevio", "Installed", "Licensed", "Suspected",
                                                            sw_installed, sw_licensed, sw_suspected, "\ue60a",
                                                            R.color.symevio);

        ModuleItem projects = new ModuleItem("Projects", "", "", "",
                                                            "", "", "", "\ue60e",
                                                            R.color.projects);

        ModuleItem securitee = new ModuleItem("Securitee", "", "", "",
                                                            "", "", "", "\ue608",
                                                            R.color.securitee);

        ModuleItem protectee = new ModuleItem("Protectee", "", "", "",
                                                            "", "", "", "\ue607",
                                                            R.color.protectee);

        ModuleItem productivitee = new ModuleItem("Productivitee", "", "", "",
                                                            "", "", "", "\ue604",
                                                            R.color.productivitee);

        ModuleItem printeeng = new ModuleItem("Printeeng", "", "", "",
                                                            "", "", "", "\ue605",
                                                            R.color.printeeng);

        ModuleItem saveenergee = new ModuleItem("SaveEnergee", "", "", "",
                                                            "", "", "", "\ue606",
                                                            R.color.saveenergee);

        ModuleItem easeedesk = new ModuleItem("EaseeDesk", "", "", "",
                                                            "", "", "", "\ue609",
                                                            R.color.easeedesk);

        // Only these three cards are added. The item-click switch below maps positions 0, 1 and 2
        // to Gallevan, Inventoree and Symevio in this same order, so reordering these calls means
        // changing the switch too.
        mAdapter.addItem(gallevan);
        mAdapter.addItem(inventoree);
        mAdapter.addItem(symevio);

        // Opens the same Inventoree activity as the list tap but passes page 2 instead of 0.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAddImages);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openInventoreeModule(deviceId, deviceName, deviceUser, 2);
            }
        });

        // Builds the dialog from whatever workflows are already stored and installs the menu
        // button listener. This is the first point at which the menu button responds to taps.
        setupWorkflowDialog();

        modulesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Positions outside 0 to 2 do nothing.
                switch(position){

                    case 0:
                        openGallevanModule(deviceId, deviceName, deviceUser);
                        break;
                    case 1:
                        openInventoreeModule(deviceId, deviceName, deviceUser, 0);
                        break;
                    case 2:
                        openSymevioModule(deviceId, deviceName, deviceUser);
                        break;
                }


            }
        });
    }

    /**
     * selectedTypeIndex is the dialog position, which equals the workflow index. The method
     * repeats the form-entity match for that workflow. When nothing matches, which is the case for
     * a blank dialog row, nothing happens. An index past the array end throws a JSONException,
     * which is caught silently.
     */
    private void startNextStep(int selectedTypeIndex){

        try {
            JSONObject workFlowData = new JSONObject(AppUtils.getPreference("userWorkFlow", getApplicationContext()));
            JSONArray workFlowArr = workFlowData.getJSONArray("workflows");
            JSONArray formEntities = workFlowData.getJSONArray("formEntities");

            JSONObject workFlow = workFlowArr.getJSONObject(selectedTypeIndex);
            String typeId = workFlow.getString("ID");
            JSONArray steps = workFlow.getJSONArray("steps");
            String statusTo = steps.getJSONObject(0).getString("status_to");

            int currentFormIndex = -1;
            for (int j = 0; j < formEntities.length(); j++) {

                JSONObject entity = formEntities.getJSONObject(j);

                String formStatusId = entity.getString("ticket_status_id");
                String formTypeId = entity.getString("ticket_type_id");

                if (formStatusId.equalsIgnoreCase(statusTo) && formTypeId.equalsIgnoreCase(typeId)) {
                    currentFormIndex = j;
                }
            }


            if (currentFormIndex > -1) {

                Intent i = new Intent(this, TicketNextStep.class);

                JSONObject affectedDevice = new JSONObject();
                // deviceId is 0 and deviceName null when the activity was started without extras.
                affectedDevice.put("ID", deviceId);
                affectedDevice.put("device_name", deviceName);

                JSONArray affectedDevices = new JSONArray();
                affectedDevices.put(affectedDevice);

                // For device 7 named "PC1", this gives
                // {"company_id":companyId,"affected_devices":[{"ID":7,"device_name":"PC1"}],"affected_category":"2"},
                // passed as a string extra.
                JSONObject formSelectedData = new JSONObject();
                formSelectedData.put("company_id", companyId);
                formSelectedData.put("affected_devices", affectedDevices);
                formSelectedData.put("affected_category", "2");

                JSONObject entity = formEntities.getJSONObject(currentFormIndex);
                String formTypeId = entity.getString("ticket_type_id");
                String formTypeSchemeId = entity.getString("form_scheme_id");

                JSONArray formSchemeIds = new JSONArray();
                // The single scheme id is wrapped in a one-element JSON array. For example, "12"
                // is sent as ["12"].
                formSchemeIds.put(formTypeSchemeId);
                i.putExtra(IntentKeys.ticketFormIdKey, formSchemeIds.toString());
                i.putExtra(IntentKeys.ticketTypeIdKey, formTypeId);
                i.putExtra(IntentKeys.ticketStatusIdKey, "0");
                i.putExtra(IntentKeys.ticketFormSelectedDatasKey, formSelectedData.toString());
                i.putExtra(IntentKeys.ticketTypeNameKey, workFlow.getString("type_name"));
                startActivity(i);
            }

        } catch (JSONException e) {

        }

    }

    /**
     * Builds the labels for every stored workflow, creates a new dialog builder and installs the
     * menu listener. If parsing fails, the catch keeps formTypeNames as it was before, or partly
     * filled if the failure happened mid-loop, and the builder is still created with that array.
     */
    private void setupWorkflowDialog(){

        // Hides the menu button when no workflows are stored. Nothing in this class makes it
        // visible again, even after a later reload stores them.
        if(AppUtils.getPreference("userWorkFlow", ODModules.this) == null){

            menuButton.setVisibility(View.GONE);
        }

        try {
            JSONObject workFlowData = new JSONObject(AppUtils.getPreference("userWorkFlow", getApplicationContext()));

            JSONArray workFlowArr = workFlowData.getJSONArray("workflows");
            // Allocated before the loop, so a failure partway through leaves null entries after
            // the failing workflow.
            formTypeNames = new String[workFlowArr.length()];

            JSONArray formEntities = workFlowData.getJSONArray("formEntities");

            for(int i = 0; i < workFlowArr.length(); i++){

                // Get current json object
                JSONObject workFlow = workFlowArr.getJSONObject(i);
                String typeName = workFlow.getString("type_name");
                String typeId = workFlow.getString("ID");
                JSONArray steps = workFlow.getJSONArray("steps");
                String statusTo = steps.getJSONObject(0).getString("status_to");

                int currentFormIndex = -1;
                for(int j = 0; j < formEntities.length(); j++){

                    JSONObject entity = formEntities.getJSONObject(j);

                    String formStatusId = entity.getString("ticket_status_id");
                    String formTypeId = entity.getString("ticket_type_id");

                    // Example: workflow ID "3" whose first step has status_to "5" gets its
                    // type_name only if some entity has ticket_status_id "5" and ticket_type_id
                    // "3". Matching ignores case. Workflow ID "4" with no matching entity gets "",
                    // so the dialog shows a blank row there.
                    if(formStatusId.equalsIgnoreCase(statusTo) && formTypeId.equalsIgnoreCase(typeId)){
                        currentFormIndex = j;
                    }
                }


                if(currentFormIndex > -1) {
                    formTypeNames[i] = typeName;
                } else {
                    formTypeNames[i] = "";
                }
            }
        } catch (JSONException | NullPointerException e) {


        }

        // setItems keeps the array reference passed at this moment. A later reassignment of
        // formTypeNames reaches the dialog only after this method runs again.
        workflowDialogBuilder = new AlertDialog.Builder(this);
        workflowDialogBuilder.setItems(formTypeNames, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                startNextStep(which);
            }
        });
        // Replaces any earlier listener. Each tap disables the button, and checkCacheAndLoadForms
        // re-enables it right after building its request.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                menuButton.setClickable(false);
                checkCacheAndLoadForms();
            }
        });
    }

    /**
     * Adds the selectedPage extra to the three device extras. The list tap passes 0 and
     * fabAddImages passes 2.
     */
    private void openInventoreeModule(int devId, String devName, String devUser, int selectedPage){

        Intent i = new Intent(ODModules.this, InventoreeActivity.class);
        i.putExtra(IntentKeys.deviceIdKey, devId);
        i.putExtra(IntentKeys.deviceNameKey, devName);
        i.putExtra(IntentKeys.deviceUserKey, devUser);
        i.putExtra(IntentKeys.selectedPageKey, selectedPage);
        startActivity(i);
    }

    /**
     * Writes to the private "USER" preferences file that getUserPreference reads. commit() writes
     * synchronously, and its result is ignored. Because Volley delivers responses on the main
     * thread, callers here write from that thread.
     */
    public void saveUserPreference(String key, String value) {
        SharedPreferences appSharedPrefs = getSharedPreferences("USER", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }

    /**
     * The order matters. loadingDialog, modulesList and menuButton must exist before
     * loadDeviceSummary, because its response calls populateDashboard and setupWorkflowDialog,
     * which use all three.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odmodules);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        loadingDialog = new LoadingDialog(ODModules.this);

        // Without extras, deviceId stays 0 and the name fields stay null. The device-user extra is
        // stored in deviceUser.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {

            deviceId = extras.getInt(IntentKeys.deviceIdKey);
            deviceName = extras.getString(IntentKeys.deviceNameKey);
            deviceUser = extras.getString(IntentKeys.deviceUserKey);
            companyId = extras.getString(IntentKeys.deviceCompanyIdKey);
        }

        database = new UserDao(this);

        try {
            // A failed open shows only a short toast. Setup continues and the activity stays open.
            database.open();
        } catch (SQLException e) {
            Toast.makeText(ODModules.this, "Can't open database.", Toast.LENGTH_SHORT).show();
        }

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setTitle("Select module");
        // Without extras both names are null, and string concatenation shows them as "null(null)".
        actionbar.setSubtitle(deviceName + "(" + deviceUser + ")");
        actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorSecondary)));

        modulesList = (ListView) this.findViewById(R.id.listModules);
        menuButton = (FloatingActionButton) this.findViewById(R.id.fabMenu);

        segoeTypeface = Typeface.createFromAsset(getAssets(), "fonts/SEGOEUI.TTF");
        awesomeTypeface = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        // The summary request goes out with deviceId 0 when no extras were passed.
        loadDeviceSummary(deviceId);

    }

    /**
     * The toolbar's home button acts like back. The call still falls through to super, which
     * receives the same item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null for a missing key. checkCacheAndLoadForms checks for that before comparing
     * cache stamps.
     */
    public String getUserPreference(String key) {
        SharedPreferences appSharedPrefs = getSharedPreferences("USER", MODE_PRIVATE);
        return appSharedPrefs.getString(key, null);
    }

}
