/*
 * Collects an email address, checks its shape, and sends it as a password-reset request. The
 * address is put in a JSON object under "email_address", AES-encrypted with AesEncryptor and
 * posted as text through the Retrofit ApiService together with AppUtils.deviceInfo. The reply body
 * is read, decrypted with CryptoUtils and parsed as JSON. A "status" of SUCCESS closes the screen,
 * and ERROR shows the server's "message". init must run after setContentView, because it looks up
 * the views and creates the LoadingDialog that the request path toggles.
 */
package com.mellazo.starteam;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.LoadingDialog;

import api.ApiClient;
import api.ApiService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    /**
     * Created in init from the shared Retrofit instance and null before then.
     */
    ApiService apiService;

    EditText emailField;
    Button sendButton;
    /**
     * Shown while the reset request is in flight, and hidden again on network failure, on a
     * non-200 reply, on a parse or decryption error, and on both known status values.
     */
    private LoadingDialog progressDialog;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_forgotPass_toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setTitle("Recover password");
        toolbar.setBackgroundColor(Color.parseColor("#125a7d"));
        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sends taps on the send button to submitEmail; init calls this once, after sendButton has
     * been found.
     */
    public void bindClickListener() {
        sendButton.setOnClickListener(view -> {
            ForgotPasswordActivity.this.submitEmail(view);
        });
    }

    private void submitEmail(View v) {
        String userEmail = emailField.getText().toString();
        if(!userEmail.equals("")){
            if(userEmail.contains("@") && userEmail.length()>5){
                this.requestPasswordReset(userEmail);
            }else{
                Toast.makeText(getApplicationContext(), "Email address is not valid", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getApplicationContext(), "Please complete email field", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns as soon as the call is enqueued; Retrofit delivers the callbacks below on the main
     * thread, so they can show toasts and touch the dialog directly.
     */
    public void requestPasswordReset(String email) {
        // display loading
        progressDialog.toggleLoading("Loading ...", true);

        Map<String, String> dataToSend = new HashMap<String, String>();
        dataToSend.put("email_address", email);

        // create request body
        Gson googleJson = new Gson();
        // Gson turns the one-entry map into {"email_address":"..."}, which is the plaintext that
        // gets encrypted.
        String jsonStringForgotPass = googleJson.toJson(dataToSend);
        String encryptedRequestBody = AesEncryptor.encrypt(jsonStringForgotPass, "YOUR_AES_KEY", "YOUR_AES_IV");

        // The encrypted string is sent as a text/plain body, not as JSON.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), encryptedRequestBody);

        // call password reset API
        Call<ResponseBody> mService = apiService.resetPassword(AppUtils.deviceInfo, body);
        mService.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // No HTTP reply arrived (network or conversion failure), so the throwable's text
                // is shown as is.
                Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_LONG).show();
                Log.d("errorRetrofitForgotPass", String.valueOf(t.getMessage()));
                progressDialog.toggleLoading(null, false);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // isSuccessful alone accepts any 2xx code; the added check keeps only 200, so
                // other 2xx codes fall to the else branch and are shown as errors.
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        // decrypt response
                        String encrypted = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        Log.d("requestBodyDecrypdResp", encrypted);
                        String bodyRequestDecrypted = CryptoUtils.decrypt(encrypted, "YOUR_AES_KEY", "YOUR_AES_IV");
                        Log.d("requestBodyDecrypted", bodyRequestDecrypted);

                        // Any decryption or JSON failure, including a missing "status" key, lands
                        // in the catch below, which hides the loading dialog.
                        JSONObject json = new JSONObject(bodyRequestDecrypted);
                        String respStatus = json.getString("status");

                        if (respStatus.equalsIgnoreCase("SUCCESS")) {
                            progressDialog.toggleLoading(null, false);
                            Toast.makeText(getApplicationContext(), "You will shortly receive an email with the new password.", Toast.LENGTH_LONG).show();
                            // Closes this screen so the user returns to the activity that opened
                            // it.
                            finish();
                        } else if (respStatus.equalsIgnoreCase("ERROR")){
                            String respMessage = json.getString("message");
                            Toast.makeText(getApplicationContext(), respMessage, Toast.LENGTH_SHORT).show();
                            progressDialog.toggleLoading(null, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialog.toggleLoading(null, false);
                        Toast.makeText(getApplicationContext(), "Error ForgotPasswordActivity " + e.toString(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Shows the HTTP code and reason phrase together, for example "500 Internal
                    // Server Error".
                    Toast.makeText(getApplicationContext(), response.code() + " " + response.message(), Toast.LENGTH_LONG).show();
                    Log.e("responseErrorRetrofitForgotPass: ", response.code() + " " + response.message());
                    progressDialog.toggleLoading(null, false);
                }

            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow simply closes this screen instead of navigating to a declared parent.
        finish();
        return true;
    }

    /**
     * Order matters: the service, views and dialog must exist before setupToolbar and
     * bindClickListener use them.
     */
    public void init() {
        apiService = ApiClient.getRetrofit().create(ApiService.class);

        emailField = (EditText) findViewById(R.id.et_forgotPassActivity_send);
        sendButton = (Button) findViewById(R.id.btn_forgotPassActivity_send);
        progressDialog = new LoadingDialog(this);

        setupToolbar();
        bindClickListener();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before init, which looks up its views by id.
        setContentView(R.layout.activity_forgot_password);

        init();
    }

}
