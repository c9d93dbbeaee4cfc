package com.mellazo.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the copied-in "WaterDropListView" widget (an XListView fork, served by no registry):
 * a ListView whose first row is its pull header, so item positions start at 1; setPullLoadEnable
 * shows or hides the load-more footer, which this stand-in has none of.
 */
public class WaterDropListView extends ListView {

    public WaterDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView header = new TextView(context);
        addHeaderView(header, null, false);
    }

    public void setPullLoadEnable(boolean enable) {
    }
}
