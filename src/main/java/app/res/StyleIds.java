/*
 * Holds one compile-time int constant, inlined by the compiler wherever referenced.
 */
package app.res;

/** Resource IDs. */
public final class StyleIds {
    public static final int style = 0x7f1203ba;
}
