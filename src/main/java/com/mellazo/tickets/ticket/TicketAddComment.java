/*
 * Lets the user write a comment on a ticket, optionally tell the client, and attach a file chosen
 * from external storage. The floating button calls submitComment, which validates the text and
 * builds a JSON payload. postComment encrypts that payload and posts it. Without an attachment, a
 * SUCCESS reply closes the screen. With one, the activity id from the local user database and the
 * comment from the reply go to uploadAttachments, which sends the file through a separate Retrofit
 * client and closes the screen once the upload succeeds. The attachments list, ticketId and the
 * opened UserDao are the state these steps share.
 */
package com.mellazo.tickets.ticket;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellazo.starteam.R;

import api.ApiClient;
import api.ApiService;

import crypto.AesEncryptor;
import crypto.CryptoUtils;
import app.db.UserDao;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class TicketAddComment extends AppCompatActivity {
    private static String TAG = "TicketAddComment";
    // progress dialog
    LoadingDialog progressDialog;
    ApiService apiService;
    // database object
    private UserDao databaseHelper = null;
    /**
     * Set to an empty list in onCreate and replaced as a whole on each picker selection;
     * submitComment reads its size and postComment passes it on for upload.
     */
    private List<Uri> attachments = null;

    private FilePickerDialog filePicker = null;
    private TextView attachment = null;
    private String ticketId = null;

    /**
     * Takes everything from the last dot, e.g. "/sdcard/a/report.pdf" gives ".pdf", extension
     * "pdf", type "application/pdf". With no dot, Math.max(-1, 0) keeps the whole string, and an
     * unknown extension falls back to application/octet-stream.
     */
    public static String getMimeType(String url) {
        String extension = url.substring(Math.max(url.lastIndexOf("."), 0));
        String mimeType = null;
        mimeType = MimeTypeMap.getFileExtensionFromUrl(extension);
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * hasAttachment decides whether a SUCCESS reply finishes the activity at once or first starts
     * the file upload.
     */
    private void postComment(JSONObject comment, boolean hasAttachment) {

        // show loading dialog
        progressDialog.toggleLoading("Posting comment ...", true);

        // The JSON payload is encrypted and sent as a text/plain body, and the reply is decrypted
        // the same way it is in the read path.
        final RequestBody bodyParts = RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(comment.toString(), "YOUR_AES_KEY", "YOUR_AES_IV"));
        apiService.postTicketComment(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, ticketId, bodyParts).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.toggleLoading(null, false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject responseBody = new JSONObject(CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), "UTF-8"), "YOUR_AES_KEY", "YOUR_AES_IV"));
                        JSONObject mainResponse = responseBody.getJSONObject("_meta");
                        if (mainResponse.getString("status").equalsIgnoreCase("SUCCESS")) {
                            // The upload needs the local activity id plus the comment value from
                            // the reply's _meta, so it can only start after this post succeeds.
                            if (hasAttachment) {
                                String activity_id = Integer.toString(databaseHelper.getFirst().getActivityId());
                                String event = mainResponse.getString("event");
                                String comment = mainResponse.getString("comment");
                                // The dialog is hidden here because uploadAttachments shows it
                                // again with its own message.
                                progressDialog.toggleLoading(null, false);
                                uploadAttachments(attachments, ticketId, activity_id, event, comment);
                            } else {
                                progressDialog.toggleLoading(null, false);
                                finish();
                            }

                        } else {
                            progressDialog.toggleLoading(null, false);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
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
     * Reads the comment field and the inform checkbox and posts only when the comment is
     * non-empty.
     */
    private void submitComment() {
        boolean cancel = false;

        EditText comment = (EditText) findViewById(R.id.comment);
        CheckBox inform = (CheckBox) findViewById(R.id.inform);
        boolean has_attachment = false;

        // An empty comment marks the field with an error; the payload is still built below but
        // never sent.
        if (comment.getText().toString().length() == 0) {
            comment.setError("Please complete this field.");
            cancel = true;

        }
        // if not error then submit
        JSONObject dataToSend = new JSONObject();

        try {
            dataToSend.put("user_id", databaseHelper.getFirst().getUserId());
            dataToSend.put("comment", comment.getText().toString());
            // Both flags default to 0 and are overwritten with 1 when a file is chosen or the
            // checkbox is ticked.
            dataToSend.put("inform_client", 0);
            dataToSend.put("has_attachment", 0);
            if (attachments.size() > 0) {
                dataToSend.put("has_attachment", 1);
                has_attachment = true;
            }
            if (inform.isChecked()) {
                dataToSend.put("inform_client", 1);
            }
        } catch (org.json.JSONException e) {
        }
        if (!cancel) {
            postComment(dataToSend, has_attachment);
            Log.d(TAG, "dataToSend :: " + dataToSend);
        }
    }

    /**
     * Builds the multipart request for the file and enqueues it; the activity finishes only on an
     * HTTP 200.
     */
    public void uploadAttachments(List<Uri> files, String ticketId, String activity_id, String event, String comment) {

        progressDialog.toggleLoading("Updating ticket ...", true);
        // This client has 60-second connect, read and write timeouts, and the base URL comes from
        // the api_url string resource.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        app.tickets2.ApiService ticketApiService = retrofit.create(app.tickets2.ApiService.class);
        RequestBody requestBody_ = RequestBody.create(okhttp3.MediaType.parse(getMimeType(Uri.parse(files.get(0).toString()).getPath())), new File(Uri.parse(files.get(0).toString()).getPath()));
        final MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file[0]", new File(Uri.parse(files.get(0).toString()).getPath()).getName(), requestBody_);

        // ticketId and activity_id are sent as integers, so both must be numeric strings.
        ticketApiService.uploadFile(AppUtils.deviceInfo, getString(R.string.web_url_secure_upload), Integer.parseInt(ticketId.toString()), Integer.parseInt(activity_id.toString()), comment.toString(), fileToUpload).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure the dialog closes without a toast and the screen stays
                // open, so the user can try again.
                t.printStackTrace();
                progressDialog.toggleLoading(null, false);

            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    progressDialog.toggleLoading(null, false);
                    finish();
                } else {
                    progressDialog.toggleLoading(null, false);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_add_comment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // showing the back button in action bar
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.easeedesk)));

        // intent
        Intent intent = getIntent();
        ticketId = intent.getStringExtra(IntentKeys.ticketIdKey);
        // loading dialog
        progressDialog = new LoadingDialog(this);
        // prepare call in Retrofit
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        // database object
        databaseHelper = new UserDao(this);


        // open database
        try {
            // A SQLException from open is ignored, and later getFirst calls still run against this
            // helper.
            databaseHelper.open();
        } catch (SQLException e) {
        }

        // initialise all views

        attachment = (TextView) findViewById(R.id.attach);
        attachments = new ArrayList<Uri>();


        // file picker
        DialogProperties fs = new DialogProperties();
        // The picker allows one file at a time, starting at external storage, with no extension
        // filter set.
        fs.selection_mode = DialogConfigs.SINGLE_MODE;
        fs.selection_type = DialogConfigs.FILE_SELECT;
        fs.root = Environment.getExternalStorageDirectory();
        fs.error_dir = new File("/mnt");
        fs.offset = new File("/mnt");
        fs.extensions = null;
        filePicker = new FilePickerDialog(this, fs);
        filePicker.setTitle("Select a File");
        filePicker.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                attachment.setText(files.length + " files selected");
                // Each selection replaces any earlier list, so only the latest pick is posted.
                attachments = new ArrayList<Uri>();
                for (int i = 0; i < files.length; i++) {
                    attachments.add(Uri.fromFile(new File(files[i])));

                }
            }
        });

        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filePicker.show();
            }
        });

        // The floating button is the only way to submit the comment.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitComment();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
