/*
 * Follows the work-day chain from sign-in to alarm, SchedulerEventReceiver, GPSTracker and the
 * server's locations, using Robolectric and the test server. signIn first rewrites all seven
 * work_hours entries, so whether "now" is inside working hours is fixed whatever the day and time
 * of the run. The tracker's reminders are read from notification 1. Its posts are read from
 * server.data's locations under the key "102", and its check-in state from local broadcasts named
 * "action". Tests about posting sign in as dan.ionescu, who has a running activity; ana.pop has
 * none.
 */
package com.mellazo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mellazo.starteam.LoginActivity;
import com.mellazo.starteam.R;
import com.mellazo.starteam.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class WorkDayTest extends ServerTest {
    private Application app;

    @Before
    public void grantLocation() {
        // Set before every test, since the helpers and tests read their services and shadows from
        // it.
        app = RuntimeEnvironment.getApplication();
        // Granted before any test signs in, because sign-in already starts the tracker, as the
        // first test checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Signs in as the user, with every day's working hours running from start to end. */
    private void signIn(String user, String password, String start, String end) throws Exception {
        // All seven entries are rewritten, so the outcome does not depend on the weekday of the
        // run. disabled 0 turns each of them on.
        for (int i = 0; i < 7; i++) {
            JsonObject day = server.data.getAsJsonArray("work_hours").get(i).getAsJsonObject();
            day.addProperty("disabled", 0);
            day.addProperty("start_hour", start);
            day.addProperty("end_hour", end);
        }
        // Signing in only after the edit lets the app read these hours.
        signInAs(user, password);
    }

    private String reminder() {
        // Notification id 1 is the one the tracker's reminders use; the channel is checked as well
        // as the text.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Default", n.getChannelId());
        return shadowOf(n).getContentText().toString();
    }

    @Test
    public void signInSetsTheAlarmWhoseTickStartsTheTrackerThroughTheWorker() throws Exception {
        signIn("ana.pop", "secret1", "09:00:00", "17:00:00");
        // The first started service comes from sign-in itself. getNextStartedService consumes it,
        // so the later wait sees only the start caused by the tick.
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent keeps the intent it fires; it targets the receiver.
        Intent tick = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SchedulerEventReceiver.class.getName(), tick.getComponent().getClassName());
        // Repeats every 120000 ms, that is, every 2 minutes.
        assertEquals(120000, shadowOf(alarms).peekNextScheduledAlarm().interval);

        // The receiver is called directly, as the alarm would. The tracker starts through a
        // worker, asynchronously, hence the wait that follows.
        new SchedulerEventReceiver().onReceive(app, tick);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private GPSTracker tracker() {
        // previousDistance is static, so a value left by an earlier test could hold back the first
        // post. Resetting it to 0 makes each tracker start fresh.
        GPSTracker.previousDistance = 0;
        // startCommand(0, 1) passes flags 0 and start id 1, as one start of the service.
        return Robolectric.buildService(GPSTracker.class).create().startCommand(0, 1).get();
    }

    /** dan.ionescu's sign-in brings his running activity and its target (46.77, 23.59); ana.pop has none. */
    private GPSTracker trackerWithActivity() throws Exception {
        signIn("dan.ionescu", "secret2", "09:00:00", "17:00:00");
        return tracker();
    }

    @Test
    public void withoutARunningActivityItRemindsToStartAndPostsNothingAndWithOneToStopAfterHours() throws Exception {
        // Hours covering the whole day put every run inside working hours. ana.pop has no running
        // activity, so the reminder asks to start one.
        signIn("ana.pop", "secret1", "00:00:00", "23:59:59");
        GPSTracker tracker = tracker();
        assertEquals("Please start today activity!", reminder());
        tracker.onLocationChanged(fix(46.7710, 23.5950));
        // Running the main looper and then sleeping 300 ms gives any background post time to land,
        // so an empty locations object really means nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(0, server.data.getAsJsonObject("locations").size());

        // Hours from 00:00:00 to 00:00:01 put nearly any run after hours. dan.ionescu's running
        // activity then brings the "stop" reminder on create alone.
        signIn("dan.ionescu", "secret2", "00:00:00", "00:00:01");
        Robolectric.buildService(GPSTracker.class).create();
        assertEquals("Please stop today activity!", reminder());
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" followed by a number, so this counts the live
        // timers of the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** Each alarm tick starts the running tracker again; once destroyed, neither its timer nor its check runs on. */
    @Test
    public void aTrackerStartedAgainAndThenDestroyedLeavesNothingRunning() throws Exception {
        signIn("ana.pop", "secret1", "00:00:00", "23:59:59");
        // Baseline taken before the tracker exists, since other timers may already be running.
        long timers = timerThreads();
        // Two startCommand calls on the same instance stand in for two alarm ticks reaching a
        // tracker that is already running.
        ServiceController<GPSTracker> tracker = Robolectric.buildService(GPSTracker.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals("Please start today activity!", reminder());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared so that any reminder posted after destroy would show up again.
        notifications.cancel(1);
        tracker.destroy();
        // Runs 15 minutes of main-looper time, so any check still scheduled would post its
        // reminder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertNull(shadowOf(notifications).getNotification(1));
        // Back to the baseline or below: destroying the tracker ends its timer thread.
        waitFor(() -> timerThreads() <= timers);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // 1.5 m/s, the speed the server must store.
        location.setSpeed(1.5f);
        return location;
    }

    @Test
    public void aFixWhileTheActivityRunsReachesTheServerAndEnablesCheckIn() throws Exception {
        GPSTracker tracker = trackerWithActivity();
        List<String> actions = new ArrayList<>();
        // Collects the "action" extra of each local broadcast, in order of arrival.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra("action"));
            }
        }, new IntentFilter("action"));

        tracker.onLocationChanged(fix(46.7710, 23.5950));
        // The post is asynchronous. Once it arrives, idling the main looper delivers the broadcast
        // that follows it.
        waitFor(() -> server.data.getAsJsonObject("locations").has("102"));
        shadowOf(Looper.getMainLooper()).idle();
        // posted is the server's own array, so later posts make it grow in place.
        JsonArray posted = server.data.getAsJsonObject("locations").getAsJsonArray("102");
        JsonObject stored = posted.get(0).getAsJsonObject();
        assertEquals(46.7710, stored.get("latitude").getAsDouble(), 1e-9);
        assertEquals(23.5950, stored.get("longitude").getAsDouble(), 1e-9);
        assertEquals(1.5, stored.get("speed").getAsDouble(), 1e-9);
        // The first post turns check-in on.
        assertEquals("enable_ck", actions.get(0));

        // About 11 m further: the distance to the target changes by less than 15 m, so nothing is posted.
        tracker.onLocationChanged(fix(46.7711, 23.5950));
        // Tens of kilometres away, far beyond the 15 m step, so this fix is posted as the second
        // entry.
        tracker.onLocationChanged(fix(46.9000, 23.9000));
        waitFor(() -> posted.size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(46.9000, posted.get(1).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
        // The third broadcast, after the far fix, turns check-in off.
        assertEquals("disable_ck", actions.get(2));
    }

    @Test
    public void aMockLocationIsRefused() throws Exception {
        GPSTracker tracker = trackerWithActivity();
        Location mock = fix(46.7710, 23.5950);
        // setMock marks the fix as coming from a mock provider, which the tracker must refuse.
        mock.setMock(true);
        tracker.onLocationChanged(mock);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives any background post time to land before checking that nothing reached the server.
        Thread.sleep(300);
        assertEquals("Please disable mock location.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.data.getAsJsonObject("locations").size() == 0);
    }
}
