package com.github.mikephil.charting.formatter;

import java.util.Locale;

/** Stand-in for MPAndroidChart's PercentFormatter, which no registry here serves: "50.0 %". */
public class PercentFormatter extends ValueFormatter {
    @Override
    public String getFormattedValue(float value) {
        return String.format(Locale.ENGLISH, "%.1f %%", value);
    }
}
