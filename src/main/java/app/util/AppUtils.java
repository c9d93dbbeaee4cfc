/*
 * Static helpers used across the app: string preferences in the private USER file, formatting of
 * byte counts, dates and durations, text input filters, map distance, starting the GPS tracking
 * service, push topic subscription, and passing JSON to fragments. The helpers are independent of
 * one another, but related pairs share names: the preference methods both use the USER file, the
 * topic methods build the same topic format, and jsonArguments and jsonArgument both use the data
 * key. The public non-final static fields are mutable, process-wide state.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.maps.android.SphericalUtil;
import com.mellazo.tools.GPSTracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {
    public static String splashTag = "splash";
    private static String logTag = "Tools";
    public static int pendingCount = 0;
    public static int selectedTicketTab = 0;

    /**
     * Built once when the class loads, from the running OS release and API level; qrRequestParam
     * below holds the same string.
     */
    public static final String deviceInfo = "AndroidOS Version: " + Build.VERSION.RELEASE + ", API " +  Build.VERSION.SDK_INT + ", App Version: 851";
    public static final String emptyValue = null;
    /** The Device-Info header of the QuickAccess web sign-in route. */
    public static final String qrRequestParam = deviceInfo;

    public static String getPreference(String key, Context context){
        return context.getSharedPreferences("USER", Context.MODE_PRIVATE).getString(key, null);
    }
    public static void setPreference(String key, String value, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("USER", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is not checked
        // here.
        editor.commit();
    }
    /**
     * For example, with si false and 1536 bytes the unit is 1024, exp is floor(log 1536 / log
     * 1024) = 1, and the prefix is "K" plus "i", giving "1.5 KiB"; with si true, 1500 gives "1.5
     * kB". Values below one unit, negatives included, come back as a plain count such as "999 B".
     * Formatting uses the default locale, so the decimal separator can be a comma.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static void blockSurrogates(TextInputEditText text){
        text.setFilters(new InputFilter[]{
                new InputFilter() {
                    // Returning "" drops the whole inserted text when a surrogate half is found
                    // among the checked characters, which run from start to end-2, and returning
                    // null keeps the input as typed. setFilters replaces any filters already on
                    // the view.
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end-1; i++) {
                            if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                                return "";
                            }
                        }
                        return null;
                    }
                }
        });
    }
    public static void blockSurrogates(EditText text){
        text.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end-1; i++) {
                            if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                                return "";
                            }
                        }
                        return null;
                    }
                }
        });
    }
    /**
     * Gives the great-circle distance in meters, or null when either point is null, so callers
     * must check before unboxing.
     */
    public static Double distanceBetween(LatLng latlng1, LatLng latlng2){
        if(latlng1 == null || latlng2 == null) return null;

        return SphericalUtil.computeDistanceBetween(latlng1, latlng2);
    }
    /**
     * Both patterns use the default locale. Input that does not match oldDateFormat is logged and
     * yields an empty string, with no exception thrown. For example, converting "14:30" from
     * "HH:mm" to "h:mm a" gives "2:30 PM" in an English locale.
     */
    public static String reformatDate(String oldDateFormat, String newDateFormat, String oldDateString){
        SimpleDateFormat sdf = new SimpleDateFormat(oldDateFormat, Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat(newDateFormat, Locale.getDefault());
        String newDate = "";
        try {
            Date date = sdf.parse(oldDateString);
            newDate = sdf2.format(date);
        } catch (ParseException e) {
            Log.d(logTag, "ParseException - dateFormat");
        }
        return newDate;
    }
    /**
     * The result is end minus start, so it is negative when end comes first; convert truncates, so
     * 90,000 ms in MINUTES gives 1.
     */
    public static long timeBetween(Date start, Date end, TimeUnit timeUnit){
        long diff = end.getTime() - start.getTime();
        return timeUnit.convert(diff, TimeUnit.MILLISECONDS);
    }
    /**
     * Expects "HH:mm", with hours in the first two characters and minutes from index 3. "02:05"
     * gives "2h 5m", "00:45" gives "45m", "03:00" gives "3h " with a trailing space, and "00:00"
     * gives an empty string. Non-digit parts throw NumberFormatException, and strings too short
     * throw an index exception.
     */
    public static String formatHoursMinutes(String hoursAndMinutes){
        int hours = Integer.parseInt((String) hoursAndMinutes.subSequence(0, 2));
        int minutes = Integer.parseInt(hoursAndMinutes.substring(3));
        String time = hours > 0 ? hours + "h " : "";
        if(minutes > 0) time += minutes + "m";

        return time;
    }
    public static void startGpsTracking(Context context){

        // The service starts only when fine location permission is already granted; otherwise
        // nothing happens and nothing is reported.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(context, GPSTracker.class);
            context.startService(intent);
        }
    }
    /**
     * The topic joins the three parts with hyphens, so "a", "b", "c" gives "a-b-c", and
     * unsubscribeTopic needs the same parts to undo it. The call returns at once, and its outcome
     * only reaches the log.
     */
    public static void subscribeTopic(String projectDomain, String projectPrefix, String projectName){
        final String subscribedTopic = projectDomain + "-" + projectPrefix + "-" + projectName;
        FirebaseMessaging.getInstance().subscribeToTopic(subscribedTopic)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("onFailureSubscribeTopic", e.toString());
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.d("onSuccessSubscribeTopic", "Subscribed " + projectName + " " + projectPrefix);
            }
        });
    }
    /**
     * Negative input is treated as 1000 ms. Each larger unit is counted and subtracted before the
     * next, and leftover milliseconds are dropped. For example, 90,061,000 ms is 1 day, leaving
     * 3,661,000, which is 1 hour, leaving 61,000, which is 1 min and 1 sec, so the result is "1
     * day 1 hour 1 min 1 sec " with a trailing space. Zero or anything under a second gives an
     * empty string.
     */
    public static String formatMillisDuration(long durationInMillis){
        if(durationInMillis < 0) durationInMillis = 1000;
        TimeUnit tu = TimeUnit.MILLISECONDS;
        long days = tu.toDays(durationInMillis);
        durationInMillis -= TimeUnit.DAYS.toMillis(days);
        long hours = tu.toHours(durationInMillis);
        durationInMillis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = tu.toMinutes(durationInMillis);
        durationInMillis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = tu.toSeconds(durationInMillis);

        StringBuilder sb = new StringBuilder(64);
        if(days>0) sb.append(days).append(days == 1 ? " day " : " days ");
        if(hours>0) sb.append(hours).append(hours == 1 ? " hour " : " hours ");
        if(minutes>0) sb.append(minutes).append(minutes == 1 ? " min " : " mins ");
        if(seconds>0) sb.append(seconds).append(seconds == 1 ? " sec " : " secs ");
        return(sb.toString());
    }
    public static void unsubscribeTopic(String projectDomain, String projectPrefix, String projectName){
        final String subscribedTopic = projectDomain + "-" + projectPrefix + "-" + projectName;
        FirebaseMessaging.getInstance().unsubscribeFromTopic(subscribedTopic)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("onFailureUnsubscribeTopic", e.toString());
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.d("onSuccessUnsubscribeTopic", "Subscribed " + projectName + " " + projectPrefix);
            }
        });
    }

    /** A fragment's arguments holding the JSON, so that a fragment the system re-creates has it too. */
    public static Bundle jsonArguments(JSONObject data){
        Bundle args = new Bundle();
        // Stores the JSON as text under "data", the key that jsonArgument reads back.
        args.putString("data", data.toString());
        return args;
    }

    /** The JSON that jsonArguments put in the fragment's arguments. */
    public static JSONObject jsonArgument(Fragment fragment){
        try {
            // requireArguments throws IllegalStateException when the fragment has no arguments;
            // text that fails to parse prints a stack trace and yields null.
            return new JSONObject(fragment.requireArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
