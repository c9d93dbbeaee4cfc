package app.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Request options whose chained calls return this subclass.
 */
public final class AppRequestOptions extends v2.g_2 {

    @Override
    public AppRequestOptions V(int resourceId) {
        return (AppRequestOptions) super.V(resourceId);
    }

    @Override
    public AppRequestOptions W(Drawable drawable) {
        return (AppRequestOptions) super.W(drawable);
    }

    @Override
    public AppRequestOptions priority(com.bumptech.glide.Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> AppRequestOptions c0(d2.g_2<Y> option, Y value) {
        return (AppRequestOptions) super.c0(option, value);
    }

    @Override
    public AppRequestOptions d0(d2.f_2 key) {
        return (AppRequestOptions) super.d0(key);
    }

    @Override
    public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestOptions f0(boolean skipMemoryCache) {
        return (AppRequestOptions) super.f0(skipMemoryCache);
    }

    @Override
    public AppRequestOptions g0(d2.l_2<Bitmap> transformation) {
        return (AppRequestOptions) super.g0(transformation);
    }

    @Override
    public AppRequestOptions k0(boolean isTransformationRequired) {
        return (AppRequestOptions) super.k0(isTransformationRequired);
    }

    /**
     * Merges the other options into this one; used to wrap plain options in this subclass.
     */
    @Override
    public AppRequestOptions b(v2.a_2<?> other) {
        return (AppRequestOptions) super.b(other);
    }

    @Override
    public AppRequestOptions c() {
        return (AppRequestOptions) super.c();
    }

    /**
     * Narrowed like the rest so a copied options object can still be chained as this type.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions decode(Class<?> resourceClass) {
        return (AppRequestOptions) super.decode(resourceClass);
    }

    @Override
    public AppRequestOptions h(f2.j_2 diskCacheStrategy) {
        return (AppRequestOptions) super.h(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions i(m2.m_2 downsampleStrategy) {
        return (AppRequestOptions) super.i(downsampleStrategy);
    }

    @Override
    public AppRequestOptions j(int quality) {
        return (AppRequestOptions) super.j(quality);
    }

    @Override
    public AppRequestOptions O() {
        return (AppRequestOptions) super.O();
    }

    @Override
    public AppRequestOptions P() {
        return (AppRequestOptions) super.P();
    }

    @Override
    public AppRequestOptions Q() {
        return (AppRequestOptions) super.Q();
    }

    @Override
    public AppRequestOptions R() {
        return (AppRequestOptions) super.R();
    }

    /**
     * Width and height go through unchanged; the parent alone decides their meaning.
     */
    @Override
    public AppRequestOptions override(int overrideWidth,
                                      int overrideHeight) {
        return (AppRequestOptions) super.override(overrideWidth, overrideHeight);
    }
}
