package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart's Entry, which no registry here serves: one value of a chart. */
public class Entry {
    private final float value;

    public Entry() {
        this(0f);
    }

    public Entry(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
