package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * Stand-in for the code scanner library's scanner, which no registry serves: it previews between
 * startPreview and releaseResources, and a code decoded while it previews (handed in through its view)
 * reaches the decode callback once; then the preview stops until startPreview is called again.
 */
public class CodeScanner {
    private DecodeCallback callback;
    private boolean previewing;

    public CodeScanner(Context context, CodeScannerView view) {
        view.scanner = this;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public void startPreview() {
        previewing = true;
    }

    public void releaseResources() {
        previewing = false;
    }

    void decoded(String text) {
        if (previewing && callback != null) {
            previewing = false;
            callback.onDecoded(new Result(text, null, null, BarcodeFormat.QR_CODE));
        }
    }
}
