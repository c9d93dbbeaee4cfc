/*
 * Lets the user compose a new conversation message on a ticket by picking To and Cc recipients,
 * entering a subject and a message, and submitting. Typing at least three characters, not counting
 * commas or spaces, in either recipient field calls loadOwners, which refills the one adapter both
 * fields share from the server's decrypted "owners" list. Token listeners keep toAddresses and
 * ccAddresses in step with the chips the user adds and removes. The floating button checks the
 * form and calls sendConversation, which encrypts a JSON payload built from those arrays, the
 * intent's ticket id and the stored user, and closes the screen when the decrypted reply reports
 * SUCCESS.
 */
package com.mellazo.tickets.conversation;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellazo.starteam.R;
import com.mellazo.tools.ContactsCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import api.ApiClient;
import api.ApiService;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import app.db.UserDao;

import model.Contact;

import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewConversation extends AppCompatActivity {


    private static String TAG = "NewConversation";
    /**
     * Built in onCreate before any listener is attached, so loadOwners and sendConversation can
     * only run once it exists.
     */
    ApiService apiService;
    LoadingDialog progressDialog;
    /**
     * Read from the launching intent. If the extra is absent it stays null, and JSONObject.put
     * with a null value leaves "ticket_id" out of the payload.
     */
    private String ticketId = null;
    /**
     * Opened in onCreate; sendConversation takes the sender's user id from the first record it
     * returns.
     */
    private UserDao session = null;
    /**
     * Both views draw suggestions from the same adapter, so a search typed in either field
     * replaces the list shown by both.
     */
    private ContactsCompletionView toView = null, ccView = null;
    private Contact[] contacts;
    private ArrayAdapter<Contact> adapter = null;
    /**
     * Hold the email of each chip currently in the matching field. They are sent as to_address and
     * cc_address, and toAddresses must not be empty for the form to submit.
     */
    private JSONArray toAddresses = null, ccAddresses = null;
    private EditText subjectField = null, messageField = null;

    /**
     * Fetches matching contacts asynchronously. Responses can arrive in any order, so when several
     * searches overlap, the last response to arrive sets the suggestions.
     */
    private void loadOwners(String search) {
        apiService.getConversationOwners(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, search)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Only an exact 200 fills the list. Any other code, including other 2xx
                        // codes, leaves the current suggestions unchanged and shows no message.
                        if (response.isSuccessful() && response.code() == 200) {
                            try {
                                String encrypted = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                                // The response body is encrypted text, decrypted with the same key
                                // and IV that sendConversation uses to encrypt requests.
                                String decrypted = CryptoUtils.decrypt(encrypted, "YOUR_AES_KEY", "YOUR_AES_IV");
                                JSONObject jObject = new JSONObject(decrypted);
                                JSONArray jArray = jObject.getJSONArray("owners");
                                // The adapter is cleared first so results from an earlier search
                                // do not mix in. For example, "ann" followed by "anna" shows only
                                // the matches for "anna".
                                adapter.clear();
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject info = jArray.getJSONObject(i);
                                    // Each suggestion shows the owner's full name and carries the
                                    // email that the token listeners store.
                                    adapter.add(new Contact(info.getString("fullname"), info.getString("email")));
                                }
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }

                });


    }

    private void sendConversation() {
        // The loading dialog opens before the payload is built, and each callback path below
        // closes it.
        progressDialog.toggleLoading("Sending conversation ...", true);
        JSONObject postData = new JSONObject();
        try {
            postData.put("ticket_id", ticketId);
            // The user id comes from the first record the session DAO returns.
            postData.put("user_id", session.getFirst().getUserId());
            postData.put("subject", subjectField.getText().toString());
            postData.put("message", messageField.getText().toString());
            postData.put("to_address", toAddresses);
            postData.put("cc_address", ccAddresses);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole JSON payload is encrypted and sent as a plain-text request body.
        RequestBody params = RequestBody.
                create(MediaType.parse("text/plain"), AesEncryptor.encrypt(postData.toString(), "YOUR_AES_KEY", "YOUR_AES_IV"));

        apiService.postConversationMessage(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, params)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        progressDialog.toggleLoading(null, false);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Any failed or non-200 response goes to the else branch, which closes the
                        // dialog and shows the generic error string.
                        if (response.isSuccessful() && response.code() == 200) {

                            try {
                                String encrypted = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                                String decrypted = CryptoUtils.decrypt(encrypted, "YOUR_AES_KEY", "YOUR_AES_IV");


                                JSONObject jObject = new JSONObject(decrypted);
                                JSONObject info = jObject.getJSONObject("_meta");
                                String status = info.getString("status");
                                // The status is compared without regard to case. On SUCCESS the
                                // activity finishes. Any other status closes the dialog and keeps
                                // the form open, with no message.
                                if (status.equalsIgnoreCase("SUCCESS")) {
                                    progressDialog.toggleLoading(null, false);
                                    finish();
                                }
                                progressDialog.toggleLoading(null, false);
                            } catch (Exception e) {

                                // A decryption or parse failure here is only logged and the dialog
                                // closed. The user sees no toast.
                                e.printStackTrace();
                                progressDialog.toggleLoading(null, false);

                            }
                        } else {

                            progressDialog.toggleLoading(null, false);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                    }

                });

    }

    /**
     * Sets up the toolbar, the adapter and both recipient fields, their search and token
     * listeners, the user session, the ticket id and the submit button. The adapter is attached
     * and apiService created before the text watchers are added, so the first search has both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_conversation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // Shows the Up arrow. onOptionsItemSelected maps it to back navigation.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.easeedesk)));
        progressDialog = new LoadingDialog(this);
        toAddresses =new JSONArray();
        ccAddresses =new JSONArray();
        contacts = new Contact[]{};
        // mutable backing list so the suggestions can be cleared and refilled
        adapter = new ArrayAdapter<Contact>(this, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList(contacts)));

        subjectField = (EditText) findViewById(R.id.subject);
        messageField = (EditText) findViewById(R.id.message);
        toView = (ContactsCompletionView) findViewById(R.id.toEmails);
        ccView = (ContactsCompletionView) findViewById(R.id.ccEmails);

        toView.setAdapter(adapter);
        ccView.setAdapter(adapter);
        apiService = ApiClient.getRetrofit().create(ApiService.class);

        toView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "toEmailsttt " + s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Commas and spaces are removed before the length check. For example, "jo, "
                // becomes "jo" (2 characters, no request), while "john" (4) is sent as the search.
                String currentSearch = s.toString().replace(",", "").replace(" ", "");
                // More than two characters means a request goes out on every change from the third
                // character on.
                if (currentSearch.length() > 2) {
                    loadOwners(currentSearch);

                }
                Log.d(TAG, "toEmailssss " + currentSearch);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "toEmailsxxx " + editable.toString());
            }
        });
        ccView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "ccEmailsttt " + s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cc uses the same rule as To and fills the same shared adapter.
                String currentSearch = s.toString().replace(",", "").replace(" ", "");
                if (currentSearch.length() > 2) {
                    loadOwners(currentSearch);

                }
                Log.d(TAG, "ccEmailssss " + currentSearch);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "ccEmailsxxx " + editable.toString());
            }
        });
        toView.setTokenListener(new TokenCompleteTextView.TokenListener<Contact>() {
            @Override
            public void onTokenAdded(Contact marcador) {

                // The email is appended without a duplicate check, so the same contact added twice
                // is stored twice.
                toAddresses.put(marcador.getEmail());

            }

            @Override
            public void onTokenRemoved(Contact marcador) {
                // The email is compared without regard to case, and matching entries are removed
                // from the array.
                if (toAddresses.length() > 0) {
                    try {
                        for (int i = 0; i < toAddresses.length(); i++) {
                            if (toAddresses.getString(i).toString().equalsIgnoreCase(marcador.getEmail())) {
                                toAddresses.remove(i);
                            }
                        }

                    } catch (JSONException e) { }
                }
            }

        });
        ccView.setTokenListener(new TokenCompleteTextView.TokenListener<Contact>() {
            @Override
            public void onTokenAdded(Contact marcador) {

                ccAddresses.put(marcador.getEmail());

            }

            @Override
            public void onTokenRemoved(Contact marcador) {
                if (ccAddresses.length() > 0) {
                    try {
                        for (int i = 0; i < ccAddresses.length(); i++) {
                            if (ccAddresses.getString(i).toString().equalsIgnoreCase(marcador.getEmail())) {
                                ccAddresses.remove(i);
                            }
                        }

                    } catch (JSONException e) { }
                }
            }

        });


        // If opening the database fails, the error is only logged, and the later getFirst call in
        // sendConversation depends on it.
        session = new UserDao(this);
        try {
            session.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ticketId = getIntent().getStringExtra(IntentKeys.ticketIdKey);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "toEmails " + toAddresses.toString());

                // To submit, the form needs at least one To address and a subject and message of
                // at least five characters each. For example, the subject "Help" (4) is rejected.
                // Cc is optional.
                if (toAddresses.length()>0 && subjectField.getText().length() > 4 && messageField.getText().length() > 4) {
                    sendConversation();
                } else {
                    // Each failing field gets its own error, so the user sees every problem from
                    // one tap.
                    if (toAddresses.length()==0) {
                        toView.setError("Please complete this field");
                    }
                    if (subjectField.getText().length() <= 4) {
                        subjectField.setError("Please complete this field");
                    }
                    if (messageField.getText().length() <= 4) {
                        messageField.setError("Please complete this field");
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The Up button behaves like Back. Other items go to the superclass, whose result is
        // returned.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
