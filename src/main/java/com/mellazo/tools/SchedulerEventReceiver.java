package com.mellazo.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class SchedulerEventReceiver extends BroadcastReceiver {
    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentService = new Intent(context, GPSTracker.class);
        // From API 31 a one-time worker is enqueued in place of starting the foreground service;
        // 26 to 30 need startForegroundService, older versions startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocationWorker.class)
                    .addTag("LOCATION_WORKER_TAG").build();
            WorkManager.getInstance(context).enqueue(request);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        context.startForegroundService(intentService);

        } else {
            context.startService(intentService);
        }
    }
}
