package strings;

/**
 * Picks pieces out of a text: the part between two markers, or the part before a separator.
 */
public class TextUtil {

    /** The text between the first open marker and the next close marker, or null if either is missing. */
    public static String substringBetween(String text, String open, String close) {
        if (text == null) {
            return null;
        }
        int start = text.indexOf(open);
        if (start < 0) {
            return null;
        }
        int end = text.indexOf(close, start + open.length());
        return end < 0 ? null : text.substring(start + open.length(), end);
    }

    /** The text before the first separator, or the whole text if there is none. */
    public static String substringBefore(String text, String separator) {
        if (text == null) {
            return null;
        }
        int end = text.indexOf(separator);
        return end < 0 ? text : text.substring(0, end);
    }
}
