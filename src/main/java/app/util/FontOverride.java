/*
 * Replaces one of Typeface's static fields with a font loaded from the app's assets, so text that
 * uses that field afterwards draws in the new font throughout the process. overrideFont loads the
 * asset and passes it to replaceTypefaceField, which writes the field by reflection.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public final class FontOverride {
    /**
     * Use reflection to replace the typeface
     */
    protected static void replaceTypefaceField(String fieldName, Typeface objectToSet) {
        try
        {
            // A name that is not a declared field of Typeface only prints a stack trace and leaves
            // the font unchanged.
            Field staticField = Typeface.class.getDeclaredField(fieldName);
            staticField.setAccessible(true);
            staticField.set(null, objectToSet);
        }
        catch (NoSuchFieldException | IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    public static void overrideFont(Context context, String fontToReplace, String fontToAdd) {
        replaceTypefaceField(fontToReplace, Typeface.createFromAsset(context.getAssets(), fontToAdd));
    }
}
