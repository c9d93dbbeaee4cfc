package com.github.mikephil.charting.utils;

/** Stand-in for MPAndroidChart's ColorTemplate, which no registry here serves: a palette of slice colours. */
public class ColorTemplate {
    public static final int[] JOYFUL_COLORS = {
            0xFFD9508A, 0xFFFE8D3E, 0xFFFED27F, 0xFF6AB187, 0xFF35C2D1
    };
}
