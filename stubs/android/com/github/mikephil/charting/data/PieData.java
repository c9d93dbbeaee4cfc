package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/** Stand-in for MPAndroidChart's PieData, which no registry here serves: a data set and how its values read. */
public class PieData {
    final PieDataSet dataSet;
    boolean drawValues = true;
    ValueFormatter formatter = new ValueFormatter();

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** Each slice as "label: value", in the data set's order. */
    public String[] describe() {
        List<PieEntry> entries = dataSet.entries;
        String[] slices = new String[entries.size()];
        for (int i = 0; i < slices.length; i++) {
            slices[i] = entries.get(i).getLabel() + (drawValues ? ": " + formatter.getFormattedValue(entries.get(i).getValue()) : "");
        }
        return slices;
    }

    /** The colour of slice i, the colours repeating as the data set lists them. */
    public int color(int i) {
        return dataSet.colors.isEmpty() ? 0xFF125A7D : dataSet.colors.get(i % dataSet.colors.size());
    }
}
