package com.mellazo.jalvedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mellazo.jalvedor.confirm.ConfirmationFormActivity;
import com.mellazo.jalvedor.feedback.FeedbackActivity;
import com.mellazo.jalvedor.notification.NotificationsJalvedorActivity;
import com.mellazo.jalvedor.participant.AttendeeActivity;
import com.mellazo.jalvedor.rank.RankActivity;
import com.mellazo.starteam.LoginActivity;
import com.mellazo.starteam.R;
import com.mellazo.starteam.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The event screens, started with the extras that the event's tabs pass, signed in as ana.pop (101). */
public class EventScreensTest extends ServerTest {

    @Before
    public void signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_username)).setText("ana.pop");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret1");
        login.findViewById(R.id.btn_login_signin).performClick();
        waitFor(login::isFinishing);
    }

    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the list's rows, each row's TextViews joined by "|". */
    static String rows(Activity a, int id) {
        RecyclerView list = a.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(texts(list.getChildAt(i))).append("\n");
        }
        return out.toString();
    }

    static String texts(android.view.View v) {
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

    JsonObject row(String list, String field, int value) {
        for (JsonElement e : server.data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(field).getAsInt() == value) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackSendsTheRatingAndComments() throws Exception {
        FeedbackActivity screen = open(FeedbackActivity.class, "eventId", "301");
        ((EditText) screen.findViewById(R.id.tid_jalvedorFeedback_describeExperience)).setText("Great talks");
        ((EditText) screen.findViewById(R.id.tid_jalvedorFeedback_improveExperience)).setText("More coffee");
        ((RatingBar) screen.findViewById(R.id.ratingBar_jalvedorFeedback)).setRating(4.5f);
        screen.findViewById(R.id.btn_jalvedorFeedback_send).performClick();
        waitFor(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JsonObject feedback = row("event_feedback", "user_id", 101);
        assertEquals(4.5, feedback.get("rating").getAsDouble(), 0);
        assertEquals("Great talks", feedback.get("liked_comment").getAsString());
        assertEquals("More coffee", feedback.get("disliked_comment").getAsString());
    }

    @Test
    public void feedbackRefusesNoRatingAndASecondRating() throws Exception {
        FeedbackActivity screen = open(FeedbackActivity.class, "eventId", "301");
        ((EditText) screen.findViewById(R.id.tid_jalvedorFeedback_describeExperience)).setText("Great talks");
        ((EditText) screen.findViewById(R.id.tid_jalvedorFeedback_improveExperience)).setText("More coffee");
        screen.findViewById(R.id.btn_jalvedorFeedback_send).performClick();
        assertEquals("Please rate your experience.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.data.getAsJsonArray("event_feedback").size());

        server.data.getAsJsonArray("event_feedback").add(new com.google.gson.JsonParser().parse("{\"event_id\":301,\"user_id\":101,\"rating\":3}"));
        ((RatingBar) screen.findViewById(R.id.ratingBar_jalvedorFeedback)).setRating(5);
        screen.findViewById(R.id.btn_jalvedorFeedback_send).performClick();
        waitForToast("You already rated this event.");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void openingANotificationMarksItRead() throws Exception {
        NotificationsJalvedorActivity screen = open(NotificationsJalvedorActivity.class, "eventId", "301");
        waitFor(() -> text(screen, R.id.tv_notificationsActivity_newNotif).equals("2 new notifications"));
        String list = rows(screen, R.id.rv_notificationsActivity_notifications);
        assertTrue(list, list.startsWith("Room change|The panel moves to the main hall.|08:30  2026-12-18|\nThe roadmap quiz is open|"));
        assertTrue(list, list.endsWith("Welcome to the summit|Badges are at the main hall desk.|08:00  2026-12-17|\n"));

        ((RecyclerView) screen.findViewById(R.id.rv_notificationsActivity_notifications)).getChildAt(0).performClick();
        waitFor(() -> text(screen, R.id.tv_notificationsActivity_newNotif).equals("1 new notifications"));
        assertTrue(row("event_notifications", "id", 803).getAsJsonArray("read_by").toString().equals("[101]"));
        assertTrue(rows(screen, R.id.rv_notificationsActivity_notifications).startsWith("The roadmap quiz is open|"));
    }

    @Test
    public void participantsTabsAndSearch() throws Exception {
        AttendeeActivity screen = open(AttendeeActivity.class, "eventId", "301");
        TabLayout tabs = screen.findViewById(R.id.tab_layout_attendee);
        waitFor(() -> "All (2)".contentEquals(tabs.getTabAt(2).getText()));
        assertEquals("Going (1)", tabs.getTabAt(0).getText().toString());
        assertEquals("Checked in (1)", tabs.getTabAt(1).getText().toString());
        assertEquals("Ana Pop|ana.pop@example.com|Going|\n", rows(screen, R.id.rv_attendeeActivity_attendee));

        tabs.getTabAt(1).select();
        waitFor(() -> rows(screen, R.id.rv_attendeeActivity_attendee).equals("Dan Ionescu|dan.ionescu@example.com|Checked in|\n"));
        tabs.getTabAt(2).select();
        waitFor(() -> rows(screen, R.id.rv_attendeeActivity_attendee).split("\n").length == 2);

        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar_attendeeActivity_toolbar)).getMenu()
                .findItem(R.id.action_search_participants).getActionView();
        assertEquals("", search.getQuery().toString());
        search.setQuery("ionescu", false);
        waitFor(() -> rows(screen, R.id.rv_attendeeActivity_attendee).equals("Dan Ionescu|dan.ionescu@example.com|Checked in|\n"));
    }

    @Test
    public void leaderboardMarksTheSignedInUser() throws Exception {
        RankActivity screen = open(RankActivity.class, "eventId", "301", "challengeId", "401",
                "challengeStart", "2026-12-17 10:00:00", "eventName", "Roadmap quiz");
        waitFor(() -> text(screen, R.id.tv_rankActivity_message).equals("Your rank is #1"));
        assertEquals("#1|Ana Pop|41m |\n#2|Dan Ionescu|12m |\n", rows(screen, R.id.rv_rankActivity_ranking));
        assertEquals("Roadmap quiz", ((Toolbar) screen.findViewById(R.id.toolbar_rankActivity_toolbar)).getTitle().toString());
    }

    @Test
    public void registrationFormIsBuiltCheckedAndSent() throws Exception {
        ConfirmationFormActivity screen = open(ConfirmationFormActivity.class, "eventId", "302");
        LinearLayout form = screen.findViewById(R.id.ll_confirmationForm_content);
        waitFor(() -> form.getChildCount() > 0);
        assertEquals("1. Job title*", ((TextView) form.getChildAt(0)).getText().toString());
        assertEquals("As it should show on your badge.", ((TextView) form.getChildAt(1)).getText().toString());

        screen.findViewById(R.id.btn_confirmationFormActivity_confirm).performClick();
        assertEquals("Please complete all required fields", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(71)).setText("Engineer");
        ((CheckBox) ((LinearLayout) screen.findViewById(73)).getChildAt(1)).setChecked(true);
        ShadowToast.reset();
        screen.findViewById(R.id.btn_confirmationFormActivity_confirm).performClick();
        assertEquals("an unticked required checkbox is refused", "Please complete all required fields", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((CheckBox) screen.findViewById(78)).setChecked(true);
        screen.findViewById(R.id.btn_confirmationFormActivity_confirm).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JsonObject registration = null;
        for (JsonElement e : server.data.getAsJsonArray("event_registrations")) {
            if (e.getAsJsonObject().get("event_id").getAsInt() == 302) registration = e.getAsJsonObject();
        }
        String fields = registration.get("fields").toString();
        assertTrue(fields, fields.contains("{\"field_id\":\"71\",\"field_value\":\"Engineer\"}")
                && fields.contains("{\"field_id\":\"72\",\"field_value\":[\"Standard\"]}")
                && fields.contains("{\"field_id\":\"73\",\"field_value\":[\"Workshop\"]}")
                && fields.contains("{\"field_id\":\"78\",\"field_value\":true}"));

        AttendeeActivity participants = open(AttendeeActivity.class, "eventId", "302");
        waitFor(() -> rows(participants, R.id.rv_attendeeActivity_attendee).equals("Ana Pop|ana.pop@example.com|Going|\n"));
    }

    @Test
    public void registeringTwiceShowsTheServersRefusal() throws Exception {
        ConfirmationFormActivity screen = open(ConfirmationFormActivity.class, "eventId", "301");
        waitFor(() -> screen.findViewById(61) != null);
        ((EditText) screen.findViewById(61)).setText("Sales");
        screen.findViewById(R.id.btn_confirmationFormActivity_confirm).performClick();
        waitForToast("You are already registered for this event.");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void errorRepliesAreShown() throws Exception {
        ConfirmationFormActivity noForm = open(ConfirmationFormActivity.class, "eventId", "999");
        waitForToast("This event has no registration form.");
        assertFalse(noForm.findViewById(R.id.btn_confirmationFormActivity_confirm).isEnabled());

        LoginActivity.x.edit().putString("jwt", "expired").commit();
        open(NotificationsJalvedorActivity.class, "eventId", "301");
        waitForToast("Your session has expired, please sign in again.");
    }
}
