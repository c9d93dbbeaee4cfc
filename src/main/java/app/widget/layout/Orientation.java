/*
 * Two layout orientations; LayoutConfig.getOrientation falls back to HORIZONTAL when none was set.
 */
package app.widget.layout;

public enum Orientation {
    HORIZONTAL, VERTICAL
}
