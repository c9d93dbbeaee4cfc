/*
 * Receives Firebase Cloud Messaging pushes and refreshed device tokens. A message whose data map
 * has no "data" entry is shown as a system notification, taken from its notification part. Any
 * other message is handled only when the local user table reports rows. In that case the service
 * sends a local "notify" broadcast, stores the message with its ticket id through NotificationDao
 * and shows it. A new token is written to the "sharedPrefDataAdmin" preferences under
 * "firebaseToken".
 */
package com.mellazo.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mellazo.starteam.MainActivity;
import com.mellazo.starteam.R;

import app.db.NotificationDao;
import app.db.UserDao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Used only by onNewToken, which fetches the preferences and a fresh editor on every call.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    /**
     * Both DAOs are created again for each data message, so these fields hold the ones from the
     * most recent message.
     */
    private UserDao dbHelper = null;
    private NotificationDao notificationDb = null;

    /**
     * Posts a notification that opens MainActivity when tapped, with FLAG_ACTIVITY_CLEAR_TOP so an
     * existing MainActivity is reused rather than stacked.
     */
    private void showNotification(String title, String body){
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 together with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The builder and the channel created below must use this same id, or the notification is
        // not shown on Android 8 and later.
        String channelId = "Default";
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(channelId,
                    "Default channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists keeps the user's settings for it, so
            // repeating this call for each message does not reset them.
            manager.createNotificationChannel(channel);
        }
        // A fixed id means each new notification replaces the previous one in the tray instead of
        // adding another.
        int id = 0;
        manager.notify(id, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("MyFirebaseMsgService", "onMessageDataReceivedFirebase: " + remoteMessage.getData().toString());
        Log.d("MyFirebaseMsgService", "onMessageReceivedFirebase: " + remoteMessage.getData().get("message"));

        // A message without a "data" key is treated as a plain notification, shown only when it
        // has a notification part.
        if (remoteMessage.getData().get("data") == null) {
            if (remoteMessage.getNotification() != null) {
                showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            }
        }else{

            dbHelper = new UserDao(getApplicationContext());
            try {
                dbHelper.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData().toString());

            // Storage and display happen only when count() is greater than 0. With zero rows the
            // message is dropped with no notification.
            if (dbHelper.count() > 0) {
                // LocalBroadcastManager delivers the "notify" action only to receivers registered
                // inside this app's process.
                Intent intent = new Intent("notify");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData().toString());
                if (remoteMessage.getData().size() > 0) {
                    Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData().get("message"));
                }
                if (remoteMessage.getNotification() != null) {
                    Log.d("MyFirebaseMsgService", "Message Notifications Body: " + remoteMessage.getNotification().getBody());
                }

                //insert in local database
                notificationDb = new NotificationDao(getApplicationContext());
                //connect to sqlite
                try {
                    notificationDb.open();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                Log.d("MyFirebaseMsgService", "dataFirebaseMessaging:::" + remoteMessage.getData().toString());
                String notificationMessage = remoteMessage.getData().get("message");
                String title = remoteMessage.getData().get("title");
                String notif_type = remoteMessage.getData().get("notification_type");
                // "data" holds a JSON string. Its "ticket_id" is stored with the notification.
                String data = remoteMessage.getData().get("data");

                try {
                    // If "data" is not valid JSON or lacks "ticket_id", the JSONException skips
                    // both the insert and showNotification. For example, {"ticket_id":"42"} stores
                    // ticket "42".
                    JSONObject jObj = new JSONObject(data);
                    Log.d("MyFirebaseMsgService", "datasFirebase: " + jObj.toString());

                    String ticketID = jObj.getString("ticket_id");

                    notificationDb.insert(title, notificationMessage, ticketID, notif_type, 0);

                    showNotification(title, notificationMessage);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("token nou myfirebasemessservice",token);
        preferences = getApplicationContext().getSharedPreferences("sharedPrefDataAdmin", Context.MODE_PRIVATE);
        preferencesEditor= preferences.edit();
        preferencesEditor.putString("firebaseToken",token);
        // commit writes synchronously and returns only after the value is saved, unlike apply.
        preferencesEditor.commit();
        super.onNewToken(token);
    }


}
