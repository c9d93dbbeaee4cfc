/*
 * Shows two tappable layouts that lead to the two ways of submitting a quick-access code. The code
 * layout opens QRLoginActivity for typed entry, and the QR layout opens QRScanActivity for camera
 * scanning. onCreate sets the content view first, because setupToolbar and init both look up views
 * in it. The up arrow finishes this screen.
 */
package com.mellazo.qr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.mellazo.starteam.R;

import java.util.Objects;

public class QuickAccessQRActivity extends AppCompatActivity {

    LinearLayout qrButton;
    LinearLayout codeButton;

    /**
     * The View parameter lets this be used directly as a click listener through a method
     * reference.
     */
    private void openLoginScreen(View view) {
        Intent loginIntent = new Intent(getApplicationContext(), QRLoginActivity.class);
        startActivity(loginIntent);
    }

    private void openScanScreen(View view) {
        Intent scanIntent = new Intent(getApplicationContext(), QRScanActivity.class);
        startActivity(scanIntent);
    }

    private void setupListeners() {
        codeButton.setOnClickListener(this::openLoginScreen);
        qrButton.setOnClickListener(this::openScanScreen);
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar_quickAccessQR_toolbar));
        getSupportActionBar().setTitle("QuickAccess");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }




    /**
     * Listeners are attached only after both layouts have been looked up, because setupListeners
     * uses both fields.
     */
    private void init() {
        codeButton = (LinearLayout) findViewById(R.id.ll_quickAccessQRActivity_code);
        qrButton = (LinearLayout) findViewById(R.id.ll_quickAccessQRActivity_qr);
        setupListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_access_qr);
       setupToolbar();
       init();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
