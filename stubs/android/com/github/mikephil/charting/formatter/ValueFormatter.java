package com.github.mikephil.charting.formatter;

/** Stand-in for MPAndroidChart's ValueFormatter, which no registry here serves: a value as text. */
public class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
