package com.mellazo.tickets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mellazo.starteam.R;
import com.mellazo.starteam.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import app.util.IntentKeys;

public class TicketsListTest extends ServerTest {

    @Before
    public void noFilter() {
        IntentKeys.statusTypeSuffix = ",status_type:1";
        IntentKeys.emptyValue = "";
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
        TicketFormTest.loadConfiguration(true);
        TicketsFilters filters = Robolectric.buildActivity(TicketsFilters.class, new Intent()).setup().get();
        pick(filters, R.id.ticketType, 1, 2);
        pick(filters, R.id.ticketStatus, 2);
        assertEquals("2 items selected", ((TextView) filters.findViewById(R.id.ticketType)).getText().toString());
        shadowOf(filters).clickMenuItem(R.id.action_save);
        Intent result = shadowOf(filters).getResultIntent();
        assertEquals("[1;2]", result.getStringExtra("ticket_type"));
        assertEquals("2", result.getStringExtra("ticket_status"));

        TicketsFilters again = Robolectric.buildActivity(TicketsFilters.class, new Intent()).setup().get();
        assertEquals("2 items selected", ((TextView) again.findViewById(R.id.ticketType)).getText().toString());
        assertEquals("1 item selected", ((TextView) again.findViewById(R.id.ticketStatus)).getText().toString());
    }
}
