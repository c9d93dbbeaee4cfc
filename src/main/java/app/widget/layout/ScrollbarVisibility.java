/*
 * Scrollbar modes; LayoutConfig.getScrollbarVisibility reports Off when none was set.
 */
package app.widget.layout;

public enum ScrollbarVisibility {
    On, Off, Auto
}
