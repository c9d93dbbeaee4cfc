/*
 * Holds two compile-time int constants, inlined by the compiler wherever referenced.
 */
package app.res;

/** Resource IDs. */
public final class ColorIds {
    public static final int colorOne = 0x7f0600ea;
    public static final int colorTwo = 0x7f0600f3;
}
