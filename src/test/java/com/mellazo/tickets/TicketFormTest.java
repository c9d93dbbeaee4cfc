/*
 * Tests the ticket form screen end to end against the reset server. signIn and openMainMenu put
 * the app in the state the form needs, openCreateForm opens a create form with a preset company,
 * device and category, and the helpers fill fields, drive the date, time, user and file pickers
 * and find inputs by tag. Each test submits through the form's button and then reads the server's
 * ticket list, whose seed holds 24 tickets, so a new ticket is the last one and a refused one
 * leaves 24.
 */
package com.mellazo.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mellazo.starteam.LoginActivity;
import com.mellazo.starteam.MainActivity;
import com.mellazo.starteam.R;
import com.mellazo.starteam.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import app.util.AppUtils;
import app.util.IntentKeys;

public class TicketFormTest extends ServerTest {

    /** Signs in the way the app does. */
    static void signIn(String user, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_signin).performClick();
        // Waiting for the sign-in screen to finish means the session token is stored before the
        // caller opens screens that send it.
        waitFor(login::isFinishing);
    }

    /** Opens the main menu, as the sign-in does, and waits for it to cache the ticket configuration. */
    public static ActivityController<MainActivity> openMainMenu() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The forms opened afterwards rely on this preference being set, so callers must not go on
        // before it exists.
        waitFor(() -> AppUtils.getPreference("userTicketCache", controller.get()) != null);
        return controller;
    }

    /** The form as the module chooser opens it for a device of Northwind. */
    static TicketNextStep openCreateForm(String type, String form) throws Exception {
        signIn("ana.pop", "secret1");
        openMainMenu();
        // The extras are JSON text: the form id is wrapped in a one-element array, and the
        // selected data fixes company 8511, device 1001 and category "2" so the form does not ask
        // for them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketNextStep.class)
                .putExtra(IntentKeys.ticketFormIdKey, "[\"" + form + "\"]")
                .putExtra(IntentKeys.ticketTypeIdKey, type)
                .putExtra(IntentKeys.ticketStatusIdKey, "0")
                .putExtra(IntentKeys.ticketFormSelectedDatasKey,
                        "{\"company_id\":\"8511\",\"affected_devices\":[{\"ID\":\"1001\",\"device_name\":\"WS-01\"}],\"affected_category\":\"2\"}");
        TicketNextStep activity = Robolectric.buildActivity(TicketNextStep.class, intent).setup().get();
        // The content layout gains its fields asynchronously, so the helper waits for the first
        // child before returning.
        waitFor(() -> ((LinearLayout) activity.findViewById(R.id.ticketNextStepContent)).getChildCount() > 0);
        return activity;
    }

    /**
     * Fills the fields the incident form requires, in the order its dialogs need: confirming the
     * date leads to the time picker, so the looper is idled between them, and with month 11
     * counted from zero the chosen moment is 2026-12-24 14:05.
     */
    public static void fillIncident(TicketNextStep form) {
        ((EditText) form.findViewById(5)).setText("Printer jams");
        ((EditText) form.findViewById(6)).setText("Paper jams on every page.");
        form.findViewById(16).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.minutes)).setText("30");
    }

    /**
     * Expects a non-empty array; the tests read a newly created ticket from its end.
     */
    static JsonObject last(JsonArray tickets) {
        return tickets.get(tickets.size() - 1).getAsJsonObject();
    }

    /** The view that follows a field's label. */
    static TextView field(TicketNextStep form, String name) {
        LinearLayout content = form.findViewById(R.id.ticketNextStepContent);
        // Each field is a label tagged with the field name followed by its input view, so the
        // input is the next child after the tagged one.
        return (TextView) content.getChildAt(content.indexOfChild(content.findViewWithTag(name)) + 1);
    }

    @Test
    public void createsATicketFromTheForm() throws Exception {
        TicketNextStep form = openCreateForm("1", "10");
        fillIncident(form);
        assertEquals("2026-12-24 14:05", ((TextView) form.findViewById(16)).getText().toString());
        // View 15 opens a time picker for the effort; 2 hours 15 minutes is expected back on the
        // server as "02:15".
        form.findViewById(15).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog effort = (TimePickerDialog) ShadowDialog.getLatestDialog();
        effort.updateTime(2, 15);
        effort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.fab).performClick();
        waitFor(form::isFinishing);

        JsonArray tickets = server.data.getAsJsonArray("tickets");
        // The seed holds 24 tickets, so 25 means exactly one was created.
        assertEquals(25, tickets.size());
        JsonObject ticket = last(tickets);
        assertEquals("Printer jams", ticket.get("subject").getAsString());
        assertEquals("8511", ticket.get("company_id").getAsString());
        // The office spinner is left as it is here; formRules picks its second entry and gets "2"
        // instead.
        assertEquals("1", ticket.get("office_id").getAsString());
        // The shown "2026-12-24 14:05" gains seconds on its way to the server.
        assertEquals("2026-12-24 14:05:00", ticket.get("due_date").getAsString());
        // The 30 minutes typed in fillIncident arrive as 1800, that is 30 × 60.
        assertEquals("1800", ticket.get("estimated_duration").getAsString());
        assertEquals("02:15", ticket.get("estimated_effort").getAsString());
        assertEquals("1001", ticket.getAsJsonArray("affected_devices").get(0).getAsJsonObject().get("ID").getAsString());
        assertEquals("1", ticket.get("ticket_status").getAsString());
        assertEquals("101", ticket.get("creator").getAsString());
    }

    @Test
    public void movesATicketToItsNextStatus() throws Exception {
        signIn("dan.ionescu", "secret2");
        openMainMenu();
        // The ticket's own server record is passed as the selected data with its current status
        // "1", so the form starts from the ticket's present values.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketNextStep.class)
                .putExtra(IntentKeys.ticketFormIdKey, "[\"11\"]")
                .putExtra(IntentKeys.ticketTypeIdKey, "1")
                .putExtra(IntentKeys.ticketStatusIdKey, "1")
                .putExtra(IntentKeys.ticketTypeNameKey, "Incident")
                .putExtra(IntentKeys.ticketFormSelectedDatasKey, server.data.getAsJsonArray("tickets").get(0).toString());
        TicketNextStep form = Robolectric.buildActivity(TicketNextStep.class, intent).setup().get();
        waitFor(() -> ((LinearLayout) form.findViewById(R.id.ticketNextStepContent)).getChildCount() > 0);
        // For status "1" the status spinner must already preselect "In progress", and sending it
        // unchanged moves the ticket to status "2".
        assertEquals("In progress", ((Spinner) form.findViewById(2)).getSelectedItem());
        form.findViewById(R.id.fab).performClick();
        waitFor(form::isFinishing);

        JsonObject ticket = server.data.getAsJsonArray("tickets").get(0).getAsJsonObject();
        assertEquals("2", ticket.get("ticket_status").getAsString());
        // The sender, user 102, becomes the assignee and is also recorded on the last history
        // step.
        assertEquals("102", ticket.get("assignee").getAsString());
        JsonObject step = last(ticket.getAsJsonArray("history"));
        assertEquals("2", step.get("status_to").getAsString());
        assertEquals(102, step.get("user_id").getAsInt());
    }

    /** Picks, in the picker that the form's "Requested by" field opens, the one user of the company that the search finds. */
    public static void pickAffectedUser(TicketNextStep form, String search) throws Exception {
        field(form, "ticket_affected_user").performClick();
        // Robolectric only records started screens, so the picker's intent is taken from the
        // shadow and the picker is built from it by hand.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("8511", pick.getStringExtra(IntentKeys.ticketAffectedCompanyIdKey));

        TicketAffected affected = Robolectric.buildActivity(TicketAffected.class, pick).setup().get();
        ListView list = affected.findViewById(R.id.listView);
        // Both users of company 8511 must be listed before the search narrows the list to one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ((androidx.appcompat.widget.SearchView) affected.findViewById(R.id.searchViewAffectedUser)).setQuery(search, false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        affected.findViewById(R.id.fab).performClick();
        assertTrue(affected.isFinishing());
        // Robolectric does not deliver activity results itself, so the picker's result intent is
        // handed to the form together with the request it answers.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(affected).getResultIntent());
    }

    @Test
    public void picksTheAffectedUserAndHandsItToTheForm() throws Exception {
        TicketNextStep form = openCreateForm("2", "13");
        pickAffectedUser(form, "dan");
        assertEquals("Dan Ionescu", field(form, "ticket_affected_user").getText().toString());
        ((EditText) form.findViewById(5)).setText("New mailbox");
        ((EditText) form.findViewById(6)).setText("A mailbox for the new colleague.");
        form.findViewById(R.id.fab).performClick();
        waitFor(form::isFinishing);
        JsonObject ticket = last(server.data.getAsJsonArray("tickets"));
        assertEquals("102", ticket.get("affected_user").getAsString());
        // The form sends both the picked user's id and the name.
        assertEquals("Dan Ionescu", ticket.get("affected_ticket").getAsString());
    }

    /** Puts a file of that name on the device and picks it in the file picker that the view opens. */
    public static void pickFile(android.view.View attach, String name) throws Exception {
        // The file must exist in external storage and read permission must be granted, or the
        // picker has nothing to show.
        java.nio.file.Files.write(new java.io.File(android.os.Environment.getExternalStorageDirectory(), name).toPath(), "disk error 7".getBytes());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        attach.performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = picker.findViewById(com.github.angads25.filepicker.R.id.fileList);
        // Each row is built from the adapter to read its name; only a row whose name matches is
        // clicked, and with no match nothing is picked before select.
        for (int i = 0; i < files.getCount(); i++) {
            android.view.View item = files.getAdapter().getView(i, null, files);
            if (((TextView) item.findViewById(com.github.angads25.filepicker.R.id.fname)).getText().toString().equals(name)) {
                files.performItemClick(item, i, i);
            }
        }
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
    }

    @Test
    public void createsATicketWithAFileWithoutExtension() throws Exception {
        TicketNextStep form = openCreateForm("1", "10");
        fillIncident(form);
        pickFile(form.findViewById(22), "trace");
        form.findViewById(R.id.fab).performClick();
        waitFor(form::isFinishing);
        // The name without an extension must reach the server unchanged as the attachment.
        assertEquals("trace", last(server.data.getAsJsonArray("tickets")).getAsJsonArray("attachments").get(0).getAsString());
    }

    @Test
    public void anOfficeWithoutCoordinatesIsListed() throws Exception {
        // A form that asks for the office of the company the form is opened for, without a company field.
        server.data.getAsJsonObject("helpdesk").getAsJsonObject("forms").getAsJsonObject("13").getAsJsonArray("fields").remove(2);
        // A null latitude is the case under test: that office must still be offered, so the office
        // spinner is expected to hold two entries.
        server.data.getAsJsonArray("companies").get(0).getAsJsonObject().getAsJsonArray("offices").get(0).getAsJsonObject().add("latitude", com.google.gson.JsonNull.INSTANCE);
        TicketNextStep form = openCreateForm("2", "13");
        // Waits further, until the subject field exists, so the office list is counted only after
        // the form is complete.
        waitFor(() -> form.findViewById(5) != null);
        assertEquals(2, ((Spinner) form.findViewById(4)).getAdapter().getCount());
    }

    @Test
    public void aSearchReplacedByALongerOneLooksAtEveryUser() throws Exception {
        TicketNextStep form = openCreateForm("2", "13");
        field(form, "ticket_affected_user").performClick();
        TicketAffected affected = Robolectric.buildActivity(TicketAffected.class, shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        ListView list = affected.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        androidx.appcompat.widget.SearchView search = affected.findViewById(R.id.searchViewAffectedUser);
        search.setQuery("ana", false);
        // The search "ana" leaves a single user.
        waitFor(() -> list.getAdapter().getCount() == 1);
        search.setQuery("dan i", false);
        // "dan i" must find Dan Ionescu, whom the previous search had filtered out, so the new
        // search runs over every user and not over the last result.
        waitFor(() -> list.getAdapter().getCount() == 1 && ((model.Company) list.getAdapter().getItem(0)).getName().equals("Dan Ionescu"));
    }

    @Test
    public void refusesARequiredFieldLeftEmpty() throws Exception {
        TicketNextStep form = openCreateForm("1", "10");
        fillIncident(form);
        ((EditText) form.findViewById(5)).setText("");
        // The subject is cleared after a valid fill, so the error shown comes from the check the
        // form makes on send.
        form.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Text is too short.", ((EditText) form.findViewById(5)).getError().toString());
        // Still the 24 seed tickets, so nothing reached the server.
        assertEquals(24, server.data.getAsJsonArray("tickets").size());
        assertFalse(form.isFinishing());
        // A duration part left empty is not sent either.
        ((EditText) form.findViewById(5)).setText("Printer jams");
        ((EditText) form.findViewById(R.id.hours)).setText("");
        // With the subject valid again, only the emptied hours part keeps the ticket from being
        // sent.
        form.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24, server.data.getAsJsonArray("tickets").size());
        assertFalse(form.isFinishing());
    }

    @Test
    public void thePickerCanBeSearchedOrLeftBeforeItsListArrives() throws Exception {
        TicketNextStep form = openCreateForm("2", "13");
        pickAffectedUser(form, "dan");
        field(form, "ticket_affected_user").performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // create, start and resume do not wait for the user list, so the search and the home
        // button act before it arrives; the test passes if neither fails and the screen finishes.
        TicketAffected affected = Robolectric.buildActivity(TicketAffected.class, pick).create().start().resume().get();
        ((androidx.appcompat.widget.SearchView) affected.findViewById(R.id.searchViewAffectedUser)).setQuery("dan", false);
        shadowOf(affected).clickMenuItem(android.R.id.home);
        assertTrue(affected.isFinishing());
    }

    @Test
    public void anExpiredSessionEndsTheLoadingWithAnError() throws Exception {
        TicketNextStep form = openCreateForm("2", "13");
        // An empty token map makes the stored session token unknown to the server, so every later
        // request from the app is refused.
        server.data.add("tokens", new JsonObject());
        // Clears earlier toasts, so the one awaited next comes from this step.
        ShadowToast.reset();
        field(form, "ticket_affected_user").performClick();
        Robolectric.buildActivity(TicketAffected.class, shadowOf(form).getNextStartedActivityForResult().intent).setup();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("There was an error. Please try again.", ShadowToast.getTextOfLatestToast());
        // After the error the loading dialog must be closed, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        // Reopening the form with the same extras checks that its own loading ends the same way.
        Robolectric.buildActivity(TicketNextStep.class, form.getIntent()).setup();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void formRules() throws Exception {
        TicketNextStep form = openCreateForm("1", "10");
        fillIncident(form);
        // A duration part past its range is refused as it is typed.
        EditText hours = form.findViewById(R.id.hours);
        // Typing 5 after 2 would make 25, past the range of the hours part, so the field keeps
        // "2".
        hours.setText("2");
        hours.append("5");
        assertEquals("2", hours.getText().toString());
        // The office chosen is the one sent.
        ((Spinner) form.findViewById(4)).setSelection(1);
        // The server's refusal is shown.
        ((EditText) form.findViewById(5)).setText("    ");
        // Four spaces get past the check on the device, so the request is sent and the server's
        // refusal text is shown as a toast.
        form.findViewById(R.id.fab).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The ticket needs a subject.", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(5)).setText("Printer jams");
        form.findViewById(R.id.fab).performClick();
        waitFor(form::isFinishing);
        JsonObject ticket = last(server.data.getAsJsonArray("tickets"));
        // The second office in the spinner, chosen above, is sent as office "2".
        assertEquals("2", ticket.get("office_id").getAsString());
    }
}
