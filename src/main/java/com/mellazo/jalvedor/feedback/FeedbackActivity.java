/*
 * Collects a star rating and two free-text answers about an event and posts them, encrypted, to
 * the server. onCreate sets a titleless theme, keeps outside touches from closing the window and
 * calls init. init reads the event id from the intent, opens a UserDao session, binds the views
 * and wires the close and send buttons. The send button validates both text fields and the rating
 * before submitFeedback builds a JSON object, encrypts its text with AesEncryptor and sends it as
 * a text/plain body. A SUCCESS reply sets RESULT_OK and finishes; an ERROR reply shows the
 * server's message and keeps the form open.
 */
package com.mellazo.jalvedor.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mellazo.starteam.R;

import app.db.UserDao;

import api.ApiClient;
import api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.SessionStore;

import java.sql.SQLException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends androidx.appcompat.app.AppCompatActivity {
    TextInputLayout describeExperienceLayout;
    TextInputLayout improveExperienceLayout;
    TextInputEditText describeExperienceInput;
    TextInputEditText improveExperienceInput;
    Button sendButton;
    ImageView closeButton;
    RatingBar ratingBar;

    ApiService apiService;

    Intent intent;
    String eventId;

    /**
     * Opened in init and read in submitFeedback for the user id through getFirst; null until init
     * runs.
     */
    private UserDao session = null;

    public void submitFeedback() {
        JSONObject jsonObject = new JSONObject();

        try {
            // eventId arrives from the intent as a string. If it is null or not numeric, parseInt
            // throws NumberFormatException, which the JSONException catch below does not handle.
            jsonObject.put("event_id", Integer.parseInt(eventId));
            jsonObject.put("user_id", session.getFirst().getUserId());
            jsonObject.put("rating", ratingBar.getRating());
            jsonObject.put("liked_comment", describeExperienceInput.getText());
            jsonObject.put("disliked_comment", improveExperienceInput.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole JSON text is encrypted by AesEncryptor and sent as a text/plain body, so the
        // server receives ciphertext rather than JSON.
        RequestBody postData = RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(jsonObject.toString(), "YOUR_AES_KEY", "YOUR_AES_IV"));

        apiService.postEventFeedback(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, postData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // No status-code check is made here. For a non-2xx reply Retrofit leaves
                // response.body() null, and the resulting exception ends in the catch below with
                // only a log entry.
                try {
                    String stringResponse = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                    String decryptedResponse = CryptoUtils.decrypt(stringResponse, "YOUR_AES_KEY", "YOUR_AES_IV");
                    JSONObject completeResponse = new JSONObject(decryptedResponse);
                    String s = completeResponse.getString("status");

                    if(s.equals("SUCCESS")) {
                        // setResult comes before finish so the caller receives RESULT_OK.
                        setResult(RESULT_OK);

                        Toast.makeText(getApplicationContext(), "Your feedback was sent successfully!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else if(s.equals("ERROR")) {
                        // On ERROR the activity stays open so the user can edit the answers and
                        // send again.
                        String error = completeResponse.getString("message");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    public void init() {
        intent = getIntent();

        // Without this extra eventId stays null and submitFeedback fails at parseInt.
        if(intent.hasExtra("eventId")) {
            eventId = intent.getStringExtra("eventId");
        }

        session = new UserDao(this);

        try {
            // A SQLException from open is only logged and init carries on.
            session.open();
        } catch(SQLException e) {
            e.printStackTrace();
        }

        sendButton = (Button) findViewById(R.id.btn_jalvedorFeedback_send);
        improveExperienceLayout = (TextInputLayout) findViewById(R.id.til_jalvedorFeedback_improveExperience);
        describeExperienceLayout = (TextInputLayout) findViewById(R.id.til_jalvedorFeedback_describeExperience);
        describeExperienceInput = (TextInputEditText) findViewById(R.id.tid_jalvedorFeedback_describeExperience);
        improveExperienceInput = (TextInputEditText) findViewById(R.id.tid_jalvedorFeedback_improveExperience);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar_jalvedorFeedback);
        closeButton = (ImageView) findViewById(R.id.iv_jalvedorFeedback_close);

        apiService = ApiClient.getRetrofit().create(ApiService.class);

        AppUtils.blockSurrogates(describeExperienceInput);
        AppUtils.blockSurrogates(improveExperienceInput);

        setupCloseButton();
        setupSendButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the no-title window feature are set before super.onCreate and
        // setContentView, because window features must be requested before content is added.
        setTheme(R.style.Theme_AppCompat);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        // Touches outside the window do not finish the activity; the close button or back does.
        setFinishOnTouchOutside(false);

        init();
    }

    public void setupSendButton() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: the describe field, then the improve field, then the
                // rating, so only the first failing one is flagged. length() > 1 needs at least
                // two characters, so "a" is rejected and "ok" passes.
                if(describeExperienceInput.getText().length() > 1) {
                    if(improveExperienceInput.getText().length() > 1) {
                        // A rating of 0.0 is treated as no rating given.
                        if(ratingBar.getRating() == 0.0) Toast.makeText(getApplicationContext(), "Please rate your experience.", Toast.LENGTH_SHORT).show();
                        else submitFeedback();
                    } else {
                        improveExperienceInput.setError("Please complete this field.");
                    }
                } else {
                    describeExperienceInput.setError("Please complete this field.");
                }
            }
        });
    }

    public void setupCloseButton() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
