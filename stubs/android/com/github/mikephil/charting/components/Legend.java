package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's chart legend, which no registry here serves: it keeps its settings. */
public class Legend {
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    boolean wordWrap;

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }
}
