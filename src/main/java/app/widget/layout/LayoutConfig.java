/*
 * Holds layout settings as plain fields, each with a setter and a getter, and no setter checks
 * ranges. Unset fields read as Java defaults of zero, false or null, except layoutType, which
 * starts at 0x3, and selectedIndex, which starts at -1. The getters for overflow mode, orientation
 * and scrollbar visibility replace a null with a default and store it, so reading one of them can
 * change the object's state.
 */
package app.widget.layout;

import modes.OverflowMode;

public class LayoutConfig {

    private int bottomInset;
    private int columns;
    private int count;
    private boolean enabled;
    private int gap;
    /**
     * Starts at 0x3 rather than zero like the other ints; setLayoutType replaces it without any
     * check.
     */
    private int layoutType = 0x3;
    private int leftInset;
    private int margin;
    private Orientation orientation;
    private int padding;
    private int rightInset;
    private int rowCount;
    private OverflowMode overflowMode;
    private ScrollbarVisibility scrollbarVisibility;
    private int spanCount;
    private int topInset;
    /**
     * Starts false, like enabled and clickable, until its setter runs.
     */
    private boolean visible;
    /**
     * Defaults to 0.0f, not 1, until setScale is called.
     */
    private float scale;
    private boolean clickable;
    private int itemHeight;
    private int elevation;
    /**
     * Starts at -1 instead of 0, so no non-negative index is reported before setSelectedIndex
     * runs.
     */
    private int selectedIndex = -1;
    private int pageSize;
    /**
     * The only setting stored as a long.
     */
    private long duration;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setScrollbarVisibility(ScrollbarVisibility scrollbarVisibility) {
        this.scrollbarVisibility = scrollbarVisibility;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setLeftInset(int leftInset) {
        this.leftInset = leftInset;
    }

    public void setRightInset(int rightInset) {
        this.rightInset = rightInset;
    }

    public void setTopInset(int topInset) {
        this.topInset = topInset;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * A null passed to setOverflowMode does not stay null: the next read turns it into NONE.
     */
    public OverflowMode getOverflowMode() {
        if (overflowMode == null)
            overflowMode = OverflowMode.NONE;
        return overflowMode;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public int getCount() {
        return count;
    }

    public int getBottomInset() {
        return bottomInset;
    }

    /**
     * Falls back to HORIZONTAL when unset and stores that value.
     */
    public Orientation getOrientation() {
        if (orientation == null)
            orientation = Orientation.HORIZONTAL;
        return orientation;
    }

    public int getGap() {
        return gap;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getPadding() {
        return padding;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public int getMargin() {
        return margin;
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Falls back to Off when unset and stores that value.
     */
    public ScrollbarVisibility getScrollbarVisibility() {
        if (scrollbarVisibility == null)
            scrollbarVisibility = ScrollbarVisibility.Off;
        return scrollbarVisibility;
    }

    public float getScale() {
        return scale;
    }

    public int getLeftInset() {
        return leftInset;
    }

    public int getRightInset() {
        return rightInset;
    }

    public int getTopInset() {
        return topInset;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public int getElevation() {
        return elevation;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setOverflowMode(OverflowMode overflowMode) {
        this.overflowMode = overflowMode;
    }
}
