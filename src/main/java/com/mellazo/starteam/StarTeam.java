/*
 * Application class. It installs multidex before any other code loads, keeps a static application
 * Context, and at start-up opens the private "sharedPrefDataAdmin" preferences into
 * LoginActivity.sessionPrefs so activities can use them.
 */
package com.mellazo.starteam;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.work.Configuration;

public class StarTeam extends Application implements Configuration.Provider {
    /**
     * Set in onCreate and null before the application is created.
     */
    public static Context appContext;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        LoginActivity.sessionPrefs = getSharedPreferences("sharedPrefDataAdmin", MODE_PRIVATE);
    }

    /** WorkManager starts on demand with this (no manifest merge brings its start-up provider). */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }
}
