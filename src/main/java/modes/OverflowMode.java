package modes;

/** How a layout treats content past its bounds; LayoutConfig defaults to NONE. */
public enum OverflowMode {
    NONE
}
