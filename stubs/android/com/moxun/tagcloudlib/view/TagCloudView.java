package com.moxun.tagcloudlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for tagcloudlib's TagCloudView (com.moxun:tagcloudlib), a rotating 3D cloud of tags that no
 * registry here serves: it lists the adapter's tag views, the more popular ones in larger text.
 */
public class TagCloudView extends LinearLayout {

    public TagCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(TagsAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tag = adapter.getView(getContext(), i, this);
            if (tag instanceof TextView) {
                ((TextView) tag).setTextSize(14 + 2 * adapter.getPopularity(i));
            }
            addView(tag);
        }
    }
}
