package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Request builder whose chained calls all return this subclass, so callers never need to cast.
 */
public class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> {
    /**
     * @param glide               The Glide singleton.
     * @param requestManager      The RequestManager that this RequestBuilder was build from.
     * @param transcodeClass      The type of resource this RequestBuilder will attempt to decode.
     */
    AppRequestBuilder(com.bumptech.glide.Glide glide, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        // Package-private; instances come from AppRequestManager.as.
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Each override below only narrows the return type; each cast holds because the parent returns
     * this builder or a copy of it.
     */
    @Override
    public AppRequestBuilder<TranscodeType> l0(v2.f_2<TranscodeType> requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.l0(requestListener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> b(v2.a_2<?> other) {
        return (AppRequestBuilder<TranscodeType>) super.b(other);
    }

    @Override
    public AppRequestBuilder<TranscodeType> d() {
        return (AppRequestBuilder<TranscodeType>) super.d();
    }

    @Override
    public AppRequestBuilder<TranscodeType> e() {
        return (AppRequestBuilder<TranscodeType>) super.e();
    }

    /**
     * The copy is cast too, so a cloned builder keeps the subclass methods.
     */
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        final AppRequestBuilder<TranscodeType> result = (AppRequestBuilder<TranscodeType>) super.clone();
        return result;
    }

    @Override
    public AppRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> h(f2.j_2 diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.h(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> i(m2.m_2 downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.i(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> j(int quality) {
        return (AppRequestBuilder<TranscodeType>) super.j(quality);
    }

    @Override
    public AppRequestBuilder<TranscodeType> k() {
        return (AppRequestBuilder<TranscodeType>) super.k();
    }

    /**
     * Narrowed like l0 so listener calls stay in the chain.
     */
    @Override
    public AppRequestBuilder<TranscodeType> y0(v2.f_2<TranscodeType> requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.y0(requestListener);
    }

    /**
     * Both load overloads are narrowed, so picking either keeps the chain typed.
     */
    @Override
    public AppRequestBuilder<TranscodeType> load(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }
    @Override
    public AppRequestBuilder<TranscodeType> load(String model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> O() {
        return (AppRequestBuilder<TranscodeType>) super.O();
    }

    @Override
    public AppRequestBuilder<TranscodeType> P() {
        return (AppRequestBuilder<TranscodeType>) super.P();
    }

    @Override
    public AppRequestBuilder<TranscodeType> Q() {
        return (AppRequestBuilder<TranscodeType>) super.Q();
    }

    @Override
    public AppRequestBuilder<TranscodeType> R() {
        return (AppRequestBuilder<TranscodeType>) super.R();
    }

    @Override
    public AppRequestBuilder<TranscodeType> override(int overrideWidth,
                                                     int overrideHeight) {
        return (AppRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public AppRequestBuilder<TranscodeType> V(int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.V(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> W(Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.W(drawable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> priority(com.bumptech.glide.Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> c0(d2.g_2<Y> option, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.c0(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> d0(d2.f_2 key) {
        return (AppRequestBuilder<TranscodeType>) super.d0(key);
    }

    @Override
    public AppRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> f0(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.f0(skipMemoryCache);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g0(d2.l_2<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.g0(transformation);
    }

    /**
     * The transition bound follows the builder's transcode type, so a mismatched transition does
     * not compile.
     */
    @Override
    public AppRequestBuilder<TranscodeType> transition(com.bumptech.glide.TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> k0(boolean isTransformationRequired) {
        return (AppRequestBuilder<TranscodeType>) super.k0(isTransformationRequired);
    }
}
