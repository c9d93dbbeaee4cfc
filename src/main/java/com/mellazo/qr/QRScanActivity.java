/*
 * Shows a camera scanner and posts the text of each decoded code, with the stored bearer token, to
 * ApiService.postTestQr as a JSON QrRequest. The decode callback set in startScanning hands each
 * result to the UI thread, which shows the text and sends the request. The preview starts in
 * onResume and is released in onPause, and tapping the scanner view starts the preview again. A
 * failed or non-200 reply only shows a Toast; the activity stays open.
 */
package com.mellazo.qr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.CodeScanner;
import com.google.gson.Gson;
import com.google.zxing.Result;
import com.mellazo.starteam.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.util.AppUtils;

import api.ApiClient;
import api.ApiService;

import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import model.QrRequest;

public class QRScanActivity extends AppCompatActivity {

    private CodeScanner scanner;
    private CodeScannerView scannerView;
    ApiService apiService;
    SharedPreferences prefs;
    String bearerToken;
    LinearLayout lottieLayout;
    LottieAnimationView successAnimation;

    /**
     * Shows the decoded text, then wraps it in a QrRequest with the bearer token and posts it.
     */
    private void showScanResult(final Result result) {

        Toast.makeText(QRScanActivity.this, result.getText(), Toast.LENGTH_SHORT).show();
        QrRequest qrRequest = new QrRequest(bearerToken, result.getText());
        sendScanResult(qrRequest);
    }


    /**
     * Moves the result to the main thread with runOnUiThread, so the Toast and request setup in
     * showScanResult run there.
     */
    private void handleScanResult(final Result result) {
        runOnUiThread(() -> showScanResult(result));
    }

    /**
     * Calls startPreview again when the scanner view is tapped, so scanning can resume after the
     * preview has stopped.
     */
    private void restartPreview(View view) {
        scanner.startPreview();
    }

    public void startScanning() {
        scanner.setDecodeCallback(this::handleScanResult);
    }

    public void sendScanResult(QrRequest qrRequest) {
        Gson gson = new Gson();
        String json = gson.toJson(qrRequest);
        // The body is the plain Gson JSON with a UTF-8 JSON media type; it is not encrypted.
        RequestBody req = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        apiService.postTestQr(bearerToken,AppUtils.qrRequestParam, req).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> apiCall, Throwable t) {
                Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {
                // Any status other than exactly 200, including other 2xx codes, shows a retry
                // message; a 200 reply does nothing here.
                if (!response.isSuccessful() || response.code() != 200) {
                    Toast.makeText(getApplicationContext(), "Va rugam sa reincerati", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void init() {
        scannerView = findViewById(R.id.scanner_view);
        scanner = new CodeScanner(this, scannerView);
        lottieLayout = (LinearLayout) findViewById(R.id.ll_qrScan_lottieLayout);
        successAnimation = (LottieAnimationView) findViewById(R.id.lottieSuccessAuthScan);

        prefs = getApplicationContext().getSharedPreferences("sharedPrefDataAdmin", Context.MODE_PRIVATE);
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        // Built from the same "jwt" preference and fallback as the login screen.
        bearerToken = "Bearer " + prefs.getString("jwt", "1");
        scannerView.setOnClickListener(this::restartPreview);
        startScanning();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.activity_qrscan);
        init();
    }

    @Override
    protected void onPause() {
        // Releases the camera before the superclass pause; onResume starts the preview again.
        scanner.releaseResources();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanner.startPreview();
    }

}
