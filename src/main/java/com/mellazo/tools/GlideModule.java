/*
 * Sets Glide's app-wide default request options. Each load shows a spinning circular progress
 * drawable while loading and a fixed drawable on error. Only the transformed resource is cached on
 * disk, and the memory cache is skipped.
 */
package com.mellazo.tools;

import android.content.Context;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.GlideBuilder;
import com.mellazo.starteam.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.request.RequestOptions;

public class GlideModule extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);

        // One drawable instance, started here, is shared as the placeholder of every request.
        // Stroke width 5 and radius 30 are in pixels, and background color 0 is fully transparent.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(5);
        circularProgressDrawable.setBackgroundColor(0);
        circularProgressDrawable.setCenterRadius(30);
        circularProgressDrawable.start();

        builder.setDefaultRequestOptions(new RequestOptions().placeholder(circularProgressDrawable).diskCacheStrategy(DiskCacheStrategy.RESOURCE).error(R.drawable.placeholder_jalvedor).skipMemoryCache(true));
    }
}
