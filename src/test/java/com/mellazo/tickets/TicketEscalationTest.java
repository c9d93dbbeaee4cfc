/*
 * Tests the escalation screen and the removal of an escalation against the reset server, each test
 * first signing in and opening the main menu so the ticket configuration is cached. escalate opens
 * the screen for a ticket of company 8511 and waits until the first pager page has built its form.
 * form finds that form through the pager's fragment tag, and send clicks the button beside it.
 * Outcomes are read back from the server's ticket records by their position in its seed list.
 */
package com.mellazo.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.mellazo.starteam.R;
import com.mellazo.starteam.ServerTest;
import com.mellazo.tickets.escalation.RemoveEscalation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.IntentKeys;
public class TicketEscalationTest extends ServerTest {

    /**
     * Reads the server's live data, so it shows what the app sent; in these tests index 0 is the
     * ticket opened as 5001 and index 1 the one opened as 5002.
     */
    JsonObject ticket(int index) {
        return server.data.getAsJsonArray("tickets").get(index).getAsJsonObject();
    }

    /** The escalation screen as the ticket screen opens it, with its first form built. */
    ActivityController<TicketEscalate> escalate(String ticketId) throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        TicketFormTest.openMainMenu();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketEscalate.class)
                .putExtra(IntentKeys.ticketIdKey, ticketId)
                .putExtra(IntentKeys.ticketAffectedCompanyIdKey, "8511");
        ActivityController<TicketEscalate> controller = Robolectric.buildActivity(TicketEscalate.class, intent).setup();
        // Six children is the complete first form, and asserting earlier could miss fields that
        // are not built yet.
        waitFor(() -> form(controller.get()) != null && form(controller.get()).getChildCount() == 6);
        return controller;
    }

    /** The form of the first page, "To a provider". */
    static LinearLayout form(TicketEscalate activity) {
        // FragmentPagerAdapter tags each page with "android:switcher:", the pager id and the
        // position, so position 0 is the first page; the result is null until that page and its
        // view exist, which lets waitFor poll it.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0");
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.escalationLayout);
    }

    /**
     * The button is looked up two levels above the form rather than in the whole activity, so the
     * one clicked is the button next to this form.
     */
    static void send(LinearLayout form) {
        ((View) form.getParent().getParent()).findViewById(R.id.fab).performClick();
    }

    @Test
    public void escalatesATicketToAProvider() throws Exception {
        TicketEscalate activity = escalate("5001").get();
        LinearLayout form = form(activity);
        ((Spinner) form.findViewById(41)).setSelection(1);
        form.findViewById(42).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 is December and the field should read
        // 2026-12-28 once a time is chosen.
        date.updateDate(2026, 11, 28);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String deadline = ((TextView) form.findViewById(42)).getText().toString();
        // Only the prefix is fixed because the text ends with seconds the form adds itself, so the
        // server's deadline is later compared with this exact text.
        assertTrue(deadline.startsWith("2026-12-28 10:00:"));
        ((EditText) form.findViewById(43)).setText("The disk needs the maker's service.");
        send(form);
        waitFor(activity::isFinishing);

        assertEquals("31", ticket(0).get("escalation_type").getAsString());
        assertEquals("2", ticket(0).get("escalation_responsible_id").getAsString());
        JsonObject escalation = ticket(0).getAsJsonArray("escalations").get(0).getAsJsonObject();
        assertEquals(deadline, escalation.get("deadline").getAsString());
        assertEquals("101", escalation.get("assignee").getAsString());
    }

    @Test
    public void escalationFormSurvivesBeingRecreated() throws Exception {
        ActivityController<TicketEscalate> controller = escalate("5001");
        controller.recreate();
        waitFor(() -> form(controller.get()) != null && form(controller.get()).getChildCount() == 6);
        assertEquals("Provider", ((TextView) form(controller.get()).getChildAt(0)).getText().toString());
    }

    @Test
    public void anEscalatedTicketIsRefusedByTheServer() throws Exception {
        TicketEscalate activity = escalate("5002").get();
        LinearLayout form = form(activity);
        ((EditText) form.findViewById(43)).setText("Once more.");
        send(form);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This ticket is already escalated.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutAProviderNothingIsSent() throws Exception {
        // Empties the provider list before the screen loads, so the form has no provider to
        // choose.
        server.data.getAsJsonObject("helpdesk").add("providers", new com.google.gson.JsonArray());
        TicketEscalate activity = escalate("5001").get();
        LinearLayout form = form(activity);
        ((EditText) form.findViewById(43)).setText("The disk needs the maker's service.");
        send(form);
        // A request that must never happen cannot be awaited, so the test gives background work a
        // fixed 300 ms and then runs whatever it posted before checking.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The seed keeps the escalation type as the text "null" for a ticket without escalation,
        // so that text is what remains when nothing was sent.
        assertEquals("null", ticket(0).get("escalation_type").getAsString());
        assertFalse(activity.isFinishing());
    }

    /**
     * Opens the removal screen for ticket 5002, which the seed holds as escalated with type "32",
     * fills the comment with the given text and clicks send without waiting.
     */
    RemoveEscalation removeEscalation(String comment) throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        TicketFormTest.openMainMenu();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoveEscalation.class)
                .putExtra(IntentKeys.ticketIdKey, "5002");
        RemoveEscalation activity = Robolectric.buildActivity(RemoveEscalation.class, intent).setup().get();
        ((EditText) activity.findViewById(47)).setText(comment);
        activity.findViewById(R.id.fab).performClick();
        return activity;
    }

    @Test
    public void removesAnEscalation() throws Exception {
        RemoveEscalation activity = removeEscalation("The technician came.");
        waitFor(activity::isFinishing);
        assertEquals("null", ticket(1).get("escalation_type").getAsString());
        assertEquals(0, ticket(1).getAsJsonArray("escalations").size());
        assertEquals("The technician came.", ticket(1).getAsJsonArray("past_escalations").get(0).getAsJsonObject().get("removal_comment").getAsString());
    }

    @Test
    public void aRemovalWithoutItsCommentIsRefused() throws Exception {
        RemoveEscalation activity = removeEscalation("");
        shadowOf(Looper.getMainLooper()).idle();
        // The empty comment is refused on the device: the field gets an error, the server's type
        // stays as seeded and the screen stays open.
        assertEquals("Please complete this field", ((EditText) activity.findViewById(47)).getError().toString());
        assertEquals("32", ticket(1).get("escalation_type").getAsString());
        assertFalse(activity.isFinishing());
    }
}
