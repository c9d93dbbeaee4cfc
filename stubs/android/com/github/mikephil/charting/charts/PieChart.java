package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;

/**
 * Stand-in for MPAndroidChart's PieChart (com.github.PhilJay:MPAndroidChart), which no registry here
 * serves: it lists the slices it is given, one line each ("label: value") in the slice's colour. The
 * look settings are taken and kept, without drawing.
 */
public class PieChart extends LinearLayout {
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private PieData data;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setExtraBottomOffset(float offset) {
    }

    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    public void setRotationAngle(float angle) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
    }

    public void setData(PieData data) {
        this.data = data;
    }

    /** Lists the slices of the data last set. */
    @Override
    public void invalidate() {
        super.invalidate();
        if (data == null) {
            return;
        }
        removeAllViews();
        String[] slices = data.describe();
        for (int i = 0; i < slices.length; i++) {
            TextView slice = new TextView(getContext());
            slice.setText(slices[i]);
            slice.setTextColor(data.color(i));
            addView(slice);
        }
    }
}
