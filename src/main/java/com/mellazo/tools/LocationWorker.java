package com.mellazo.tools;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Does no work and always returns success; it just lets a job be enqueued in place of starting the
 * service.
 */
public  class LocationWorker extends Worker {


    public LocationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        return Result.success();
    }
}
