/*
 * Shows an event's agenda one day at a time. It loads the event's days from the server, then loads
 * and lists the items of the selected day, and lets the user step between days with arrows or a
 * horizontal swipe. Every server call goes through Retrofit with the session authorization header
 * and device info; each response body is decrypted, parsed as JSON and branched on its "status"
 * field. The days list and currentDayIndex are shared state: init reads the start index from the
 * intent, loadDays fills days and calls showDay, and showDay calls loadEvents, which rebuilds
 * items and the adapter. Taps on an item's icons lead to the info, check-in, feedback, notes or
 * question flows, and the posting flows send an AES-encrypted JSON payload.
 */
package com.mellazo.jalvedor.agenda;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.mellazo.jalvedor.confirm.QRJalvedorCheckinActivity;
import com.mellazo.starteam.R;

import api.ApiClient;
import api.ApiService;

import app.util.AppUtils;
import app.util.LoadingDialog;
import app.util.SessionStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import model.AgendaDay;
import model.AgendaItem;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyScheduleAgendaActivity extends AppCompatActivity implements Serializable {

    /**
     * Event days in the order the server returned them; filled by loadDays and indexed by
     * currentDayIndex, so the entry at index i is labelled "Day i+1".
     */
    private ArrayList<AgendaDay> days;
    /**
     * Items of the day on screen. loadEvents replaces this list, and handleItemClick looks items
     * up in it by adapter position, so it must hold the same items, in the same order, as the
     * adapter shows.
     */
    private ArrayList<AgendaItem> items;
    TextView dateText, dayText, eventCountText;
    ImageView leftArrow, rightArrow;
    LinearLayout placeholderLayout;
    private LoadingDialog progressDialog;
    ApiService apiService;
    Intent intent;
    private DailyScheduleAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Index into days of the day on screen. It starts from the intent extra, and the arrows and
     * swipes change it only within 0 to days.size() - 1.
     */
    int currentDayIndex;
    /**
     * Event whose days are requested; read from the same intent as the start index.
     */
    String eventId;
    /**
     * Built in init with a listener whose callbacks all return false.
     */
    private GestureDetector gestureDetector;
    /**
     * Minimum horizontal distance, in pixels, between the touch-down and touch-up points for
     * onTouchEvent to change the day.
     */
    private static int swipeThreshold = 150;
    private float upX;
    private float upY;
    /**
     * Handed to every adapter that loadEvents creates. init sets it after enqueuing loadDays, but
     * that request's response is handled later, so the listener is already set when the first
     * adapter is built.
     */
    private DailyScheduleAdapter.OnItemClickListener itemClickListener;
    /**
     * Registered in onCreate; starts the QR check-in screen and reloads the current day when that
     * screen returns RESULT_OK.
     */
    ActivityResultLauncher<Intent> checkInLauncher;
    /**
     * Touch-down point saved by onTouchEvent and compared with the touch-up point to detect a
     * swipe.
     */
    private float downX;
    private float downY;

    /**
     * The left arrow steps one day back; showPreviousDay keeps the index from going below 0.
     */
    public void setupLeftArrow() {
        leftArrow.setOnClickListener(this::showPreviousDay);
    }

    /**
     * The right arrow steps one day forward; showNextDay keeps the index within the days list.
     */
    public void setupRightArrow() {
        rightArrow.setOnClickListener(this::showNextDay);
    }

    /**
     * Updates the header for the day at index and starts fetching that day's items. An index of
     * -1, the fallback used when the start index is read from the intent, leaves the screen as it
     * is. Example: with 5 days, index 2 shows "Day 3" and both arrows.
     */
    private void showDay(int index) {
        if (index != -1) {
            updateArrowVisibility(index);
            String date = days.get(index).getEventDay();
            String formattedDate = formatDate(date);
            dayText.setText("Day " + (index + 1));
            dateText.setText(formattedDate);
            // Shows the size of items before loadEvents replaces the list; loadEvents sets this
            // count again when its response arrives.
            eventCountText.setText(items.size() + " items");
            // Items are requested by the day's id. The raw yyyy-MM-dd date is passed along so that
            // loadEvents can compare it with today's date.
            loadEvents(days.get(index).getId(), date);
        }
    }

    /**
     * Pre-decrement, so showDay receives the new index. At index 0 the click does nothing.
     */
    private void showPreviousDay(View view) {
        if (currentDayIndex > 0) {
            showDay(--currentDayIndex);
        }
    }

    /**
     * With 3 days the last valid index is 2, so clicks there do nothing. With an empty days list
     * the bound is -1 and the check always fails.
     */
    private void showNextDay(View view) {
        if (currentDayIndex < days.size() - 1) {
            showDay(++currentDayIndex);
        }
    }

    /**
     * Hides the arrow at each end: with 4 days, index 0 hides the left arrow and index 3 hides the
     * right one, and with a single day both are hidden. INVISIBLE keeps the arrows' space in the
     * layout, so the header does not shift.
     */
    public void updateArrowVisibility(int index) {
        if (index == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }

        if (index == days.size() - 1) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts a yyyy-MM-dd server date into the "dd MMM yyyy" display form. When the input does
     * not parse, the stack trace is printed and null is returned.
     */
    public String formatDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // SimpleDateFormat without a locale uses the device's default locale, so the month
        // abbreviation follows the device language.
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy");
        String formattedDate = null;

        try {
            Date javaDate = dateFormat.parse(date);
            formattedDate = displayFormat.format(javaDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Installs the toolbar as the action bar with the title "Agenda" and turns on the up arrow,
     * which onSupportNavigateUp handles by finishing the activity.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_dailySchedule_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Agenda");
        toolbar.setBackgroundColor(Color.parseColor("#125a7d"));
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
    }

    private void initItemClickListener() {
        // Every adapter receives this same listener, so all row taps go through handleItemClick.
        itemClickListener = (view, position) -> handleItemClick(view, position);
    }

    /**
     * Maps a tap on one of a row's icons to its action. position indexes items, and any view id
     * not listed here is ignored.
     */
    private void handleItemClick(View view, int position) {
        AgendaItem item = items.get(position);
        String itemId = item.getId();
        switch (view.getId()) {
            case R.id.iv_jalvedor_dailyScheduleAgendaInfo:
                showCheckInInfo(itemId);
                break;

            case R.id.iv_jalvedor_dailyScheduleAgendaCheckIn:
                checkIn(item);
                break;

            case R.id.iv_jalvedor_dailyScheduleAgendaFeedback:
                loadFeedback(itemId);
                break;

            case R.id.iv_jalvedor_dailyScheduleAgendaNotes:
                loadNotes(itemId);
                break;

            case R.id.iv_jalvedor_dailyScheduleAgendaQuestion:
                showQuestionDialog(itemId);
                break;
        }
    }

    private void checkIn(AgendaItem item) {
        // Acts only while userCheckedIn is "0", the value loadEvents sets when the server's
        // user_checked_in is null. Any check-in type other than the two handled below does
        // nothing.
        if (item.getUserCheckedIn().equals("0")) {
            // "1" is a manual check-in, "2" a check-in by QR code
            if (item.getCheckInType().equals("1")) {
                markCheckedIn(item.getId());
            } else if (item.getCheckInType().equals("2")) {
                // Camera permission is only checked here, not requested. If it has not been
                // granted, the user sees a toast and the scanner is not opened.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Intent qrCodeCheckinIntent = new Intent(getApplicationContext(), QRJalvedorCheckinActivity.class);
                    qrCodeCheckinIntent.putExtra("checkInAgendaItem", "checkInAgendaItem");
                    // Launching through checkInLauncher means that a RESULT_OK return reloads the
                    // current day, so the row shows the new check-in state.
                    checkInLauncher.launch(qrCodeCheckinIntent);
                } else {
                    Toast.makeText(getApplicationContext(), "You need to enable camera permission.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Fetches the event's days, appends them to days, then shows the day at currentDayIndex. init
     * calls it once; calling it again would add a second copy of the days to the list.
     */
    private void loadDays(String eventId) {
        progressDialog.toggleLoading("Loading days ...", true);
        apiService.getEventDays(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, eventId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.toggleLoading(null, false);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        // Reads the body as UTF-8 text, decrypts it with the AES key and IV and
                        // parses the plaintext as JSON. A failure in any of these steps lands in
                        // the catch below.
                        String result = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), StandardCharsets.UTF_8.name()),
                                "YOUR_AES_KEY",
                                "YOUR_AES_IV");
                        JSONObject apiResponse = new JSONObject(result);
                        String statusResponse = apiResponse.getString("status");

                        if (statusResponse.equals("SUCCESS")) {
                            JSONArray eventDays = apiResponse.getJSONArray("eventDays");

                            // An empty eventDays array leaves days empty and skips showDay, so the
                            // header stays blank.
                            if (eventDays.length() > 0) {
                                for (int i = 0; i < eventDays.length(); i++) {
                                    JSONObject jsonObject = eventDays.getJSONObject(i);
                                    String id = jsonObject.get("id").toString();
                                    String dayEventId = jsonObject.get("event_id").toString();
                                    String eventDay = jsonObject.get("event_day").toString();
                                    String dayColor = jsonObject.get("event_day_color").toString();

                                    // The day number is the entry's 1-based position in the
                                    // response, so the first entry gets "1".
                                    AgendaDay agendaDay = new AgendaDay(id, dayEventId, String.valueOf(i + 1), eventDay, dayColor);
                                    days.add(agendaDay);
                                }

                                progressDialog.toggleLoading(null, false);
                                // currentDayIndex came from the intent, so it has to be a valid
                                // index into the list just returned.
                                showDay(currentDayIndex);
                            }

                            Log.d("agendaDayScheduleList", days.toString());
                        } else if (statusResponse.equals("ERROR")) {
                            String errorMessage = apiResponse.getString("message");
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exception) {
                        progressDialog.toggleLoading(null, false);
                        exception.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                // Hides the loading dialog on every response path, whatever the branches above
                // did.
                progressDialog.toggleLoading(null, false);
            }
        });
    }

    /**
     * Fetches one day's items and rebuilds items and a new adapter. It switches between the list
     * and the placeholder, and it derives each item's in-progress and ended flags from the device
     * clock and eventDate.
     */
    private void loadEvents(String eventDayId, String eventDate) {
        progressDialog.toggleLoading("Loading events ...", true);
        apiService.getDayItems(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, eventDayId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.toggleLoading(null, false);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    // Emptied before parsing, so the count set at the end reads 0 when decryption
                    // or parsing fails before the new list is built, or when the server reports
                    // ERROR.
                    items.clear();
                    try {
                        String result = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), StandardCharsets.UTF_8.name()),
                                "YOUR_AES_KEY",
                                "YOUR_AES_IV");
                        JSONObject apiResponse = new JSONObject(result);
                        String statusResponse = apiResponse.getString("status");

                        if (statusResponse.equals("SUCCESS")) {
                            JSONArray eventItems = apiResponse.getJSONArray("eventDayItems");

                            // An empty eventDayItems array shows the placeholder and hides the
                            // list.
                            if (eventItems.length() > 0) {
                                placeholderLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                // Fresh list object, which the new adapter created below receives.
                                items = new ArrayList<>();

                                for (int i = 0; i < eventItems.length(); i++) {
                                    JSONObject jsonObject = eventItems.getJSONObject(i);
                                    String id = jsonObject.get("id").toString();
                                    String dayId = jsonObject.get("event_day_id").toString();
                                    String eventItemDescription = jsonObject.get("event_item_description").toString();
                                    String eventItemColor = jsonObject.get("event_item_color").toString();
                                    String eventItemStart = jsonObject.get("event_item_start").toString();
                                    String eventItemEnd = jsonObject.get("event_item_end").toString();
                                    String additionalInfo = jsonObject.get("additional_info").toString();
                                    String checkInType = jsonObject.getString("check_in_type");
                                    String hasFeedback = jsonObject.getString("has_feedback");
                                    // Only presence matters: JSONObject.isNull is true for a
                                    // missing key or a JSON null, which gives "0", and any other
                                    // value gives "1".
                                    String userCheckedIn = jsonObject.isNull("user_checked_in") ? "0" : "1";

                                    // Drops the seconds from each HH:mm:ss time and joins start
                                    // and end with a space: "09:30:00" and "11:00:00" give "09:30
                                    // 11:00". A time with no colon makes lastIndexOf return -1,
                                    // and substring throws into the catch.
                                    String time = eventItemStart.substring(0, eventItemStart.lastIndexOf(":"))
                                            + " " + eventItemEnd.substring(0, eventItemEnd.lastIndexOf(":"));

                                    // Both formats use the device's default time zone, so "today"
                                    // and "now" follow the device's clock settings.
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                                    Date currentDate = new Date();
                                    String currentDateString = dateFormat.format(currentDate);
                                    String currentTimeString = timeFormat.format(currentDate);

                                    // An item is in progress or ended only when its day is today,
                                    // and always ended when its day is already past
                                    Date agendaDate = dateFormat.parse(eventDate);
                                    String inProgress = "0";
                                    String isEnded = "0";
                                    if (currentDateString.equals(eventDate)) {
                                        // Times parsed with only HH:mm:ss all fall on the same
                                        // base day, so they compare purely as times of day. The
                                        // comparisons are strict: with start 10:00:00 and end
                                        // 11:00:00, now 10:30:00 gives inProgress "1", exactly
                                        // 10:00:00 gives neither flag, and 11:00:01 gives isEnded
                                        // "1".
                                        Date timeStart = new SimpleDateFormat("HH:mm:ss").parse(eventItemStart);
                                        Date timeEnd = new SimpleDateFormat("HH:mm:ss").parse(eventItemEnd);
                                        Date currentTime = new SimpleDateFormat("HH:mm:ss").parse(currentTimeString);

                                        if (currentTime.after(timeStart) && currentTime.before(timeEnd)) {
                                            inProgress = "1";
                                        }

                                        if (currentTime.after(timeEnd)) {
                                            isEnded = "1";
                                        }
                                    }
                                    // The current moment is after the day's midnight and the
                                    // formatted dates differ only when the day is before today, so
                                    // every item of a past day is ended. Today and future days are
                                    // not changed by this check.
                                    if (currentDate.after(agendaDate) && !dateFormat.format(currentDate).equals(dateFormat.format(agendaDate))) {
                                        isEnded = "1";
                                    }

                                    AgendaItem agendaItem = new AgendaItem(id, dayId, eventItemDescription, additionalInfo, eventItemColor, time, inProgress, isEnded, checkInType, userCheckedIn, hasFeedback);
                                    items.add(agendaItem);
                                }

                                // A new adapter is created on every load and handed the shared
                                // click listener; notifyDataSetChanged then redraws the list.
                                adapter = new DailyScheduleAdapter(items, itemClickListener, getApplicationContext());
                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            } else {
                                placeholderLayout.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        } else if (statusResponse.equals("ERROR")) {
                            String errorMessage = apiResponse.getString("message");
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }

                // Runs after every response, so the count matches the list as this load left it,
                // including 0 after the clear above.
                eventCountText.setText(items.size() + " items");
                progressDialog.toggleLoading(null, false);
            }
        });
    }

    /**
     * Fetches an item's check-in details and opens the info dialog with them. A non-200 response
     * shows nothing, and a network failure shows the throwable's text in a toast.
     */
    public void showCheckInInfo(String itemId) {
        apiService.getItemCheckinDetails(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, itemId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_LONG).show();

            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        String result = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), StandardCharsets.UTF_8.name()),
                                "YOUR_AES_KEY",
                                "YOUR_AES_IV");
                        JSONObject apiResponse = new JSONObject(result);
                        String statusResponse = apiResponse.getString("status");

                        if (statusResponse.equals("SUCCESS")) {
                            JSONObject data = apiResponse.getJSONObject("data");
                            // getString turns a JSON null into the text "null", which
                            // showInfoDialog treats as absent.
                            String generalCheckInDetails = data.getString("general_check_in_details");
                            String userCheckInDetails = data.getString("user_check_in_details");
                            showInfoDialog(generalCheckInDetails, userCheckInDetails);
                        } else if (statusResponse.equals("ERROR")) {
                            String errorMessage = apiResponse.getString("message");
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fetches the user's feedback for an item. A null "feedback" opens an empty form that can be
     * sent, and an existing feedback opens the same dialog read-only.
     */
    public void loadFeedback(String itemId) {
        apiService.getItemFeedback(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, itemId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        String result = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), StandardCharsets.UTF_8.name()),
                                "YOUR_AES_KEY",
                                "YOUR_AES_IV");
                        JSONObject apiResponse = new JSONObject(result);
                        String statusResponse = apiResponse.getString("status");

                        if (statusResponse.equals("SUCCESS")) {
                            if (apiResponse.isNull("feedback")) {
                                // Rating 0 and empty comments fill the blank form, and false keeps
                                // the send button active.
                                showFeedbackDialog(itemId, 0, "", "", false);
                            } else {
                                JSONObject feedback = apiResponse.getJSONObject("feedback");
                                int rating = feedback.getInt("rating");
                                String feedbackComment = feedback.getString("feedback_comment");
                                String improvementComment = feedback.getString("improvement_comment");
                                showFeedbackDialog(itemId, rating, feedbackComment, improvementComment, true);
                            }
                        } else if (statusResponse.equals("ERROR")) {
                            String errorMessage = apiResponse.getString("message");
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Asks the server for a manual check-in. On SUCCESS it calls showDay to refetch the day's
     * items, so the row picks up the new check-in state.
     */
    public void markCheckedIn(String itemId) {
        apiService.getItemManualCheckin(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, itemId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        String result = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), StandardCharsets.UTF_8.name()),
                                "YOUR_AES_KEY",
                                "YOUR_AES_IV");
                        JSONObject apiResponse = new JSONObject(result);
                        String statusResponse = apiResponse.getString("status");

                        if (statusResponse.equals("SUCCESS")) {
                            showDay(currentDayIndex);
                        } else if (statusResponse.equals("ERROR")) {
                            String errorMessage = apiResponse.getString("message");
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fetches the item's saved note and opens the notes dialog with it. A JSON null note arrives
     * here as the text "null".
     */
    public void loadNotes(String itemId) {
        apiService.getItemNotes(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, itemId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        String result = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), StandardCharsets.UTF_8.name()),
                                "YOUR_AES_KEY",
                                "YOUR_AES_IV");
                        JSONObject apiResponse = new JSONObject(result);
                        String statusResponse = apiResponse.getString("status");

                        if (statusResponse.equals("SUCCESS")) {
                            String itemNotes = apiResponse.getString("notes");
                            showNotesDialog(itemId, itemNotes);
                        } else if (statusResponse.equals("ERROR")) {
                            String errorMessage = apiResponse.getString("message");
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Wraps the note as {"notes": ...}, AES-encrypts the JSON text and posts it as a text/plain
     * body. If put throws, the stack trace is printed and the payload is sent as it stands.
     */
    public void saveNote(String itemNote, String itemId) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("notes", itemNote);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody request = RequestBody.create(MediaType.parse("text/plain"),
                AesEncryptor.encrypt(payload.toString(), "YOUR_AES_KEY", "YOUR_AES_IV"));

        apiService.postItemNote(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, itemId, request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        String result = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), StandardCharsets.UTF_8.name()),
                                "YOUR_AES_KEY",
                                "YOUR_AES_IV");
                        JSONObject apiResponse = new JSONObject(result);
                        String statusResponse = apiResponse.getString("status");

                        if (statusResponse.equals("SUCCESS")) {
                            Toast.makeText(getApplicationContext(), "Your note was added successfully", Toast.LENGTH_LONG).show();
                        } else if (statusResponse.equals("ERROR")) {
                            String errorMessage = apiResponse.getString("message");
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Wraps the question as {"question": ...}, encrypts it the same way as saveNote and posts it
     * for the item; the outcome is reported in a toast.
     */
    public void sendQuestion(String questionText, String itemId) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("question", questionText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody request = RequestBody.create(MediaType.parse("text/plain"),
                AesEncryptor.encrypt(payload.toString(), "YOUR_AES_KEY", "YOUR_AES_IV"));

        apiService.postItemQuestion(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, itemId, request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        String result = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), StandardCharsets.UTF_8.name()),
                                "YOUR_AES_KEY",
                                "YOUR_AES_IV");
                        JSONObject apiResponse = new JSONObject(result);
                        String statusResponse = apiResponse.getString("status");

                        if (statusResponse.equals("SUCCESS")) {
                            Toast.makeText(getApplicationContext(), "Your question was sent successfully", Toast.LENGTH_LONG).show();
                        } else if (statusResponse.equals("ERROR")) {
                            String errorMessage = apiResponse.getString("message");
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends the rating and both comments as one encrypted JSON object. The rating arrives as a
     * whole number because submitFeedback truncates the bar's value.
     */
    public void sendFeedback(String itemId, int rating, String commentDescribe, String commentImprove) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("rating", rating);
            payload.put("feedback_comment", commentDescribe);
            payload.put("improvement_comment", commentImprove);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody request = RequestBody.create(MediaType.parse("text/plain"),
                AesEncryptor.encrypt(payload.toString(), "YOUR_AES_KEY", "YOUR_AES_IV"));

        apiService.postItemFeedback(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, itemId, request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any non-200 result shows the generic error and returns early, so the body is
                // decrypted only on success.
                if (!response.isSuccessful() || response.code() != 200) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    String result = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), StandardCharsets.UTF_8.name()),
                            "YOUR_AES_KEY",
                            "YOUR_AES_IV");
                    JSONObject apiResponse = new JSONObject(result);
                    String statusResponse = apiResponse.getString("status");

                    if (statusResponse.equals("SUCCESS")) {
                        Toast.makeText(getApplicationContext(), "Your feedback was sent successfully!", Toast.LENGTH_LONG).show();
                    } else if (statusResponse.equals("ERROR")) {
                        String errorMessage = apiResponse.getString("message");
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens a dialog where the user writes a question for the item. Send posts it through
     * sendQuestion and closes the dialog only when the text passes the length check.
     */
    public void showQuestionDialog(String itemId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View rootView = getLayoutInflater().inflate(R.layout.alert_dialog_agenda_item_question, null);
        dialogBuilder.setView(rootView);
        AlertDialog alertDialog = dialogBuilder.create();

        Button send = rootView.findViewById(R.id.btn_agendaDayItem_send);
        EditText question = rootView.findViewById(R.id.et_agendaDayItem_question);

        AppUtils.blockSurrogates(question);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length must be greater than 1, so a single character is rejected with the
                // same error as empty input.
                if (question.getText().toString().length() > 1) {
                    sendQuestion(question.getText().toString(), itemId);
                    alertDialog.dismiss();
                } else {
                    question.setError("Question cannot be empty.");
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the general and user check-in texts, each section only when its text is neither empty
     * nor the literal "null".
     */
    public void showInfoDialog(String infoGeneral, String infoUser) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View rootView = getLayoutInflater().inflate(R.layout.alert_dialog_agenda_item_infos, null);
        dialogBuilder.setView(rootView);
        Dialog alertDialog = dialogBuilder.create();

        TextView infoUserTitle = rootView.findViewById(R.id.tv_agendaDayItemInfos_userInfosTitle);
        TextView infoGeneralTitle = rootView.findViewById(R.id.tv_agendaDayItemInfos_generalInfosTitle);
        TextView infoUserDescription = rootView.findViewById(R.id.tv_agendaDayItemInfos_userInfosDetails);
        TextView infoGeneralDescription = rootView.findViewById(R.id.tv_agendaDayItemInfos_generalInfosDetails);

        if (infoUser.length() > 0) {
            infoUserTitle.setVisibility(View.VISIBLE);
            infoUserDescription.setVisibility(View.VISIBLE);
            infoUserDescription.setText(infoUser);
        } else {
            infoUserTitle.setVisibility(View.GONE);
            infoUserDescription.setVisibility(View.GONE);
        }

        if (infoGeneral.length() > 0) {
            infoGeneralDescription.setVisibility(View.VISIBLE);
            infoGeneralDescription.setVisibility(View.VISIBLE);
            infoGeneralDescription.setText(infoGeneral);
        } else {
            infoGeneralTitle.setVisibility(View.GONE);
            infoGeneralDescription.setVisibility(View.GONE);
        }

        // The literal "null" is what getString yields for a JSON null. These checks hide a section
        // that the length tests above would otherwise show.
        if (infoUser.equals("null")) {
            infoUserTitle.setVisibility(View.GONE);
            infoUserDescription.setVisibility(View.GONE);
        }

        if (infoGeneral.equals("null")) {
            infoGeneralTitle.setVisibility(View.GONE);
            infoGeneralDescription.setVisibility(View.GONE);
        }

        alertDialog.show();
    }

    /**
     * With submitted true, the dialog shows stored feedback with every input and the send button
     * disabled. Otherwise, send runs the checks in submitFeedback before anything is posted.
     */
    public void showFeedbackDialog(String itemId, int rating, String commentDescribe, String commentImprove, boolean submitted) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View rootView = getLayoutInflater().inflate(R.layout.alert_dialog_agenda_item_feedback, null);
        dialogBuilder.setView(rootView);
        AlertDialog alertDialog = dialogBuilder.create();

        ImageView close = rootView.findViewById(R.id.iv_agendaDayItemFeedback_close);
        RatingBar feedback = rootView.findViewById(R.id.ratingBar_agendaDayItemFeedback);
        TextInputEditText describeExperience = rootView.findViewById(R.id.tid_agendaDayItemFeedback_describeExperience);
        TextInputEditText improveExperience = rootView.findViewById(R.id.tid_agendaDayItemFeedback_improveExperience);

        AppUtils.blockSurrogates(describeExperience);
        AppUtils.blockSurrogates(improveExperience);

        TextView title = rootView.findViewById(R.id.tv_agendaDayItemFeedback_title);
        Button send = rootView.findViewById(R.id.btn_agendaDayItemFeedback_send);

        if (submitted) {
            title.setText("Your feedback");

            feedback.setRating(rating);
            // Both disabled and non-clickable, so feedback that was already sent cannot be changed
            // or sent again from this dialog.
            feedback.setEnabled(false);
            feedback.setClickable(false);

            describeExperience.setText(commentDescribe);
            describeExperience.setEnabled(false);
            describeExperience.setClickable(false);

            improveExperience.setText(commentImprove);
            improveExperience.setEnabled(false);
            improveExperience.setClickable(false);

            send.setAlpha(0.5f);
            send.setText("Feedback sent");
            send.setClickable(false);
            send.setEnabled(false);
        } else {
            send.setOnClickListener(view -> submitFeedback(describeExperience, improveExperience, feedback, itemId, alertDialog, view));
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Checks the describe field, then the improve field, then the rating; the first failure is
     * reported and nothing is sent. Only when all three pass does it send and close the dialog.
     * The cast truncates half stars: a rating of 3.5 is sent as 3.
     */
    private void submitFeedback(TextInputEditText describeET, TextInputEditText improveET, RatingBar rating, String itemId, AlertDialog alertDialog, View view) {
        if (describeET.getText().length() > 1) {
            if (improveET.getText().length() > 1) {
                if (rating.getRating() != 0) {
                    sendFeedback(itemId, (int) rating.getRating(), describeET.getText().toString(), improveET.getText().toString());
                    alertDialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), "Please rate your experience.", Toast.LENGTH_SHORT).show();
                }
            } else {
                improveET.setError("Please complete this field.");
            }
        } else {
            describeET.setError("Please complete this field.");
        }
    }

    /**
     * Opens the notes editor, prefilled with the saved note. Save posts through saveNote and
     * closes the dialog only when the text is longer than one character.
     */
    public void showNotesDialog(String itemId, String itemNotes) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View rootView = getLayoutInflater().inflate(R.layout.alert_dialog_agenda_item_notes, null);
        dialogBuilder.setView(rootView);
        AlertDialog alertDialog = dialogBuilder.create();

        EditText note = rootView.findViewById(R.id.et_agendaDayItemNotes_note);
        Button save = rootView.findViewById(R.id.btn_agendaDayItemNotes_send);

        // "null" stands for no saved note, so the field stays empty instead of showing the word.
        if (!itemNotes.equals("null")) {
            note.setText(itemNotes);
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (note.getText().toString().length() > 1) {
                    saveNote(note.getText().toString(), itemId);
                    alertDialog.dismiss();
                } else {
                    note.setError("Notes cannot be empty.");
                }
            }
        });
        alertDialog.show();
    }

    // A horizontal swipe wider than the threshold moves to the previous or next day
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity receives only touches that no view under it handled, so swipes that the
        // RecyclerView consumes do not reach this method.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();

                // Only the X distance decides. A 200-pixel drag to the right goes back one day, a
                // 200-pixel drag to the left goes forward, and a 100-pixel drag does nothing. The
                // index bounds match the arrow handlers.
                if (Math.abs(upX - downX) > swipeThreshold) {
                    if (upX > downX) {
                        if (currentDayIndex > 0) {
                            currentDayIndex -= 1;
                            showDay(currentDayIndex);
                        }
                    } else if (currentDayIndex < days.size() - 1) {
                        currentDayIndex += 1;
                        showDay(currentDayIndex);
                    }

                    break;
                }
        }

        // The event is always passed to the superclass after the swipe check.
        return super.onTouchEvent(event);
    }

    /**
     * Binds views and creates the shared helpers before anything else uses them. It then starts
     * loading days if the intent carries a start index, and finally sets up the toolbar, arrows
     * and item listener.
     */
    public void init() {
        intent = getIntent();
        progressDialog = new LoadingDialog(this);
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        eventCountText = findViewById(R.id.tv_dailySchedule_eventNumber);
        dateText = findViewById(R.id.tv_dailySchedule_date);
        leftArrow = findViewById(R.id.iv_dailySchedule_leftArrow);
        rightArrow = findViewById(R.id.iv_dailySchedule_rightArrow);
        placeholderLayout = findViewById(R.id.ll_jalvedorDailyAgenda_placeholder);
        dayText = findViewById(R.id.tv_dailySchedule_day);
        recyclerView = findViewById(R.id.rv_jalvedor_dailySchedule);
        // The list scrolls vertically with a LinearLayoutManager; the adapter is attached later by
        // loadEvents.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        days = new ArrayList<>();
        items = new ArrayList<>();

        gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent event) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent event, MotionEvent event1, float v, float v1) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {

            }

            @Override
            public boolean onFling(MotionEvent event, MotionEvent event1, float v, float v1) {
                return false;
            }
        });

        // Days are loaded only when the intent carries the start index; the event id is read from
        // the same intent. Without that extra the screen stays empty.
        if (intent.hasExtra("agendaDaysArrayListPosition")) {
            currentDayIndex = intent.getIntExtra("agendaDaysArrayListPosition", -1);
            eventId = intent.getStringExtra("eventId");
            loadDays(eventId);
        }

        setupToolbar();
        setupRightArrow();
        setupLeftArrow();
        initItemClickListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_schedule_agenda);

        // registerForActivityResult has to be called before the activity is started, which is why
        // the launcher is registered here in onCreate rather than when a check-in is tapped.
        checkInLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult o) {
                        // Only RESULT_OK reloads the day; a cancelled scan leaves the list as it
                        // is.
                        if (o.getResultCode() == RESULT_OK) {
                            showDay(currentDayIndex);
                        }
                    }
                }
        );

        init();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply finishes this activity and returns to the one below it in the back
        // stack.
        finish();
        return true;
    }

}
