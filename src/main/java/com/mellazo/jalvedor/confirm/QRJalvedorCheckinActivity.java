/*
 * Scans a QR code with the camera and sends its text to the server as either an agenda-item
 * check-in or a main check-in. The launching intent's extra decides which. onCreate hides the
 * action bar and calls init, which picks the type, builds the CodeScanner over the layout's
 * scanner view and registers a decode callback. onResume starts the preview and onPause releases
 * the camera. Each decoded result is moved to the UI thread and handed to submitCheckIn. Its
 * encrypted JSON reply either finishes the activity with RESULT_OK or RESULT_CANCELED or leaves it
 * open.
 */
package com.mellazo.jalvedor.confirm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.Result;
import com.mellazo.starteam.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.SessionStore;

import api.ApiClient;
import api.ApiService;

import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class QRJalvedorCheckinActivity extends androidx.appcompat.app.AppCompatActivity {
    SharedPreferences prefs;
    ApiService apiService;

    /**
     * Either "checkInJalvedor" or "checkInAgendaItem", set from the intent in init; it stays null
     * if the intent carries neither extra.
     */
    String checkInType;

    Intent intent;

    private CodeScanner codeScanner;
    private CodeScannerView scannerView;
    private void onScanResult(Result r, String checkInType) {
        submitCheckIn(r.getText(), checkInType);
    }

    /**
     * runOnUiThread moves the toasts, setResult and finish that follow onto the main thread,
     * whatever thread the scanner's decode callback arrives on.
     */
    private void dispatchScanResult(String checkInType, Result r) {
        runOnUiThread(() -> onScanResult(r, checkInType));
    }

    /**
     * Tapping the scanner view restarts the camera preview; the view argument is not used.
     */
    private void restartScanner(View v) {
        codeScanner.startPreview();
    }

    /**
     * Only registers the callback; the camera preview itself is started in onResume.
     */
    public void startScanning(String checkInType) {
        codeScanner.setDecodeCallback(r -> dispatchScanResult(checkInType, r));
    }

    /**
     * Picks the endpoint by comparing type with the two known strings. Any other value leaves
     * checkin null, so nothing is sent, and a null type throws at the first equals.
     */
    public void submitCheckIn(String qr, String type) {
        Call<ResponseBody> checkin = null;

        if(type.equals("checkInAgendaItem")) {
            checkin = apiService.getItemCheckin(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, qr);
        } else if(type.equals("checkInJalvedor")) {
            checkin = apiService.getCheckin(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, qr);
        }

        if(checkin != null) {
            checkin.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only an exact 200 is parsed; any other status gets a generic toast and the
                    // activity stays open.
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            // The body is read as UTF-8 text and decrypted through CryptoUtils
                            // before being parsed as JSON that must carry a status field.
                            String stringResponse = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                            String decryptedResponse = CryptoUtils.decrypt(stringResponse, "YOUR_AES_KEY", "YOUR_AES_IV");
                            JSONObject jsonObject = new JSONObject(decryptedResponse);
                            String s = jsonObject.getString("status");

                            // SUCCESS and ERROR both close the activity, with RESULT_OK and
                            // RESULT_CANCELED respectively; any other status leaves it open with
                            // no message.
                            if (s.equals("SUCCESS")) {
                                Toast.makeText(getApplicationContext(), "Checked in confirmed.", Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                finish();
                            } else if (s.equals("ERROR")) {
                                String error = jsonObject.getString("message");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        } catch (Exception e) {
                            // Read, decrypt or parse failures, including a missing status or
                            // message field, are only logged and the user sees nothing.
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Error sending qr code.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Transport failures show the throwable's text as the toast.
                    Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Must run after setContentView, since it looks up the scanner view. If both extras are
     * present, checkInJalvedor wins.
     */
    public void init() {
        intent = getIntent();

        if(intent.hasExtra("checkInJalvedor")) checkInType = "checkInJalvedor";
        else if(intent.hasExtra("checkInAgendaItem")) checkInType = "checkInAgendaItem";

        scannerView = (CodeScannerView) findViewById(R.id.jalvedor_scanner_view);
        codeScanner = new CodeScanner(this, scannerView);

        scannerView.setOnClickListener(this::restartScanner);

        prefs = getApplicationContext().getSharedPreferences("sharedPrefDataAdmin", MODE_PRIVATE);

        apiService = ApiClient.getRetrofit().create(ApiService.class);

        startScanning(checkInType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.activity_qreventee_checkin);

        init();
    }

    @Override
    protected void onPause() {
        // Releases the camera before super.onPause so it is freed whenever the activity leaves the
        // foreground; onResume reopens it with startPreview.
        codeScanner.releaseResources();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        codeScanner.startPreview();
    }
}
