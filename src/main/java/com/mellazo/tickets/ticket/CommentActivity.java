/*
 * Shows one ticket comment in full, fetched by ticket and comment ids from the launching intent.
 * onCreate sets up the toolbar, loading dialog and Retrofit service, then calls loadComment.
 * loadComment reads the response body as text, decrypts it and parses it as JSON. When the status
 * is SUCCESS, bindComment fills the creator, a visibility badge, a relative age and the comment
 * text. The loading dialog is shown for the whole request and hidden when it ends, whether it
 * succeeds or fails.
 */
package com.mellazo.tickets.ticket;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.mellazo.starteam.R;

import api.ApiClient;
import api.ApiService;

import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity {

    /**
     * Both are assigned in onCreate before loadComment runs, and the Retrofit callbacks below
     * depend on them being set.
     */
    LoadingDialog progressDialog;
    ApiService apiService;
    /**
     * Read from intent extras in onCreate and passed unchanged to getTicketComment; they are null
     * when the extras are absent.
     */
    private String ticketId = null;
    private String commentId = null;

    /**
     * Expects the keys creator, visibility, created and comment; a missing key makes getString
     * throw JSONException, which reaches the catch in loadComment's callback.
     */
    private void bindComment(JSONObject comment) throws JSONException {
        TextView creator = (TextView) findViewById(R.id.creator);
        TextView commentType = (TextView) findViewById(R.id.commentType);
        TextView date = (TextView) findViewById(R.id.date);
        final TextView commentView = (TextView) findViewById(R.id.comment);
        creator.setText(comment.getString("creator") + " ");
        // Visibility "1" shows a blue Public badge and "2" a red Internal badge; any other value
        // leaves the badge as the layout defines it.
        if(comment.getString("visibility").equalsIgnoreCase("1")){
            commentType.setText("Public");
            commentType.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_corner_light_blue));
            commentType.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        }else if(comment.getString("visibility").equalsIgnoreCase("2")){
            commentType.setText("Internal");
            commentType.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_corner_red));
            commentType.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        }
        java.util.Date currentTime = Calendar.getInstance().getTime();
        // The current time is formatted and parsed back with the same pattern as created, so both
        // dates have one-second precision. If created is 90 seconds before now, elapsedMillis is
        // 90000 and the text ends in " ago".
        String curTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(currentTime.getTime());
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(comment.getString("created"));
            d2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(curTime);
        } catch (ParseException e) {  }
        long elapsedMillis = AppUtils.timeBetween(d1, d2, TimeUnit.MILLISECONDS);
        String messageTime = AppUtils.formatMillisDuration(elapsedMillis) + " ago";
        date.setText(messageTime );
        commentView.setText(comment.getString("comment"));

    }

    /**
     * Shows the dialog, then makes an asynchronous request; every outcome handled below hides the
     * dialog again.
     */
    private void loadComment() {
        progressDialog.toggleLoading("Loading full comment ...", true);
        apiService.getTicketComment(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, ticketId, commentId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.toggleLoading(null, false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        // data.comment is read before status is checked, so a response without it
                        // throws here and is only printed, with nothing bound.
                        JSONObject responseBody = new JSONObject(CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), "UTF-8"), "YOUR_AES_KEY", "YOUR_AES_IV"));
                        JSONObject mainResponse = responseBody.getJSONObject("_meta");
                        JSONObject comments = mainResponse.getJSONObject("data").getJSONObject("comment");
                        if (mainResponse.getString("status").equalsIgnoreCase("SUCCESS")) {
                            bindComment(comments);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                // Runs after both the success and the error branch, including after a caught
                // exception, so the dialog never stays open.
                progressDialog.toggleLoading(null, false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // showing the back button in action bar
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.easeedesk)));

        progressDialog = new LoadingDialog(this);

        // Get passed intent
        Intent intent = getIntent();

        ticketId = intent.getStringExtra(IntentKeys.ticketIdKey);
        commentId = intent.getStringExtra(IntentKeys.commentIdKey);

        // prepare call in Retrofit
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        // Needs progressDialog and apiService assigned first, because it uses both straight away.
        loadComment();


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
