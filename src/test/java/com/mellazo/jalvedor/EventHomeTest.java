/*
 * Tests the events area against the test server: the events list in MainActivity, an event's home
 * activity with its bottom tabs, and the info tab with its agenda, participants, notification
 * badge and map link. It also covers registration and check-in for an event and for its agenda
 * items, item notes, questions and feedback, the challenge filters, and error replies. Before each
 * test the server data is rewritten so event 301 spans yesterday to tomorrow and the current and
 * next agenda items are fixed. After each test the main looper is drained for a second, so late
 * replies land in the test that caused them.
 */
package com.mellazo.jalvedor;

import static com.mellazo.jalvedor.EventScreensTest.rows;
import static com.mellazo.jalvedor.EventScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mellazo.starteam.LoginActivity;
import com.mellazo.starteam.MainActivity;
import com.mellazo.starteam.R;
import com.mellazo.starteam.ServerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The events list, an event's home and its info and challenges tabs, signed in as ana.pop (101). */
public class EventHomeTest extends ServerTest {

    /**
     * Formats today plus the given number of days as yyyy-MM-dd; day(-1) is yesterday. 86400000 ms
     * is one day, and the L suffix keeps the product in long arithmetic.
     */
    static String day(int days) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /**
     * Linear search of server.data by id; returns null when no event matches.
     */
    JsonObject event(int id) {
        for (JsonElement e : server.data.getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** Signs in; the summit runs from yesterday to tomorrow, its second day today with items all day long. */
    @Before
    public void signIn() throws Exception {
        event(301).addProperty("event_start", day(-1) + " 09:00:00");
        event(301).addProperty("event_end", day(1) + " 18:00:00");
        // Index 1 of event_days is moved to today, which makes it the day the info tab treats as
        // current.
        server.data.getAsJsonArray("event_days").get(1).getAsJsonObject().addProperty("event_day", day(0));
        // Item 2 runs from midnight to 23:59:59, so it is the current item at any test time. Item
        // 3 starts at 23:59:58, so for almost the whole day it is the next item.
        server.data.getAsJsonArray("event_items").get(2).getAsJsonObject().addProperty("event_item_start", "00:00:00");
        server.data.getAsJsonArray("event_items").get(2).getAsJsonObject().addProperty("event_item_end", "23:59:59");
        server.data.getAsJsonArray("event_items").get(3).getAsJsonObject().addProperty("event_item_start", "23:59:58");
        server.data.getAsJsonArray("event_items").get(3).getAsJsonObject().addProperty("event_item_end", "23:59:59");
        signInAs("ana.pop", "secret1");
    }

    /** Lets the screens' last replies arrive within the test that asked for them. */
    @After
    public void settle() throws Exception {
        // Idles the main looper every 20 ms for one second, because replies can arrive after the
        // test body has finished.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    JalvedorActivity home(String eventId) {
        // These are the three extras the events list passes when it opens an event, as the first
        // test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JalvedorActivity.class)
                .putExtra("jalvedorId", eventId).putExtra("jalvedorCheckin", "0").putExtra("jalvedorUserUploads", "1");
        return Robolectric.buildActivity(JalvedorActivity.class, intent).setup().get();
    }

    @Test
    public void eventsListShowsActiveBeforePastAndOpensTheEvent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_events).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Three events are expected for this user before the list is inspected.
        waitFor(() -> rows(main, R.id.rv_jalvedor_events).split("\n").length == 3);
        String list = rows(main, R.id.rv_jalvedor_events);
        // The active event comes first and the past one comes last, after the upcoming event.
        assertTrue(list, list.startsWith("Northwind Summit|") && list.contains("\nContoso Meetup|20 Jan - 20 Jan|Cluj|Offline|\nNorthwind Kick-off|"));
        RecyclerView events = main.findViewById(R.id.rv_jalvedor_events);
        // The third row holds the past event and is drawn at 0.3 alpha.
        assertEquals(0.3f, events.getChildAt(2).getAlpha(), 0);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Events", toolbar.getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.action_notifications).isVisible());

        // a pull reloads the list: a new event of the user's company shows
        JsonObject launch = event(302).deepCopy();
        // A copy of event 302 under a new id and name, added to the server data so the reload has
        // something new to show.
        launch.addProperty("id", 304);
        launch.addProperty("event_name", "Contoso Launch");
        server.data.getAsJsonArray("events").add(launch);
        // The refresh listener is taken by reflection from SwipeRefreshLayout's private mListener
        // field and called directly, which is the same call a pull gesture makes.
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(main.findViewById(R.id.swipe_refreshLayout_jalvedorList))).onRefresh();
        waitFor(() -> rows(main, R.id.rv_jalvedor_events).split("\n").length == 4);

        // Row 0 is event 301, listed first as the active event.
        events.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(JalvedorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("301", next.getStringExtra("jalvedorId"));
        assertEquals("0", next.getStringExtra("jalvedorCheckin"));
        assertEquals("1", next.getStringExtra("jalvedorUserUploads"));
    }

    @Test
    public void anEventWhoseStartHasNoTimeIsListed() throws Exception {
        // A start given as a date with no time still lists the event, but the date range is left
        // empty, as the expected " - " shows.
        event(302).addProperty("event_start", "2027-01-20");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_events).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> rows(main, R.id.rv_jalvedor_events).split("\n").length == 3);
        assertTrue(rows(main, R.id.rv_jalvedor_events).contains("\nContoso Meetup| - |Cluj|Offline|\n"));
    }

    @Test
    public void homeTabsSwapAndTheBadgeCountsOpenChallenges() throws Exception {
        JalvedorActivity home = home("301");
        BottomNavigationView tabs = home.findViewById(R.id.bottomNavigationViewJalvedor);
        // The badge appears only after the challenges have loaded, and it counts one open
        // challenge.
        waitFor(() -> tabs.getBadge(R.id.jalvedor_challenges).isVisible());
        assertEquals(1, tabs.getBadge(R.id.jalvedor_challenges).getNumber());

        tabs.setSelectedItemId(R.id.jalvedor_challenges);
        // A tab's fragment is created when the tab is selected, so the wait checks that its list
        // exists before reading it.
        waitFor(() -> home.findViewById(R.id.rv_challenges) != null && rows(home, R.id.rv_challenges).split("\n").length == 3);
        assertEquals("Product quiz|Individual challenge|Start|\nTeam motto|Team challenge|Completed|\nRoadmap quiz|Individual challenge|Completed|\n", rows(home, R.id.rv_challenges));
        tabs.setSelectedItemId(R.id.jalvedor_polls);
        waitFor(() -> home.findViewById(R.id.rv_jalvedor_polls) != null);
        tabs.setSelectedItemId(R.id.jalvedor_gallery);
        waitFor(() -> home.findViewById(R.id.tabs_gallery) != null);
        // Back from another tab returns to the info tab first, and a second back finishes the
        // activity.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.jalvedor_info, tabs.getSelectedItemId());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void infoTabShowsTheEventItsAgendaParticipantsAndMap() throws Exception {
        JalvedorActivity home = home("301");
        waitFor(() -> text(home, R.id.tv_info_jalvedorTitle).equals("Northwind Summit"));
        assertEquals("Offline", text(home, R.id.tv_info_jalvedorType));
        assertEquals("Head office", text(home, R.id.tv_info_jalvedorLocation));
        assertEquals("Check in", text(home, R.id.tv_info_rsvp));
        waitFor(() -> rows(home, R.id.rv_agendaDays).split("\n").length == 2);
        // The lookbehind split keeps each row's newline, so element 0 is the first day's complete
        // row.
        assertEquals("Day 1|17 Dec 2026|\n", rows(home, R.id.rv_agendaDays).split("(?<=\n)")[0]);
        // Only item 2 is listed as current, with its start and end times on two lines.
        assertEquals("00:00\n23:59|Panel: customer stories|Main hall|\n", rows(home, R.id.rv_info_dailySchedule));
        // Item 3 is shown as the next item.
        assertEquals("Closing and awards", text(home, R.id.tv_agenda_title_next_event));
        waitFor(() -> ((android.view.ViewGroup) home.findViewById(R.id.bubbles_participants)).getChildCount() == 2);
        home.findViewById(R.id.bubbles_participants).performClick();
        assertEquals(com.mellazo.jalvedor.participant.AttendeeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        android.widget.FrameLayout bell = home.findViewById(R.id.fl_info_frameLayoutNotif);
        // The bell's badge is a BadgeDrawable set as the frame's foreground, and its number must
        // reach 2.
        waitFor(() -> bell.getForeground() instanceof BadgeDrawable && ((BadgeDrawable) bell.getForeground()).getNumber() == 2);
        home.findViewById(R.id.iv_jalvedorInfoFragment_notifications).performClick();
        Intent notifications = shadowOf(home).getNextStartedActivity();
        assertEquals("301", notifications.getStringExtra("eventId"));
        assertEquals(com.mellazo.jalvedor.notification.NotificationsJalvedorActivity.class.getName(), notifications.getComponent().getClassName());

        // the short map link resolves, through its redirect, to the place's coordinates
        waitFor(() -> {
            // Resolving the map link takes a reply, possibly through a redirect, so the click is
            // repeated inside the wait until the started intent carries the coordinates.
            home.findViewById(R.id.iv_jalvedor_waze).performClick();
            return shadowOf(home).getNextStartedActivity().getDataString().equals("waze://?ll=44.4268, 26.1025&navigate=yes");
        });
    }

    JsonObject row(String list, String field, int value) {
        for (JsonElement e : server.data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(field).getAsInt() == value) return e.getAsJsonObject();
        }
        return null;
    }

    /** The info tab, once its details and agenda have loaded. */
    JalvedorActivity info(String eventId, String title) throws Exception {
        // Ready means the title is set and the latest dialog, the loading one, has closed.
        JalvedorActivity home = home(eventId);
        waitFor(() -> text(home, R.id.tv_info_jalvedorTitle).equals(title) && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return home;
    }

    /** Taps an icon of the info tab's current agenda item and returns the dialog it opens. */
    Dialog tap(Activity home, int icon) throws Exception {
        // The latest dialog is recorded first, so the wait can tell the newly opened dialog from
        // it.
        Dialog before = ShadowDialog.getLatestDialog();
        rows(home, R.id.rv_info_dailySchedule);
        ((RecyclerView) home.findViewById(R.id.rv_info_dailySchedule)).getChildAt(0).findViewById(icon).performClick();
        // Ready means a different dialog is the latest one and it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void takingPartRegistersChecksInAndPrintsTheBadge() throws Exception {
        // For event 302 the count-me-in option is visible on opening.
        JalvedorActivity meetup = info("302", "Contoso Meetup");
        assertEquals(View.VISIBLE, meetup.findViewById(R.id.ll_jalvedor_countMeIn).getVisibility());
        meetup.findViewById(R.id.ll_jalvedor_countMeIn).performClick();
        Intent form = shadowOf(meetup).getNextStartedActivityForResult().intent;
        assertEquals(ConfirmationFormActivityName, form.getComponent().getClassName());
        assertEquals("302", form.getStringExtra("eventId"));
        // A RESULT_OK from the form marks the user as registered, which turns the button into
        // "Check in" and reveals the QR row.
        shadowOf(meetup).receiveResult(form, Activity.RESULT_OK, null);
        assertEquals("Check in", text(meetup, R.id.tv_info_rsvp));
        assertEquals(View.VISIBLE, meetup.findViewById(R.id.ll_jalvedor_qrLayout).getVisibility());
        // With the camera permission granted, the QR tap goes straight to the scanner instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        meetup.findViewById(R.id.ll_jalvedor_qrLayout).performClick();
        Intent scan = shadowOf(meetup).getNextStartedActivityForResult().intent;
        assertTrue(scan.hasExtra("checkInJalvedor"));
        shadowOf(meetup).receiveResult(scan, Activity.RESULT_OK, null);
        // Returning RESULT_OK from the scanner completes the check-in, and a confirmation popup
        // follows.
        assertEquals("Checked in", text(meetup, R.id.tv_info_rsvp));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_confirm).performClick();

        JalvedorActivity summit = info("301", "Northwind Summit");
        // For event 301 the QR tap checks in without the scanner. The server row for user 101 then
        // holds checked_in 1, and the device joins the event's checked-in and all topics.
        summit.findViewById(R.id.ll_jalvedor_qrLayout).performClick();
        waitFor(() -> text(summit, R.id.tv_info_rsvp).equals("Checked in") && text(summit, R.id.tv_user_check_in_details).startsWith("You checked in at "));
        assertEquals(1, row("event_registrations", "user_id", 101).get("checked_in").getAsInt());
        assertTrue(FirebaseMessaging.getInstance().topics.containsAll(Arrays.asList("event-301-checked-in", "event-301-all")));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Show this screen at the main hall desk.", ((TextView) popup.findViewById(R.id.tv_popup_checkin_general_details)).getText().toString());

        summit.findViewById(R.id.ll_jalvedor_checkedInConfirmed).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog records a badge print for user 101 on the server.
        waitForToast("Your badge will be printed soon!");
        assertEquals(101, server.data.getAsJsonArray("event_badge_prints").get(0).getAsJsonObject().get("user_id").getAsInt());
        // Reopening shows the print state in place of the check-in text.
        JalvedorActivity again = info("301", "Northwind Summit");
        waitFor(() -> text(again, R.id.tv_user_check_in_details).contains("Your badge was sent to print at "));
        assertEquals("Print badge", text(again, R.id.tv_info_rsvp));
    }

    /**
     * Class name of the confirmation form, compared with the started intent's component.
     */
    static final String ConfirmationFormActivityName = com.mellazo.jalvedor.confirm.ConfirmationFormActivity.class.getName();

    void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void agendaItemCheckInNotesQuestionAndFeedback() throws Exception {
        JalvedorActivity home = info("301", "Northwind Summit");
        rows(home, R.id.rv_info_dailySchedule);
        Dialog loading = ShadowDialog.getLatestDialog();
        ((RecyclerView) home.findViewById(R.id.rv_info_dailySchedule)).getChildAt(0).findViewById(R.id.iv_jalvedor_dailyScheduleAgendaCheckIn).performClick();
        // The check-in on the current item is done when the server has a row for this item and the
        // loading dialog has closed.
        waitFor(() -> row("event_item_checkins", "item_id", 30121) != null && ShadowDialog.getLatestDialog() != loading && !ShadowDialog.getLatestDialog().isShowing());
        Dialog info = tap(home, R.id.iv_jalvedor_dailyScheduleAgendaInfo);
        assertTrue(((TextView) info.findViewById(R.id.tv_agendaDayItemInfos_userInfosDetails)).getText().toString().startsWith("You checked in at "));

        Dialog notes = tap(home, R.id.iv_jalvedor_dailyScheduleAgendaNotes);
        ((EditText) notes.findViewById(R.id.et_agendaDayItemNotes_note)).setText("x");
        // The note "x" is refused with a field error, so nothing is sent yet.
        notes.findViewById(R.id.btn_agendaDayItemNotes_send).performClick();
        assertEquals("Notes cannot be empty.", ((EditText) notes.findViewById(R.id.et_agendaDayItemNotes_note)).getError().toString());
        ((EditText) notes.findViewById(R.id.et_agendaDayItemNotes_note)).setText("Bring the case study");
        notes.findViewById(R.id.btn_agendaDayItemNotes_send).performClick();
        waitForToast("Your note was added successfully");
        // Reopening the notes dialog shows the saved note in the field.
        notes = tap(home, R.id.iv_jalvedor_dailyScheduleAgendaNotes);
        assertEquals("Bring the case study", ((EditText) notes.findViewById(R.id.et_agendaDayItemNotes_note)).getText().toString());

        Dialog question = tap(home, R.id.iv_jalvedor_dailyScheduleAgendaQuestion);
        ((EditText) question.findViewById(R.id.et_agendaDayItem_question)).setText("Which customers?");
        // The question is stored on the server against the same item.
        question.findViewById(R.id.btn_agendaDayItem_send).performClick();
        waitForToast("Your question was sent successfully");
        assertEquals("Which customers?", row("event_item_questions", "item_id", 30121).get("question").getAsString());

        Dialog feedback = tap(home, R.id.iv_jalvedor_dailyScheduleAgendaFeedback);
        ((EditText) feedback.findViewById(R.id.tid_agendaDayItemFeedback_describeExperience)).setText("Real stories");
        ((EditText) feedback.findViewById(R.id.tid_agendaDayItemFeedback_improveExperience)).setText("More time");
        ((android.widget.RatingBar) feedback.findViewById(R.id.ratingBar_agendaDayItemFeedback)).setRating(5);
        // The ratings and texts are sent together.
        feedback.findViewById(R.id.btn_agendaDayItemFeedback_send).performClick();
        waitForToast("Your feedback was sent successfully!");
        // A second open shows the sent feedback under a different title.
        feedback = tap(home, R.id.iv_jalvedor_dailyScheduleAgendaFeedback);
        assertEquals("Your feedback", ((TextView) feedback.findViewById(R.id.tv_agendaDayItemFeedback_title)).getText().toString());
        assertEquals("Real stories", ((TextView) feedback.findViewById(R.id.tid_agendaDayItemFeedback_describeExperience)).getText().toString());
    }

    @Test
    public void challengesTabFiltersAndOpensTheQuizOrTheLeaderboard() throws Exception {
        JalvedorActivity home = home("301");
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationViewJalvedor)).setSelectedItemId(R.id.jalvedor_challenges);
        // All three challenges load before a filter is applied.
        waitFor(() -> home.findViewById(R.id.rv_challenges) != null && rows(home, R.id.rv_challenges).split("\n").length == 3);
        // The Done filter keeps only the completed challenges.
        home.findViewById(R.id.tv_challenge_done).performClick();
        waitFor(() -> rows(home, R.id.rv_challenges).equals("Team motto|Team challenge|Completed|\nRoadmap quiz|Individual challenge|Completed|\n"));
        RecyclerView list = home.findViewById(R.id.rv_challenges);
        list.getChildAt(0).findViewById(R.id.cv_challenge_quiz).performClick();
        // The first completed challenge refuses to open while the event is still running.
        assertEquals("Event is not finished yet.", ShadowToast.getTextOfLatestToast());
        // The second completed challenge opens the leaderboard for challenge 401.
        list.getChildAt(1).findViewById(R.id.cv_challenge_quiz).performClick();
        Intent rank = shadowOf(home).getNextStartedActivity();
        assertEquals("401", rank.getStringExtra("challengeId"));
        assertEquals(com.mellazo.jalvedor.rank.RankActivity.class.getName(), rank.getComponent().getClassName());

        home.findViewById(R.id.tv_challenge_inProgress).performClick();
        // In progress leaves only the startable challenge. Start opens the quiz for a result,
        // passing its id, end time and type.
        waitFor(() -> rows(home, R.id.rv_challenges).equals("Product quiz|Individual challenge|Start|\n"));
        list.getChildAt(0).findViewById(R.id.btn_challenge_start).performClick();
        Intent quiz = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("403", quiz.getStringExtra("challengeId"));
        assertEquals("2030-12-31 18:00:00", quiz.getStringExtra("challengeEnd"));
        assertEquals("1", quiz.getStringExtra("challengeType"));

        // the reload after the quiz keeps the "In progress" tab's filter
        JsonObject launch = row("challenges", "id", 403).deepCopy();
        // A new in-progress challenge is added before the quiz returns, so the reload must show
        // two rows and nothing completed, which proves the filter was kept.
        launch.addProperty("id", 404);
        launch.addProperty("challenge_title", "Launch quiz");
        server.data.getAsJsonArray("challenges").add(launch);
        shadowOf(home).receiveResult(quiz, Activity.RESULT_OK, null);
        waitFor(() -> rows(home, R.id.rv_challenges).split("\n").length == 2 && !rows(home, R.id.rv_challenges).contains("Completed"));
    }

    @Test
    public void aPastEventAsksForFeedbackAndAClosedOneRefusesCheckIn() throws Exception {
        // Moving the end to yesterday makes event 301 past. A checked-in user is then sent to the
        // feedback form on opening.
        event(301).addProperty("event_end", day(-1) + " 18:00:00");
        row("event_registrations", "user_id", 101).addProperty("checked_in", 1);
        JalvedorActivity summit = info("301", "Northwind Summit");
        Intent feedback = shadowOf(summit).getNextStartedActivityForResult().intent;
        assertEquals("301", feedback.getStringExtra("eventId"));
        shadowOf(summit).receiveResult(feedback, Activity.RESULT_OK, null);
        assertEquals("Event ended", text(summit, R.id.tv_info_rsvp));

        // Event 303 is closed, so its QR row is hidden.
        JalvedorActivity kickoff = info("303", "Northwind Kick-off");
        assertEquals("Event closed", text(kickoff, R.id.tv_info_rsvp));
        assertEquals(View.GONE, kickoff.findViewById(R.id.ll_jalvedor_qrLayout).getVisibility());
        // performClick runs the listener even on a GONE view, so the tap reaches the refusal;
        // checked_in on that registration stays 0.
        kickoff.findViewById(R.id.ll_jalvedor_qrLayout).performClick();
        waitForToast("This event is closed.");
        assertEquals(0, server.data.getAsJsonArray("event_registrations").get(2).getAsJsonObject().get("checked_in").getAsInt());
    }

    @Test
    public void errorRepliesAreShown() throws Exception {
        // An unknown event id gets the server's not-found reply as a toast.
        home("999");
        waitForToast("Event not found.");

        JalvedorActivity summit = info("301", "Northwind Summit");
        // Removing the first registration makes agenda actions on event 301 fail as not
        // registered.
        server.data.getAsJsonArray("event_registrations").remove(0);
        rows(summit, R.id.rv_info_dailySchedule);
        ((RecyclerView) summit.findViewById(R.id.rv_info_dailySchedule)).getChildAt(0).findViewById(R.id.iv_jalvedor_dailyScheduleAgendaNotes).performClick();
        waitForToast("You are not registered for this event.");

        // An invalid token in the session makes the next request answer with the expired-session
        // message.
        LoginActivity.sessionPrefs.edit().putString("jwt", "expired").commit();
        JalvedorActivity home = home("301");
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationViewJalvedor)).setSelectedItemId(R.id.jalvedor_challenges);
        waitForToast("Your session has expired, please sign in again.");
    }
}
