/*
 * Robolectric tests that start the event screens with the intent extras each one reads, drive
 * their widgets and check both what the screens show and what reaches the test server's JSON data
 * in server.data, which comes from ServerTest. The @Before method signs in before every test, and
 * the assertions then look for user id 101 in the server's rows. Helpers open activities from
 * paired string extras, flatten list rows into text, find server rows by a field, and wait for
 * toasts through the inherited waitFor. Several tests rewrite server.data before a screen opens,
 * so those edits must come before the screen's first request. Two tests hold the server's monitor
 * so that replies stay pending while the screen is used.
 */
package com.mellazo.jalvedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.net.Uri;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.budiyev.android.codescanner.CodeScannerView;
import com.mellazo.jalvedor.agenda.DailyScheduleAgendaActivity;
import com.mellazo.jalvedor.challenge.QuizChallengeActivity;
import com.mellazo.jalvedor.challenge.TeamMembersActivity;
import com.mellazo.jalvedor.poll.PollResultsActivity;
import com.mellazo.jalvedor.confirm.ConfirmationFormActivity;
import com.mellazo.jalvedor.confirm.QRJalvedorCheckinActivity;
import com.mellazo.jalvedor.feedback.FeedbackActivity;
import com.mellazo.jalvedor.notification.NotificationsJalvedorActivity;
import com.mellazo.jalvedor.participant.AttendeeActivity;
import com.mellazo.jalvedor.rank.RankActivity;
import com.mellazo.starteam.LoginActivity;
import com.mellazo.starteam.R;
import com.mellazo.starteam.ServerTest;

import app.jalvedor.polls.PollsFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The event screens, started with the extras that the event's tabs pass, signed in as ana.pop (101). */
public class EventScreensTest extends ServerTest {

    /**
     * Runs before each test, so every screen's requests carry the signed-in session.
     */
    @Before
    public void signIn() throws Exception {
        signInAs("ana.pop", "secret1");
    }

    /**
     * Extras are read as name/value pairs: even positions are names and the following odd position
     * is the value, so open(X, "eventId", "301") puts one string extra. An odd count throws
     * ArrayIndexOutOfBoundsException at extras[i + 1]. setup() drives the activity through create,
     * start and resume before it is returned, so any loading the screen starts on creation is
     * already under way.
     */
    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Casts without checking, so the id must name a TextView (or a subclass) in the activity's
     * current layout.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the list's rows, each row's TextViews joined by "|". */
    static String rows(Activity a, int id) {
        RecyclerView list = a.findViewById(id);
        // A measure and a layout into a 1000 by 4000 box make the RecyclerView bind its child
        // rows; without a layout pass getChildCount can stay at zero. Only rows that fit in that
        // box are returned. Each row ends with "\n", so an empty list gives "" and a two-row list
        // split on "\n" gives two parts.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(texts(list.getChildAt(i))).append("\n");
        }
        return out.toString();
    }

    /**
     * Walks the view tree depth first and joins each visible TextView's text with a trailing "|".
     * EditText, Button, RadioButton and CheckBox extend TextView, so their texts appear too, which
     * is why a poll row reads "Pasta|Salad|Other|". A view that is INVISIBLE or GONE contributes
     * nothing, and neither does anything under it. A view that is neither a TextView nor a
     * ViewGroup gives "".
     */
    static String texts(android.view.View v) {
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Scans the named array of server.data and returns the first object whose field holds the int
     * value, or null when none does. The object returned is the live one inside server.data, so
     * tests that call addProperty on it change what the server will reply. An element that lacks
     * the field throws on get(field).getAsInt().
     */
    JsonObject row(String list, String field, int value) {
        for (JsonElement e : server.data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(field).getAsInt() == value) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Compares only the latest toast, so an earlier toast with the same text does not end the
     * wait, and a later toast hides it.
     */
    void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackSendsTheRatingAndComments() throws Exception {
        // Event ids are passed as string extras, here event 301.
        FeedbackActivity screen = open(FeedbackActivity.class, "eventId", "301");
        ((EditText) screen.findViewById(R.id.tid_jalvedorFeedback_describeExperience)).setText("Great talks");
        ((EditText) screen.findViewById(R.id.tid_jalvedorFeedback_improveExperience)).setText("More coffee");
        ((RatingBar) screen.findViewById(R.id.ratingBar_jalvedorFeedback)).setRating(4.5f);
        // Sending is asynchronous, so the test waits until the screen finishes instead of checking
        // straight after the click.
        screen.findViewById(R.id.btn_jalvedorFeedback_send).performClick();
        waitFor(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The feedback array starts empty (the next test asserts this), so the first row for user
        // 101 is the one just sent.
        JsonObject feedback = row("event_feedback", "user_id", 101);
        // A delta of 0 requires the half-star rating to be stored exactly as 4.5.
        assertEquals(4.5, feedback.get("rating").getAsDouble(), 0);
        assertEquals("Great talks", feedback.get("liked_comment").getAsString());
        assertEquals("More coffee", feedback.get("disliked_comment").getAsString());
    }

    @Test
    public void feedbackRefusesNoRatingAndASecondRating() throws Exception {
        FeedbackActivity screen = open(FeedbackActivity.class, "eventId", "301");
        ((EditText) screen.findViewById(R.id.tid_jalvedorFeedback_describeExperience)).setText("Great talks");
        ((EditText) screen.findViewById(R.id.tid_jalvedorFeedback_improveExperience)).setText("More coffee");
        // The rating bar is left at zero here.
        screen.findViewById(R.id.btn_jalvedorFeedback_send).performClick();
        // The toast is checked right after the click without waiting, and no row reaches the
        // server, so a missing rating is refused before any request is made.
        assertEquals("Please rate your experience.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.data.getAsJsonArray("event_feedback").size());

        // Adds an earlier rating by the same user directly to the server data, so the next send
        // meets an existing row.
        server.data.getAsJsonArray("event_feedback").add(new com.google.gson.JsonParser().parse("{\"event_id\":301,\"user_id\":101,\"rating\":3}"));
        ((RatingBar) screen.findViewById(R.id.ratingBar_jalvedorFeedback)).setRating(5);
        screen.findViewById(R.id.btn_jalvedorFeedback_send).performClick();
        // This refusal comes from the server's reply, so the test has to wait for it. The screen
        // stays open afterwards.
        waitForToast("You already rated this event.");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void openingANotificationMarksItRead() throws Exception {
        NotificationsJalvedorActivity screen = open(NotificationsJalvedorActivity.class, "eventId", "301");
        // The counter text is used as the sign that loading is done; two of the listed
        // notifications count as new.
        waitFor(() -> text(screen, R.id.tv_notificationsActivity_newNotif).equals("2 new notifications"));
        String list = rows(screen, R.id.rv_notificationsActivity_notifications);
        // The row with the later time comes first, and each row flattens to title, body and time.
        assertTrue(list, list.startsWith("Room change|The panel moves to the main hall.|08:30  2026-12-18|\nThe roadmap quiz is open|"));
        assertTrue(list, list.endsWith("Welcome to the summit|Badges are at the main hall desk.|08:00  2026-12-17|\n"));

        ((RecyclerView) screen.findViewById(R.id.rv_notificationsActivity_notifications)).getChildAt(0).performClick();
        // Tapping the first row lowers the new count from 2 to 1.
        waitFor(() -> text(screen, R.id.tv_notificationsActivity_newNotif).equals("1 new notifications"));
        // Notification 803 now lists only user 101 as a reader, which ties the tapped first row to
        // id 803.
        assertTrue(row("event_notifications", "id", 803).getAsJsonArray("read_by").toString().equals("[101]"));
        // After the read, the list starts with what was its second row.
        assertTrue(rows(screen, R.id.rv_notificationsActivity_notifications).startsWith("The roadmap quiz is open|"));
    }

    @Test
    public void participantsTabsAndSearch() throws Exception {
        // The tab texts carry counts: tab 0 is Going, tab 1 is Checked in and tab 2 is All.
        AttendeeActivity screen = open(AttendeeActivity.class, "eventId", "301");
        TabLayout tabs = screen.findViewById(R.id.tab_layout_attendee);
        // The All tab reaching two participants is the sign that the list has loaded.
        waitFor(() -> "All (2)".contentEquals(tabs.getTabAt(2).getText()));
        assertEquals("Going (1)", tabs.getTabAt(0).getText().toString());
        assertEquals("Checked in (1)", tabs.getTabAt(1).getText().toString());
        // The default tab lists only the signed-in user, with name, email and status.
        assertEquals("Ana Pop|ana.pop@example.com|Going|\n", rows(screen, R.id.rv_attendeeActivity_attendee));

        // Selecting tab 1 swaps the list to the single checked-in participant.
        tabs.getTabAt(1).select();
        waitFor(() -> rows(screen, R.id.rv_attendeeActivity_attendee).equals("Dan Ionescu|dan.ionescu@example.com|Checked in|\n"));
        tabs.getTabAt(2).select();
        // The All tab lists both participants.
        waitFor(() -> rows(screen, R.id.rv_attendeeActivity_attendee).split("\n").length == 2);

        // The search field is the action view of the toolbar's search item, and it starts empty.
        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar_attendeeActivity_toolbar)).getMenu()
                .findItem(R.id.action_search_participants).getActionView();
        assertEquals("", search.getQuery().toString());
        // Passing false sets the query without submitting it; the list still narrows to the other
        // participant, so filtering follows the typed text.
        search.setQuery("ionescu", false);
        waitFor(() -> rows(screen, R.id.rv_attendeeActivity_attendee).equals("Dan Ionescu|dan.ionescu@example.com|Checked in|\n"));
    }

    @Test
    public void leaderboardMarksTheSignedInUser() throws Exception {
        // The rank screen reads the challenge id and start time from extras, and it takes its
        // toolbar title from eventName.
        RankActivity screen = open(RankActivity.class, "eventId", "301", "challengeId", "401",
                "challengeStart", "2026-12-17 10:00:00", "eventName", "Roadmap quiz");
        // Waits until the message names rank 1 for the signed-in user.
        waitFor(() -> text(screen, R.id.tv_rankActivity_message).equals("Your rank is #1"));
        // Each ranking row flattens to position, name and a minutes value with a trailing space.
        assertEquals("#1|Ana Pop|41m |\n#2|Dan Ionescu|12m |\n", rows(screen, R.id.rv_rankActivity_ranking));
        assertEquals("Roadmap quiz", ((Toolbar) screen.findViewById(R.id.toolbar_rankActivity_toolbar)).getTitle().toString());
    }

    @Test
    public void registrationFormIsBuiltCheckedAndSent() throws Exception {
        // Event 302 has a registration form with required fields.
        ConfirmationFormActivity screen = open(ConfirmationFormActivity.class, "eventId", "302");
        LinearLayout form = screen.findViewById(R.id.ll_confirmationForm_content);
        // The form is built at run time, so the test waits until the content layout has children.
        waitFor(() -> form.getChildCount() > 0);
        // Each field's label carries its number and a star when the field is required, followed by
        // a help text view.
        assertEquals("1. Job title*", ((TextView) form.getChildAt(0)).getText().toString());
        assertEquals("As it should show on your badge.", ((TextView) form.getChildAt(1)).getText().toString());

        // Confirming an empty form is refused at once with a toast, before any request.
        screen.findViewById(R.id.btn_confirmationFormActivity_confirm).performClick();
        assertEquals("Please complete all required fields", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(71)).setText("Engineer");
        ((CheckBox) ((LinearLayout) screen.findViewById(73)).getChildAt(1)).setChecked(true);
        // Resets the toast shadow so the next check cannot pass on the toast shown before.
        ShadowToast.reset();
        // Fields 71 and 73 are filled now, but the required single checkbox 78 is still unticked.
        screen.findViewById(R.id.btn_confirmationFormActivity_confirm).performClick();
        assertEquals("an unticked required checkbox is refused", "Please complete all required fields", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((CheckBox) screen.findViewById(78)).setChecked(true);
        // Sends again after checkbox 78 is ticked (the form's views use field ids as their view
        // ids).
        screen.findViewById(R.id.btn_confirmationFormActivity_confirm).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Keeps the last registration row for event 302, which is the one just added.
        JsonObject registration = null;
        for (JsonElement e : server.data.getAsJsonArray("event_registrations")) {
            if (e.getAsJsonObject().get("event_id").getAsInt() == 302) registration = e.getAsJsonObject();
        }
        // Values are sent per field type: text as a string, a radio choice and ticked checkbox
        // options as arrays of labels, and a single checkbox as a boolean. Field 72 is sent as
        // Standard although the test never touched it.
        String fields = registration.get("fields").toString();
        assertTrue(fields, fields.contains("{\"field_id\":\"71\",\"field_value\":\"Engineer\"}")
                && fields.contains("{\"field_id\":\"72\",\"field_value\":[\"Standard\"]}")
                && fields.contains("{\"field_id\":\"73\",\"field_value\":[\"Workshop\"]}")
                && fields.contains("{\"field_id\":\"78\",\"field_value\":true}"));

        // The new registration shows up on the participants screen of event 302, with the
        // signed-in user marked as Going.
        AttendeeActivity participants = open(AttendeeActivity.class, "eventId", "302");
        waitFor(() -> rows(participants, R.id.rv_attendeeActivity_attendee).equals("Ana Pop|ana.pop@example.com|Going|\n"));
    }

    @Test
    public void registeringTwiceShowsTheServersRefusal() throws Exception {
        ConfirmationFormActivity screen = open(ConfirmationFormActivity.class, "eventId", "301");
        // Waits until the view for field 61 exists, which means the form has been built.
        waitFor(() -> screen.findViewById(61) != null);
        ((EditText) screen.findViewById(61)).setText("Sales");
        // The signed-in user is already registered for event 301, so the server refuses the
        // confirmation and the screen stays open.
        screen.findViewById(R.id.btn_confirmationFormActivity_confirm).performClick();
        waitForToast("You are already registered for this event.");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void errorRepliesAreShown() throws Exception {
        // There is no form for event 999; the error reply is shown as a toast and confirming stays
        // disabled.
        ConfirmationFormActivity noForm = open(ConfirmationFormActivity.class, "eventId", "999");
        waitForToast("This event has no registration form.");
        assertFalse(noForm.findViewById(R.id.btn_confirmationFormActivity_confirm).isEnabled());

        // Overwrites the stored token synchronously with commit(), so the next request carries a
        // token the server rejects.
        LoginActivity.sessionPrefs.edit().putString("jwt", "expired").commit();
        // Any screen that makes a request shows the expired-session reply, here the notifications
        // screen.
        open(NotificationsJalvedorActivity.class, "eventId", "301");
        waitForToast("Your session has expired, please sign in again.");
    }

    /**
     * The day position is an int extra, which open() cannot pass because it only takes strings.
     * Position 0 is shown as Day 1.
     */
    DailyScheduleAgendaActivity agenda(int day) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyScheduleAgendaActivity.class)
                .putExtra("agendaDaysArrayListPosition", day).putExtra("eventId", "301");
        return Robolectric.buildActivity(DailyScheduleAgendaActivity.class, intent).setup().get();
    }

    /** Taps an icon of the agenda's row (in item order) and returns the dialog it opens. */
    Dialog tap(Activity screen, int row, int icon) throws Exception {
        // Remembers the dialog that is showing now, so that a newly opened one is detected even
        // when it has the same layout.
        Dialog before = ShadowDialog.getLatestDialog();
        // Forces a layout pass so that the row's views exist before they are looked up.
        rows(screen, R.id.rv_jalvedor_dailySchedule);
        ((RecyclerView) screen.findViewById(R.id.rv_jalvedor_dailySchedule)).getChildAt(row).findViewById(icon).performClick();
        // Waits for a different dialog that is actually showing. Each tap opens a new dialog, so
        // tapping the same icon again returns a fresh one.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Makes the event's second day today, its items running all day long. */
    void secondDayIsToday() {
        // Today's date is formatted as yyyy-MM-dd in the default time zone.
        server.data.getAsJsonArray("event_days").get(1).getAsJsonObject().addProperty("event_day", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // Event items 2 and 3 belong to the second day. Running from midnight to the last second
        // makes them current whenever the test runs that day.
        for (int i = 2; i < 4; i++) {
            server.data.getAsJsonArray("event_items").get(i).getAsJsonObject().addProperty("event_item_start", "00:00:00");
            server.data.getAsJsonArray("event_items").get(i).getAsJsonObject().addProperty("event_item_end", "23:59:59");
        }
    }

    @Test
    public void agendaDaysItemsNotesQuestionsAndFeedback() throws Exception {
        secondDayIsToday();
        // Position 0 is the first day, whose two items have already passed once the second day has
        // been moved to today.
        DailyScheduleAgendaActivity screen = agenda(0);
        waitFor(() -> text(screen, R.id.tv_dailySchedule_eventNumber).equals("2 items"));
        assertEquals("Day 1", text(screen, R.id.tv_dailySchedule_day));
        assertEquals("17 Dec 2026", text(screen, R.id.tv_dailySchedule_date));
        // The limit of 2 splits off the first row and keeps the rest, so this compares the second
        // row: times, title and room.
        assertEquals("10:30 12:30|Workshop: product roadmap|Room 2|\n", rows(screen, R.id.rv_jalvedor_dailySchedule).split("\n", 2)[1]);

        // The info dialog of the first item shows when the user checked in.
        Dialog info = tap(screen, 0, R.id.iv_jalvedor_dailyScheduleAgendaInfo);
        assertEquals("You checked in at 2026-12-17 09:02:00.", ((TextView) info.findViewById(R.id.tv_agendaDayItemInfos_userInfosDetails)).getText().toString());

        Dialog feedback = tap(screen, 0, R.id.iv_jalvedor_dailyScheduleAgendaFeedback);
        ((EditText) feedback.findViewById(R.id.tid_agendaDayItemFeedback_describeExperience)).setText("Clear goals");
        ((EditText) feedback.findViewById(R.id.tid_agendaDayItemFeedback_improveExperience)).setText("Shorter");
        ((RatingBar) feedback.findViewById(R.id.ratingBar_agendaDayItemFeedback)).setRating(4);
        // Rating, liked and disliked texts are sent together from the dialog.
        feedback.findViewById(R.id.btn_agendaDayItemFeedback_send).performClick();
        waitForToast("Your feedback was sent successfully!");
        // Reopening the feedback dialog after sending shows the stored feedback under a different
        // title, with the text filled in.
        feedback = tap(screen, 0, R.id.iv_jalvedor_dailyScheduleAgendaFeedback);
        assertEquals("Your feedback", ((TextView) feedback.findViewById(R.id.tv_agendaDayItemFeedback_title)).getText().toString());
        assertEquals("Clear goals", ((TextView) feedback.findViewById(R.id.tid_agendaDayItemFeedback_describeExperience)).getText().toString());

        // Notes work the same way: once saved, the note text comes back when the dialog is
        // reopened.
        Dialog notes = tap(screen, 0, R.id.iv_jalvedor_dailyScheduleAgendaNotes);
        ((EditText) notes.findViewById(R.id.et_agendaDayItemNotes_note)).setText("Ask about Q3");
        notes.findViewById(R.id.btn_agendaDayItemNotes_send).performClick();
        waitForToast("Your note was added successfully");
        notes = tap(screen, 0, R.id.iv_jalvedor_dailyScheduleAgendaNotes);
        assertEquals("Ask about Q3", ((EditText) notes.findViewById(R.id.et_agendaDayItemNotes_note)).getText().toString());

        // The right arrow moves to the next day, and its items are reloaded.
        screen.findViewById(R.id.iv_dailySchedule_rightArrow).performClick();
        waitFor(() -> text(screen, R.id.tv_dailySchedule_day).equals("Day 2") && rows(screen, R.id.rv_jalvedor_dailySchedule).startsWith("00:00 23:59|Panel"));
        // On the last day, the second, the right arrow is hidden.
        assertTrue(screen.findViewById(R.id.iv_dailySchedule_rightArrow).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void agendaChecksInByHandAndByQrCode() throws Exception {
        secondDayIsToday();
        // Position 1 is the second day, which is now today with both items running.
        DailyScheduleAgendaActivity screen = agenda(1);
        waitFor(() -> text(screen, R.id.tv_dailySchedule_eventNumber).equals("2 items"));
        RecyclerView list = screen.findViewById(R.id.rv_jalvedor_dailySchedule);
        rows(screen, R.id.rv_jalvedor_dailySchedule);
        // The question icon stays disabled until the item has a check-in.
        assertFalse("asking needs a check-in", list.getChildAt(0).findViewById(R.id.iv_jalvedor_dailyScheduleAgendaQuestion).isEnabled());
        list.getChildAt(0).findViewById(R.id.iv_jalvedor_dailyScheduleAgendaCheckIn).performClick();
        // A check-in row for item 30121 appearing ties the first row to that item.
        waitFor(() -> row("event_item_checkins", "item_id", 30121) != null);
        // The rows are laid out again each time, so the check is made on the rebound view and not
        // on a stale one.
        waitFor(() -> rows(screen, R.id.rv_jalvedor_dailySchedule).length() > 0 && list.getChildAt(0).findViewById(R.id.iv_jalvedor_dailyScheduleAgendaQuestion).isEnabled());
        Dialog question = tap(screen, 0, R.id.iv_jalvedor_dailyScheduleAgendaQuestion);
        ((EditText) question.findViewById(R.id.et_agendaDayItem_question)).setText("Which markets first?");
        question.findViewById(R.id.btn_agendaDayItem_send).performClick();
        waitForToast("Your question was sent successfully");
        // The question is stored under the checked-in item.
        assertEquals("Which markets first?", row("event_item_questions", "item_id", 30121).get("question").getAsString());

        // The camera permission is granted before the tap, and the second row's check-in then
        // starts an activity for result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((RecyclerView) screen.findViewById(R.id.rv_jalvedor_dailySchedule)).getChildAt(1).findViewById(R.id.iv_jalvedor_dailyScheduleAgendaCheckIn).performClick();
        // Robolectric records started activities without running them, so the scanner is built by
        // hand from the captured intent.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        QRJalvedorCheckinActivity scanner = Robolectric.buildActivity(QRJalvedorCheckinActivity.class, scan).setup().get();
        ((CodeScannerView) scanner.findViewById(R.id.jalvedor_scanner_view)).decoded("ITEM-30122-A1E4");
        // The scanned code leads to a check-in row for item 30122 that belongs to user 101, and to
        // a confirmation toast.
        waitFor(scanner::isFinishing);
        assertEquals("Checked in confirmed.", ShadowToast.getTextOfLatestToast());
        assertEquals(101, row("event_item_checkins", "item_id", 30122).get("user_id").getAsInt());
        // The scanner's result is delivered back to the agenda by hand, as Robolectric does not
        // route it.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, null);
        waitFor(() -> rows(screen, R.id.rv_jalvedor_dailySchedule).isEmpty() == false);
    }

    @Test
    public void qrCheckInOfTheEventAndACodeOfAnotherEvent() throws Exception {
        // Opens the scanner on its own, with the extra whose name and value are both
        // checkInJalvedor.
        QRJalvedorCheckinActivity scanner = open(QRJalvedorCheckinActivity.class, "checkInJalvedor", "checkInJalvedor");
        ((CodeScannerView) scanner.findViewById(R.id.jalvedor_scanner_view)).decoded("EVENT-301-7F3A");
        waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // A valid code for the user's event sets checked_in on the user's registration and ends
        // with RESULT_OK.
        assertEquals(1, row("event_registrations", "user_id", 101).get("checked_in").getAsInt());

        QRJalvedorCheckinActivity other = open(QRJalvedorCheckinActivity.class, "checkInJalvedor", "checkInJalvedor");
        ((CodeScannerView) other.findViewById(R.id.jalvedor_scanner_view)).decoded("EVENT-302-9C1B");
        waitFor(other::isFinishing);
        assertEquals("This code belongs to an event you are not registered for.", ShadowToast.getTextOfLatestToast());
        // A refused code ends the scanner with RESULT_CANCELED and an explaining toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    @Test
    public void agendaRefusalsAndErrorReplies() throws Exception {
        DailyScheduleAgendaActivity screen = agenda(0);
        waitFor(() -> text(screen, R.id.tv_dailySchedule_eventNumber).equals("2 items"));
        // Opens the notes dialog of the second item on the first day.
        Dialog notes = tap(screen, 1, R.id.iv_jalvedor_dailyScheduleAgendaNotes);
        ((EditText) notes.findViewById(R.id.et_agendaDayItemNotes_note)).setText("x");
        notes.findViewById(R.id.btn_agendaDayItemNotes_send).performClick();
        // A one-letter note is refused on the field itself.
        assertEquals("Notes cannot be empty.", ((EditText) notes.findViewById(R.id.et_agendaDayItemNotes_note)).getError().toString());

        // Removing the first registration row makes the server treat the user as not registered
        // for the event.
        server.data.getAsJsonArray("event_registrations").remove(0);
        ((RecyclerView) screen.findViewById(R.id.rv_jalvedor_dailySchedule)).getChildAt(1).findViewById(R.id.iv_jalvedor_dailyScheduleAgendaNotes).performClick();
        waitForToast("You are not registered for this event.");
        // No notes reach the server, neither the refused one nor any from the second tap.
        assertEquals(0, server.data.getAsJsonArray("event_item_notes").size());
    }

    QuizChallengeActivity quiz(String challengeId, String type) throws Exception {
        // The quiz screen reads its challenge, type, title and end time from extras; the end time
        // is used for the countdown.
        QuizChallengeActivity screen = open(QuizChallengeActivity.class, "eventId", "301", "challengeId", challengeId, "challengeType", type,
                "challengeTitle", "Product quiz", "challengeEnd", "2030-12-31 18:00:00");
        LinearLayout content = screen.findViewById(R.id.ll_quizActivity_content);
        // Questions are built at run time, so the screen is returned only once its content has
        // children.
        waitFor(() -> content.getChildCount() > 0);
        return screen;
    }

    /** Answers quiz 403: the text, "Other" with its text, and a picture picked from the gallery. */
    void answerQuiz(QuizChallengeActivity screen, String text) throws Exception {
        ((EditText) screen.findViewById(21)).setText(text);
        RadioGroup choices = screen.findViewById(22);
        ((RadioButton) choices.getChildAt(3)).setChecked(true);
        assertEquals("Other", ((RadioButton) choices.getChildAt(3)).getText().toString());
        ((EditText) screen.findViewById(23)).setText("q2");
        // The picture button starts an activity for result, captured here instead of being run.
        screen.findViewById(24).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        File picture = new File(screen.getCacheDir(), "board.png");
        // Writes a four-byte file named board.png into the screen's cache directory, to be
        // returned as the picked picture.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // Hands the file's Uri back as the picker's result, as Robolectric does not run the
        // picker.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    @Test
    public void quizIsAnsweredScoredAndRanked() throws Exception {
        QuizChallengeActivity screen = quiz("403", "1");
        assertEquals("1. Name next year's first launch.", ((TextView) ((LinearLayout) screen.findViewById(R.id.ll_quizActivity_content)).getChildAt(0)).getText().toString());
        // The countdown text is hours, then two-digit minutes and seconds.
        assertTrue("the countdown runs", text(screen, R.id.tv_quizActivity_timer).matches("\\d+:\\d{2}:\\d{2}"));
        answerQuiz(screen, "Atlas");
        screen.findViewById(R.id.btn_quizActivity_sendQuiz).performClick();
        waitFor(screen::isFinishing);
        assertEquals("Your answer was sent!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Three submissions exist before this one, so index 3 is the new one.
        JsonObject sent = server.data.getAsJsonArray("challenge_submissions").get(3).getAsJsonObject();
        assertEquals(101, sent.get("user_id").getAsInt());
        // Answers are keyed by question id. The Other choice is sent as the text typed into the
        // Other field, and the picture as picture: followed by the file name.
        assertEquals("{\"21\":\"Atlas\",\"22\":\"q2\",\"24\":\"picture:board.png\"}", sent.get("answers").toString());
        // The server scored these answers 3.
        assertEquals(3, sent.get("score").getAsInt());

        // Once the answer is scored, the ranking of challenge 403 places the signed-in user first.
        RankActivity rank = open(RankActivity.class, "eventId", "301", "challengeId", "403",
                "challengeStart", "2026-12-18 09:00:00", "eventName", "Product quiz");
        waitFor(() -> text(rank, R.id.tv_rankActivity_message).equals("Your rank is #1"));
    }

    @Test
    public void quizNeedsEveryAnswerAndTakesThemOnce() throws Exception {
        QuizChallengeActivity screen = quiz("403", "1");
        // Every other answer is given, but the text answer is empty.
        answerQuiz(screen, "");
        screen.findViewById(R.id.btn_quizActivity_sendQuiz).performClick();
        // With an answer missing, nothing is sent, and the count check below confirms it.
        waitForToast("Please answer every question.");
        ((EditText) screen.findViewById(21)).setText("Orion");
        screen.findViewById(R.id.btn_quizActivity_sendQuiz).performClick();
        waitFor(screen::isFinishing);
        // A single submission was added, making four.
        assertEquals(4, server.data.getAsJsonArray("challenge_submissions").size());
        // With a different text answer the score is 2 rather than 3, so question 21 carries a
        // point here.
        assertEquals(2, server.data.getAsJsonArray("challenge_submissions").get(3).getAsJsonObject().get("score").getAsInt());

        QuizChallengeActivity again = quiz("403", "1");
        answerQuiz(again, "Atlas");
        again.findViewById(R.id.btn_quizActivity_sendQuiz).performClick();
        // A second attempt at the same challenge is refused by the server, and the count stays at
        // four.
        waitForToast("You already answered this challenge.");
        assertEquals(4, server.data.getAsJsonArray("challenge_submissions").size());
    }

    @Test
    public void teamScreenShowsTheTeamAndTheirAnswers() throws Exception {
        // Type 2 on challenge 402 shows the team panel.
        QuizChallengeActivity screen = quiz("402", "2");
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.ll_quizActivity_team).getVisibility());
        screen.findViewById(R.id.bubbles_team_participants).performClick();
        // The tap on the team bubbles starts the team members screen, built here from the recorded
        // intent.
        Intent next = shadowOf(screen).getNextStartedActivity();
        TeamMembersActivity team = Robolectric.buildActivity(TeamMembersActivity.class, next).setup().get();
        // The leader row shows that member's answer and role; the signed-in user's row says no
        // answer yet.
        waitFor(() -> rows(team, R.id.rv_teamMembersActivity_team).equals(
                "Dan Ionescu|Answer: Support never sleeps|Team leader|\nAna Pop|Not answered yet|\n"));

        // Challenge 403 has no team for the user, and the screen reports it with a toast.
        TeamMembersActivity noTeam = open(TeamMembersActivity.class, "eventId", "301", "challengeId", "403");
        waitForToast("You are not in a team for this challenge.");
    }

    PollsFragment polls() throws Exception {
        // The fragment reads the event id under jalvedorId from its host's intent, so a plain
        // AppCompatActivity is given that extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppCompatActivity.class).putExtra("jalvedorId", "301");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class, intent).setup().get();
        PollsFragment fragment = new PollsFragment();
        // commitNow attaches the fragment to the content view at once, so its views exist when the
        // next line starts polling.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Waits for three poll rows. split drops trailing empty strings, so three newline-ended
        // rows give a length of 3.
        waitFor(() -> rows(host, R.id.rv_jalvedor_polls).split("\n").length == 3);
        return fragment;
    }

    @Test
    public void pollIsAnsweredAndThenShowsItsResults() throws Exception {
        PollsFragment fragment = polls();
        Activity host = fragment.getActivity();
        assertEquals("Summit lunch|\nThe summit in one word|\nVenue|\n", rows(host, R.id.rv_jalvedor_polls));
        RecyclerView list = host.findViewById(R.id.rv_jalvedor_polls);
        // Tapping a poll row expands it in place to show its numbered questions and options.
        list.getChildAt(0).performClick();
        waitFor(() -> rows(host, R.id.rv_jalvedor_polls).startsWith("Summit lunch|1. Which lunch did you like best?|Pasta|Salad|Other|2. Anything to add?|"));
        LinearLayout options = list.getChildAt(0).findViewById(R.id.ll_adapterPoll_options);
        // Sending with nothing answered is refused at once with a toast.
        list.getChildAt(0).findViewById(R.id.btn_adapterPoll_sendPollOptionAnswer).performClick();
        assertEquals("Please complete all fields.", ShadowToast.getTextOfLatestToast());

        // Child 0 of the options layout is the question label. Child 1 is the radio group, whose
        // children are the choices and, at index 3, the Other text field.
        RadioGroup choices = (RadioGroup) options.getChildAt(1);
        ((RadioButton) choices.getChildAt(2)).setChecked(true);
        ((EditText) choices.getChildAt(3)).setText("Sushi");
        ((RadioButton) choices.getChildAt(1)).setChecked(true);
        ((RadioButton) choices.getChildAt(2)).setChecked(true);
        ((EditText) options.getChildAt(3)).setText("Longer breaks");
        // The selection moved away from Other and back before this send, and the typed Sushi is
        // still what gets stored.
        list.getChildAt(0).findViewById(R.id.btn_adapterPoll_sendPollOptionAnswer).performClick();
        waitForToast("Your answer was sent!");
        // After answering, the answered poll moves from first to second place in the list.
        waitFor(() -> rows(host, R.id.rv_jalvedor_polls).equals("The summit in one word|\nSummit lunch|\nVenue|\n"));
        // The server adds one answer per question to the end of the array: the Other text, then
        // the free answer.
        String answers = server.data.getAsJsonArray("poll_answers").toString();
        assertTrue(answers, answers.endsWith("{\"poll_id\":601,\"question_id\":611,\"user_id\":101,\"answer\":\"Sushi\"},"
                + "{\"poll_id\":601,\"question_id\":612,\"user_id\":101,\"answer\":\"Longer breaks\"}]"));

        // Row 1 is now the answered poll, and its results icon starts the results screen with the
        // poll's id.
        list.getChildAt(1).findViewById(R.id.iv_adapterPoll_results).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals("601", next.getStringExtra("pollId"));
        PollResultsActivity results = Robolectric.buildActivity(PollResultsActivity.class, next).setup().get();
        // The chart is drawn at run time, so the test waits until its view tree holds any text.
        waitFor(() -> texts(results.findViewById(R.id.pollPieChart)).length() > 0);
        assertEquals("Which lunch did you like best?", text(results, R.id.tv_pollResultActivity_question));
        String slices = texts(results.findViewById(R.id.pollPieChart));
        // With the new Sushi answer, the stored answers split evenly between Pasta and Sushi.
        assertTrue(slices, slices.contains("Pasta: 50.0 %|") && slices.contains("Sushi: 50.0 %|"));
    }

    @Test
    public void aPollWithASevenDigitIdIsListed() throws Exception {
        // Setting a seven-digit id on poll 601 before loading; polls() still has to list three
        // rows.
        row("polls", "id", 601).addProperty("id", 6010001);
        polls();
    }

    @Test
    public void openAnswersShowAsAWordCloud() throws Exception {
        // Poll 602 has open answers, which are shown in the tag cloud while the pie chart is gone.
        PollResultsActivity results = open(PollResultsActivity.class, "eventId", "301", "pollId", "602");
        waitFor(() -> texts(results.findViewById(R.id.tagCloudView)).equals("Inspiring|"));
        assertEquals(android.view.View.GONE, results.findViewById(R.id.pollPieChart).getVisibility());
    }

    @Test
    public void agendaArrowAndSwipeWaitForTheDays() throws Exception {
        DailyScheduleAgendaActivity screen;
        // While the lock is held, the arrow tap and a swipe of 500 pixels to the left happen
        // before the day list has arrived.
        synchronized (server) { // holds the days' reply back
            screen = agenda(0);
            screen.findViewById(R.id.iv_dailySchedule_rightArrow).performClick();
            screen.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 600, 300, 0));
            screen.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 100, 300, 0));
        }
        // After the days load, the screen still shows the first day, so the early arrow tap and
        // swipe did not move it.
        waitFor(() -> text(screen, R.id.tv_dailySchedule_eventNumber).equals("2 items"));
        assertEquals("Day 1", text(screen, R.id.tv_dailySchedule_day));
    }

    @Test
    public void agendaRowsReusedForLaterItemsHideTheFeedbackIcon() throws Exception {
        secondDayIsToday();
        // Adds 24 copies of the first item to the second day: 8 that have already ended and 16
        // that start a minute before midnight.
        com.google.gson.JsonArray items = server.data.getAsJsonArray("event_items");
        for (int i = 0; i < 24; i++) { // 8 ended items with feedback, then 16 later ones
            JsonObject item = items.get(0).getAsJsonObject().deepCopy();
            item.addProperty("id", 39000 + i);
            item.addProperty("event_day_id", 3012);
            item.addProperty("event_item_start", i < 8 ? "00:00:00" : "23:59:00");
            item.addProperty("event_item_end", i < 8 ? "00:00:01" : "23:59:59");
            item.addProperty("check_in_type", "0");
            items.add(item);
        }
        // The first pass gives the later items no check-in and the second gives them a check-in by
        // hand, with the user not yet checked in.
        for (String laterCheckIn : new String[]{"0", "1"}) { // without check-in, then by hand and not yet checked in
            for (int i = items.size() - 16; i < items.size(); i++) {
                items.get(i).getAsJsonObject().addProperty("check_in_type", laterCheckIn);
            }
            DailyScheduleAgendaActivity screen = agenda(1);
            // 26 items are the day's 2 items plus the 24 copies.
            waitFor(() -> text(screen, R.id.tv_dailySchedule_eventNumber).equals("26 items"));
            RecyclerView list = screen.findViewById(R.id.rv_jalvedor_dailySchedule);
            int exactly = android.view.View.MeasureSpec.EXACTLY;
            // An exact 1000 by 600 size keeps only a few rows on screen, so scrolling makes the
            // RecyclerView reuse row views.
            list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, exactly), android.view.View.MeasureSpec.makeMeasureSpec(600, exactly));
            list.layout(0, 0, 1000, 600);
            // 60 steps of 100 pixels scroll down through the list, binding later items into row
            // views that earlier showed ended items.
            for (int i = 0; i < 60; i++) {
                list.scrollBy(0, 100);
            }
            // Every row still attached must have its feedback icon GONE after being reused.
            for (int i = 0; i < list.getChildCount(); i++) {
                assertEquals(android.view.View.GONE, list.getChildAt(i).findViewById(R.id.iv_jalvedor_dailyScheduleAgendaFeedback).getVisibility());
            }
        }
    }

    @Test
    public void registrationFormTakesALongFieldId() throws Exception {
        // The second field of event 302's form now has a seven-digit id.
        server.data.getAsJsonArray("event_forms").get(1).getAsJsonObject().getAsJsonArray("form_fields").get(1).getAsJsonObject().addProperty("id", "7200000");
        ConfirmationFormActivity screen = open(ConfirmationFormActivity.class, "eventId", "302");
        // Waits for field 78, the last field the test uses, so the whole form is built.
        waitFor(() -> screen.findViewById(78) != null);
        ((EditText) screen.findViewById(71)).setText("Engineer");
        ((RadioButton) ((RadioGroup) screen.findViewById(7200000)).getChildAt(1)).setChecked(true);
        ((CheckBox) ((LinearLayout) screen.findViewById(73)).getChildAt(1)).setChecked(true);
        ((CheckBox) screen.findViewById(78)).setChecked(true);
        screen.findViewById(R.id.btn_confirmationFormActivity_confirm).performClick();
        waitFor(screen::isFinishing);
        // Three registrations exist before this one, so index 3 is the new one, and its radio
        // answer keeps the long id.
        String fields = server.data.getAsJsonArray("event_registrations").get(3).getAsJsonObject().get("fields").toString();
        assertTrue(fields, fields.contains("{\"field_id\":\"7200000\",\"field_value\":[\"Vegetarian\"]}"));
    }

    @Test
    public void quizTakesALongQuestionId() throws Exception {
        // The quiz's radio question gets a seven-digit id before the quiz loads.
        row("challenges", "id", 403).getAsJsonArray("questions").get(1).getAsJsonObject().addProperty("id", 2200000);
        QuizChallengeActivity screen = quiz("403", "1");
        waitFor(() -> screen.findViewById(24) != null);
        ((RadioButton) ((RadioGroup) screen.findViewById(2200000)).getChildAt(3)).setChecked(true);
        // Checking Other shows the view with the question id plus one, as 22 and 23 do in the
        // default quiz.
        assertEquals(android.view.View.VISIBLE, screen.findViewById(2200001).getVisibility());
    }

    @Test
    public void quizKeepsAnEmptyOtherAnswerBack() throws Exception {
        QuizChallengeActivity screen = quiz("403", "1");
        answerQuiz(screen, "Atlas");
        EditText other = screen.findViewById(23);
        // Clearing the Other text after choosing Other leaves an answer that is refused on the
        // field.
        other.setText("");
        screen.findViewById(R.id.btn_quizActivity_sendQuiz).performClick();
        assertEquals("Field cannot be empty.", other.getError().toString());
        other.setText("q2");
        screen.findViewById(R.id.btn_quizActivity_sendQuiz).performClick();
        waitFor(screen::isFinishing);
        // The field error stands in for the toast: the missing-answer toast never showed, and the
        // fixed answer was sent.
        assertFalse(ShadowToast.showedToast("Please answer every question."));
    }

    @Test
    public void pollResultsFollowThePollsChart() throws Exception {
        // Setting poll_chart to 2 shows poll 602's open answers as a pie chart in place of the tag
        // cloud.
        row("polls", "id", 602).addProperty("poll_chart", "2");
        PollResultsActivity results = open(PollResultsActivity.class, "eventId", "301", "pollId", "602");
        waitFor(() -> texts(results.findViewById(R.id.pollPieChart)).equals("Inspiring: 100.0 %|"));
        assertEquals(android.view.View.GONE, results.findViewById(R.id.tagCloudView).getVisibility());
    }

    /** OkHttp's read timeout and the socket's own race at 10 s, so either one's message may show. */
    static boolean timedOut() {
        // Both messages come from SocketTimeoutException, one as OkHttp words it and one from the
        // socket.
        return ShadowToast.showedToast("java.net.SocketTimeoutException: timeout")
                || ShadowToast.showedToast("java.net.SocketTimeoutException: Read timed out");
    }

    @Test
    public void timedOutRequestsAreReported() throws Exception {
        DailyScheduleAgendaActivity agenda = agenda(0);
        waitFor(() -> text(agenda, R.id.tv_dailySchedule_eventNumber).equals("2 items"));
        // Prepares a feedback dialog on the second item of the first day, to send while the server
        // is held.
        Dialog feedback = tap(agenda, 1, R.id.iv_jalvedor_dailyScheduleAgendaFeedback);
        ((EditText) feedback.findViewById(R.id.tid_agendaDayItemFeedback_describeExperience)).setText("Clear goals");
        ((EditText) feedback.findViewById(R.id.tid_agendaDayItemFeedback_improveExperience)).setText("Shorter");
        ((RatingBar) feedback.findViewById(R.id.ratingBar_agendaDayItemFeedback)).setRating(4);
        ConfirmationFormActivity form;
        Dialog formLoading, participantsLoading;
        synchronized (server) { // holds the replies back past the app's 10 s read timeout
            // Three requests start while the lock is held: the feedback send, the participants
            // list and event 302's form.
            feedback.findViewById(R.id.btn_agendaDayItemFeedback_send).performClick();
            open(AttendeeActivity.class, "eventId", "301");
            // Records the loading dialog that the participants screen shows after opening.
            participantsLoading = ShadowDialog.getLatestDialog();
            form = open(ConfirmationFormActivity.class, "eventId", "302");
            formLoading = ShadowDialog.getLatestDialog();
            // Polls for up to 30 seconds, every 50 ms, running the main looper's queued tasks so
            // the screens' failure callbacks can run. It stops once a timeout toast has shown and
            // the form's loading dialog has closed.
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                    && !(timedOut() && !formLoading.isShowing()); Thread.sleep(50)) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
        }
        assertTrue(timedOut());
        // Both loading dialogs are closed after the failure, and the form's confirm button stays
        // disabled.
        assertFalse(participantsLoading.isShowing());
        assertFalse(formLoading.isShowing());
        assertFalse(form.findViewById(R.id.btn_confirmationFormActivity_confirm).isEnabled());
        // The last toast is the app's error string, shown by the form after its request timed out.
        assertEquals(form.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }
}
