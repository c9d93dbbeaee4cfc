/*
 * Brings the ticket configuration up to date through a chain of server requests, each started from
 * the previous request's callback. loadOptions is the only public entry. It compares the server's
 * cache stamp with the one stored under "userTicketCache". If they match, onLoaded runs at once;
 * otherwise the chain starts at loadWorkFlow. Every response is handled the same way: read the
 * body as UTF-8 text, decrypt it, parse it as JSON, and act only when "_meta.status" equals "OK"
 * in any case. The middle steps go on to the next request even when their payload cannot be
 * decoded. A network failure hides the dialog, shows a toast and ends the chain. Only
 * loadFormsContent saves the new stamp and runs onLoaded.
 */
package com.mellazo.tickets;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.mellazo.starteam.R;

import api.ApiClient;
import api.ApiService;

import crypto.CryptoUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.util.AppUtils;
import app.util.LoadingDialog;
import app.util.SessionStore;

import java.io.InputStream;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ticket configuration chain (workflows, categories, escalation forms, custom field options and
 * forms), cached in the "USER" preferences when the server's stamp differs from the cached one. The
 * ticket screen runs it before each ticket load, the main menu once it opens; onLoaded runs after.
 */
public class TicketConfiguration {
    /**
     * Log tag for the debug lines that trace the stamp comparison and the start of the forms
     * chain.
     */
    private static String TAG = "TicketActivity";
    /**
     * Used for the preference reads and writes, the toasts and the error string resource.
     */
    private final Context context;
    /**
     * Shown by loadOptions; the failure and parse-error paths below turn it off.
     */
    private final LoadingDialog loadingDialog;
    /**
     * Runs once the configuration is current: directly when the stamps match, or from
     * loadFormsContent after the forms and the new stamp are stored.
     */
    private final Runnable onLoaded;
    /**
     * One Retrofit service per instance, shared by every request of the chain.
     */
    private final ApiService ticketApi = ApiClient.getRetrofit().create(ApiService.class);

    public TicketConfiguration(Context context, LoadingDialog loadingDialog, Runnable onLoaded) {
        this.context = context;
        this.loadingDialog = loadingDialog;
        this.onLoaded = onLoaded;
    }

    /**
     * Asks only for the cache stamp, not the configuration itself, so a resume with an unchanged
     * stamp costs one request before onLoaded runs.
     */
    public void loadOptions(final int user_id){
        loadingDialog.toggleLoading("Loading options ...", true);
        ticketApi.getCheckCache(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, user_id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // isSuccessful accepts any 2xx code, but the extra check narrows this to exactly
                // 200, so a 204 also returns here without starting the chain or running onLoaded.
                if (!response.isSuccessful() || response.code() != 200) {
                    return;
                }
                try {
                    InputStream stream = response.body().byteStream();
                    String res = CryptoUtils.readStream(stream, "UTF-8");

                    // The same key and IV strings are used at every step; a body that is not valid
                    // Base64 or does not decrypt throws here and lands in the catch below.
                    String dataString = CryptoUtils.decrypt(res, "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER");
                    JSONObject data = new JSONObject(dataString);
                    JSONObject meta = data.getJSONObject("_meta");
                    String status = meta.getString("status");

                    // Any status other than "OK" falls through silently: neither the chain nor
                    // onLoaded runs.
                    if (status.equalsIgnoreCase("OK")) {
                        // The check-cache reply carries the stamp in "data", while
                        // loadFormsContent stores the one from "_meta.updated". These two values
                        // must be equal for the skip branch to be taken.
                        String dateValue = data.getString("data");
                        String oldDate = "";
                        if (getPref("userTicketCache") != null) {
                            oldDate = getPref("userTicketCache");
                        }

                        Log.d(TAG, "oldDate :: " + oldDate);
                        Log.d(TAG, "data :: " + dateValue);
                        // When the cached "updated" stamp matches the stored one, the form chain
                        // is skipped and only the ticket itself is fetched; a differing stamp,
                        // including a first run where the stored value is empty, refetches the
                        // whole chain.
                        if (!dateValue.equalsIgnoreCase(oldDate)) {
                            Log.d(TAG, "start loading forms");
                            loadWorkFlow(user_id);
                        } else {
                            Log.d(TAG, "forms not load");
                            onLoaded.run();
                        }
                    }
                } catch (Exception e) {
                    // Any failure in reading, decrypting or parsing hides the dialog and shows the
                    // generic error string; onLoaded does not run.
                    loadingDialog.toggleLoading(null, false);
                    Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(context, "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Third step of the chain: stores the escalation forms, then asks for the escalation forms to
     * remove.
     */
    private void loadEscalationForms(final int user_id) {
        ticketApi.getEscalationForms(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, user_id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody>  response) {
                if (!response.isSuccessful() || response.code() != 200){
                    return;
                }
                try {
                    InputStream stream = response.body().byteStream();
                    String res = CryptoUtils.readStream(stream, "UTF-8");

                    String dataString = CryptoUtils.decrypt(res, "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER");
                    JSONObject data = new JSONObject(dataString);
                    JSONObject meta = data.getJSONObject("_meta");
                    String status = meta.getString("status");

                    if(status.equalsIgnoreCase("OK")){
                        // Stores the whole decrypted object, "_meta" included, not just its "data"
                        // part.
                        AppUtils.setPreference("userTicketEscalationForms", data.toString(), context);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                // This call sits outside the try, so a payload that fails to decrypt or parse is
                // skipped and the chain still goes on. Only a non-200 reply or a network failure
                // stops it.
                loadRemoveEscalationForms(user_id);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure ends the chain here; the toast shows the exception's text
                // rather than the string resource.
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(
                        context,
                        t.toString(),
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Last step of the chain: stores the forms and the new stamp, then runs onLoaded.
     */
    private void loadFormsContent(final int user_id) {
        ticketApi.getFormsConfiguration(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, user_id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.code() != 200) {
                    return;
                }
                try {
                    InputStream stream = response.body().byteStream();
                    String res = CryptoUtils.readStream(stream, "UTF-8");

                    String dataString = CryptoUtils.decrypt(res, "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER");
                    JSONObject data = new JSONObject(dataString);

                    JSONObject meta = data.getJSONObject("_meta");
                    String status = meta.getString("status");

                    if (status.equalsIgnoreCase("OK")) {
                        setPref("userTicketForms", data.toString());
                        // Read from "_meta", not from "data". loadOptions compares this value
                        // against the check-cache reply's "data" field on the next run.
                        String dateValue = meta.getString("updated");
                        // The "updated" stamp is saved only after the forms themselves were saved,
                        // so a failed forms fetch leaves the old stamp and the next resume fetches
                        // again.
                        setPref("userTicketCache", dateValue);
                        // The ticket is loaded only after the forms are stored, because bindTicket
                        // reads "userTicketForms" to decide whether the start button is shown.
                        onLoaded.run();
                    }
                } catch (JSONException e) {
                    // A parse error here only logs. The stamp stays unchanged and onLoaded does
                    // not run, so the caller gets no completion from this call.
                    Log.d("Test", e.getLocalizedMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
                Log.d(TAG, "getApiFormsContent 8");
                Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fourth step: stores the list of escalation forms to remove, then moves on to the custom
     * field options.
     */
    private void loadRemoveEscalationForms(final int user_id){
        ticketApi.removeEscalationForm(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, user_id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.code() != 200) return;
                try{
                    InputStream stream = response.body().byteStream();
                    String res = CryptoUtils.readStream(stream, "UTF-8");

                    String dataString = CryptoUtils.decrypt(res, "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER");
                    JSONObject data = new JSONObject(dataString);
                    JSONObject meta = data.getJSONObject("_meta");
                    String status = meta.getString("status");

                    if(status.equalsIgnoreCase("OK")){
                        AppUtils.setPreference("userTicketRemoveEscalationForms", data.toString(), context);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                loadDynamicData(user_id);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(context,t.toString(),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fifth step: stores the custom field options under "userTicketsDinamicDatas" (spelled as the
     * key must stay), then loads the forms.
     */
    private void loadDynamicData(final int user_id) {
        ticketApi.getCustomFieldOptions(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, user_id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.code() != 200) return;
                try{
                    InputStream stream = response.body().byteStream();
                    String res = CryptoUtils.readStream(stream, "UTF-8");

                    String dataString = CryptoUtils.decrypt(res, "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER");
                    JSONObject data = new JSONObject(dataString);

                    JSONObject meta = data.getJSONObject("_meta");
                    String status = meta.getString("status");

                    if (status.equalsIgnoreCase("OK")) {
                        AppUtils.setPreference("userTicketsDinamicDatas", data.toString(), context);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                loadFormsContent(user_id);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(context,t.toString(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Second step: stores the category options returned by getFormFieldOptions, then loads the
     * escalation forms.
     */
    private void loadCategories(final int user_id) {
        ticketApi.getFormFieldOptions(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, user_id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.code() != 200) return;
                try{
                    InputStream stream = response.body().byteStream();
                    String res = CryptoUtils.readStream(stream, "UTF-8");

                    String dataString = CryptoUtils.decrypt(res, "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER");
                    JSONObject data = new JSONObject(dataString);

                    JSONObject meta = data.getJSONObject("_meta");
                    String status = meta.getString("status");

                    if(status.equalsIgnoreCase("OK")){
                        AppUtils.setPreference("userTicketsCategories", data.toString(), context);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                loadEscalationForms(user_id);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(context,t.toString(),Toast.LENGTH_LONG).show();
            }
        });
    }
    // First step of the chain: workflows -> categories -> escalation forms -> remove escalation forms -> dynamic data -> forms -> ticket
    private void loadWorkFlow(final int user_id){
        ticketApi.getTicketWorkflows(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, user_id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.code() != 200) return;
                try{
                    InputStream stream = response.body().byteStream();
                    String res = CryptoUtils.readStream(stream, "UTF-8");

                    String dataString = CryptoUtils.decrypt(res, "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER");
                    JSONObject data = new JSONObject(dataString);

                    JSONObject meta = data.getJSONObject("_meta");
                    String status = meta.getString("status");

                    if(status.equalsIgnoreCase("OK")){
                        // Only this step stores the inner "data" object instead of the whole
                        // envelope. If "data" is missing or is not an object, getJSONObject
                        // throws, nothing is stored, and the chain still continues to the
                        // categories.
                        AppUtils.setPreference("userWorkFlow", data.getJSONObject("data").toString(), context);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                loadCategories(user_id);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(context,t.toString(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Reads from the "USER" preferences file and returns null when the key was never set.
     */
    private String getPref(String key) {
        // The private "USER" file holds the cache stamp and the forms that setPref writes.
        SharedPreferences prefs = context.getSharedPreferences("USER",  Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }
    /**
     * Writes one string into the same "USER" file that getPref reads.
     */
    private void setPref(String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("USER",  Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the cache stamp is on disk before the ticket load that
        // follows.
        editor.commit();
    }
}
