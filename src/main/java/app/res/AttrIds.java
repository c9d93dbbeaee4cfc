/*
 * Holds one compile-time int constant, inlined by the compiler wherever referenced.
 */
package app.res;

/** Resource IDs. */
public final class AttrIds {
    public static final int attr = 0x7f01002f;
}
