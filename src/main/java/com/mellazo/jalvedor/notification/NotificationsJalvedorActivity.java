/*
 * Lists an event's notifications and marks them read, one by one or all at once. When the intent
 * carries an eventId, init builds the list views and calls loadNotifications. Its decrypted reply
 * replaces the shared notifications list, counts unread items, sorts them and binds a new
 * NotificationAdapter. Tapping an unread item or the read-all card calls markAsRead, and each
 * successful mark reloads the whole list. The list and unread count are therefore rebuilt from a
 * fresh server reply instead of being edited locally.
 */
package com.mellazo.jalvedor.notification;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.SessionStore;

import api.ApiClient;
import api.ApiService;

import model.NotificationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsJalvedorActivity extends androidx.appcompat.app.AppCompatActivity {
    RecyclerView notificationList;
    NotificationAdapter adapter;
    ArrayList<NotificationItem> notifications;
    NotificationAdapter.NotificationItemClickListener itemClickListener;

    ApiService apiService;

    Intent intent;

    String eventId;

    LinearLayout placeholder;
    CardView readAllCard;
    TextView newNotifCount;

    int unreadCount = 0;

    /**
     * Resets unreadCount before the request so each reload counts from zero. The count only grows
     * while parsing a successful, non-empty reply.
     */
    private void loadNotifications(String eventId) {
        unreadCount = 0;

        apiService.getNotifications(SessionStore.getAuthorizationHeader(),  AppUtils.deviceInfo, eventId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only an exact 200 is parsed; any other status shows the generic error string.
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        String stringResponse = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        String decryptedResponse = CryptoUtils.decrypt(stringResponse, "YOUR_AES_KEY", "YOUR_AES_IV");
                        JSONObject jsonObject = new JSONObject(decryptedResponse);
                        String s = jsonObject.getString("status");

                        if (s.equals("SUCCESS")) {
                            // The notification items are read from the reply's "challenges" array.
                            JSONArray jsonArray = jsonObject.getJSONArray("challenges");

                            // An empty array shows the placeholder and hides the list, but leaves
                            // the notifications list and the count text as they were.
                            if (jsonArray.length() > 0) {
                                // Cleared only once data has arrived, so a failed or ERROR reply
                                // keeps the previous items.
                                notifications.clear();

                                placeholder.setVisibility(View.GONE);
                                notificationList.setVisibility(View.VISIBLE);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonItem = jsonArray.getJSONObject(i);

                                    int notificationId = jsonItem.getInt("id");
                                    // This local int shadows the eventId field inside the loop,
                                    // which is why markAsRead's callback names
                                    // NotificationsJalvedorActivity.this.eventId explicitly.
                                    int eventId = jsonItem.getInt("event_id");
                                    String notificationTitle = jsonItem.getString("notification_title");
                                    String notificationBody = jsonItem.getString("notification_body");
                                    String notificationImage = jsonItem.getString("notification_image");
                                    // A missing or JSON-null relation_key or relation_id is stored
                                    // as "-1" and -1.
                                    String relationToEntity = "-1";

                                    if(!jsonItem.isNull("relation_key")) {
                                        relationToEntity = jsonItem.getString("relation_key");
                                    }

                                    int relationToId = -1;

                                    if(!jsonItem.isNull("relation_id")) {
                                        relationToId = jsonItem.getInt("relation_id");
                                    }

                                    int read = jsonItem.getInt("read");

                                    String sentAt = jsonItem.getString("sent_at");

                                    // read == 0 is the unread test, the same one the adapter's
                                    // marker and onItemClick use.
                                    if(read == 0) unreadCount++;

                                    NotificationItem notification = new NotificationItem(notificationId, eventId, notificationTitle, notificationBody, notificationImage, relationToEntity, relationToId, read, sentAt);

                                    notifications.add(notification);
                                }

                                // Collections.sort is stable. After the second sort
                                // READ_COMPARATOR decides the order first, and items it treats as
                                // equal keep the sent-at order from the first sort.
                                Collections.sort(notifications, NotificationItem.SENT_AT_COMPARATOR);
                                Collections.sort(notifications, NotificationItem.READ_COMPARATOR);

                                // A new adapter is built on every successful load; it receives the
                                // list by reference and whatever listener the field holds at that
                                // moment.
                                adapter = new NotificationAdapter(notifications, itemClickListener, getApplicationContext());
                                notificationList.setAdapter(adapter);
                                adapter.notifyDataSetChanged();

                                newNotifCount.setText(String.valueOf(unreadCount) + " new notifications");
                            } else {
                                placeholder.setVisibility(View.VISIBLE);
                                notificationList.setVisibility(View.GONE);
                            }
                        } else if (s.equals("ERROR")) {
                            String error = jsonObject.getString("message");
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * position indexes the same list the adapter displays, since both share the notifications
     * object. Read items ignore taps; only an unread one (read == 0) triggers markAsRead with its
     * own event and notification ids.
     */
    private void onItemClick(View view, int position) {
        NotificationItem notification = notifications.get(position);

        if (notification.getRead() == 0) {
            markAsRead(notification.getEventId(), notification.getId());
        }
    }

    /**
     * On SUCCESS the list is reloaded from the server rather than changed locally, so the order
     * and unread count come from the fresh reply.
     */
    private void markAsRead(int eventId, int notificationId) {
        apiService.markNotificationRead(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, eventId, notificationId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        String stringResponse = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        String decryptedResponse = CryptoUtils.decrypt(stringResponse, "YOUR_AES_KEY", "YOUR_AES_IV");
                        JSONObject jsonObject = new JSONObject(decryptedResponse);
                        String s = jsonObject.getString("status");

                        if (s.equals("SUCCESS")) {
                            loadNotifications(NotificationsJalvedorActivity.this.eventId);
                        } else if (s.equals("ERROR")) {
                            String error = jsonObject.getString("message");
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Must run after setContentView so the toolbar exists; the up arrow enabled here is handled by
     * onSupportNavigateUp.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_notificationsActivity_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Notifications");
        toolbar.setBackgroundColor(Color.parseColor("#125a7d"));

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    public void setupItemClickListener() {
        itemClickListener = (view, position) -> onItemClick(view, position);
    }

    public void init() {
        apiService = ApiClient.getRetrofit().create(ApiService.class);

        notificationList = (RecyclerView) findViewById(R.id.rv_notificationsActivity_notifications);
        notifications = new ArrayList<>();

        // This first adapter is built with whatever itemClickListener holds now; onCreate calls
        // setupItemClickListener only after init returns.
        adapter = new NotificationAdapter(notifications, itemClickListener, getApplicationContext());
        notificationList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        notificationList.setAdapter(adapter);

        readAllCard = (CardView) findViewById(R.id.cv_notificationsActivity_readAll);
        newNotifCount = (TextView) findViewById(R.id.tv_notificationsActivity_newNotif);
        placeholder = (LinearLayout) findViewById(R.id.ll_notificationsActivity_placeholder);

        intent = getIntent();

        // Without an eventId extra nothing is loaded and no request is made.
        if (intent.hasExtra("eventId")) {
            eventId = intent.getStringExtra("eventId");

            loadNotifications(eventId);
        }

        readAllCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends one markAsRead per unread item, and each success triggers its own full
                // reload. With three unread items that is three mark requests and up to three
                // reloads. eventId is parsed from the field, which is set whenever items have been
                // loaded.
                if (notifications.size() > 0) {
                    for (int i = 0; i < notifications.size(); i++) {
                        if (notifications.get(i).getRead() == 0) {
                            markAsRead(Integer.parseInt(eventId), notifications.get(i).getId());
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_jalvedor);

        setupToolbar();
        init();
        // Runs after init. loadNotifications's callbacks are delivered later on the main thread,
        // so the adapters they build receive this listener.
        setupItemClickListener();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow just finishes the activity.
        finish();
        return true;
    }
}
