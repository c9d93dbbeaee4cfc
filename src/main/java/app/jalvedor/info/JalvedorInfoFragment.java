/*
 * Shows one event's detail screen inside its host activity. The event id comes from the activity's
 * intent, and initViews then fetches the event details, agenda days, participant avatars and (on
 * every resume) the unread-notification count. Every API reply is read as a text body, decrypted
 * with CryptoUtils, parsed as JSON and branched on its "status" field, "SUCCESS" or "ERROR".
 * loadEventDetails picks which RSVP layout is shown (count me in, check in, checked in, send
 * feedback, ended or closed). The activity-result launchers registered in onCreate switch that
 * state again when the confirmation, QR, feedback or agenda screens return. Taps on agenda items
 * go through onAgendaItemAction to dialogs that fetch or post notes, questions, feedback and
 * check-in details for that item.
 */
package app.jalvedor.info;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.mellazo.jalvedor.JalvedorActivity;
import com.mellazo.jalvedor.agenda.DailyScheduleAdapter;
import com.mellazo.jalvedor.agenda.DailyScheduleAgendaActivity;
import com.mellazo.jalvedor.confirm.ConfirmationFormActivity;
import com.mellazo.jalvedor.confirm.QRJalvedorCheckinActivity;
import com.mellazo.jalvedor.feedback.FeedbackActivity;
import com.mellazo.jalvedor.notification.NotificationsJalvedorActivity;
import com.mellazo.jalvedor.participant.AttendeeActivity;
import com.mellazo.starteam.R;
import com.tylersuehr.bubbles.BubbleLayout;

import api.ApiClient;
import api.ApiService;

import app.db.UserDao;
import app.util.AppUtils;
import app.util.HttpClientFactory;
import app.util.LoadingDialog;
import app.util.SessionStore;

import callback.LocationCallback;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import model.AgendaDay;
import schedule.AgendaDaysAdapter;
import model.AgendaItem;

import strings.TextUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a JalvedorActivity and an AppCompatActivity with a support action bar,
 * because initViews casts getActivity() to both and hides the bar. The map child fragment reports
 * back through onMapReady.
 */
public class JalvedorInfoFragment extends Fragment implements OnMapReadyCallback, Serializable {
    /**
     * Header, check-in and "now/next" agenda text views. All are looked up once in initViews,
     * except userDetailsText and generalDetailsText, which are rebound each time showCheckinPopup
     * inflates a new popup.
     */
    TextView eventTitleText, durationDateText, durationHoursText, locationText, descriptionText, rsvpText, generalCheckInText, userCheckInText, checkinDetailsText, eventTypeText, nextEventTitleText, nextEventDescriptionText, nextEventHoursText, nowText, nextText,
            howToGetThereText, joinLocationText, attendMeetingText, userDetailsText, generalDetailsText;
    RelativeLayout mapLayout;
    Button joinButton, confirmButton;
    CardView statusCard, userDetailsCard;
    RecyclerView daysRecyclerView, agendaRecyclerView;
    SharedPreferences sharedPreferences;
    /**
     * eventId is read from the intent extra "jalvedorId" and sent with almost every request.
     * eventDayId is overwritten by each current agenda item, so after a load it holds the last
     * item's day. nextEventDayId is what the next-event click handler searches for in agendaDays.
     * The two check-in detail strings cache the last loadCheckInDetails reply.
     */
    String eventId, eventDayId, nextEventDayId, generalCheckInDetailsText, userCheckInDetailsText, authorization;
    ImageView eventCoverImage, notificationsIcon, wazeButton, expandArrow;
    BubbleLayout participantsBubbles;
    /**
     * Filled only by loadAgendaDays, in server order. An index into this list is the
     * "agendaDaysArrayListPosition" extra sent to DailyScheduleAgendaActivity.
     */
    ArrayList<AgendaDay> agendaDays;
    /**
     * Coordinates kept as text. resolveCoordinates writes them on a background thread and openWaze
     * reads them, so until a location resolves Waze gets the empty strings.
     */
    String latitude = "", longitude = "";
    /**
     * Current agenda items. A position reported by the agenda adapter indexes this list directly
     * in onAgendaItemAction.
     */
    private ArrayList<AgendaItem> agendaItems;
    ApiService apiService;
    AgendaDaysAdapter daysAdapter;
    private DailyScheduleAdapter agendaAdapter;
    BadgeDrawable notificationsBadge;
    FrameLayout notificationsFrame;
    JalvedorActivity jalvedorActivity;
    /**
     * feedbackGiven mirrors user_event.feedback (any non-zero value counts as true).
     * detailsExpanded records whether the check-in card shows full text or two lines.
     */
    boolean feedbackGiven, detailsExpanded = false;
    Intent intent;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog checkinDialog;
    private UserDao userDao = null;
    GoogleMap googleMap;
    LinearLayout currentAndNextLayout, agendaPlaceholder, qrLayout, checkedInLayout, countMeInLayout, endLayout, sendFeedbackLayout, joinLayout, currentEventLayout, nextEventLayout;
    /**
     * mapUrl holds event_location_map. It is the meeting link opened or copied for online events
     * and the link resolved to coordinates for offline events. checkInType is the event's check-in
     * mode as a string, and closedAt is the raw closing timestamp text.
     */
    String mapUrl, checkInType, closedAt;
    View detailsDivider, mapSeparator;
    private LoadingDialog loadingDialog;
    AgendaDaysAdapter.OnDayClickListener daysClickListener;
    private DailyScheduleAdapter.OnItemClickListener agendaItemListener;
    /**
     * One launcher per screen whose result changes this fragment's state. Each result callback
     * updates the RSVP layouts in place rather than reloading everything, except
     * agendaRefreshLauncher, which reloads.
     */
    ActivityResultLauncher<Intent> confirmationLauncher;
    ActivityResultLauncher<Intent> qrCheckinLauncher;
    ActivityResultLauncher<Intent> feedbackLauncher;
    ActivityResultLauncher<Intent> agendaRefreshLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launchers are registered here, during creation, because registerForActivityResult
        // has to be called before the fragment reaches the started state. Registering them later,
        // inside a click handler, would throw.
        super.onCreate(savedInstanceState);

        // When the confirmation form returns OK, this applies the same UI as the "confirmed but
        // not checked in" branch of loadEventDetails. The form can only be opened after details
        // have loaded, which is what sets checkInType.
        confirmationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // Mode "0" has no check-in step, so a confirmed user sees a dimmed, inert
                    // "count me in" instead of the check-in layout.
                    if (checkInType.equals("0")) {
                        rsvpText.setText("Confirmed");
                        countMeInLayout.setVisibility(View.VISIBLE);
                        countMeInLayout.setEnabled(false);
                        countMeInLayout.setClickable(false);
                        countMeInLayout.setAlpha(0.5f);
                        checkedInLayout.setVisibility(View.GONE);
                        qrLayout.setVisibility(View.GONE);
                    }
                    else {
                        rsvpText.setText("Check in");
                        countMeInLayout.setVisibility(View.GONE);
                        checkedInLayout.setVisibility(View.GONE);
                        qrLayout.setVisibility(View.VISIBLE);
                        // In any other check-in mode, the participant bubbles are reloaded after
                        // confirmation so the list includes the newly confirmed user.
                        loadParticipantAvatars();
                    }
                }
            }
        });


        qrCheckinLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A successful QR scan gives the same result as a successful checkInEvent call:
                // topic subscriptions, the checked-in layout, and the check-in details loaded with
                // the popup shown.
                if (result.getResultCode() == Activity.RESULT_OK) {

            // Subscribes to the event's "checked-in" and "all" topics through AppUtils, the same
            // pair subscribed after a manual check-in.
            AppUtils.subscribeTopic("event", eventId, "checked-in");
            AppUtils.subscribeTopic("event", eventId, "all");

                    rsvpText.setText("Checked in");
                    qrLayout.setVisibility(View.GONE);
                    checkedInLayout.setVisibility(View.VISIBLE);
                    userDetailsCard.setVisibility(View.VISIBLE);
                    checkinDetailsText.setVisibility(View.VISIBLE);
                    loadCheckInDetails(eventId, true);

                }
            }
        });


        feedbackLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Feedback that was just sent moves the screen to the dimmed "Event ended" state.
                // This matches the feedbackGiven branch of loadEventDetails, so the screen looks
                // the same without a reload.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    rsvpText.setText("Event ended");
                    endLayout.setVisibility(View.VISIBLE);
                    endLayout.setEnabled(false);
                    endLayout.setAlpha(0.5f);
                    endLayout.setClickable(false);
                    countMeInLayout.setVisibility(View.GONE);
                    qrLayout.setVisibility(View.GONE);
                    sendFeedbackLayout.setVisibility(View.GONE);
                    checkedInLayout.setVisibility(View.GONE);
                }
            }
        });

        agendaRefreshLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Runs whatever the result code is, because an agenda-item QR check-in changes
                // per-item checked-in flags that only a full details reload can show.
                loadEventDetails();
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and all wiring happen together, so every new view creation starts fresh
        // requests for details, days and avatars.
        View view = inflater.inflate(R.layout.fragment_jalvedor_info, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only stores the map. showMapMarker asks the map fragment for its own instance and does
        // not read this field.
        this.googleMap = googleMap;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so returning from the notifications screen or any other
        // activity updates the badge.
        loadUnreadCount();
        Log.d("onresumeinfo", "resumeeeeeeeeeeee");
    }

    /**
     * Binds views, creates the API service and adapters, attaches listeners and then starts the
     * three initial loads. The listener-setup calls must come before the days adapter is built,
     * because that adapter takes daysClickListener in its constructor.
     */
    public void initViews(View view) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        agendaItems = new ArrayList<>();
        agendaRecyclerView = (RecyclerView) view.findViewById(R.id.rv_info_dailySchedule);
        agendaRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The local user table is needed later by printBadge, which reads the first stored user's
        // id. If opening fails, only a toast is shown and setup continues.
        userDao = new UserDao(getContext());

        try
        { userDao.open(); }
        catch (SQLException exception)
        { Toast.makeText(getActivity(), "Can't open database.", Toast.LENGTH_SHORT).show(); }

        intent = getActivity().getIntent();
        // When the extra is missing, eventId stays null and every request below is sent with a
        // null event id.
        if (intent.hasExtra("jalvedorId")) eventId = intent.getStringExtra("jalvedorId");

        loadingDialog = new LoadingDialog(getActivity());
        jalvedorActivity = (JalvedorActivity) getActivity();

        expandArrow = (ImageView) view.findViewById(R.id.iv_arrowExpandCardView);

        eventCoverImage = (ImageView) view.findViewById(R.id.iv_jalvedorInfo_image);

        notificationsFrame = (FrameLayout) view.findViewById(R.id.fl_info_frameLayoutNotif);

        notificationsIcon = (ImageView) view.findViewById(R.id.iv_jalvedorInfoFragment_notifications);

        daysRecyclerView = (RecyclerView) view.findViewById(R.id.rv_agendaDays);

        wazeButton = (ImageView) view.findViewById(R.id.iv_jalvedor_waze);

        participantsBubbles = (BubbleLayout) view.findViewById(R.id.bubbles_participants);

        rsvpText = (TextView) view.findViewById(R.id.tv_info_rsvp);

        qrLayout = (LinearLayout) view.findViewById(R.id.ll_jalvedor_qrLayout);
        checkedInLayout = (LinearLayout) view.findViewById(R.id.ll_jalvedor_checkedInConfirmed);
        countMeInLayout = (LinearLayout) view.findViewById(R.id.ll_jalvedor_countMeIn);
        endLayout = (LinearLayout) view.findViewById(R.id.ll_jalvedor_end);
        sendFeedbackLayout = (LinearLayout) view.findViewById(R.id.ll_jalvedor_sendFeedback);

        eventTypeText = (TextView) view.findViewById(R.id.tv_info_jalvedorType);

        statusCard = (CardView) view.findViewById(R.id.cv_jalvedor_status);

        eventTitleText = (TextView) view.findViewById(R.id.tv_info_jalvedorTitle);

        durationDateText = (TextView) view.findViewById(R.id.tv_info_jalvedorDurationDate);

        durationHoursText = (TextView) view.findViewById(R.id.tv_info_jalvedorDurationHours);

        locationText = (TextView) view.findViewById(R.id.tv_info_jalvedorLocation);

        checkinDetailsText = (TextView) view.findViewById(R.id.tv_checkinDetails);

        descriptionText = (TextView) view.findViewById(R.id.tv_info_jalvedorDescription);

        userDetailsCard = (CardView) view.findViewById(R.id.cv_jalvedor_userDetails);

        generalCheckInText = (TextView) view.findViewById(R.id.tv_general_check_in_details);

        userCheckInText = (TextView) view.findViewById(R.id.tv_user_check_in_details);

        agendaPlaceholder = (LinearLayout) view.findViewById(R.id.ll_jalvedorInfoAgenda_placeholder);

        detailsDivider = (View) view.findViewById(R.id.view_userDetails_divider);

        nextEventTitleText = (TextView) view.findViewById(R.id.tv_agenda_title_next_event);

        nextEventDescriptionText = (TextView) view.findViewById(R.id.tv_agenda_description_next_event);

        nextEventHoursText = (TextView) view.findViewById(R.id.tv_agenda_hours_next_event);

        currentAndNextLayout = (LinearLayout) view.findViewById(R.id.ll_currentAndNextEvent);



        nowText = (TextView) view.findViewById(R.id.tv_now);
        nextText = (TextView) view.findViewById(R.id.tv_next);
        currentEventLayout = (LinearLayout) view.findViewById(R.id.ll_current_event);
        nextEventLayout = (LinearLayout) view.findViewById(R.id.ll_next_event);

        // Created before any load call in this method, since all of them go through apiService.
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        // The badge is created once and reused. showUnreadBadge only changes its number and
        // visibility and attaches it to the icon.
        notificationsBadge = BadgeDrawable.create(getContext());

        mapLayout = (RelativeLayout) view.findViewById(R.id.rl_map);
        howToGetThereText = (TextView) view.findViewById(R.id.tv_how_to_get_there);
        mapSeparator = (View) view.findViewById(R.id.view_map_separator);

        joinLayout = (LinearLayout) view.findViewById(R.id.ll_jalvedorInfo_join);
        joinLocationText = (TextView) view.findViewById(R.id.tv_join_location);
        joinButton = (Button) view.findViewById(R.id.btn_jalvedorInfo_join);
        attendMeetingText = (TextView) view.findViewById(R.id.tv_attend_the_meeting);

        // Tapping the bubbles opens the attendee list for this event.
        participantsBubbles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getContext(), AttendeeActivity.class);
                intent.putExtra("eventId", eventId);
                startActivity(intent);
            }
        });

        // These build the lambdas that the adapters and layouts call. agendaItemListener is read
        // later, when loadEventDetails builds the agenda adapter.
        setupDayListener();
        setupClickListener();
        setupAgendaListener();
        setupJoinButton();

        setupCopyLink();

        // Days scroll horizontally. The adapter is bound to the same agendaDays list that
        // loadAgendaDays fills, so notifyDataSetChanged there is enough to show the new days.
        daysRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
        agendaDays = new ArrayList<>();
        daysAdapter = new AgendaDaysAdapter(agendaDays, daysClickListener, getContext());
        daysRecyclerView.setAdapter(daysAdapter);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // Requests the map asynchronously. onMapReady receives it once the child map fragment is
        // ready.
        mapFragment.getMapAsync(this);

        // setup waze
        wazeButton.setOnClickListener(this::openWaze);

        // Opening feedback manually goes through the same launcher as the automatic prompt, so
        // either path ends in the "Event ended" state on success.
        sendFeedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });

        // Three independent asynchronous requests with no ordering between their replies. Anything
        // that reads agendaDays, such as opening an agenda day, finds no match (position -1) if it
        // runs before the days have arrived.
        loadEventDetails();
        loadAgendaDays();
        loadParticipantAvatars();

        userDetailsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing puts back the two-line limit with an ellipsis at the end. Expanding
                // lifts the limit on both detail texts and flips the arrow icon.
                if (detailsExpanded) {
                    generalCheckInText.setMaxLines(2);
                    generalCheckInText.setEllipsize(TextUtils.TruncateAt.END);
                    userCheckInText.setMaxLines(2);
                    userCheckInText.setEllipsize(TextUtils.TruncateAt.END);
                    expandArrow.setImageResource(R.drawable.ic_arrowdown);
                    detailsExpanded = false;
                }
                else {
                    generalCheckInText.setMaxLines(Integer.MAX_VALUE);
                    userCheckInText.setMaxLines(Integer.MAX_VALUE);
                    expandArrow.setImageResource(R.drawable.ic_arrowup);
                    detailsExpanded = true;
                }
            }
        });

        notificationsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), NotificationsJalvedorActivity.class);
                intent.putExtra("eventId", eventId);
                startActivity(intent);
            }
        });


        // The checked-in layout doubles as the "Print badge" action, behind a confirmation dialog.
        checkedInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrintBadgeDialog();
            }
        });


    }

    /**
     * Rebuilds the attendee bubbles from the participants endpoint. A non-200 reply or a network
     * failure leaves the current bubbles untouched. An "ERROR" status shows the server message,
     * and an empty list shows a single placeholder bubble.
     */
    private void loadParticipantAvatars() {

        String authorization = SessionStore.getAuthorizationHeader();

        Call<ResponseBody> loadParticipantAvatars = apiService.getParticipants(authorization, AppUtils.deviceInfo,
                eventId,null);

        loadParticipantAvatars.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only an exact 200 is handled. Any other reply, including other 2xx codes, is
                // ignored.
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        // Decrypts the body with the same key and IV strings used by every other
                        // call in this class. The result must be JSON text with a "status" field.
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        // Cleared before repopulating, so repeated loads (for example after a
                        // confirmation) do not stack bubbles. This also happens on an "ERROR"
                        // status, which leaves the layout empty.
                        participantsBubbles.clearBubbles();


                        if (status.equals("SUCCESS")) {

                            JSONArray avatarsList = jsonResponse.getJSONArray("details");

                            if (avatarsList.length() > 0) {


                                for (int i = 0; i < avatarsList.length(); i++) {

                                    JSONObject avatarNode = avatarsList.getJSONObject(i);
                                    String userAvatarUrl = avatarNode.getString("user_avatar_url");

                                    // Each avatar downloads separately through Glide, so bubbles
                                    // are added in the order downloads finish, not in list order.
                                    // A failed avatar adds nothing.
                                    Glide.with(getContext()).asBitmap().load(userAvatarUrl).into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            participantsBubbles.addBubble(resource);
                                        }
                                        @Override
                                        public void onLoadCleared(Drawable placeholder) { }
                                    });


                                }

                            }
                            else {
                                participantsBubbles.addBubble(R.drawable.ic_username);
                            }



                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }


                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }


    /**
     * Fetches the event's days and appends one AgendaDay per entry to agendaDays, numbering them
     * from 1 and reformatting their dates for the horizontal day strip.
     */
    private void loadAgendaDays() {

        String authorization = SessionStore.getAuthorizationHeader();

        Call<ResponseBody> loadAgendaDays = apiService.getEventDays(authorization, AppUtils.deviceInfo,
                eventId);

        loadAgendaDays.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if(status.equals("SUCCESS")) {

                            JSONArray days = jsonResponse.getJSONArray("eventDays");

                            // The placeholder hides and the day strip and "now/next" area show
                            // only when at least one day arrives. With zero days the placeholder
                            // stays visible.
                            if (days.length() > 0) {

                                agendaPlaceholder.setVisibility(View.GONE);
                                currentAndNextLayout.setVisibility(View.VISIBLE);
                                daysRecyclerView.setVisibility(View.VISIBLE);

                                for (int i = 0; i < days.length(); i++) {
                                    JSONObject agendaJsonObject = days.getJSONObject(i);
                                    String id = agendaJsonObject.get("id").toString();
                                    String eventId = agendaJsonObject.get("event_id").toString();
                                    String eventDay = agendaJsonObject.get("event_day").toString();
                                    String eventDayColor = agendaJsonObject.get("event_day_color").toString();
                                    // Day labels are 1-based positions in the reply: the third
                                    // entry becomes day "3", whatever its date.
                                    int dayNumber = i;
                                    dayNumber++;

                                    // The input is parsed strictly in yyyy-MM-dd with an English
                                    // locale. The output uses dd MMM yyyy in the device's default
                                    // locale, so month abbreviations follow the phone's language.
                                    DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                    DateFormat targetFormat = new SimpleDateFormat("dd MMM yyyy");
                                    Date date = null;
                                    // A parse failure leaves date null. targetFormat.format then
                                    // throws, and the outer catch ends the loop early, so
                                    // notifyDataSetChanged is skipped for that reply.
                                    try { date = originalFormat.parse(eventDay); } catch (ParseException e) { e.printStackTrace(); }
                                    String formattedDate = targetFormat.format(date);

                                    AgendaDay agendaDay = new AgendaDay(id, eventId, String.valueOf(dayNumber), formattedDate, eventDayColor);

                                    Log.d("agendaDayObject", agendaDays.toString());

                                    agendaDays.add(agendaDay);

                                }

                            }


                            Log.d("agendaDayScheduleList", agendaDays.toString());

                            // One notify after the loop covers all rows appended above, because
                            // the adapter holds the same list instance.
                            daysAdapter.notifyDataSetChanged();

                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }


                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });



    }

    /**
     * Loads the main event payload and drives nearly all of the screen's state from it. The
     * loading dialog shown here is hidden on the SUCCESS, ERROR, exception, non-200 and
     * network-failure paths. A status that is neither SUCCESS nor ERROR leaves the dialog showing.
     */
    private void loadEventDetails() {


        loadingDialog.toggleLoading("Loading ...", true);

        String authorization = SessionStore.getAuthorizationHeader();

        Call<ResponseBody> loadEventDetails = apiService.getEventDetails(authorization, AppUtils.deviceInfo,
                eventId);

        loadEventDetails.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if(status.equals("SUCCESS")) {

                            JSONObject eventData = jsonResponse.getJSONObject("event");
                            String id = eventData.getString("id");
                            String name = eventData.getString("event_name");
                            String description = eventData.getString("event_description");
                            String image = eventData.getString("event_cover");
                            String start = eventData.getString("event_start");
                            String end = eventData.getString("event_end");
                            String type = eventData.getString("event_type");
                            String location = eventData.getString("event_location");
                            String locationMap = eventData.getString("event_location_map");

                            // A null closed_at is replaced by a fixed timestamp. The parse of
                            // closedAt below then always has input, and the event counts as open
                            // until that moment.
                            if (eventData.isNull("closed_at")) closedAt = "2030-10-13 10:44:19";
                            else closedAt = eventData.getString("closed_at");

                            mapUrl = locationMap;

                            joinLocationText.setText(locationMap);

                            // checkInType is the event's check-in mode. It is stored for the
                            // launcher callbacks and item logic, and it also decides what tapping
                            // qrLayout does.
                            checkInType = eventData.getString("check_in_type");

                            setupCheckInButton(checkInType);

                            // Type "2" is treated as online: the map block is hidden and the join
                            // button plus link are shown. Any other type is treated as on-site,
                            // and the location link is resolved into a map marker.
                            if (type.equals("2")) {
                                mapLayout.setVisibility(View.GONE);
                                howToGetThereText.setVisibility(View.GONE);
                                mapSeparator.setVisibility(View.GONE);
                                joinLayout.setVisibility(View.VISIBLE);
                                joinLocationText.setVisibility(View.VISIBLE);
                            } else {
                                joinLayout.setVisibility(View.GONE);
                                joinLocationText.setVisibility(View.GONE);
                                mapLayout.setVisibility(View.VISIBLE);
                                howToGetThereText.setVisibility(View.VISIBLE);
                                mapSeparator.setVisibility(View.VISIBLE);
                                // Resolution runs on a worker thread, so onSuccess also runs
                                // there. That is why showMapMarker hops to the UI thread. If
                                // parseDouble fails here, the exception is caught inside
                                // resolveCoordinates and reported through onFailure.
                                resolveLocation(locationMap, new LocationCallback<String[]>() {
                                    @Override
                                    public void onSuccess(String[] result) {
                                        double latitude = Double.parseDouble(result[0]);
                                        double longitude = Double.parseDouble(result[1]);
                                        showMapMarker(latitude, longitude, location);
                                    }

                                    @Override
                                    public void onFailure(Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }


                            JSONObject userEventObject = jsonResponse.getJSONObject("user_event");
                            String confirmed = userEventObject.getString("confirmed");
                            String checkedIn = userEventObject.getString("checked_in");
                            // Any non-zero feedback value counts as given. For example, 0 gives
                            // false and 1 or 2 give true.
                            feedbackGiven = userEventObject.getInt("feedback") == 0 ? false : true;
                            String eventStatus;

                            // A 24-hour pattern in the device's time zone. An end value such as
                            // "yyyy-MM-dd 18:00:00" makes the event "past" once the device clock
                            // passes it.
                            DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            Date endDate = originalFormat.parse(end);
                            Date closedAtDate = originalFormat.parse(closedAt);
                            Date now = new Date();


                            if (now.after(endDate)) {
                                eventStatus = "past";
                            }
                            else eventStatus = "active";


                            // Visible by default. Every branch below that picks another state
                            // hides it, so only an active event the user has not confirmed keeps
                            // "count me in" visible and tappable.
                            countMeInLayout.setVisibility(View.VISIBLE);

                            // event still open
                            if (now.before(closedAtDate))
                            {
                                // Past but still open. Attendance is judged by confirmation in
                                // mode "0", which has no check-in step, and by checked_in in the
                                // other modes. Attendees who have not sent feedback get the
                                // feedback action; everyone else sees a dimmed "Event ended".
                                if (eventStatus.equals("past")) {

                                    if (checkInType.equals("0")) {
                                        if (confirmed.equals("1")) {
                                            if (feedbackGiven) {
                                                rsvpText.setText("Event ended");
                                                endLayout.setVisibility(View.VISIBLE);
                                                endLayout.setEnabled(false);
                                                endLayout.setAlpha(0.5f);
                                                endLayout.setClickable(false);
                                            }
                                            else {
                                                rsvpText.setText("Send feedback");
                                                endLayout.setVisibility(View.GONE);
                                                endLayout.setEnabled(true);
                                                endLayout.setAlpha(1);
                                                endLayout.setClickable(true);
                                                sendFeedbackLayout.setVisibility(View.VISIBLE);
                                            }

                                        }
                                        else {
                                            rsvpText.setText("Event ended");
                                            endLayout.setVisibility(View.VISIBLE);
                                            endLayout.setEnabled(false);
                                            endLayout.setAlpha(0.5f);
                                            endLayout.setClickable(false);
                                        }
                                        countMeInLayout.setVisibility(View.GONE);
                                        qrLayout.setVisibility(View.GONE);
                                    }
                                    else {
                                        if (checkedIn.equals("1")) {
                                            if (feedbackGiven) {
                                                rsvpText.setText("Event ended");
                                                endLayout.setVisibility(View.VISIBLE);
                                                endLayout.setEnabled(false);
                                                endLayout.setAlpha(0.5f);
                                                endLayout.setClickable(false);

                                            }
                                            else {
                                                rsvpText.setText("Send feedback");
                                                endLayout.setVisibility(View.GONE);
                                                endLayout.setEnabled(true);
                                                endLayout.setAlpha(1);
                                                endLayout.setClickable(true);
                                                sendFeedbackLayout.setVisibility(View.VISIBLE);
                                            }
                                            countMeInLayout.setVisibility(View.GONE);
                                            qrLayout.setVisibility(View.GONE);
                                        }
                                        else {
                                            rsvpText.setText("Event ended");
                                            endLayout.setVisibility(View.VISIBLE);
                                            endLayout.setEnabled(false);
                                            endLayout.setAlpha(0.5f);
                                            endLayout.setClickable(false);
                                            countMeInLayout.setVisibility(View.GONE);
                                            qrLayout.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                else
                                {
                                    // Active event. Confirmed and checked in shows the badge-print
                                    // state and loads check-in details without a popup. Confirmed
                                    // but not checked in shows either the dimmed confirmation
                                    // (mode "0") or the check-in layout. Not confirmed matches
                                    // neither branch and keeps "count me in".
                                    if (confirmed.equals("1") && checkedIn.equals("1")) {
                                        rsvpText.setText("Print badge");
                                        checkedInLayout.setVisibility(View.VISIBLE);
                                        checkedInLayout.setEnabled(true);
                                        checkedInLayout.setClickable(true);
                                        qrLayout.setVisibility(View.GONE);
                                        countMeInLayout.setVisibility(View.GONE);
                                        checkinDetailsText.setVisibility(View.VISIBLE);
                                        userDetailsCard.setVisibility(View.VISIBLE);
                                        // false keeps the popup closed. It only opens right after
                                        // a fresh check-in, not when an existing state is
                                        // restored.
                                        loadCheckInDetails(eventId, false);
                                    }
                                    else if (confirmed.equals("1") && checkedIn.equals("0")) {
                                        if (checkInType.equals("0")) {
                                            rsvpText.setText("Confirmed");
                                            countMeInLayout.setVisibility(View.VISIBLE);
                                            countMeInLayout.setEnabled(false);
                                            countMeInLayout.setClickable(false);
                                            countMeInLayout.setAlpha(0.5f);
                                            checkedInLayout.setVisibility(View.GONE);
                                            qrLayout.setVisibility(View.GONE);
                                        }
                                        else {
                                            rsvpText.setText("Check in");
                                            countMeInLayout.setVisibility(View.GONE);
                                            checkedInLayout.setVisibility(View.GONE);
                                            qrLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                            }// event closed

                            else {
                                // Once the device time passes closedAt, the user's flags no longer
                                // matter and only the disabled "Event closed" state is shown.
                                rsvpText.setText("Event closed");
                                endLayout.setVisibility(View.VISIBLE);
                                endLayout.setEnabled(false);
                                endLayout.setAlpha(0.5f);
                                endLayout.setClickable(false);
                                countMeInLayout.setVisibility(View.GONE);
                                qrLayout.setVisibility(View.GONE);
                            }

                            // type is replaced by its display label. The status card color follows
                            // the same online/on-site split used for the map block above.
                            if (type.equals("2")) {
                                type = "Online";
                                statusCard.setCardBackgroundColor(Color.parseColor("#125a7d"));
                            }
                            else {
                                type = "Offline";
                                statusCard.setCardBackgroundColor(Color.parseColor("#EFA32E"));
                            }

                            eventTitleText.setText(name);
                            descriptionText.setText(description);
                            eventTypeText.setText(type);
                            locationText.setText(location);
                            locationText.setTooltipText(location);

                            updateDurationText(start, end);

                            // The cover URL is built from a fixed company segment, the event id
                            // and the cover file name. See loadCoverImage.
                            loadCoverImage("59", id, image);

                            JSONObject agendaList = jsonResponse.getJSONObject("agenda");

                            JSONArray currentAgendaList = agendaList.getJSONArray("current");


                            if (currentAgendaList.length() > 0) {

                                // Cleared before refilling, because this method runs again after
                                // agenda check-ins and would otherwise duplicate rows. When
                                // "current" is empty the list is not cleared and the section is
                                // hidden instead.
                                agendaItems.clear();

                                for (int i = 0; i < currentAgendaList.length(); i++) {

                                    JSONObject agendaJsonObject = currentAgendaList.getJSONObject(i);
                                    String itemId = agendaJsonObject.getString("id");
                                    String itemName = agendaJsonObject.getString("event_item_description");
                                    String itemStart = agendaJsonObject.getString("event_item_start");
                                    String itemEnd = agendaJsonObject.getString("event_item_end");
                                    eventDayId = agendaJsonObject.getString("event_day_id");
                                    String itemColor = agendaJsonObject.getString("event_item_color");
                                    String itemDescription = agendaJsonObject.getString("additional_info");
                                    // Drops the seconds from both times and stacks them on two
                                    // lines. For example, "09:30:00" and "10:15:00" become
                                    // "09:30\n10:15". A time with no ":" makes substring throw,
                                    // which ends the whole update in the catch.
                                    String itemDetails = itemStart.substring(0, itemStart.lastIndexOf(":")) + "\n" + itemEnd.substring(0, itemEnd.lastIndexOf(":"));

                                    String checkInTypeAgendaItem = agendaJsonObject.getString("check_in_type").toString();
                                    String hasFeedback = agendaJsonObject.getString("has_feedback").toString();
                                    String checkedInAgendaItem = "1";
                                    // The item counts as checked in unless user_checked_in is JSON
                                    // null. Any non-null value, even 0, gives "1".
                                    if (agendaJsonObject.isNull("user_checked_in")) checkedInAgendaItem = "0";

                                    AgendaItem agendaItem = new AgendaItem(itemId, eventDayId, itemName, itemDescription, itemColor, itemDetails, "1", "0", checkInTypeAgendaItem, checkedInAgendaItem, hasFeedback);

                                    agendaItems.add(agendaItem);

                                    // The adapter is rebuilt and attached on every pass. After the
                                    // last pass it holds the full agendaItems list, which
                                    // onAgendaItemAction indexes by position.
                                    agendaAdapter = new DailyScheduleAdapter(agendaItems, agendaItemListener, getContext());

                                    agendaRecyclerView.setAdapter(agendaAdapter);

                                    agendaAdapter.notifyDataSetChanged();

                                }

                            }
                            else {
                                nowText.setVisibility(View.GONE);
                                currentEventLayout.setVisibility(View.GONE);
                            }


                            // A null "next" hides the next-event block. Otherwise its day id is
                            // kept for the click lookup, and its times are trimmed the same way as
                            // the current items.
                            if (agendaList.isNull("next")) {
                                nextText.setVisibility(View.GONE);
                                nextEventLayout.setVisibility(View.GONE);
                            }
                            else {

                            JSONObject agendaObject = agendaList.getJSONObject("next");
                            String itemName = agendaObject.getString("event_item_description");
                            String itemStart = agendaObject.getString("event_item_start");
                            String itemEnd = agendaObject.getString("event_item_end");
                            nextEventDayId = agendaObject.getString("event_day_id");
                            String itemColor = agendaObject.getString("event_item_color");
                            String itemDescription = agendaObject.getString("additional_info");
                            String itemDetails = itemStart.substring(0, itemStart.lastIndexOf(":")) + "\n" + itemEnd.substring(0, itemEnd.lastIndexOf(":"));

                            showNextAgendaItem(itemName, itemDescription, itemDetails, itemColor);
                            }

                            // Opens the feedback screen automatically under the conditions that
                            // also show "Send feedback" in mode "0": still open, past, no feedback
                            // yet, and confirmed. For other modes it also requires checked_in. A
                            // successful return switches the screen to "Event ended".
                            if (now.before(closedAtDate) && eventStatus.equals("past") && !feedbackGiven && confirmed.equals("1") && (checkedIn.equals("1") || checkInType.equals("0"))) {
                              openFeedback();
                            }

                            loadingDialog.toggleLoading(null, false);

                        }
                        else if (status.equals("ERROR")) {
                            // An ERROR reply only closes the loading dialog. No message is shown
                            // and the screen keeps whatever it showed before.
                            String errorMessage = jsonResponse.getString("message");
                            loadingDialog.toggleLoading(null, false);
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.toggleLoading(null, false);
                    }
                } else {
                    loadingDialog.toggleLoading(null, false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
            }
        });

    }



    /**
     * Called by the day strip with the tapped row's index. Because the strip's adapter is backed
     * by agendaDays, that index is also the position sent to the agenda screen.
     */
    private void openAgendaDayAt(View v, int position) {

        Intent intent = new Intent(getContext(), DailyScheduleAgendaActivity.class);
        intent.putExtra("agendaDaysArrayListPosition", position);
        intent.putExtra("eventId", eventId);
        startActivity(intent);

    }

    /**
     * Finds the index of the day whose id matches an agenda item's day id by scanning all days.
     * The last match wins, and if days have not loaded or none match, -1 is sent.
     */
    private void openAgendaDay(String id) {

        // get position of agendaDay by checking eventDayId of selected agenda item with agendaDay Id
        int position = -1;
        for (int i = 0; i < agendaDays.size(); i++) {
            if (id.equals(agendaDays.get(i).getId())) position = i;
        }
        Intent intent = new Intent(getContext(), DailyScheduleAgendaActivity.class);
        intent.putExtra("agendaDaysArrayListPosition", position);
        intent.putExtra("eventId", eventId);
        startActivity(intent);

    }



    /**
     * Fills the two duration labels with "dd MMM HH:mm" for start and end. The date part comes
     * from the parsed Date, but the hour part is cut straight from the raw text, so it keeps the
     * server's 24-hour form. For "yyyy-MM-dd 14:30:00", the cut at the last ":" and then after the
     * last space gives "14:30".
     */
    private void updateDurationText(String startDate, String endDate)
    {
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
        DateFormat targetDateFormat = new SimpleDateFormat("dd MMM");

        Date startDateD = null;
        Date endDateD = null;
        try {
           startDateD = originalFormat.parse(startDate);
           endDateD = originalFormat.parse(endDate);
        }
        catch (ParseException e) { e.printStackTrace(); }

        // If either value failed to parse, its Date is still null here, and format throws out of
        // this method to the caller's catch in loadEventDetails.
        String startFormattedDate = targetDateFormat.format(startDateD);
        String endFormattedDate = targetDateFormat.format(endDateD);

        String startFormattedHour = startDate.substring(0, startDate.lastIndexOf(":"));
        String endFormattedHour = endDate.substring(0, endDate.lastIndexOf(":"));
        startFormattedHour = startFormattedHour.substring(startFormattedHour.lastIndexOf(" ") + 1);
        endFormattedHour = endFormattedHour.substring(endFormattedHour.lastIndexOf(" ") + 1);

        // concatenate date and hour
        String finalDuration = startFormattedDate + " " + startFormattedHour.substring(startFormattedHour.lastIndexOf(" ") + 1);
        String secondFinalDuration = endFormattedDate + " " + endFormattedHour.substring(endFormattedHour.lastIndexOf(" ") + 1);


        durationDateText.setText(finalDuration);
        durationHoursText.setText(secondFinalDuration);

    }



    /**
     * Shows the per-item feedback form. When submitted is true, it is a read-only view of the
     * saved rating and texts with the send button disabled. Otherwise sending runs
     * submitFeedback's checks. fetchFeedback supplies the arguments in both cases.
     */
    public void showFeedbackDialog(String itemId, int rating, String describe, String improve, boolean submitted)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getContext());

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_agenda_item_feedback, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();

        ImageView closeButton = (ImageView) view.findViewById(R.id.iv_agendaDayItemFeedback_close);

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar_agendaDayItemFeedback);
        TextInputEditText experienceEditText = (TextInputEditText) view.findViewById(R.id.tid_agendaDayItemFeedback_describeExperience);
        TextInputEditText improveEditText = (TextInputEditText) view.findViewById(R.id.tid_agendaDayItemFeedback_improveExperience);

        AppUtils.blockSurrogates(experienceEditText);
        AppUtils.blockSurrogates(improveEditText);


        TextView title = (TextView) view.findViewById(R.id.tv_agendaDayItemFeedback_title);

        Button sendFeedback = (Button) view.findViewById(R.id.btn_agendaDayItemFeedback_send);

        if (submitted)
        {
            title.setText("Your feedback");

            ratingBar.setRating(rating);
            ratingBar.setEnabled(false);
            ratingBar.setClickable(false);

            experienceEditText.setText(describe);
            experienceEditText.setEnabled(false);
            experienceEditText.setClickable(false);

            improveEditText.setText(improve);
            improveEditText.setEnabled(false);
            improveEditText.setClickable(false);

            sendFeedback.setAlpha(0.5f);
            sendFeedback.setText("Feedback sent");
            sendFeedback.setClickable(false);
            sendFeedback.setEnabled(false);
        }
        else
        {
            // Only unsent feedback gets a send handler. It validates the inputs and posts them for
            // this item id.
            sendFeedback.setOnClickListener(v -> submitFeedback(experienceEditText, improveEditText, ratingBar, itemId, dialog, v));
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Checks the fields in order (describe text, improve text, then rating) and flags only the
     * first one that fails. Each text needs at least 2 characters. The rating is truncated to an
     * int, so 3.5 stars is sent as 3.
     */
    private void submitFeedback(TextInputEditText experienceEditText, TextInputEditText improveEditText, RatingBar ratingBar, String itemId, AlertDialog dialog, View v) {
        int rating = (int) ratingBar.getRating();

        if (experienceEditText.getText().length() > 1 ) {

            if (improveEditText.getText().length() > 1) {

                if (ratingBar.getRating() != 0.0) {

                    sendFeedback(itemId, rating, experienceEditText.getText().toString(), improveEditText.getText().toString());

                    // The dialog closes as soon as the request is queued. The outcome is reported
                    // later by a toast from sendFeedback.
                    dialog.dismiss();

                }
                else Toast.makeText(getContext(), "Please rate your experience.", Toast.LENGTH_SHORT).show();
            }
            else {
                improveEditText.setError("Please complete this field.");
            }
        }
        else {
            experienceEditText.setError("Please complete this field.");
        }
    }



    /**
     * Shows the note editor prefilled with the saved note. A note shorter than 2 characters is
     * rejected, and a valid one is posted through sendNote before the dialog closes.
     */
    public void showNotesDialog(String itemId, String notes)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getContext());

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_agenda_item_notes, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();

        EditText notesDescription = view.findViewById(R.id.et_agendaDayItemNotes_note);

        Button sendNotes = view.findViewById(R.id.btn_agendaDayItemNotes_send);


        // fetchNotes reads the note with optString, which can hand over the literal text "null".
        // That text is treated as no saved note, so the field stays empty.
        if (!notes.equals("null")) notesDescription.setText(notes);

        sendNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (notesDescription.getText().toString().length() > 1) {
                    sendNote(notesDescription.getText().toString(), itemId);
                    dialog.dismiss();
                }
                else {
                    notesDescription.setError("Notes cannot be empty.");
                }
            }
        });


        dialog.show();
    }

    /**
     * Shows an empty question box for one agenda item. The question must be at least 2 characters,
     * and it is posted through sendQuestion before the dialog closes.
     */
    public void showQuestionDialog(String itemId)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getContext());

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_agenda_item_question, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();

        EditText questionDescription = view.findViewById(R.id.et_agendaDayItem_question);
        AppUtils.blockSurrogates(questionDescription);

        Button sendQuestion = view.findViewById(R.id.btn_agendaDayItem_send);

        sendQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (questionDescription.getText().toString().length() > 1) {
                    sendQuestion(questionDescription.getText().toString(), itemId);
                    dialog.dismiss();
                }
                else {
                    questionDescription.setError("Question cannot be empty.");
                }
            }
        });


        dialog.show();
    }

    /**
     * Shows the general and user check-in details for one item in their own sections. Each section
     * is hidden when its text is empty or the literal "null". Note the argument order: general
     * first, then user.
     */
    public void showCheckInDetailsDialog(String general, String user)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getContext());

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_agenda_item_infos, null);

        builder.setView(view);

        final Dialog dialog = builder.create();

        // get views
        TextView userInfosTitle, generalInfosTitle;
        TextView userInfosDetalis, generalInfosDetalis;

        userInfosTitle = view.findViewById(R.id.tv_agendaDayItemInfos_userInfosTitle);
        generalInfosTitle = view.findViewById(R.id.tv_agendaDayItemInfos_generalInfosTitle);

        userInfosDetalis = view.findViewById(R.id.tv_agendaDayItemInfos_userInfosDetails);
        generalInfosDetalis = view.findViewById(R.id.tv_agendaDayItemInfos_generalInfosDetails);

        if (user.length() > 0) {
            userInfosTitle.setVisibility(View.VISIBLE);
            userInfosDetalis.setVisibility(View.VISIBLE);
            userInfosDetalis.setText(user);
        }
        else
        {
            userInfosTitle.setVisibility(View.GONE);
            userInfosDetalis.setVisibility(View.GONE);
        }

        if (general.length() > 0)
        {
            generalInfosDetalis.setVisibility(View.VISIBLE);
            generalInfosDetalis.setVisibility(View.VISIBLE);
            generalInfosDetalis.setText(general);
        }
        else
        {
            generalInfosTitle.setVisibility(View.GONE);
            generalInfosDetalis.setVisibility(View.GONE);
        }

        // These checks run after the length checks. The string "null" has length 4 and would
        // otherwise be shown as real details.
        if (user.equals("null"))
        {
            userInfosTitle.setVisibility(View.GONE);
            userInfosDetalis.setVisibility(View.GONE);
        }

        if (general.equals("null"))
        {
            generalInfosTitle.setVisibility(View.GONE);
            generalInfosDetalis.setVisibility(View.GONE);
        }

        dialog.show();
    }

    /**
     * Posts a question for one agenda item. The JSON body is encrypted with AesEncryptor and sent
     * as text/plain, the mirror of how replies are decrypted. If the put fails, an empty JSON
     * object is still encrypted and sent.
     */
    public void sendQuestion(String question, String itemId)
    {
        JSONObject questionDetails = new JSONObject();
        try { questionDetails.put("question", question); }
        catch (JSONException e) { e.printStackTrace(); }

        RequestBody sendQuestion = RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(questionDetails.toString(), "YOUR_AES_KEY", "YOUR_AES_IV"));
        String authorization = SessionStore.getAuthorizationHeader();

        Call<ResponseBody> sendQuestionCall = apiService.postItemQuestion(authorization, AppUtils.deviceInfo,
                itemId, sendQuestion);

        sendQuestionCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A toast reports either success or the server's message. Any parse or decrypt
                // error is only logged, so the user sees nothing.
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if (status.equals("SUCCESS")) {
                            Toast.makeText(getContext(), "Your question was sent successfully", Toast.LENGTH_LONG).show();
                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getContext(), t.toString(), Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * Asks the server to print a badge for this event, using the user id of the first row in the
     * local user table. This relies on userDao having been opened in initViews.
     */
    public void printBadge() {

        String authorization = SessionStore.getAuthorizationHeader();

        Call<ResponseBody> printBadgeCall = apiService.printBadge(authorization, AppUtils.deviceInfo, eventId, String.valueOf(userDao.getFirst().getUserId()));

        printBadgeCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if (status.equals("SUCCESS")) {
                            Toast.makeText(getContext(), "Your badge will be printed soon!", Toast.LENGTH_LONG).show();
                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

    }

    /**
     * Posts rating, feedback_comment and improvement_comment for one agenda item as encrypted
     * text. Replies are decoded without a status-code check, and any read, decrypt or parse error
     * lands in the catch and is only logged.
     */
    public void sendFeedback(String itemId, int rating, String comment, String improvement)
    {
        JSONObject feedbackDetails = new JSONObject();
        try {
            feedbackDetails.put("rating", rating);
            feedbackDetails.put("feedback_comment", comment);
            feedbackDetails.put("improvement_comment", improvement);
        }
        catch (JSONException e) { e.printStackTrace(); }

        RequestBody sendFeedback = RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(feedbackDetails.toString(), "YOUR_AES_KEY", "YOUR_AES_IV"));
        String authorization = SessionStore.getAuthorizationHeader();

        Call<ResponseBody> sendFeedbackCall = apiService.postItemFeedback(authorization, AppUtils.deviceInfo,
                itemId, sendFeedback);

        sendFeedbackCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if (status.equals("SUCCESS")) {

                            Toast.makeText(getContext(), "Your feedback was sent successfully!", Toast.LENGTH_LONG).show();
                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });


    }

    /**
     * Posts the note for one agenda item as an encrypted "notes" JSON field. The result is shown
     * by toast, and network failures show the throwable's text.
     */
    public void sendNote(String note, String itemId)
    {
        JSONObject noteDetails = new JSONObject();
        try { noteDetails.put("notes", note); }
        catch (JSONException e) { e.printStackTrace(); }

        RequestBody sendNote = RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(noteDetails.toString(), "YOUR_AES_KEY", "YOUR_AES_IV"));
        String authorization = SessionStore.getAuthorizationHeader();

        Call<ResponseBody> sendNoteCall = apiService.postItemNote(authorization, AppUtils.deviceInfo,
                itemId, sendNote);

        sendNoteCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if (status.equals("SUCCESS")) {

                            Toast.makeText(getContext(), "Your note was added successfully", Toast.LENGTH_LONG).show();

                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getContext(), t.toString(), Toast.LENGTH_LONG).show();
            }
        });



    }

    /**
     * Checks the user in to an agenda item directly (item mode "1"). On success, the whole event
     * payload is reloaded, so the item list picks up its new checked-in flag and the current/next
     * blocks refresh.
     */
    public void checkInAgendaItemRequest(String id)
    {
        Call<ResponseBody> checkInAgendaItemCall = apiService.getItemManualCheckin(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo,
                id );

        checkInAgendaItemCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if (status.equals("SUCCESS")) {

                            loadEventDetails();

                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override

            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getContext(), t.toString(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Fetches the saved note for an item and opens the note editor with it. optString gives ""
     * when the field is missing, and showNotesDialog handles the literal "null".
     */
    public void fetchNotes(String itemId)
    {
            Call<ResponseBody> fetchNotesDetailsCall = apiService.getItemNotes(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo,
                    itemId);

        fetchNotesDetailsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");
                        String notes = jsonResponse.optString("notes");

                        if (status.equals("SUCCESS")) {
                            showNotesDialog(itemId, notes);
                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getContext(), t.toString(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Fetches an item's feedback. A null "feedback" opens an empty, editable form; otherwise the
     * saved rating and comments open read-only.
     */
    public void fetchFeedback(String itemId)
    {
        Call<ResponseBody> fetchFeedbackDetailsCall = apiService.getItemFeedback(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo,
                itemId);

        fetchFeedbackDetailsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if (status.equals("SUCCESS")) {
                            if (jsonResponse.isNull("feedback"))
                            {
                                showFeedbackDialog(itemId, 0, "", "", false);
                            }
                            else
                            {
                            JSONObject feedback = jsonResponse.getJSONObject("feedback");
                            int rating = feedback.getInt("rating");
                            String comment = feedback.getString("feedback_comment");
                            String improvementComment = feedback.getString("improvement_comment");

                            showFeedbackDialog(itemId, rating, comment, improvementComment, true);

                            }
                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getContext(), t.toString(), Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * Copies mapUrl, the online meeting link, to the clipboard. Before details have loaded, mapUrl
     * is still null.
     */
    public void setupCopyLink() {

        attendMeetingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", mapUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getContext(), "Link copied!", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Pops up the check-in details right after a check-in. Note the argument order (user, then
     * general), the reverse of showCheckInDetailsDialog.
     */
    public void showCheckinPopup(String user, String general) {


        dialogBuilder = new AlertDialog.Builder(getContext());
        final View checkinPopup = getLayoutInflater().inflate(R.layout.popup_jalvedor_checkin_details, null);
        userDetailsText = (TextView) checkinPopup.findViewById(R.id.tv_popup_checkin_user_details);
        generalDetailsText = (TextView) checkinPopup.findViewById(R.id.tv_popup_checkin_general_details);
        confirmButton = (Button) checkinPopup.findViewById(R.id.btn_popup_confirm);

        dialogBuilder.setView(checkinPopup);

        if (user.equals("")) {
            userDetailsText.setVisibility(View.GONE);
            // detailsDivider belongs to the fragment's own layout, not this popup. An empty
            // section here therefore also hides the divider on the details card behind the popup.
            detailsDivider.setVisibility(View.GONE);
        }
        else {
            userDetailsText.setVisibility(View.VISIBLE);
        }

        if (general.equals("")) {
            generalDetailsText.setVisibility(View.GONE);
            detailsDivider.setVisibility(View.GONE);
        }
        else {
            generalDetailsText.setVisibility(View.VISIBLE);
        }

        userDetailsText.setText(user);
        generalDetailsText.setText(general);



        // Kept in a field so the confirm button's listener can dismiss this instance. Each call
        // replaces the builder and dialog fields with new ones.
        checkinDialog = dialogBuilder.create();
        checkinDialog.show();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkinDialog.dismiss();
            }
        });
    }


    /**
     * A confirmation step before printBadge. Only the positive button sends the request, and both
     * buttons, or tapping outside, simply close the dialog.
     */
    public void showPrintBadgeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Print your badge");
        builder.setMessage("Press Print only if you do not have the badge printed.");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Print",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        printBadge();
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Checks the user in to the whole event without scanning (mode "1"). A successful reply
     * applies the same subscriptions and UI as a successful QR check-in, including the details
     * popup.
     */
    public void checkInEvent() {

            Call<ResponseBody> checkInEventCall = apiService.checkInEvent(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo,
                    eventId );

        checkInEventCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if (status.equals("SUCCESS")) {

                            // subscribe to the event's topics

          AppUtils.subscribeTopic("event", eventId, "checked-in");
          AppUtils.subscribeTopic("event", eventId, "all");

                            rsvpText.setText("Checked in");
                            qrLayout.setVisibility(View.GONE);
                            checkedInLayout.setVisibility(View.VISIBLE);
                            userDetailsCard.setVisibility(View.VISIBLE);
                            checkinDetailsText.setVisibility(View.VISIBLE);
                            loadCheckInDetails(eventId, true);

                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

    }

    /**
     * Launched through feedbackLauncher rather than startActivity, so a successful return moves
     * the screen to "Event ended".
     */
    private void openFeedback() {
        Intent intent = new Intent(getContext(), FeedbackActivity.class);
        intent.putExtra("eventId", eventId);
        feedbackLauncher.launch(intent);
    }

    /**
     * Launched through confirmationLauncher so an OK result updates the RSVP area without
     * reloading.
     */
    public void openConfirmationForm(){

        Intent intent = new Intent(getContext(), ConfirmationFormActivity.class);
        intent.putExtra("eventId", eventId);
        confirmationLauncher.launch(intent);
    }

    private void setupClickListener() {

        // "Count me in" opens the confirmation form. In mode "0" the layout is made unclickable
        // after confirmation, which stops repeat launches.
        countMeInLayout.setOnClickListener(this::openConfirmation);

    }

    private void openConfirmation(View v)
    {
        openConfirmationForm();
    }

    /**
     * Fetches one agenda item's check-in details and shows them in the details dialog. An ERROR
     * status or a network failure is reported by toast.
     */
    public void fetchCheckInDetails(String itemId)
    {
        Call<ResponseBody> fetchCheckInDetailsCall = apiService.getItemCheckinDetails(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo,
                itemId);

        fetchCheckInDetailsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if(status.equals("SUCCESS")) {

                            JSONObject checkInDetails = jsonResponse.getJSONObject("data");

                            String generalChekInDetails = checkInDetails.getString("general_check_in_details");
                            String userCheckInDetails = checkInDetails.getString("user_check_in_details");

                            showCheckInDetailsDialog(generalChekInDetails, userCheckInDetails);


                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getContext(), t.toString(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Loads the event-level check-in details into the expandable card and caches both strings in
     * fields. Each empty string hides its text view and the shared divider. shouldOpenPopup also
     * shows them in a popup, which is used right after a fresh check-in.
     */
    private void loadCheckInDetails(String eventId, boolean shouldOpenPopup) {


        Call<ResponseBody> loadCheckInDetailsCall = apiService.getEventCheckInDetails(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo,
                eventId);

        loadCheckInDetailsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if (status.equals("SUCCESS")) {
                            JSONObject details = jsonResponse.getJSONObject("data");

                            generalCheckInDetailsText = details.getString("general_check_in_details");
                            userCheckInDetailsText = details.getString("user_check_in_details");
                            // Resets the flag so the next card tap expands. This happens
                            // regardless of the lines currently shown.
                            detailsExpanded = false;

                                if (generalCheckInDetailsText.equals("")) {
                                    generalCheckInText.setVisibility(View.GONE);
                                    detailsDivider.setVisibility(View.GONE);
                                }
                                else {
                                    generalCheckInText.setVisibility(View.VISIBLE);
                                }
                                if (userCheckInDetailsText.equals("")) {
                                    userCheckInText.setVisibility(View.GONE);
                                    detailsDivider.setVisibility(View.GONE);
                                }
                                else {
                                    userCheckInText.setVisibility(View.VISIBLE);
                                }
                              generalCheckInText.setText(generalCheckInDetailsText);
                              userCheckInText.setText(userCheckInDetailsText);

                              if (shouldOpenPopup) showCheckinPopup(userCheckInDetailsText, generalCheckInDetailsText);
                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }


                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });


    }


    /**
     * Loads the cover into the header with a centre crop. The URL is the url_jalvedor_cover string
     * resource followed by companyId/eventId/coverName. For example, with id 12 and cover "a.jpg"
     * that is the base plus "59/12/a.jpg".
     */
    private void loadCoverImage(String companyId, String eventId, String coverName) {

        // load image
        sharedPreferences = getContext().getSharedPreferences("sharedPrefDataAdmin", Context.MODE_PRIVATE);
        // Reads the stored jwt value, with "1" when absent, into the authorization field. The
        // Glide request below is built from the URL alone.
        String jwtToken = sharedPreferences.getString("jwt", "1");
        authorization = "Bearer " + jwtToken;
        String eventCoverUrl = getResources().getString(R.string.url_jalvedor_cover) + companyId + "/" + eventId + "/" + coverName;

        Glide.with(getContext())
                .load(eventCoverUrl)
                .centerCrop()
                .into(eventCoverImage);
    }

    /**
     * The link is resolved on a new thread because it needs a blocking network call, which Android
     * rejects on the main thread. The callback runs on that same worker thread.
     */
    public void resolveLocation(String locationMap, LocationCallback<String[]> callback) {
        new Thread(() -> resolveCoordinates(locationMap, callback)).start();
    }

    /**
     * Fetches a string for the location link through HttpClientFactory.resolveUrl and pulls the
     * coordinates out of it. Any exception, including one thrown from the callback's onSuccess, is
     * passed to onFailure.
     */
    private void resolveCoordinates(String locationMap, LocationCallback<String[]> callback) {
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            HttpClientFactory httpClientFactory = new HttpClientFactory(okHttpClient);
            String ret = httpClientFactory.resolveUrl(locationMap);

            // coordinates sit between "@" and "/" as "lat,lng,..."
            ret = TextUtil.substringBetween(ret, "@", "/");
            // For a result containing "@12.34,56.78,15z/", the text between "@" and "/" is
            // "12.34,56.78,15z". The text before the first comma gives "12.34", and the text
            // between the first two commas gives "56.78". Both are also stored in the fields for
            // the Waze button.
            latitude = TextUtil.substringBefore(ret, ",");
            longitude = TextUtil.substringBetween(ret, ",", ",");

            callback.onSuccess(new String[]{latitude, longitude});
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e);
        }
    }

    /**
     * Places the location marker and locks the camera on it. It runs after resolveLocation, on
     * that worker thread, so the drawable and icon are prepared here and only the map work is
     * posted to the UI thread.
     */
    public void showMapMarker(double latitude, double longitude, String location) {

        // marker
        Drawable vectorDrawable = getResources().getDrawable(R.drawable.ic_marker);
        BitmapDescriptor markerIcon = toMarkerIcon(vectorDrawable);

        LatLng mark = new LatLng(latitude, longitude);
        // The marker waits for the map, which may not be ready yet when the location resolves.
        getActivity().runOnUiThread(() -> ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> {

            googleMap.addMarker(new MarkerOptions().position(mark).title(location).icon(markerIcon)).showInfoWindow();
            // Equal minimum and maximum zoom preferences fix the zoom at 15. Together with
            // scrolling turned off, the map stays centred on the marker.
            googleMap.setMinZoomPreference(15);
            googleMap.setMaxZoomPreference(15);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(mark));
        }));

    }

    private void openWaze(View v) {
        // Uses the resolved coordinate strings. Before resolution finishes, or for online events,
        // both are still empty.
        navigateWaze(latitude, longitude);
    }

    /**
     * Draws the vector drawable into a 90x90 pixel ARGB bitmap, because BitmapDescriptorFactory
     * takes a bitmap, not a vector drawable.
     */
    private BitmapDescriptor toMarkerIcon(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, 90, 90);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public void navigateWaze(String latitude, String longitude) {
        String uri = "waze://?ll=" + latitude +", "+ longitude + "&navigate=yes";
        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * For online events, the join button opens mapUrl, which then holds the meeting link, in
     * whatever app handles ACTION_VIEW for it.
     */
    public void setupJoinButton() {

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri webpage = Uri.parse(mapUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });
    }

    /**
     * Agenda rows report both the tapped child view and the row position. onAgendaItemAction uses
     * the view id to choose the action.
     */
    private void setupAgendaListener() {

        // when item clicked, redirect user to agenda item detail, or give functionality to its icons( for example notes)
        agendaItemListener = (view, position) -> onAgendaItemAction(view, position);

    }

    private void setupDayListener() {
        // The day strip reports only positions, which are forwarded unchanged as agendaDays
        // indexes.
        daysClickListener = (view, position) -> openAgendaDayAt(view, position);
    }


    /**
     * Dispatches a tap on an agenda row by the id of the view that was tapped: the card opens its
     * day, and each icon opens check-in, notes, question, details or feedback for that item. Any
     * other id does nothing.
     */
    private void onAgendaItemAction(View view, int position) {
        AgendaItem item = agendaItems.get(position);
        String itemId = item.getId();
        String dayId = item.getEventDayId();

        switch (view.getId()) {
            case R.id.cv_jalvedor_dailyScheduleAgenda:
                openAgendaDay(dayId); // open agenda day
                break;

            case R.id.iv_jalvedor_dailyScheduleAgendaCheckIn:
                checkInAgendaItem(item); // check in
                break;

            case R.id.iv_jalvedor_dailyScheduleAgendaNotes:
                fetchNotes(itemId); // notes
                break;

            case R.id.iv_jalvedor_dailyScheduleAgendaQuestion:
                 showQuestionDialog(itemId); // question
                break;

            case R.id.iv_jalvedor_dailyScheduleAgendaInfo:
                fetchCheckInDetails(itemId); // get details
                break;

            case R.id.iv_jalvedor_dailyScheduleAgendaFeedback:
                fetchFeedback(itemId); // get feedback
                break;
        }
    }

    /**
     * Checks in to an agenda item only if it is not already checked in. Mode "1" calls the API
     * directly. Mode "2" opens the QR scanner, and its return reloads details through
     * agendaRefreshLauncher. Any other mode does nothing.
     */
    private void checkInAgendaItem(AgendaItem item) {

        String checkedIn = item.getCheckedIn();
        String checkInType = item.getCheckInType();

        if (checkedIn.equals("0")) {
            if (checkInType.equals("1")) {
                checkInAgendaItemRequest(item.getId());
            }
            else if (checkInType.equals("2")) { // qr code

                // Camera permission is only checked here, never requested. Without it the user
                // just sees a toast.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(getContext(), QRJalvedorCheckinActivity.class);
                    intent.putExtra("checkInAgendaItem", "checkInAgendaItem");
                    agendaRefreshLauncher.launch(intent);


                } else {
                    // Permission is not granted
                    Toast.makeText(getContext(), "You need to enable camera permission.", Toast.LENGTH_SHORT).show();
                }

            }
        }

    }

    /**
     * Rebinds the check-in layout on each details load. Mode "1" checks in directly through the
     * API and mode "2" opens the QR scanner. Any other value, such as "0", leaves whatever
     * listener was set before.
     */
    private void setupCheckInButton(String checkInType) {
        switch (checkInType) {
            case "1":
                qrLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        checkInEvent();
                    }
                });
                break;

            case "2":
                qrLayout.setOnClickListener(this::openQrCheckin);
                break;
        }

    }

    /**
     * Opens the QR scanner for the whole event when the camera permission is already granted. The
     * "checkInJalvedor" extra separates it from the agenda-item scan, which sends
     * "checkInAgendaItem".
     */
    private void openQrCheckin(View v) {
        // Check if camera permission is granted
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(getContext(), QRJalvedorCheckinActivity.class);
            intent.putExtra("checkInJalvedor", "checkInJalvedor");
            qrCheckinLauncher.launch(intent);


        } else {
            // Permission is not granted
            Toast.makeText(getContext(), "You need to enable camera permission.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the unread count from the reply's "challenges" field and hands it to showUnreadBadge.
     * An ERROR status hides the badge, while non-200 replies and network failures leave it as it
     * was.
     */
    private void loadUnreadCount() {


        String authorization = SessionStore.getAuthorizationHeader();

        Call<ResponseBody> loadUnreadCountCall = apiService.getUnreadNotifications(authorization, AppUtils.deviceInfo,
                eventId);

        loadUnreadCountCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {

                    try {
                        InputStream responseStream = response.body().byteStream();
                        String encodedResponse = CryptoUtils.readStream(responseStream, "UTF-8");
                        String decodedResponse = CryptoUtils.decrypt(encodedResponse, "YOUR_AES_KEY", "YOUR_AES_IV");

                        JSONObject jsonResponse = new JSONObject(decodedResponse);
                        String status = jsonResponse.getString("status");

                        if (status.equals("SUCCESS")) {

                            int unreadNotifications = jsonResponse.getInt("challenges");
                            Log.d("unreadNotifications ", String.valueOf(unreadNotifications));
                            showUnreadBadge(unreadNotifications);

                        }
                        else if (status.equals("ERROR")) {
                            String errorMessage = jsonResponse.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                            showUnreadBadge(0);
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });


    }

    /**
     * Zero hides the badge. Any other count is shown capped by the badge's character limit: with a
     * maximum of 2 characters, counts above 9 are shown as "9+".
     */
    private void showUnreadBadge(int unreadNotifications) {
        if (unreadNotifications == 0) {
            notificationsBadge.setVisible(false);
        }
        else  {
            notificationsBadge.setVisible(true);
            notificationsBadge.setMaxCharacterCount(2);
            notificationsBadge.setNumber(unreadNotifications);
            final int unreadNumber = unreadNotifications;
            // View.findViewById checks the view's own id first, so this returns the same icon
            // view.
            notificationsIcon = (ImageView) notificationsIcon.findViewById(R.id.iv_jalvedorInfoFragment_notifications);
            // The badge is attached on the next global layout pass, because placing it needs the
            // icon's measured position. The listener removes itself after the first pass.
            notificationsIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    notificationsBadge.setNumber(unreadNumber);
                    notificationsBadge.setBackgroundColor(Color.parseColor("#a84232"));
                    notificationsBadge.setBadgeTextColor(Color.parseColor("#ffffff"));
                    notificationsBadge.setBadgeGravity(BadgeDrawable.TOP_END);
                    BadgeUtils.attachBadgeDrawable(notificationsBadge, notificationsIcon , notificationsFrame);
                    notificationsIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Fills and shows the "next" block. Tapping it searches agendaDays for nextEventDayId at click
     * time, so it works once the days have loaded and sends -1 if none match.
     */
    public void showNextAgendaItem(String title, String description, String hours, String color) {

        nextEventTitleText.setText(title);
        nextEventDescriptionText.setText(description);
        nextEventHoursText.setText(hours);
        nextText.setVisibility(View.VISIBLE);
        nextEventLayout.setVisibility(View.VISIBLE);

        nextEventLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = -1;
                for (int i = 0; i < agendaDays.size(); i++) {
                    if (nextEventDayId.equals(agendaDays.get(i).getId())) position = i;
                }
                Intent intent = new Intent(getContext(), DailyScheduleAgendaActivity.class);
                intent.putExtra("agendaDaysArrayListPosition", position);
                intent.putExtra("eventId", eventId);
                startActivity(intent);
            }
        });

    }
}
