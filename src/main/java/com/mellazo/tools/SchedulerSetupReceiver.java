package com.mellazo.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Sets a repeating wake-up alarm that broadcasts to SchedulerEventReceiver.
 */
public class SchedulerSetupReceiver extends BroadcastReceiver {
    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, SchedulerEventReceiver.class);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated setup
        // replaces the alarm rather than adding another.
        PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, flag);

        Calendar calendar = Calendar.getInstance();
        Integer SECOND = 1000;
        Integer UPDATE_FREQUENCY_SEC = 120;
        calendar.add(Calendar.SECOND, 20);
        // First run 20 s from now, then every 120 * 1000 = 120000 ms; repeating alarms may be
        // batched and delivered late by the system.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                UPDATE_FREQUENCY_SEC * SECOND, pendingUpdateIntent);
    }
}
