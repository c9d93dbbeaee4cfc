package com.mellazo.tools;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Starts the location service from a job enqueued in place of starting it directly, then returns
 * success.
 */
public  class LocationWorker extends Worker {


    public LocationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        getApplicationContext().startForegroundService(new Intent(getApplicationContext(), GPSTracker.class));

        return Result.success();
    }
}
