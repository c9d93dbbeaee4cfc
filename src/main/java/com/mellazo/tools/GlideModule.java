package com.mellazo.tools;

import android.content.Context;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.GlideBuilder;
import com.mellazo.starteam.R;

import f2.j_2;

import v2.g_2;

/**
 * Glide defaults: a spinning progress drawable while loading and a fixed image on error.
 */
public class GlideModule extends t2.a_2 {

    @Override
    public void b(Context context, GlideBuilder builder) {
        super.b(context, builder);

        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        // Stroke width 5, centre radius 30, starting at once so loaders share one animated
        // drawable.
        circularProgressDrawable.m(5);
        circularProgressDrawable.f(0);
        circularProgressDrawable.g(30);
        circularProgressDrawable.start();

        builder.c(new g_2().W(circularProgressDrawable).h(j_2.d).j(R.drawable.placeholder_jalvedor).f0(true));
    }
}
