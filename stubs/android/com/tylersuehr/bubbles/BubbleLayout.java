package com.tylersuehr.bubbles;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Stand-in for bubble-layout's BubbleLayout (com.github.tylersuehr7:bubble-layout), which no registry
 * here serves: a row of the round pictures it is given, without the overlap.
 */
public class BubbleLayout extends LinearLayout {

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addBubble(Bitmap bitmap) {
        ImageView bubble = new ImageView(getContext());
        bubble.setImageBitmap(bitmap);
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        addView(bubble, new LayoutParams(size, size));
    }

    public void addBubble(int drawableRes) {
        ImageView bubble = new ImageView(getContext());
        bubble.setImageResource(drawableRes);
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        addView(bubble, new LayoutParams(size, size));
    }

    public void clearBubbles() {
        removeAllViews();
    }
}
