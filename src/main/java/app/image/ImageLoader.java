package app.image;

import android.content.Context;

import com.bumptech.glide.Glide;

import app.util.AppRequestManager;

/**
 * The app's entry to Glide (what Glide's generator calls GlideApp): its request managers are
 * AppRequestManagers, made by the generated module from com.mellazo.tools.GlideModule's defaults.
 */
public final class ImageLoader {
    private ImageLoader() {
    }

    public static AppRequestManager with(Context context) {
        return (AppRequestManager) Glide.with(context);
    }
}
