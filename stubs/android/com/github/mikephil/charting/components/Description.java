package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's chart description, which no registry here serves: shown or not. */
public class Description {
    boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
