package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Stand-in for the pull-to-refresh list of "android-pulltorefresh-and-loadmore" (not served): a
 * ListView that calls its refresh listener when pulled down past its top.
 */
public class PullToRefreshListView extends ListView {
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void onRefresh() {
        if (onRefreshListener != null && !refreshing) {
            refreshing = true;
            onRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // This stub has no header row and refreshes on touch over-scroll at the top; the library
        // refreshes only when its header row is pulled and let go.
        if (isTouchEvent && deltaY < 0 && getFirstVisiblePosition() == 0) {
            onRefresh();
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
