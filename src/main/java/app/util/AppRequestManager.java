package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Request manager that hands out AppRequestBuilder, so every load chain is typed as the subclass.
 */
public class AppRequestManager extends com.bumptech.glide.RequestManager {
    /**
     * @param glide       The Glide singleton for this RequestManager.
     * @param lifecycle   The Lifecycle implementation that this RequestManager will register with and
     *                    receive lifecycle events/updates from.
     * @param treeNode    The RequestManagerTreeNode implementation that this RequestManager will use to
     *                    resolve parent RequestManagers.
     */
    public AppRequestManager(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public AppRequestBuilder<Drawable> load(String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions options) {
        // Wrap plain options so that chained calls keep returning AppRequestOptions
        if(!(options instanceof AppRequestOptions)) {
            // Copies plain options into a new subclass instance before passing them on; already
            // wrapped options go through as they are.
            options = new AppRequestOptions().apply(options);
        }
        super.setRequestOptions(options);
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Built directly rather than by the parent, since that is what makes every builder from
        // this manager the subclass.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }
}
