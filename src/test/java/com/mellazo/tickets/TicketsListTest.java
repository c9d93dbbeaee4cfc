/*
 * Robolectric tests for the ticket list inside the main menu: paging, pull-to-refresh, the filter
 * screen with its pickers, row views and error states, all against the test server's data. The
 * list's requests use static suffixes in `IntentKeys`, and `noFilter()` resets them before each
 * test. `openList()` and the other helpers locate the list fragment and unwrap its adapter into a
 * snapshot of rows. The filter helpers pass each picker's result back by hand, because no started
 * screen is launched.
 */
package com.mellazo.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellazo.starteam.MainActivity;
import com.mellazo.starteam.R;
import com.mellazo.starteam.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.tickets.TicketItem;
import app.tickets.TicketListAdapter;
import app.tickets.TicketsListFragment;
import app.util.IntentKeys;

public class TicketsListTest extends ServerTest {

    /**
     * Resets the static suffixes, so that a value set by one test, such as the refused ticket-type
     * suffix, does not reach the next one.
     */
    @Before
    public void noFilter() {
        IntentKeys.statusTypeSuffix = ",status_type:1";
        IntentKeys.ticketTypeSuffix = "";
    }

    /** The main menu's ticket list, its first page loaded, once the menu has cached the ticket configuration. */
    static ActivityController<MainActivity> openList() throws Exception {
        ActivityController<MainActivity> controller = TicketFormTest.openMainMenu();
        controller.get().findViewById(R.id.menu_tickets).performClick();
        waitFor(() -> list(controller.get()) != null && rows(controller.get()).size() > 0);
        return controller;
    }

    public static ListView list(MainActivity main) {
        // Returns null until the fragment and its view exist. `getRefreshableView` returns the
        // `ListView` inside the pull-to-refresh view.
        TicketsListFragment fragment = (TicketsListFragment) main.getSupportFragmentManager().findFragmentByTag("ddddd");
        return fragment == null || fragment.getView() == null ? null
                : ((PullToRefreshListView) fragment.getView().findViewById(R.id.newTicketList)).getRefreshableView();
    }

    public static TicketListAdapter adapter(MainActivity main) {
        // `ListView` wraps the adapter in a `HeaderViewListAdapter` once headers or footers are
        // added, so the list's own adapter is unwrapped from it.
        return (TicketListAdapter) ((HeaderViewListAdapter) list(main).getAdapter()).getWrappedAdapter();
    }

    /**
     * Copies the adapter's items into a new list, so later loads do not change a snapshot a test
     * already holds.
     */
    public static List<TicketItem> rows(MainActivity main) {
        TicketListAdapter adapter = adapter(main);
        List<TicketItem> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /**
     * Selecting the last position makes the list load its next page. The wait ends when the
     * loading dialog closes.
     */
    static void scrollToEnd(MainActivity main) throws Exception {
        list(main).setSelection(list(main).getCount() - 1);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Duplicate IDs collapse in the set, so a set size equal to the row count shows the list has
     * no repeated tickets.
     */
    static HashSet<String> ids(List<TicketItem> rows) {
        HashSet<String> ids = new HashSet<>();
        rows.forEach(row -> ids.add(row.getId()));
        return ids;
    }

    /** Picks the options at the given rows in the picker that the filter's field opens, and saves. */
    static void pick(Activity filters, int field, int... rows) {
        filters.findViewById(field).performClick();
        ShadowActivity.IntentForResult started = shadowOf(filters).getNextStartedActivityForResult();
        TicketsFiltersAffected picker = Robolectric.buildActivity(TicketsFiltersAffected.class, started.intent).setup().get();
        ListView list = picker.findViewById(R.id.listView);
        for (int row : rows) {
            list.performItemClick(null, row, 0);
        }
        shadowOf(picker).clickMenuItem(R.id.action_save);
        shadowOf(filters).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void filtersPickTypesAndStatusesAndShowThemAgain() throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        TicketFormTest.openMainMenu();
        TicketsFilters filters = Robolectric.buildActivity(TicketsFilters.class, new Intent()).setup().get();
        // Types at rows 1 and 2 and the status at row 2 give "[1;2]" and "2" in the result.
        pick(filters, R.id.ticketType, 1, 2);
        pick(filters, R.id.ticketStatus, 2);
        assertEquals("2 items selected", ((TextView) filters.findViewById(R.id.ticketType)).getText().toString());
        shadowOf(filters).clickMenuItem(R.id.action_save);
        Intent result = shadowOf(filters).getResultIntent();
        assertEquals("[1;2]", result.getStringExtra("ticket_type"));
        assertEquals("2", result.getStringExtra("ticket_status"));

        // A new filter screen shows the same counts, so the selections were stored, not only
        // returned.
        TicketsFilters again = Robolectric.buildActivity(TicketsFilters.class, new Intent()).setup().get();
        assertEquals("2 items selected", ((TextView) again.findViewById(R.id.ticketType)).getText().toString());
        assertEquals("1 item selected", ((TextView) again.findViewById(R.id.ticketStatus)).getText().toString());
    }

    @Test
    public void listPagesUpToTheCountRefreshesFromTheTopAndOpensATicket() throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        MainActivity main = openList().get();
        assertEquals("Tickets", main.getSupportActionBar().getTitle());
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filters).isVisible());
        // The first page holds 20 rows. Scrolling to the end loads one more, and 21 distinct IDs
        // show that no row was repeated.
        assertEquals(20, rows(main).size());
        assertEquals("Laptop does not start", rows(main).get(1).getSubject());

        scrollToEnd(main);
        waitFor(() -> rows(main).size() == 21);
        assertEquals(21, ids(rows(main)).size());
        Dialog last = ShadowDialog.getLatestDialog();
        scrollToEnd(main);
        // The same latest dialog means a further scroll opened no loading dialog, so nothing is
        // requested past the 21st ticket.
        assertSame(last, ShadowDialog.getLatestDialog());

        JsonObject ticket = server.data.getAsJsonArray("tickets").get(0).getAsJsonObject();
        // Making ticket 5001 the newest and pulling to refresh reloads from the top. The list goes
        // back to one page of 20 with 5001 first.
        ticket.addProperty("created", "2026-12-18 08:00:00");
        ((PullToRefreshListView) list(main).getParent()).setRefreshing();
        waitFor(() -> rows(main).size() == 20 && rows(main).get(0).getId().equals("5001"));
        assertEquals(20, ids(rows(main)).size());

        // List position 1 is data row 0 (ticket 5001), because the pull-to-refresh header takes
        // position 0.
        list(main).performItemClick(null, 1, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TicketActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("5001", open.getStringExtra(IntentKeys.ticketIdKey));
    }

    static View placeholder(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("ddddd").getView().findViewById(R.id.ll_ticketsList_placeholder);
    }

    /** The list's Filters action, with rows tapped in its type and status pickers, its result handed back to the list. */
    static void filter(ActivityController<MainActivity> controller, int[] types, int[] statuses) {
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_filters);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        controller.pause().stop();
        TicketsFilters filters = Robolectric.buildActivity(TicketsFilters.class, started.intent).setup().get();
        pick(filters, R.id.ticketType, types);
        pick(filters, R.id.ticketStatus, statuses);
        shadowOf(filters).clickMenuItem(R.id.action_save);
        shadowOf(main).receiveResult(started.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        controller.restart().resume();
    }

    @Test
    public void aFilterResultRebuildsTheListAndIsKeptForItsNextOpening() throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        ActivityController<MainActivity> controller = openList();
        MainActivity main = controller.get();
        // In progress and Resolved.
        filter(controller, new int[0], new int[]{2, 3});
        waitFor(() -> rows(main).size() == 3);
        assertEquals(new HashSet<>(Arrays.asList("5007", "5012", "5016")), ids(rows(main)));
        // Requests in progress (Resolved tapped off): none.
        filter(controller, new int[]{2}, new int[]{3});
        waitFor(() -> placeholder(main).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(main).size());
        // A request put in progress since: pulling the list shows it without the placeholder.
        server.data.getAsJsonArray("tickets").get(1).getAsJsonObject().addProperty("ticket_status", "2");
        ((PullToRefreshListView) list(main).getParent()).setRefreshing();
        waitFor(() -> rows(main).size() == 1);
        assertEquals(View.GONE, placeholder(main).getVisibility());
        // Requests resolved.
        filter(controller, new int[0], new int[]{2, 3});
        waitFor(() -> rows(main).size() == 1);
        assertEquals(View.GONE, placeholder(main).getVisibility());
        assertEquals("5012", rows(main).get(0).getId());

        // The static suffixes are reset, yet the reopened list still starts with 5012, which the
        // test takes as the saved filter being applied.
        noFilter();
        MainActivity again = openList().get();
        assertEquals("5012", rows(again).get(0).getId());
    }

    @Test
    public void aReusedRowShowsTheTakeOverHintOnlyForAnEscalationWithAResponsible() throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        MainActivity main = openList().get();
        List<String> ids = new ArrayList<>();
        rows(main).forEach(row -> ids.add(row.getId()));
        // Row views are built by list position, so IDs are looked up in the snapshot's order.
        View row = adapter(main).getView(ids.indexOf("5002"), null, list(main));
        TextView takeOver = row.findViewById(R.id.escalatedResponsible);
        assertEquals("Take over: Technicians", takeOver.getHint().toString());
        assertEquals(View.VISIBLE, takeOver.getVisibility());
        // Reusing the same view for 5001 must hide the hint that 5002's escalation showed, so
        // `getView` resets the hint's visibility on reuse.
        assertSame(row, adapter(main).getView(ids.indexOf("5001"), row, list(main)));
        assertEquals(View.GONE, takeOver.getVisibility());
    }

    @Test
    public void aFilterTheServerRefusesShowsTheError() throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        // The server refuses this type filter. The main screen is built directly because
        // `openList()` would wait for rows that never come.
        IntentKeys.ticketTypeSuffix = ",ticket_type:x";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_tickets).performClick();
        waitFor(() -> list(main) != null && "There is an error on loading tickets.".equals(((TextView) list(main).getEmptyView()).getText().toString()));
        assertEquals(0, rows(main).size());
    }

    @Test
    public void anExpiredSessionEndsTheRefreshWithTheError() throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        MainActivity main = openList().get();
        // Replacing the server's tokens with an empty object makes the signed-in session unknown.
        // The refresh then ends with the error text and the loading dialog closed.
        server.data.add("tokens", new JsonObject());
        PullToRefreshListView pull = (PullToRefreshListView) list(main).getParent();
        pull.setRefreshing();
        waitFor(() -> !pull.isRefreshing());
        assertEquals("There is an error on loading tickets.", ((TextView) list(main).getEmptyView()).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
