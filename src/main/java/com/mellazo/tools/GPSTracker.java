/*
 * A started foreground service that tracks the device through the Google Play services fused
 * location API and posts its position to a backend. onStartCommand opens the local user database
 * and builds and connects the GoogleApiClient, and the connection callback then starts updates.
 * Each onLocationChanged checks a stored check-in deadline; handleLocation then measures the
 * distance to the stored target, broadcasts enable_ck or disable_ck, resets the request when speed
 * crosses 4 m/s, and posts an encrypted fix when that distance moves by 15 or more. Separately, a
 * Handler runnable started in onCreate rereads a stored weekly schedule every 15 minutes and
 * raises start or stop reminders. Position values live in static fields, so every instance shares
 * them.
 */
package com.mellazo.tools;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.mellazo.starteam.MainActivity;
import com.mellazo.starteam.R;

import app.tickets2.ApiService;

import crypto.CryptoUtils;

import app.db.UserDao;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.util.AppUtils;
import app.util.SessionStore;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSTracker extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{


    /**
     * Rebuilt from the stored "jwt" preference on each sendLocation call, with "1" as the token
     * when the preference is absent.
     */
    String authHeader;
    SharedPreferences preferences;
    /**
     * Holds "foot" or "car". handleLocation switches it when speed crosses 4 m/s.
     */
    private String travelMode="foot";
    /**
     * Assigned and opened in onStartCommand. onLocationChanged, handleLocation and sendLocation
     * all dereference it, so they rely on a start with location permission having happened first.
     */
    private UserDao dbHelper=null;

    /**
     * processSchedule sets this when no "userSchedule" preference exists. Once it is true,
     * periodicCheck stops posting itself again, and schedule reminders end for the life of this
     * instance.
     */
    private boolean scheduleMissing = false;

    long lastSentTime=0;
    public GPSTracker() {
    }
    public GPSTracker(Context context) {
        Log.i("HERE" , "here I am!");
    }


    /**
     * Runs the schedule check and then posts itself again after 900,000 ms (15 × 60 × 1000) on the
     * handler. onCreate starts it, and onDestroy removes it.
     */
    Runnable periodicCheck = new Runnable() {
        public void run() {
            if (!scheduleMissing) {
                processSchedule();
                handler.postDelayed(periodicCheck, 15 * 60 * 1000); // Next execution after 15 minutes
            }
        }
    };


    /**
     * Notifies only when AppUtils.timeBetween gives a positive value for the start and a negative
     * value for the end. The sign convention belongs to that helper. Notification id 1 is shared
     * with the stop and check-in notifications, so each one replaces whichever is showing.
     */
    private void showStartReminder(Date start_date_time,Date end_date_time,Date now) {
        Long startbetween = AppUtils.timeBetween(start_date_time, now, TimeUnit.MILLISECONDS);
        Long endbetween = AppUtils.timeBetween(end_date_time, now, TimeUnit.MILLISECONDS);
        if (startbetween>0&&endbetween<0){

            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for
            // MainActivity. FLAG_IMMUTABLE is required when targeting Android 12 and later.
            int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "Default")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setOnlyAlertOnce(true)
                            .setContentIntent(pendingIntent)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                            .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                            .setContentText("Please start today activity!");

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does nothing, so calling this on every
            // reminder is harmless. The channel must exist before notify on API 26 and later.
            notificationManager.createNotificationChannel(new NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.notify(1, mBuilder.build());
        }
    }
    /**
     * Only the end time matters here: the reminder fires when the end difference is positive, and
     * the difference is logged in every case.
     */
    private void showStopReminder(Date start_date_time,Date end_date_time,Date now) {
        Long endbetween = AppUtils.timeBetween(end_date_time, now, TimeUnit.MILLISECONDS);

        if (endbetween>0){
            Intent notificationIntent = new Intent(this, MainActivity.class);
            int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "Default")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setOnlyAlertOnce(true)
                            .setContentIntent(pendingIntent)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                            .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                            .setContentText("Please stop today activity!");

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.notify(1, mBuilder.build());
        }
        Log.d("LocationUpdateService", "checkSchedule :::" + endbetween);
    }

    /**
     * Finds today's rows in the stored schedule JSON and chooses a start or stop reminder. When
     * the preference is missing, it flags the schedule as missing instead.
     */
    private void processSchedule(){
        Integer weekday=0;
        Calendar calendar = Calendar.getInstance();
        // Gives 1 for Monday through 7 for Sunday, which is compared with each record's "day"
        // value.
        weekday = getWeekdayNumber(calendar);

        if (AppUtils.getPreference("userSchedule",getApplicationContext()) != null) {
            String schedule = AppUtils.getPreference("userSchedule",getApplicationContext());

            try {
                JSONObject response = new JSONObject(schedule);
                JSONArray array;

                if (response.has("work_hours")) {
                    array = response.getJSONArray("work_hours");
                    if (array.length() > 0) {
                        JSONObject record = null;
                        int day=0;
                        int disabled=0;
                        int night_program=0;
                        String start_hour;
                        String end_hour;
                        String start_hour_extended;
                        String end_hour_extended;
                        String current_date;
                        String current_datetime;
                        // Every record is scanned, and each row whose day matches can raise a
                        // reminder. A non-numeric "day", "disabled" or "night_program" string
                        // throws NumberFormatException, which the catch below does not cover.
                        for (int index=0;index<array.length();index++){
                            record = array.getJSONObject(index);
                            day=Integer.parseInt(record.getString("day"));
                            disabled=Integer.parseInt(record.getString("disabled"));
                            night_program=Integer.parseInt(record.getString("night_program"));
                            start_hour=record.getString("start_hour");
                            end_hour=record.getString("end_hour");
                            start_hour_extended=record.getString("start_hour_extended");
                            end_hour_extended=record.getString("end_hour_extended");
                            Date currentTime = Calendar.getInstance().getTime();
                            current_date=new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(currentTime.getTime());
                            current_datetime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(currentTime.getTime());

                            if(day==weekday){
                                if(disabled==0){
                                    // A non-zero night_program swaps in the extended start and end
                                    // hours for the window.
                                    if (night_program!=0){
                                       start_hour=start_hour_extended;
                                        end_hour=end_hour_extended;
                                    }

                                    // This method opens its own UserDao instead of using the
                                    // field, so the schedule check does not depend on
                                    // onStartCommand having run.
                                    UserDao dbHelper=new UserDao(getApplicationContext());
                                    dbHelper.open();
                                    if (dbHelper.count()>0){
                                        // The window is today's date joined with the hour strings,
                                        // so start_hour "08:00:00" becomes "<today> 08:00:00". An
                                        // end hour earlier than the start hour still lands on
                                        // today, not tomorrow.
                                        String start_date_time_str = current_date + " " + start_hour;
                                        String end_date_time_str = current_date + " " + end_hour;

                                        try {
                                            Date start_date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_date_time_str);
                                            Date end_date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_date_time_str);
                                            Date now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(current_datetime);

                                            // A non-zero activity id on the first user row selects
                                            // the stop reminder; zero selects the start reminder.
                                            // An hour string that fails to parse skips the record
                                            // silently.
                                            if (dbHelper.getFirst().getActivityId() != 0) {
                                                showStopReminder(start_date_time,end_date_time,now);
                                            }else{
                                                showStartReminder(start_date_time,end_date_time,now);
                                            }
                                    } catch (ParseException e) {
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            } catch (JSONException | SQLException e) {}
        }else {
            // This path never posts periodicCheck again, because the runnable checks this flag
            // before rescheduling.
            scheduleMissing=true;
        }
    }


    /**
     * Builds a JSON with user id, coordinates and speed and sends it encrypted as the text/plain
     * body.
     */
    private void sendLocation(double latitude, double longitude, float speed){
        JSONObject dataToSend = new JSONObject();
        // The JSON holds only the user id from the first database row and the given coordinates
        // and speed; a JSONException leaves the fields added before it.
        preferences = getApplicationContext().getSharedPreferences("sharedPrefDataAdmin", Context.MODE_PRIVATE);
        authHeader = "Bearer " + preferences.getString("jwt", "1");
        try {
            dataToSend.put("user_id",dbHelper.getFirst().getUserId());
            dataToSend.put("latitude", latitude);
            dataToSend.put("longitude", longitude);
            dataToSend.put("speed", speed);
        }catch (JSONException je) {
        }

        Log.d("LocationUpdateService", "dataToSend :: "+dataToSend);
        // A new Retrofit instance is built on every call. The main executor makes onResponse and
        // onFailure run on the main thread.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getApplicationContext().getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(getApplicationContext()))
                .build();

            String jsonString = dataToSend.toString();
        Log.d("LocationUpdateService", "paramsEncryption::"+jsonString);
        // The plain JSON is logged before encryption and then sent as a text/plain body holding
        // the CryptoUtils.encrypt output.
        RequestBody params = RequestBody.create(MediaType.parse("text/plain"), CryptoUtils.encrypt(jsonString,"ENCRYPTION_KEY_PLACEHOLDER","ENCRYPTION_IV_PLACEHOLDER"));
        // The call carries the Authorization value from SessionStore and AppUtils.deviceInfo, and
        // posts to a path relative to the api_url resource.
        retrofit.create(ApiService.class).postData(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo,"mobile/user/current_location", params).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("LocationUpdateService", "onFailure error");
            }
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only status 200 logs the body. Other status codes and transport failures are
                // only logged, with no retry, so that fix is lost.
                if (response.code() == 200) {
                    Log.d("LocationUpdateService", "response "+response.body().toString());
                } else {
                    Log.d("LocationUpdateService", "error");
                }
            }
        });
    }


    /** foreground service */
    private void showForegroundNotification() {
        // IMPORTANCE_NONE keeps the ongoing notification silent. NotificationChannel needs API 26,
        // which is why onStartCommand calls this only on O and later.
        NotificationChannel channel = new NotificationChannel("com.startech",
                "Notification",
                NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.startech");
        Notification notification = builder.setOngoing(true).setSmallIcon(R.drawable.ic_spaceship).setAutoCancel(true)
                .setContentTitle("MellaZo is running.").setPriority(NotificationCompat.PRIORITY_HIGH).setCategory("service").build();
        // Id 2 differs from the reminders' id 1, so reminders never replace this notification.
        // startForeground must follow startForegroundService promptly, or the system stops the
        // app.
        startForeground(2, notification);
    }


    /**
     * Handles the latest fix. Real fixes update the shared position, the distance broadcast, the
     * request settings and the post. Mock fixes are stored, posted only for one user id, and
     * trigger a toast.
     */
    private void handleLocation() {
        if (lastLocation != null) {
            boolean isMockLocation = lastLocation.isFromMockProvider();
            Log.d("LocationUpdateService", "Trimite continuu ::: Latitude:==" + lastLocation.getLatitude() + ", " + lastLocation.getLongitude() + " Distanta: " + distanceToTarget + "m Speed: " + speed + " Type::" + travelMode+ " getActivity_id::" + dbHelper.getFirst().getActivityId());

            if (!isMockLocation) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                speed = lastLocation.getSpeed();

                if(dbHelper.count()>0){

                    // Distance is recomputed only when both the current and the target coordinates
                    // are non-zero. Otherwise distanceToTarget keeps its previous value, and
                    // without a target the 15-unit test below never passes.
                    if(latitude!=0.0 && longitude!=0.0 && dbHelper.getFirst().getEstimateLat()!=0.0 && dbHelper.getFirst().getEstimateLong()!=0.0){
                        distanceToTarget = AppUtils.distanceBetween(new LatLng(latitude, longitude),
                                new LatLng(dbHelper.getFirst().getEstimateLat(), dbHelper.getFirst().getEstimateLong()));

                        // For example, 1,200 sends enable_ck and 1,600 sends disable_ck.
                        // LocalBroadcastManager delivers only to receivers registered in this
                        // process for action "action".
                        if(distanceToTarget<1500){
                            Intent intent = new Intent("action");
                            intent.putExtra("action", "enable_ck");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }else{
                            Intent intent = new Intent("action");
                            intent.putExtra("action", "disable_ck");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }

                    Log.d("LocationUpdateService", "Latitude:==" + lastLocation.getLatitude() + ", " + lastLocation.getLongitude() + " Distanta: " + distanceToTarget + "m Speed: " + speed + " Type::" + travelMode + " getActivity_id::" + dbHelper.getFirst().getActivityId());

                    // A zero activity id ends tracking: updates stop and the client disconnects
                    // until the next onStartCommand builds a new one.
                    if(dbHelper.getFirst().getActivityId()!=0){
                        // Location.getSpeed is in m/s, so above 4 (14.4 km/h) "foot" becomes
                        // "car". Both branches rebuild the same 30 s, 150 m, balanced-power
                        // request, so only travelMode changes. stopLocationUpdates clears
                        // locationUpdatesActive first, which lets startLocationUpdates pass its
                        // guard.
                        if (speed>4 && travelMode.equalsIgnoreCase("foot")){
                            travelMode = "car";
                            stopLocationUpdates();
                            // Create the location request to start receiving updates
                            locationRequest = new LocationRequest();
                            locationRequest.setInterval(30000);
                            locationRequest.setSmallestDisplacement(150);
                            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                            // Request location updates
                            if (apiClient.isConnected()) {
                                if (!locationUpdatesActive) {
                                    startLocationUpdates();
                                }
                            }

                        }else if(speed<=4 &&  travelMode.equalsIgnoreCase("car")){
                            travelMode = "foot";
                            stopLocationUpdates();
                            locationRequest = new LocationRequest();
                            locationRequest.setInterval(30000);
                            locationRequest.setSmallestDisplacement(150);
                            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                            // Request location updates
                            if (apiClient.isConnected()) {
                                if (!locationUpdatesActive) {
                                    startLocationUpdates();
                                }
                            }
                           }

                    Log.d("LocationUpdateService", "Latitude:==" + lastLocation.getLatitude() + ", " + lastLocation.getLongitude() + " Distanta: " + distanceToTarget + "m OldDistance: " + previousDistance + "m Speed: " + speed + " Type::" + travelMode + " getActivity_id::" + dbHelper.getFirst().getActivityId());
                    Log.d("LocationUpdateService", "Latitude:== difference" + (previousDistance - distanceToTarget));

                    // send only when the distance changed by at least 15 m
                    if (previousDistance != distanceToTarget && ((previousDistance - distanceToTarget) >= 15 || (previousDistance - distanceToTarget) <= -15)) {

                        previousDistance = distanceToTarget;
                        //send Rest
                        sendLocation(latitude, longitude, speed);
                    }
                        }else{
                        stopLocationUpdates();
                        apiClient.disconnect();

                    }

                }


            } else {
                // Mock fixes still overwrite the shared position and speed, and a toast appears on
                // every mock fix.
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                speed = lastLocation.getSpeed();

                Log.d("LocationUpdateService", "dataToSend :: usersDB "+dbHelper.getFirst().getUserId());
                // Only the user whose stored id is 8839 has mock fixes posted.
                if (dbHelper.getFirst().getUserId() == 8839) {
                    Log.d("LocationUpdateService", "dataToSend :: intra pe sendLocation");
                    sendLocation(latitude,longitude,speed);
                }

                Toast.makeText(this, "Please disable mock location.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static final String TAG = "LocationUpdateService";

    // Location stuffs

    public static double latitude = 0.0;
    public static double previousLatitude = 0.0;
    public  static double longitude = 0.0;
    public static float speed = 0.0f;
    /**
     * Compared with the 1,500 broadcast threshold and the 15-unit posting band. Its value persists
     * between fixes and across service instances.
     */
    public static double distanceToTarget = 0.0;
    /**
     * The distance at the last post, starting at 0.0 and updated only when a post is made.
     */
    public static double previousDistance = 0.0;

    protected GoogleApiClient apiClient;
    /**
     * Set true by startLocationUpdates and reset to false at each start.
     */
    public static boolean updatesStarted = false;
    protected LocationRequest locationRequest;
    /**
     * A boxed Boolean that stays null until onStartCommand assigns false. The start and stop
     * guards unbox it, so they need onStartCommand to have run.
     */
    public static Boolean locationUpdatesActive;

    protected String lastUpdateTime;

    /**
     * timer, timerTask and timerTickCount form a one-second heartbeat that only logs, running on
     * the Timer's own background thread.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Created while the service is constructed on the main thread, so periodicCheck runs on the
     * main looper.
     */
    private Handler handler = new Handler();

    protected Location lastLocation = null;
    public int timerTickCount  = 0;


    /**
     * Registers this service for connection callbacks and then connects at once. Updates begin in
     * onConnected, not here.
     */
    protected synchronized void buildApiClient() {
        Log.i(TAG, "Building GoogleApiClient===");
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        connectApiClient();
    }

    /**
     * connect() returns before the connection is made, so the request built here is in place
     * before onConnected can use it. These are the initial low-power settings: 30 s interval and
     * 150 m minimum displacement.
     */
    protected void connectApiClient() {
        apiClient.connect();
        locationRequest = new LocationRequest();

        locationRequest.setInterval(30000);
        locationRequest.setSmallestDisplacement(150);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

    }

    public void createTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Increments the counter on the Timer thread and only logs it.
                Log.i("in timer", "in timer ++++  " + (timerTickCount++));
            }
        };

    }

    /**
     * The flag is set before the checks, so repeated calls are no-ops until stopLocationUpdates
     * clears it. The request is sent only when the client is connected and either fine or coarse
     * location permission is held.
     */
    protected void startLocationUpdates() {
        if (!locationUpdatesActive) {
            locationUpdatesActive = true;
            if (apiClient.isConnected()) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
            Log.i(TAG, " startLocationUpdates===");
            updatesStarted = true;
        }
    }

    public void startTimer() {
        timer = new Timer();
        createTimerTask();
        // The first tick comes after 1 s, then one tick every 1 s.
        timer.schedule(timerTask, 1000, 1000);
    }


    /**
     * Removes updates only while the flag says they are active, which keeps the call paired with
     * startLocationUpdates.
     */
    protected void stopLocationUpdates() {
        if (locationUpdatesActive) {
            locationUpdatesActive = false;
            Log.d(TAG, "stopLocationUpdates();==");
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    /**
     * Cancelling and nulling the timer lets onStartCommand call stopTimer then startTimer without
     * leaving a second Timer running.
     */
    public void stopTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Entry point for updates after buildApiClient's asynchronous connect completes.
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended==");
        // Asks the same client to reconnect; onConnected then starts updates again if the flag
        // allows.
        apiClient.connect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service onCreate...");
        // Runs the first schedule check synchronously on the main thread, and the runnable then
        // posts its own repeats.
        periodicCheck.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("EXIT", "ondestroy!");
        // Announces destruction with a custom broadcast action before timers, schedule checks and
        // location updates are torn down.
        sendBroadcast(new Intent("com.mellazo.ActivityRecognition.NeverStop"));
        stopSelf();

        stopTimer();
        // Without this the 15-minute schedule runnable would stay posted on the handler after the
        // service is destroyed.
        handler.removeCallbacks(periodicCheck);
        if (apiClient != null) {
            stopLocationUpdates();
            apiClient.disconnect();
        }

    }

    @Override
    public void onLocationChanged(Location location) {

        // Stores the fix for handleLocation and records the wall-clock time of the update.
        lastLocation = location;
        lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        Log.d(TAG, "schimba locatia " + lastLocation.getLatitude() + "  " + lastLocation.getLongitude() + "  " + lastLocation.getSpeed());

        // Both the check-in test and handleLocation run only when the database holds at least one
        // user row.
        if(dbHelper.count()>0){

            // check in date
            if(dbHelper.getFirst().getEstimateTime() != null && !dbHelper.getFirst().getEstimateTime().equalsIgnoreCase("null") && !dbHelper.getFirst().getEstimateTime().equalsIgnoreCase("")){

                // Formatting and then reparsing drops milliseconds, so the estimate time, read
                // with the same pattern, is compared at one-second precision. A negative
                // difference raises the "forgot to checkin" notification under id 1.
                String current_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                try {
                    Long time = AppUtils.timeBetween(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(current_time),
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dbHelper.getFirst().getEstimateTime()), TimeUnit.MILLISECONDS);

                    if(time<0){
                        Intent notificationIntent = new Intent(this, MainActivity.class);
                        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(this, "Default")
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setPriority(NotificationCompat.PRIORITY_MAX)
                                        .setOnlyAlertOnce(true)
                                        .setContentIntent(pendingIntent)
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                        .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                                        .setContentText("You forgot to checkin!");
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(new NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_DEFAULT));
                        notificationManager.notify(1, mBuilder.build());
                    }
                    Log.d("LocationUpdateService", "time ::: " + time);
                } catch (ParseException e) {}
            }

            // Runs for every fix while a user row exists, whether or not an estimate time is set.
            handleLocation();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start reapplies the foreground notification and, with fine location permission,
        // rebuilds the timer, database helper and API client from scratch.
        super.onStartCommand(intent, flags, startId);
        // start foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        }

        // Without fine location permission none of this runs, so dbHelper and apiClient stay unset
        // and no updates begin.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                stopTimer();
                startTimer();
                Log.d(TAG, "Service init...");

                // A new helper is opened on every start, and a SQLException is swallowed, leaving
                // the helper unopened.
                dbHelper =  new UserDao(getApplicationContext());
                try {
                    dbHelper.open();
                } catch (SQLException e) {
                }

                // Clearing the flags before building the client lets onConnected's
                // startLocationUpdates pass its guard.
                updatesStarted = false;
                locationUpdatesActive = false;
                lastUpdateTime = "";
                // Kick off the request to build GoogleApiClient, in place of the one an earlier start
                // built.
                if (apiClient != null) {
                    // Disconnecting the client from an earlier start keeps only one client
                    // delivering updates.
                    apiClient.disconnect();
                }
                buildApiClient();
                // locationUpdatesActive was just set false, so this block never starts updates;
                // onConnected does that once connect completes.
                if (apiClient.isConnected()) {
                    if (locationUpdatesActive) {
                        startLocationUpdates();
                    }
                }


        }

        // START_STICKY makes the system recreate the service after it is killed and call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * Maps Calendar's Sunday=1 through Saturday=7 numbering to Monday=1 through Sunday=7, so
     * SUNDAY (1) gives 7 and MONDAY (2) gives 1. The trailing null is reached only for a
     * DAY_OF_WEEK outside those seven constants.
     */
    public Integer getWeekdayNumber(Calendar calendar) {

        if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY) {
            return 1;
        }else if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY) {
            return 2;
        }else if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY) {
            return 3;
        }else if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY) {
            return 4;
        }else if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY) {
            return 5;
        }else if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY) {
            return 6;
        }else if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY) {
            return 7;
        }
        return null;
    }

}
