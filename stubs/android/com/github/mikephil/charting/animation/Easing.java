package com.github.mikephil.charting.animation;

/** Stand-in for MPAndroidChart's Easing (com.github.PhilJay:MPAndroidChart), which no registry here serves. */
public class Easing {
    public enum EasingOption { EaseInOutQuad }
}
