/*
 * Holds the data for one photo row: a drawable id, a bitmap, a title, an optional description that
 * makes the image shown and tappable, and an optional URL. Values are set only through the
 * constructor; the empty constructor leaves them null and 0.
 */
package app.devices2;

import android.graphics.Bitmap;

public class PhotoItem {
    private Bitmap bitmap = null;
    private int resourceId = 0;
    private String title = null;
    private String description = null;
    private String imageUrl = null;

    public PhotoItem() {
    }

    public PhotoItem(int aResourceId, Bitmap aBitmap, String aTitle, String aDescription, String anImageUrl) {
        resourceId = aResourceId;
        bitmap = aBitmap;
        title = aTitle;
        description = aDescription;
        imageUrl = anImageUrl;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
