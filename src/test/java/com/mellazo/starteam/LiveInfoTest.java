/*
 * Tests of the LiveInfo asset list, the module chooser (ODModules) and the QR mode, run against
 * server.data after a sign-in before each test. The asset list comes from opening an area fragment
 * on the main activity. chooser() taps an asset by name and builds ODModules from the intent the
 * tap recorded. modules() waits for that chooser's list. rows() reads every adapter item through
 * getView, so checks do not depend on what is laid out. Actions that reach the server are checked
 * by reading the changed JSON afterwards: tickets, QR codes and cached ticket configuration in
 * preferences.
 */
package com.mellazo.starteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellazo.gallevan.GallevanActivity;
import com.mellazo.inventoree.InventoreeActivity;
import com.mellazo.symevio.SymevioActivity;
import com.mellazo.tickets.TicketActivity;
import com.mellazo.tickets.TicketFormTest;
import com.mellazo.tickets.TicketNextStep;
import com.mellazo.tickets.TicketScreenTest;
import com.mellazo.tickets.TicketsListTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.contacts.AssetListFragment;
import app.tickets2.CommentsFragment;
import app.tickets2.TicketDetailsFragment;
import app.util.AppUtils;
import app.util.IntentKeys;

/** LiveInfo: an office's assets, the module chooser of one of them, and the QR mode. */
public class LiveInfoTest extends ServerTest {
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        signInAs("ana.pop", "secret1");
        main = TicketFormTest.openMainMenu().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> rows(ListView list, int id) {
        List<String> rows = new ArrayList<>();
        // A missing adapter gives an empty list; each row is built fresh with no view to reuse, so
        // every item is read even if it is off screen.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list), id));
        }
        return rows;
    }

    /** Opens an area's fragment and waits for its first office's assets. */
    private ListView assets(Fragment area) throws Exception {
        main.openArea(area);
        // The fragment transaction is committed on the main looper, so listView1 exists only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static Intent nextStarted() {
        // The queue is read at application level, so one helper serves starts made by the main
        // activity and by a chooser alike.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The module chooser as a tap on an asset of Northwind's head office opens it. */
    private ODModules chooser(String equipment) throws Exception {
        ListView list = assets(new AssetListFragment());
        // The row is found by its name in textView1 and clicked with no view, which still runs the
        // item click listener.
        list.performItemClick(null, rows(list, R.id.textView1).indexOf(equipment), 0);
        Intent open = nextStarted();
        assertEquals(ODModules.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ODModules.class, open).setup().get();
    }

    private static ListView modules(ODModules chooser) throws Exception {
        ListView list = chooser.findViewById(R.id.listModules);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void listsAndSearchesTheAssetsOfTheChosenOffice() throws Exception {
        main.findViewById(R.id.menu_liveinfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null);
        // The first office in the spinner holds 12 assets.
        assertEquals(12, list.getAdapter().getCount());
        View row = list.getAdapter().getView(rows(list, R.id.textView1).indexOf("WS-06"), null, list);
        assertEquals("Ana Pop", text(row, R.id.textView2));
        // The fourth text shows the asset's alert and ticket counts, both 0 here.
        assertEquals("0 alerte si 0 tickete", text(row, R.id.textView4));

        EditText search = main.findViewById(R.id.search);
        search.setText("srv");
        // setText filters at once, with no looper idle, and matches on the asset name.
        assertEquals(List.of("SRV-08", "SRV-18"), rows(list, R.id.textView1));
        search.setText("ana pop");
        // A lowercase query matches the user column "Ana Pop" as well, so matching ignores case.
        assertEquals(List.of("WS-06", "WS-16"), rows(list, R.id.textView1));

        ((Spinner) main.findViewById(R.id.spinnerCompanii)).setSelection(1);
        // Choosing the second company reloads the list from the server with that company's single
        // asset and switches the office spinner to its office.
        waitFor(() -> rows(list, R.id.textView1).equals(List.of("WS-CLUJ")));
        assertEquals("Cluj", ((Spinner) main.findViewById(R.id.spinnerSedii)).getSelectedItem());
    }

    @Test
    public void theChooserShowsTheDevicesFigures() throws Exception {
        ODModules chooser = chooser("WS-06");
        // The subtitle joins the device name and its user in brackets.
        assertEquals("WS-06(Ana Pop)", chooser.getSupportActionBar().getSubtitle());
        ListView list = modules(chooser);
        assertEquals(List.of("Gallevan", "Inventoree", "Symevio"), rows(list, R.id.moduleTitle));
        View gallevan = list.getAdapter().getView(0, null, list);
        assertEquals("0 critical", text(gallevan, R.id.moduleLabel1));
        assertEquals("55% CPU", text(gallevan, R.id.moduleValue1));
        assertEquals("75% RAM", text(gallevan, R.id.moduleValue2));
        assertEquals("76% HDD", text(gallevan, R.id.moduleValue3));
        View inventoree = list.getAdapter().getView(1, null, list);
        assertEquals("2900 Mhz", text(inventoree, R.id.moduleValue1));
        // 17179869184 bytes is 2^34, 16 times 1024^3; the expected text comes from the same helper
        // the screen uses.
        assertEquals(AppUtils.humanReadableByteCount(17179869184L, false), text(inventoree, R.id.moduleValue3));
        View symevio = list.getAdapter().getView(2, null, list);
        // Each label and value sit in separate views, so they are joined with a space to compare.
        assertEquals("Installed 3", text(symevio, R.id.moduleLabel1) + " " + text(symevio, R.id.moduleValue1));
        assertEquals("Suspected 1", text(symevio, R.id.moduleLabel3) + " " + text(symevio, R.id.moduleValue3));
    }

    @Test
    public void anAssetWithoutMonitoringFiguresListsItsModulesAndEachOpens() throws Exception {
        ODModules chooser = chooser("WS-16");
        ListView list = modules(chooser);
        assertEquals(List.of("Gallevan", "Inventoree", "Symevio"), rows(list, R.id.moduleTitle));
        Class<?>[] screens = {GallevanActivity.class, InventoreeActivity.class, SymevioActivity.class};
        // Each of the three rows starts its module's activity with the same device extras; the
        // intents are only read, never built into activities.
        for (int i = 0; i < 3; i++) {
            list.performItemClick(null, i, 0);
            Intent open = nextStarted();
            assertEquals(screens[i].getName(), open.getComponent().getClassName());
            // 1016 is the device id the server holds for WS-16.
            assertEquals(1016, open.getIntExtra(IntentKeys.deviceIdKey, 0));
            assertEquals("WS-16", open.getStringExtra(IntentKeys.deviceNameKey));
            assertEquals("Ana Pop", open.getStringExtra(IntentKeys.deviceUserKey));
        }
        chooser.findViewById(R.id.fabAddImages).performClick();
        Intent pictures = nextStarted();
        assertEquals(InventoreeActivity.class.getName(), pictures.getComponent().getClassName());
        // The add-images button opens Inventoree directly on page 2.
        assertEquals(2, pictures.getIntExtra(IntentKeys.selectedPageKey, 0));
    }

    /** The ticket configuration as the ticket screen caches it: here an older one, without workflows. */
    private static void cachedConfiguration(String stamp) {
        // The cached configuration is a valid but empty one, with no workflows and no form
        // entities.
        AppUtils.setPreference("userWorkFlow", "{\"workflows\":[],\"formEntities\":[]}", RuntimeEnvironment.getApplication());
        AppUtils.setPreference("userTicketCache", stamp, RuntimeEnvironment.getApplication());
    }

    @Test
    public void createsATicketForTheDeviceThroughTheChooser() throws Exception {
        // This stamp is older than the server's, so the chooser must reload the configuration.
        cachedConfiguration("2026-11-01 08:00:00");
        ODModules chooser = chooser("WS-06");
        modules(chooser);
        chooser.findViewById(R.id.fabMenu).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        // The stamp now holds the server's value, which proves the reload ran before the type
        // dialog showed.
        assertEquals("2026-12-01 08:00:00", AppUtils.getPreference("userTicketCache", chooser));
        androidx.appcompat.app.AlertDialog types = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Incident", types.getListView().getAdapter().getItem(0));
        types.getListView().performItemClick(null, 0, 0);

        Intent open = nextStarted();
        assertEquals(TicketNextStep.class.getName(), open.getComponent().getClassName());
        JSONObject preset = new JSONObject(open.getStringExtra(IntentKeys.ticketFormSelectedDatasKey));
        // The form is preset with the device's company and the device itself, id 1006 for WS-06.
        assertEquals("8511", preset.getString("company_id"));
        assertEquals(1006, preset.getJSONArray("affected_devices").getJSONObject(0).getInt("ID"));
        TicketNextStep form = Robolectric.buildActivity(TicketNextStep.class, open).setup().get();
        waitFor(() -> ((android.widget.LinearLayout) form.findViewById(R.id.ticketNextStepContent)).getChildCount() > 0);
        assertEquals("Incident", form.getSupportActionBar().getTitle());
        TicketFormTest.fillIncident(form);
        form.findViewById(R.id.fab).performClick();
        waitFor(form::isFinishing);
        // The new ticket is appended at index 24, after the 24 tickets already in server.data.
        JsonObject ticket = server.data.getAsJsonArray("tickets").get(24).getAsJsonObject();
        assertEquals("Printer jams", ticket.get("subject").getAsString());
        assertEquals("8511", ticket.get("company_id").getAsString());
        assertEquals("WS-06", ticket.getAsJsonArray("affected_devices").get(0).getAsJsonObject().get("device_name").getAsString());
        ListView list = assets(new AssetListFragment());
        View row = list.getAdapter().getView(rows(list, R.id.textView1).indexOf("WS-06"), null, list);
        // The reloaded asset list now counts one ticket for WS-06.
        assertEquals("0 alerte si 1 tickete", text(row, R.id.textView4));
    }

    @Test
    public void aWorkflowWithoutAFormShowsAnEmptyRowInTheChooser() throws Exception {
        // Gson's lenient parser accepts the unquoted keys and single quotes; this Change workflow
        // has no matching form entity.
        server.data.getAsJsonObject("helpdesk").getAsJsonArray("workflows").add(new JsonParser().parse("{ID:'3',type_name:'Change',steps:[{status_to:'9'}]}"));
        cachedConfiguration("2026-11-01 08:00:00");
        ODModules chooser = chooser("WS-06");
        modules(chooser);
        chooser.findViewById(R.id.fabMenu).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ListView types = ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // The row at index 2 still exists for the Change workflow but shows no text.
        assertEquals("", ((TextView) types.getAdapter().getView(2, null, types)).getText().toString());
    }

    @Test
    public void rightAfterSignInTheChooserCreatesARequestThatTheTicketsListShows() throws Exception {
        // No configuration is cached by this test, so the chooser works from what sign-in left in
        // place.
        ODModules chooser = chooser("WS-06");
        modules(chooser);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.fabMenu).getVisibility());
        chooser.findViewById(R.id.fabMenu).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog types = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Request", types.getListView().getAdapter().getItem(1));
        types.getListView().performItemClick(null, 1, 0);
        TicketNextStep form = Robolectric.buildActivity(TicketNextStep.class, nextStarted()).setup().get();
        waitFor(() -> ((android.widget.LinearLayout) form.findViewById(R.id.ticketNextStepContent)).getChildCount() > 0);
        ((EditText) form.findViewById(5)).setText("New mailbox");
        ((EditText) form.findViewById(6)).setText("A mailbox for the new colleague.");
        TicketFormTest.pickAffectedUser(form, "dan");
        form.findViewById(R.id.fab).performClick();
        waitFor(form::isFinishing);

        // These static suffixes are set before the tickets menu opens so its list query uses them.
        IntentKeys.statusTypeSuffix = ",status_type:1";
        IntentKeys.ticketTypeSuffix = "";
        main.findViewById(R.id.menu_tickets).performClick();
        waitFor(() -> TicketsListTest.list(main) != null && TicketsListTest.rows(main).size() > 0);
        assertEquals("New mailbox", TicketsListTest.rows(main).get(0).getSubject());

        // The Request opens from the list, is taken over, and its next step is its resolve form.
        TicketsListTest.list(main).performItemClick(null, 1, 0);
        TicketActivity screen = Robolectric.buildActivity(TicketActivity.class, nextStarted()).setup().get();
        waitFor(() -> TicketScreenTest.history(screen) != null && TicketScreenTest.history(screen).getChildCount() > 0);
        assertEquals("New mailbox", screen.getSupportActionBar().getTitle());
        // The ticket screen pages three fragments, including comments and details.
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.viewPagerTickets)).getAdapter().getCount());
        assertNotNull(TicketScreenTest.tab(screen, CommentsFragment.class));
        ExpandableListView details = TicketScreenTest.tab(screen, TicketDetailsFragment.class).findViewById(R.id.ticketDetailsList);
        View row = details.getExpandableListAdapter().getChildView(0, 0, false, null, details);
        assertEquals("Request", ((TextView) row.findViewById(R.id.type)).getText().toString());
        screen.findViewById(R.id.fabTakeOver).performClick();
        // The take-over button hides only after the server accepts the take-over.
        waitFor(() -> screen.findViewById(R.id.fabTakeOverLayout).getVisibility() == View.GONE);
        JsonObject ticket = server.data.getAsJsonArray("tickets").get(24).getAsJsonObject();
        assertEquals("101", ticket.get("assignee").getAsString());
        JsonObject step = ticket.getAsJsonArray("history").get(1).getAsJsonObject();
        // The first change of assignee records no previous assignee as the text "null".
        assertEquals("null", step.get("old_value").getAsString());
        assertEquals("Ana Pop", step.get("new_value").getAsString());
        screen.findViewById(R.id.fab).performClick();
        TicketNextStep resolve = Robolectric.buildActivity(TicketNextStep.class, nextStarted()).setup().get();
        waitFor(() -> ((android.widget.LinearLayout) resolve.findViewById(R.id.ticketNextStepContent)).getChildCount() > 0);
        // The resolve form opens on the Resolved status, with its resolution fields labelled by
        // view tags.
        assertEquals("Resolved", ((Spinner) resolve.findViewById(2)).getSelectedItem());
        assertEquals("Resolution", ((TextView) resolve.getWindow().getDecorView().findViewWithTag("resolution_type")).getText().toString());
        assertEquals("How it was solved", ((TextView) resolve.getWindow().getDecorView().findViewWithTag("resolution_comment")).getText().toString());
    }

    private static void answer(boolean yes) {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Only buttons of the latest android.app dialog are reachable, so this must run right
        // after the confirmation shows.
        confirm.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void theQrModeSetsTheScannedCodeOnTheTappedAsset() throws Exception {
        // The fragment is in QR mode with the scanned code it is to set.
        ListView list = assets(new AssetListFragment("set", "QR-7781"));
        int ws06 = rows(list, R.id.textView1).indexOf("WS-06");
        list.performItemClick(null, ws06, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // WS-06 has no QR code yet, so the question asks to set one.
        assertEquals("Are you sure you want to set device QR code?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(true);
        waitFor(() -> "QR Code was succesfully set!".equals(ShadowToast.getTextOfLatestToast()));
        // WS-06 is the entry at index 5 of devices, which now stores the scanned code.
        JsonObject device = server.data.getAsJsonArray("devices").get(5).getAsJsonObject();
        assertEquals("QR-7781", device.get("qr").getAsString());

        // The reset clears the previous dialog, so the wait below can only succeed on a new one.
        ShadowAlertDialog.reset();
        list.performItemClick(null, ws06, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Now the device has a code, so the same tap asks to update it instead.
        assertEquals("Are you sure you want to update device QR code?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void leavingTheQrModeBeforeTheCheckIsAnsweredClosesTheLoading() throws Exception {
        ListView list = assets(new AssetListFragment("set", "QR-7781"));
        list.performItemClick(null, 0, 0);
        // Going back before the server answers the check must dismiss the loading dialog and must
        // never show the confirmation.
        main.onBackPressed();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutUserCompaniesTheChoiceStaysEmpty() throws Exception {
        // With no companies in preferences the spinner stays empty, no load starts, and the list
        // never gets an adapter.
        AppUtils.setPreference("userCompanies", null, main);
        main.findViewById(R.id.menu_liveinfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((Spinner) main.findViewById(R.id.spinnerCompanii)).getCount());
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertNull(((ListView) main.findViewById(R.id.listView1)).getAdapter());
    }

    @Test
    public void serverErrorRepliesLeaveTheListEmptyOrShowAnError() throws Exception {
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), ODModules.class).putExtra(IntentKeys.deviceIdKey, 1099)
                .putExtra(IntentKeys.deviceNameKey, "WS-99").putExtra(IntentKeys.deviceUserKey, "n/a");
        ODModules chooser = Robolectric.buildActivity(ODModules.class, gone).setup().get();
        // About 1 s of idling and sleeping gives the server's reply for the unknown device 1099
        // time to arrive.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The error reply leaves the module list without an adapter.
        assertNull(((ListView) chooser.findViewById(R.id.listModules)).getAdapter());

        ListView list = assets(new AssetListFragment("set", ""));
        list.performItemClick(null, 0, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        answer(true);
        waitFor(() -> "There was an error. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The failed set stores no qr field on the device.
        assertFalse(server.data.getAsJsonArray("devices").get(1).getAsJsonObject().has("qr"));
    }

    @Test
    public void theCachedStampSkipsTheReloadAndNoCacheHidesTheButton() throws Exception {
        // The stamp equals the server's, so the chooser keeps the cached configuration.
        cachedConfiguration("2026-12-01 08:00:00");
        ODModules chooser = chooser("WS-06");
        modules(chooser);
        chooser.findViewById(R.id.fabMenu).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        // The cached empty configuration is left in place, which shows no reload happened.
        assertEquals("{\"workflows\":[],\"formEntities\":[]}", AppUtils.getPreference("userWorkFlow", chooser));

        AppUtils.setPreference("userWorkFlow", null, chooser);
        ODModules fresh = Robolectric.buildActivity(ODModules.class, chooser.getIntent()).setup().get();
        modules(fresh);
        // A chooser built with no cached configuration hides the button that creates tickets.
        assertEquals(View.GONE, fresh.findViewById(R.id.fabMenu).getVisibility());
    }
}
