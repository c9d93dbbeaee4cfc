/*
 * Accepts an edit only when the resulting text parses as an integer within the bounds given to the
 * constructor, which throws NumberFormatException for non-integer bounds.
 */
package app.util;

import android.text.InputFilter;
import android.text.Spanned;

public class NumberRangeFilter implements InputFilter {
    private int min;
    private int max;

    public NumberRangeFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    private boolean isInRange(int a, int b, int c) {
        // The bounds work in either order, so (1, 12) and (12, 1) both admit 1 through 12.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The candidate is the current text followed by the new text: with bounds 1 and 12 and
            // "1" already present, typing "3" tests 13 and is rejected. Text that does not parse
            // is rejected too.
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }
}
