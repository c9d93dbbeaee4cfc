/*
 * Shows one ticket conversation message fetched from the server and lets the user reply to it,
 * move it to trash or download its attachments. onCreate reads the conversation id, download base
 * URL and trash flag from the launching intent. loadConversation then requests the message,
 * decrypts the response body and passes the parsed JSON to displayMessage, which fills the views
 * and wires the reply button and one clickable label per attachment. Attachment taps go through
 * checkStoragePermission before downloadAttachment queues the file with the system
 * DownloadManager. The trash menu action asks for confirmation, then moveToTrash sends an
 * encrypted update and closes the screen when the server reports SUCCESS.
 */
package com.mellazo.tickets.conversation;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellazo.starteam.R;

import app.db.UserDao;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import api.ApiClient;
import api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import java.io.File;
import java.sql.SQLException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends AppCompatActivity {

    private static String TAG = "ConversationActivity";
    private String conversationSubject = "";
    private String conversationId =  null;
    /**
     * Base of every attachment URL, passed in by the list screen; the user's SpId, the ticket id
     * and the encoded file name are appended to it for each attachment.
     */
    private String downloadBaseUrl = null;
    /**
     * Local user store opened in onCreate; only the SpId of its first row is read, when an
     * attachment URL is built.
     */
    private UserDao database = null;
    ApiService api;

    MenuItem removeItem;
    /**
     * Round badge whose text color marks the message as received or sent; its icon typeface is set
     * once in onCreate.
     */
    private TextView circleIcon = null;

    FloatingActionButton replyButton;
    LoadingDialog loadingDialog;

    private Typeface iconTypeface;

    /**
     * Trash flag from the intent; when it equals "1", onCreateOptionsMenu hides the remove action
     * and the reply button.
     */
    String trash;

    /**
     * Fetches a single message by id while a loading dialog is shown, and on a 200 reply reads the
     * body as UTF-8, decrypts it and renders it. Every path hides the dialog again; a failed call
     * or a non-200 status also shows a toast, while a decrypt or JSON error is only printed.
     */
    private void loadConversation(String conversationId) {
        loadingDialog.toggleLoading("Loading conversation ...", true);

        Call<ResponseBody> call = api.getConversationMessages(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, conversationId);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> apiCall, Throwable throwable) {
                Toast.makeText(ConversationActivity.this, "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                loadingDialog.toggleLoading(null, false);
            }

            @Override
            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {
                if(response.isSuccessful() && response.code() == 200){
                    int status = response.code();

                    if(status == 200) {
                        try {
                            String data = CryptoUtils.readStream(
                                response.body().byteStream(),
                                "UTF-8"
                            );

                            data = CryptoUtils.decrypt(
                                data,
                                "AES_KEY_PLACEHOLDER",
                                "AES_IV_PLACEHOLDER"
                            );

                            // Hidden before parsing, and the catch below hides it too, so a bad
                            // payload never leaves the dialog on screen.
                            loadingDialog.toggleLoading(null, false);

                            JSONObject dataObject = new JSONObject(data);
                            displayMessage(dataObject);

                            Log.d(TAG, "records :: " + response);
                        } catch (Exception err) {
                            err.printStackTrace();
                            loadingDialog.toggleLoading(null, false);
                        }
                    }
                } else {
                    Toast.makeText(ConversationActivity.this, "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                    loadingDialog.toggleLoading(null, false);
                }
            }
        });
    }

    private void openReply(String subject, String ticketId, JSONArray toAddresses, JSONArray ccAddresses, View caller) {
        Intent newIntent = new Intent(ConversationActivity.this, ReplyConversation.class);

        newIntent.putExtra(IntentKeys.ticketConversationSubjectKey, subject);
        newIntent.putExtra(IntentKeys.ticketIdKey, ticketId);
        newIntent.putExtra(IntentKeys.ticketConversationToEmailsKey, toAddresses.toString());
        newIntent.putExtra(IntentKeys.ticketConversationCcEmailsKey, ccAddresses.toString());
        newIntent.putExtra(IntentKeys.ticketConversationIdKey, conversationId);

        startActivity(newIntent);
    }

    /**
     * Fills the detail layout from the "message" object and does nothing when that key is absent.
     * Each getString or getJSONArray throws JSONException when its key is missing, which stops
     * rendering and is caught in loadConversation.
     */
    private void displayMessage(JSONObject dataObject) throws JSONException {
        if(dataObject.has("message")) {
            JSONObject messages = dataObject.getJSONObject("message");

            String messageId = messages.getString("ID");
            final String senderAddress = messages.getString("sender_address");
            final JSONArray emailAddress = messages.getJSONArray("email_address");
            final String emailSubject = messages.getString("email_subject");
            final String emailBody = messages.getString("email_body");
            final JSONArray cc_address = messages.getJSONArray("cc_address");
            final String emailType = messages.getString("email_type");
            final String createdDate = messages.getString("created");
            final String unreadStatus = messages.getString("unread");
            final String trashStatus = messages.getString("trash");
            final JSONArray attachments = messages.getJSONArray("attachments");
            final String ticketId = messages.getString("ticket_id");

            TextView icon = (TextView) findViewById(R.id.icon);
            TextView mailSender = (TextView) findViewById(R.id.sender_name);
            TextView date = (TextView) findViewById(R.id.date);
            TextView replyTo = (TextView) findViewById(R.id.receiver_name);
            TextView replyCc = (TextView) findViewById(R.id.receiver_cc_name);
            TextView subject = (TextView) findViewById(R.id.subject);
            TextView body = (TextView) findViewById(R.id.body);
            LinearLayout attachArea = (LinearLayout) findViewById(R.id.attach);
            LinearLayout attachLayout = (LinearLayout) findViewById(R.id.attachLayout);

            // Cleared first so that a second render does not stack duplicate attachment labels.
            attachArea.removeAllViews();
            final ConversationActivity activity = this;

            // A reply goes to the original sender only, while the original Cc list is passed on
            // unchanged.
            JSONArray replyToAddresses = new JSONArray();
            replyToAddresses.put(senderAddress);

            // The listener is set on each render, so the reply button always uses the values of
            // the message shown last.
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openReply(emailSubject, ticketId, replyToAddresses, cc_address, v);
                }
            });

            mailSender.setText(senderAddress);
            subject.setText(emailSubject);

            // format createdDate as e.g. 16:58 March 8th
            date.setText(AppUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "HH:mm MMMM d", createdDate) + "th");
            // The body arrives as HTML, so it is converted to styled text instead of being shown
            // raw.
            body.setText(Html.fromHtml(emailBody));

            String receiverName = "To ";
            replyTo.setText(receiverName);
            for (int i = 0; i < emailAddress.length(); i++) {
                try {
                    String elements =  emailAddress.get(i).toString();

                    Log.d("StringsArrays","elements + " + elements);

                    if(i == 0) {
                        receiverName += elements;
                    } else {
                        receiverName += "; " + elements;
                    }

                    replyTo.setText(receiverName);

                } catch (JSONException e) {

                }
            }

            // Built the same way as the To line, with a "Cc " prefix.
            String ccName = "Cc ";
            replyCc.setText(ccName);
            for (int i = 0; i < cc_address.length(); i++) {
                try {
                    String elements =  cc_address.get(i).toString();

                    Log.d("StringsArrays","elements + " + elements);

                    if(i == 0) {
                        ccName += elements;
                    } else {
                        ccName += "; " + elements;
                    }

                    replyCc.setText(ccName);

                } catch (JSONException e) {

                }
            }

            // email_type 1 means a received email
            // any other value means it is a sent email
            if(emailType.equalsIgnoreCase("1")) {
                icon.setText(R.string.icon_inbox);
                circleIcon.setTextColor(ContextCompat.getColor(this, R.color.color_conversation_inbox));
            } else {
                icon.setText(R.string.icon_level_up);
                circleIcon.setTextColor(ContextCompat.getColor(this, R.color.color_conversation_send));
            }

            // The attachment section is made visible only when there is at least one file;
            // otherwise its visibility is left unchanged.
            if(attachments.length() > 0) {
                attachLayout.setVisibility(View.VISIBLE);
                // One params object is shared by all labels and gives each a 20 px right and
                // bottom margin.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 20, 20);

                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject attachedFile = attachments.getJSONObject(i);
                    TextView attached = new TextView(this);
                    final String filename = attachedFile.getString("filename");

                    attached.setText(filename);
                    attached.setBackgroundResource(R.drawable.round_corners_attachments);
                    attached.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download_storage, 0, 0, 0);
                    attached.setCompoundDrawablePadding(10);
                    attached.setPadding(15, 5, 15, 5);
                    attached.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                    // The label's id is its index in the array, and the click handler finds the
                    // label again by this id to read its file name.
                    attached.setId(i);
                    attached.setLayoutParams(params);
                    attachArea.addView(attached);

                    attached.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TextView attachVal = findViewById(view.getId());
                            Log.d(TAG, downloadBaseUrl + database.getFirst().getSpId() + "/" + ticketId + "/");

                            // The URL is the base URL, the first user's SpId, "/", the ticket id,
                            // "/" and the encoded file name, so "my report.pdf" is appended as
                            // "my%20report.pdf". If permission is not yet granted, this tap only
                            // triggers the request and downloads nothing.
                            boolean checkResult = checkStoragePermission();

                            if(checkResult) {
                                downloadAttachment(downloadBaseUrl + database.getFirst().getSpId() + "/" + ticketId + "/" + Uri.encode(attachVal.getText().toString()), attachVal.getText().toString());
                            }
                        }
                    });
                }
            }

            icon.setTypeface(iconTypeface);
        }
    }

    /**
     * Sends {"send_to_trash":true}, AES-encrypted and posted as text/plain, to update this
     * conversation. On a 200 reply it decrypts the body and closes the screen only if _meta.status
     * equals SUCCESS, ignoring case. Any other status, a failed call or a non-200 code shows the
     * generic error toast, and a decrypt or parse error is only printed.
     */
    private void moveToTrash() {
        loadingDialog.toggleLoading("Moving conversation to trash ...", true);

        JSONObject dataObject = new JSONObject();

        try {
            dataObject.put("send_to_trash", true);
        } catch (JSONException e) {

        }

        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(
                dataObject.toString(),
                "AES_KEY_PLACEHOLDER",
                "AES_IV_PLACEHOLDER"
        ));

        Call<ResponseBody> call = api.updateConversationMessage(
                SessionStore.getAuthorizationHeader(),
                AppUtils.deviceInfo,
                conversationId,
                body
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> apiCall, Throwable throwable) {
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {
                if(response.isSuccessful() && response.code() == 200) {
                    int status = response.code();

                    if (status == 200) {
                        ResponseBody rawBody = response.body();
                        String responseData = null;
                        JSONObject bodyObj;

                        loadingDialog.toggleLoading(null, false);

                        try {
                            String data = CryptoUtils.readStream(rawBody.byteStream(), "UTF-8");
                            responseData = CryptoUtils.decrypt(data, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");

                            bodyObj = new JSONObject(responseData);

                            if (bodyObj.getJSONObject("_meta").getString("status").equalsIgnoreCase("SUCCESS")) {
                                // Finishing returns to the conversations list, whose onResume
                                // fetches the list again.
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                            loadingDialog.toggleLoading(null, false);
                        }
                    }
                } else {
                    loadingDialog.toggleLoading(null, false);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    // download attachment
    public void downloadAttachment(String path, String filename) {
        // Only the last path segment of the name is kept, so "../a.pdf" is saved as "a.pdf"; a
        // result that is empty, "." or ".." ends the method without downloading.
        String localName = new File(filename).getName();
        if (localName.isEmpty() || localName.equals(".") || localName.equals("..")) {
            return;
        }

        // Makes sure an app-named folder exists at the external storage root; the file itself is
        // placed under the public Downloads directory.
        File direct = new File(Environment.getExternalStorageDirectory()
                + "/" + getString(R.string.app_name));

        if (!direct.exists()) {
            direct.mkdirs();
        }

        DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(path);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);

        // Allowed over Wi-Fi or mobile data, roaming included, titled with the full file name, and
        // with a notification that stays after completion; the file is saved as Downloads/<app
        // name>/<local name>.
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(true).setTitle(filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getString(R.string.app_name) + "/" + localName);

        // enqueue returns at once and the system service transfers the file in the background, so
        // this method reports nothing about the outcome.
        mgr.enqueue(request);
    }

    //check permission
    public  boolean checkStoragePermission() {
        // Returns true only when write permission is already granted. Otherwise it requests the
        // permission with request code 1 and returns false, so the user has to tap again after
        // granting it.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG,"Permission is granted");
            return true;

        } else {

            Log.v(TAG,"Permission is revoked");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }


    /**
     * Sets up the toolbar, views, icon font, local database and API client before reading the
     * intent, because loadConversation and the later click handlers rely on them. Without extras
     * or without a conversation id, the screen finishes instead of loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);

        replyButton = (FloatingActionButton) findViewById(R.id.fabReply);
        loadingDialog = new LoadingDialog(this);

        // Icon font shared by the badge and the message-type icon, whose glyphs come from string
        // resources such as icon_inbox.
        iconTypeface = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        circleIcon = (TextView) findViewById(R.id.circle);
        circleIcon.setTypeface(iconTypeface);

        database = new UserDao(this);

        try {
            // An open failure is only printed; the database is still read later, when an
            // attachment is tapped.
            database.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        api = ApiClient.getRetrofit().create(ApiService.class);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            this.downloadBaseUrl = extras.getString(IntentKeys.ticketConversationDownloadUrlKey);
            this.conversationSubject = extras.getString(IntentKeys.ticketConversationSubjectKey);
            this.conversationId = extras.getString(IntentKeys.ticketConversationIdKey);
            this.trash = extras.getString(IntentKeys.ticketConversationTrashKey);

            getSupportActionBar().setTitle("");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.easeedesk)));
        } else if(extras == null) {
            finish();
        }

        if(this.conversationId != null) {
            loadConversation(this.conversationId);
        } else {
            finish();
        }
    }

    /**
     * For a message already in trash (flag "1"), the remove action and the reply button are
     * hidden; any other value keeps both.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_conversation_activity, menu);

        removeItem = menu.findItem(R.id.action_remove_conversation);

        if(trash.equals("1")) {
            removeItem.setVisible(false);
            replyButton.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Home goes back; the remove action first shows a warning dialog, and moveToTrash runs only
     * after the user confirms.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_remove_conversation:
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Warning")
                        .setContentText("Are you sure?")
                        .setConfirmText("Yes, I'm sure.")
                        .setCancelText("Cancel")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                                moveToTrash();
                            }
                        })
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only logs a grant; the pending download is not restarted, so the user taps the attachment
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permName, int[] grantValue) {
        super.onRequestPermissionsResult(requestCode, permName, grantValue);

        if(grantValue.length > 0 && grantValue[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG,"Permission: "+permName[0]+ "was " + grantValue[0]);
        }
    }
}
