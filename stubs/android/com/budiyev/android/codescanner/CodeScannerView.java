package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the code scanner library's camera view, which no registry serves and whose camera is a
 * device that can't be had here. The host hands in what the camera would have decoded with
 * {@link #decoded(String)}; the view passes it to its scanner.
 */
public class CodeScannerView extends FrameLayout {
    CodeScanner scanner;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The text of a code the camera has decoded, as the host hands it in. */
    public void decoded(String text) {
        if (scanner != null) {
            scanner.decoded(text);
        }
    }
}
