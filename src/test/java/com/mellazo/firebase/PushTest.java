/*
 * Tests the Firebase messaging service as the platform would run it: the service class is found
 * through the manifest's MESSAGING_EVENT intent filter, created by Robolectric, and then fed
 * messages through onMessageReceived. With a user stored locally, a data message carrying a ticket
 * id is saved unread in the notifications table, announced by a local "notify" broadcast, and
 * posted on the "Default" channel with a tap that opens MainActivity. The second test covers a
 * signed-out user, messages with only a notification part or with neither part, data without a
 * ticket id, and saving a new token.
 */
package com.mellazo.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.mellazo.starteam.LoginActivity;
import com.mellazo.starteam.MainActivity;
import com.mellazo.starteam.ServerTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.db.NotificationDao;
import app.db.UserDao;

public class PushTest extends ServerTest {
    private Application app;
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    /** The push host finds the service through the manifest and hands it the message. */
    @Before
    public void pushService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resolving through the intent filter checks that the manifest declares the service,
        // instead of naming the class directly.
        ResolveInfo info = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // asSubclass throws ClassCastException if the declared service is not a
        // MyFirebaseMessagingService.
        service = (MyFirebaseMessagingService) Robolectric.buildService(
                Class.forName(info.serviceInfo.name).asSubclass(MyFirebaseMessagingService.class)).create().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static RemoteMessage message(String data, RemoteMessage.Notification notification) {
        // Every message carries the same title, text and type, so between the cases only the data
        // JSON and the notification part change.
        Map<String, String> pairs = new HashMap<>();
        pairs.put("title", "Ticket 77");
        pairs.put("message", "New reply");
        pairs.put("notification_type", "ticket");
        if (data != null) {
            pairs.put("data", data);
        }
        return new RemoteMessage(pairs, notification);
    }

    private void signedIn() throws Exception {
        UserDao users = new UserDao(app);
        users.open();
        // Inserting user 101 into the local users table is what these tests treat as being signed
        // in.
        users.insert(101, "", "Ana", "Pop", "ana.pop@example.com", 0, 0, null, 0.0, 0.0, 0, 0, 0, 0, 59, "StarTech", 0, 3);
    }

    @Test
    public void aDataMessageIsStoredUnreadAndPostedOpeningTheMainMenu() throws Exception {
        signedIn();
        int[] told = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0]++;
            }
        }, new IntentFilter("notify"));

        service.onMessageReceived(message("{\"ticket_id\":\"77\"}", null));
        // Local broadcasts and the posted notification are handed over through the main looper, so
        // it is drained before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationDao stored = new NotificationDao(app);
        stored.open();
        JSONObject row = stored.toJson().getJSONObject(0);
        // Five stored fields are checked in one string: the ticket id is taken from the data JSON,
        // and is_read 0 marks the row unread.
        assertEquals("Ticket 77 New reply 77 ticket 0", row.getString("title") + " " + row.getString("text") + " "
                + row.getString("ticketID") + " " + row.getString("type") + " " + row.getInt("is_read"));
        assertEquals(1, told[0]);
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("Default", posted.getChannelId());
        assertEquals("New reply", shadowOf(posted).getContentText().toString());
        // The content intent must start MainActivity when the notification is tapped.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void otherMessagesAndTheToken() throws Exception {
        // Signed out: a data message is neither stored nor shown.
        service.onMessageReceived(message("{\"ticket_id\":\"77\"}", null));
        // No user is stored yet, so the data message posts nothing.
        assertEquals(0, shadowOf(notifications).size());

        // No data: the system notification from the message's notification part.
        service.onMessageReceived(message(null, new RemoteMessage.Notification("Maintenance", "Tonight at 22:00")));
        // Without data, the text posted comes from the message's notification part.
        assertEquals("Tonight at 22:00", shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString());
        // No data and no notification part: nothing more is shown.
        service.onMessageReceived(message(null, null));
        // A message with neither part leaves the count at the single earlier notification.
        assertEquals(1, shadowOf(notifications).size());

        // Signed in, data without ticket_id: nothing stored.
        signedIn();
        service.onMessageReceived(message("{}", null));
        NotificationDao stored = new NotificationDao(app);
        stored.open();
        // A data object without ticket_id stores no row, even with a user signed in.
        assertEquals(0, stored.toJson().length());

        // A new token is saved under "firebaseToken" in LoginActivity's session preferences.
        service.onNewToken("device-token-1");
        assertEquals("device-token-1", LoginActivity.sessionPrefs.getString("firebaseToken", null));
    }
}
