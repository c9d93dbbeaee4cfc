package com.mellazo.starteam;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class StarTeam extends Application {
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
        LoginActivity.x = getSharedPreferences("sharedPrefDataAdmin", MODE_PRIVATE);
    }
}
