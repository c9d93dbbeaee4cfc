/*
 * Builds an escalation-removal form from a JSON definition cached in app preferences, then
 * validates the user's answers and sends them to the server. onCreate reads the ticket id from the
 * launching intent, opens the user store and calls loadForm. loadForm adds a label for every field
 * and an EditText for each textarea field, giving each EditText the field's numeric id as its view
 * id. The floating button calls submitRemoval, which rereads the same cached JSON, finds those
 * EditTexts again by id and builds the payload. sendRemoval then encrypts the payload, posts it,
 * and closes the screen when the decrypted reply reports success.
 */
package com.mellazo.tickets.escalation;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellazo.starteam.R;

import api.ApiClient;
import api.ApiService;

import app.db.UserDao;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import java.sql.SQLException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoveEscalation extends AppCompatActivity {

    ApiService api;
    LoadingDialog progressDialog;
    /**
     * Vertical container that receives the generated labels and inputs; it must be assigned in
     * onCreate before loadForm runs.
     */
    private LinearLayout fieldContainer = null;
    private final String logTag = "RemoveEscalation";
    /**
     * Opened in onCreate; submitRemoval takes the user id from its first entry.
     */
    private UserDao session = null;
    /**
     * Read from the intent extras and sent as the "ticket" value of the payload.
     */
    private String ticketId;

    /**
     * Collects answers into a JSON object holding action, ticket and user, plus one entry per
     * textarea field keyed by its field_unique_id. Only the first escalation type's fields are
     * read, matching what loadForm built. A JSONException ends the walk early, and whatever was
     * added so far is still sent as long as no required field failed.
     */
    private void submitRemoval(){
        JSONObject dataToSend = new JSONObject();
        String typesString = AppUtils.getPreference("userTicketRemoveEscalationForms", this);
        EditText editText;
        // Turns false on any empty required field; the loop keeps going so every failing field
        // shows its error at once.
        boolean canSend = true;

        try {
            dataToSend.put("action", "remove");
            dataToSend.put("ticket", ticketId); // Current ticket id
            dataToSend.put("user", session.getFirst().getUserId()); // Current user id

            JSONObject forms = new JSONObject(typesString);

            if(forms.has("data")) {
                JSONObject formsData = forms.getJSONObject("data");

                if( formsData.has("escalation_types") ) {
                    JSONArray types = formsData.getJSONArray("escalation_types");

                    // Only index 0 of escalation_types is used; an empty array throws
                    // JSONException, which the catch below absorbs.
                    JSONArray fields = types
                            .getJSONObject(0).getJSONObject("forms").getJSONArray("fields");

                    if( fields.length()>0 ){

                        for(int f = 0; f < fields.length(); f++) {
                            JSONObject field = fields.getJSONObject(f);
                            Log.d(logTag, "field :: " + field);

                            String type = field.getString("field_type");
                            String key = field.getString("field_unique_id");
                            int id = field.getInt("field_id");
                            int required = field.getInt("field_required");

                            if (type.equalsIgnoreCase("textarea")) {
                                // Finds the EditText that loadForm created with setId(id);
                                // field_id is the only link between the two methods.
                                editText = findViewById(id);
                                Log.d(logTag, "EditText ::: " + editText.getText().toString());


                                // Example: field_required 1 with blank text sets an error on the
                                // input and blocks sending. field_required 0 with blank text goes
                                // to the null branch, where org.json's put with a null value
                                // removes the key, so blank optional fields are left out of the
                                // payload.
                                if( required == 1 && editText.getText().toString().length() < 1 ){
                                    editText.setError("Please complete this field");
                                    canSend = false;
                                }else if( editText.getText().toString().length() == 0 ) {
                                    dataToSend.put(key, null);
                                }else{
                                    dataToSend.put(key, editText.getText().toString());
                                }
                            }

                        }

                    }

                }

            }

        } catch (JSONException ignored) { }

        Log.d(logTag, "dataToSend ::: "+dataToSend);

        // Sending happens only when every required textarea had text.
        if( canSend )
            sendRemoval(dataToSend);

    }
    /**
     * Shows the loading dialog, encrypts the JSON text with AesEncryptor and posts it as a
     * text/plain body to postEscalationActions, with the session's authorization header and the
     * device info. The call runs asynchronously, and each callback path hides the dialog.
     */
    private void sendRemoval(JSONObject data){

        progressDialog.toggleLoading("Removing escalation ...", true);
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"),
                AesEncryptor.encrypt( data.toString(),
                        "ENCRYPTION_KEY_PLACEHOLDER",
                        "ENCRYPTION_SALT_PLACEHOLDER" )
        );
        Call<ResponseBody> call = api.postEscalationActions(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, requestBody);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {

                // Only HTTP 200 is treated as a reply to decode; other codes and transport
                // failures both end in the generic error toast.
                if( response.isSuccessful() && response.code() == 200 )
                {

                    try {
                        // The body is read as UTF-8 text and decrypted with the same key and salt
                        // used for the request before it is parsed as JSON.
                        String decrypted = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), "UTF-8"),
                                "ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER");
                        JSONObject decryptedResponse = new JSONObject(decrypted);

                        // The activity closes only when _meta.status equals SUCCESS, ignoring
                        // case. Otherwise the form stays open with the dialog hidden and no
                        // message shown.
                        if( decryptedResponse.getJSONObject("_meta").getString("status").equalsIgnoreCase("SUCCESS") ){

                            progressDialog.toggleLoading(null, false);
                            finish();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialog.toggleLoading(null, false);
                    }
                    // Hides the dialog on every 200 path, including a reply whose status is not
                    // SUCCESS.
                    progressDialog.toggleLoading(null, false);
                }
                else
                {
                    progressDialog.toggleLoading(null, false);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> apiCall, Throwable t) {

                progressDialog.toggleLoading(null, false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();

            }

        });

    }
    /**
     * Reads the cached forms JSON and, for each field of the first escalation type, appends a 16sp
     * label tagged with its field_unique_id. Textarea fields also get an EditText of up to five
     * lines, whose view id is the field_id. The submit listener is attached only when the JSON
     * parses, has a data object and no exception occurs first; otherwise the button does nothing.
     */
    private void loadForm(){

        TextView textView;
        String typesString = AppUtils.getPreference("userTicketRemoveEscalationForms", this);

        try {
            JSONObject forms = new JSONObject(typesString);

            if(forms.has("data")) {

                JSONObject formsData = forms.getJSONObject("data");

                if( formsData.has("escalation_types") ) {

                    JSONArray types = formsData.getJSONArray("escalation_types");

                    // Text styling
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    textParams.setMargins(0, 0, 0, 0);

                    LinearLayout.LayoutParams textAreaParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The 20-pixel bottom margin separates each input from the next label.
                    textAreaParams.setMargins(0, 0, 0, 20);

                    JSONArray fields = types
                            .getJSONObject(0).getJSONObject("forms").getJSONArray("fields");

                    if( fields.length()>0 ){

                        for(int f = 0; f < fields.length(); f++) {
                            JSONObject field = fields.getJSONObject(f);
                            Log.d(logTag, "field :: " + field);

                            String type = field.getString("field_type");
                            String key = field.getString("field_unique_id");
                            String label = field.getString("field_label");
                            int id = field.getInt("field_id");

                            // Setting label
                            textView = new TextView(this);
                            textView.setLayoutParams(textParams);
                            textView.setText(label);
                            textView.setTextSize(16);
                            textView.setTag(key);
                            fieldContainer.addView(textView);

                            if (type.equalsIgnoreCase("textarea")) {
                                EditText editText = new EditText(this);
                                editText.setLayoutParams(textAreaParams);
                                editText.setMaxLines(5);
                                // Using field_id as the view id lets submitRemoval find this input
                                // again with findViewById.
                                editText.setId(id);
                                fieldContainer.addView(editText);

                            }

                        }

                    }

                }

                // Attached after the views are built, so a tap always finds the inputs that
                // submitRemoval looks up.
                FloatingActionButton fab = findViewById(R.id.fab);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitRemoval();
                    }
                });

            }

        }catch (JSONException e){ }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the layout and a toolbar with an Up arrow, then creates the loading dialog and the
        // Retrofit service used by sendRemoval.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_escalation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        progressDialog = new LoadingDialog(this);
        api = ApiClient.getRetrofit().create(ApiService.class);

        Bundle extras = getIntent().getExtras();
        // Without extras the activity finishes, but finish does not stop this method, so the
        // remaining setup still runs with ticketId null.
        if (extras != null) {
            ticketId = extras.getString(IntentKeys.ticketIdKey);
        }else
            if (extras == null)
                finish();

        // Opens the user database so submitRemoval can read the signed-in user; a SQLException is
        // ignored.
        session = new UserDao(this);
        try {
            session.open();
        } catch (SQLException e) {
        }

        // The container must be found before loadForm adds views to it.
        fieldContainer = findViewById(R.id.escalationLayout);

        loadForm();

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Makes the toolbar's Up arrow behave like the Back button.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
