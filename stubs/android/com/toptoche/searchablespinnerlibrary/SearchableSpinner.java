package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.widget.Spinner;

/**
 * Stand-in for SearchableSpinner (com.toptoche.searchablespinner), which no registry serves: the app
 * uses it only as a Spinner, so this is a plain Spinner that lists its adapter's items.
 */
public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context) {
        super(context);
    }
}
