/*
 * Lets the user enter an eight-character code and sends it, with the stored bearer token, to the
 * server through ApiService.postTestQr. A code is sent either when the OTP field reports
 * completion or when the validate button is pressed. otpCode holds the last code sent, so the
 * button does not resend it; a failed reply clears it so the same code can be tried again. The
 * QrRequest is turned into JSON, encrypted with AesEncryptor and posted as text/plain. A 200 reply
 * plays a success animation and closes the activity when it ends, and the menu's scan item opens
 * QRScanActivity.
 */
package com.mellazo.qr;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.broooapps.otpedittext2.OtpEditText;
import com.google.gson.Gson;
import com.mellazo.starteam.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.AesEncryptor;

import app.util.AppUtils;

import api.ApiClient;
import api.ApiService;

import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import model.QrRequest;

public class QRLoginActivity extends AppCompatActivity {

    /**
     * Its completion listener, set in init, calls onOtpComplete as soon as the last character is
     * typed.
     */
    OtpEditText otpInput;
    Button validateButton;
    LottieAnimationView successAnimation;
    LinearLayout lottieLayout;
    ApiService apiService;
    SharedPreferences prefs;
    /**
     * Last code sent, or null when nothing has been sent yet or the last request failed or was
     * rejected.
     */
    String otpCode;
    /**
     * Built once in init and used twice per request: inside the QrRequest body and as the first
     * argument to postTestQr.
     */
    String bearerToken;

    private void setupListeners() {
        validateButton.setOnClickListener(this::onValidateClicked);
    }

    /**
     * When otpCode is null, the equality test below is false, so the typed value goes on to the
     * length check.
     */
    private void onValidateClicked(View view) {
        // A complete code went out when its last character was typed; it is sent again only after
        // a failed reply.
        if (otpInput.getOtpValue().equals(otpCode)) {
            return;
        }
        // Only a value of exactly eight characters is sent; for example, "1234567" shows
        // "Incomplete code." and nothing is posted.
        if (otpInput.getOtpValue().length() == 8) {
            otpCode = otpInput.getOtpValue();
            QrRequest qrRequest = new QrRequest(bearerToken, otpCode);
            sendLoginRequest(qrRequest);
        }
        else {
            Toast.makeText(getApplicationContext(), "Incomplete code.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the code with no length check, because the field calls this only when it is complete,
     * and records it in otpCode so a later button press with the same value is ignored.
     */
    private void onOtpComplete(String text) {
        Toast.makeText(this, "Completed " + text, Toast.LENGTH_SHORT).show();
        otpCode = text;
        QrRequest qrRequest = new QrRequest(bearerToken, text);
        Toast.makeText(this, qrRequest.toString(), Toast.LENGTH_SHORT).show();
        sendLoginRequest(qrRequest);
    }

    /**
     * enqueue runs the call in the background, and Retrofit on Android delivers these callbacks on
     * the main thread, so the Toasts and view changes in them run there.
     */
    private void sendLoginRequest(QrRequest qrRequest) {
        Gson gson = new Gson();
        String json = gson.toJson(qrRequest);
        // The request body is sent AES-encrypted as plain text
        RequestBody req = RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(json, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER"));
        // AppUtils.qrRequestParam is passed through unchanged alongside the token and the
        // encrypted body.
        apiService.postTestQr(bearerToken,AppUtils.qrRequestParam , req).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> apiCall, Throwable t) {
                // A network failure clears the remembered code, so pressing validate with the same
                // value sends it again.
                otpCode = null;
                Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {
                // isSuccessful accepts any 2xx status, and the extra check narrows that to exactly
                // 200; a 204, for example, takes the else branch and clears otpCode.
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        // If this throws, the trace is printed and the activity stays open with
                        // otpCode still set, so the button will not resend that code.
                        showSuccessAndClose();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    otpCode = null;
                    Toast.makeText(getApplicationContext(), "Please try again in a few moments.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void openScanner() {
        Intent scanIntent = new Intent(getApplicationContext(), QRScanActivity.class);
        startActivity(scanIntent);
    }

    /**
     * The layout is made visible before playback. When the animation ends, the activity finishes;
     * when it is cancelled, the overlay is only hidden and the activity stays open.
     */
    private void showSuccessAndClose() {
        lottieLayout.setVisibility(View.VISIBLE);
        successAnimation.playAnimation();
        successAnimation.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                lottieLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                lottieLayout.setVisibility(View.GONE);
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                lottieLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * The up arrow this enables is handled by onSupportNavigateUp, which finishes the activity.
     */
    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar_qrLogin_toolbar));
        getSupportActionBar().setTitle("QuickAccess");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Looks up views from the content layout, so onCreate calls it only after setContentView.
     */
    private void init() {
        otpInput = (OtpEditText) findViewById(R.id.til_qrLogin_cod);
        validateButton = (Button) findViewById(R.id.btn_qrLogin_validate);
        successAnimation = (LottieAnimationView) findViewById(R.id.lottieSuccessAuthCode);
        lottieLayout = (LinearLayout) findViewById(R.id.ll_qrLogin_lottieLayout);

        prefs = getApplicationContext().getSharedPreferences("sharedPrefDataAdmin", Context.MODE_PRIVATE);
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        // The token comes from the "jwt" entry in "sharedPrefDataAdmin", with a fixed fallback
        // string when that entry is absent.
        bearerToken = "Bearer " + prefs.getString("jwt", "1");
        setupListeners();
        otpInput.setOnCompleteListener(value -> onOtpComplete(value));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrlogin);
        setupToolbar();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_qr, menu);
        return true;
    }

    /**
     * Only the scan item is handled here; every other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_item_scan:
                openScanner();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
