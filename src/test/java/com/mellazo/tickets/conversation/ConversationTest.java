/*
 * Drives a ticket's conversation screens and its remote-control screen through Robolectric against
 * the test server that ServerTest provides. Each test starts signed in, sets up the JSON in
 * server.data, and then acts through clicks, menu items and dialogs. It then checks both the
 * screen texts and what server.data holds afterwards. The helpers build each activity from the
 * intent the app would send, wait for its loading dialog to close, and follow
 * shadowOf(...).getNextStartedActivity() to reach the next screen. Rows are counted newest first,
 * with the pull header at position 0.
 */
package com.mellazo.tickets.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellazo.starteam.LoginActivity;
import com.mellazo.starteam.R;
import com.mellazo.starteam.ServerTest;
import com.mellazo.tickets.TicketActivity;
import com.mellazo.tickets.remote.RemoteControlActivity;
import com.mellazo.tools.ContactsCompletionView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.devices.Device;
import app.util.IntentKeys;
import cn.pedant.SweetAlert.SweetAlertDialog;

public class ConversationTest extends ServerTest {

    /**
     * Runs before every test, so every screen built below runs as ana.pop.
     */
    @Before
    public void signIn() throws Exception {
        signInAs("ana.pop", "secret1");
    }

    /** The list as TicketActivity opens it, once loaded; its first row is the pull header. */
    private ConversationsList list(String ticketId) throws Exception {
        // The ticket id goes under IntentKeys.ticketIdKey, the key the screen reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationsList.class).putExtra(IntentKeys.ticketIdKey, ticketId);
        // setup() runs the whole create/start/resume sequence, so the screen begins its load here.
        ConversationsList list = Robolectric.buildActivity(ConversationsList.class, intent).setup().get();
        // The screen must have shown a dialog while it loads; the wait ends once the latest dialog
        // is hidden, that is, once the rows have arrived.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    private static ListView rows(Activity list) {
        // getRefreshableView gives the inner ListView. Its positions include the pull header, so
        // the newest conversation sits at position 1.
        return ((PullToRefreshListView) list.findViewById(R.id.conversations)).getRefreshableView();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // Builds the activity that `from` asked to start, using that same intent.
        // getNextStartedActivity also consumes the intent, so each call sees the next one.
        T activity = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private ConversationActivity open(String ticketId, int row) throws Exception {
        // Row numbers follow the list's order. With the fixture, row 1 is conversation 1 and row 2
        // is conversation 0.
        ConversationsList list = list(ticketId);
        rows(list).performItemClick(null, row, 0);
        return next(list, ConversationActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JsonArray conversations() {
        return server.data.getAsJsonArray("conversations");
    }

    @Test
    public void listsConversationsNewestFirstRefreshesAndOpensAMessage() throws Exception {
        // Clearing the recipients of conversation 1 is what later makes its row print "to: " with
        // nothing after it.
        conversations().get(1).getAsJsonObject().add("email_address", new JsonArray());
        ConversationsList list = list("5001");
        assertEquals("Conversations #5001", list.getSupportActionBar().getTitle());
        // Gives 3 rows: the header plus conversations 0 and 1. Conversation 2 belongs to another
        // ticket until its change further down.
        assertEquals(3, rows(list).getCount());
        assertEquals("Re: Printer offline", ((adapter.ConversationItem) rows(list).getItemAtPosition(1)).getSubject());
        // The adapter's positions also count the header, so position 2 is conversation 0, the only
        // one with attachments.
        View row = rows(list).getAdapter().getView(2, null, rows(list));
        assertEquals(View.VISIBLE, row.findViewById(R.id.attachLayout).getVisibility());
        // Passing the row view from position 2 back as convertView checks that recycling hides
        // attachLayout again rather than keeping it visible.
        rows(list).getAdapter().getView(1, row, rows(list));
        assertEquals(View.GONE, row.findViewById(R.id.attachLayout).getVisibility());
        assertEquals("to: ", ((TextView) row.findViewById(R.id.receiver_name)).getText().toString());
        // Moving conversation 2 onto ticket 5001 on the server side means a refresh must show 4
        // rows. Being the newest, it pushes conversation 0 down to row 3.
        conversations().get(2).getAsJsonObject().addProperty("ticket_id", "5001");
        ((PullToRefreshListView) list.findViewById(R.id.conversations)).setRefreshing();
        waitFor(() -> rows(list).getCount() == 4);

        // Row 3 is now conversation 0 ("Printer offline"), which carries the Cc and the attachment
        // checked below.
        rows(list).performItemClick(null, 3, 0);
        ConversationActivity message = next(list, ConversationActivity.class);
        assertEquals("office@northwind.example", text(message, R.id.sender_name));
        assertEquals("To ana.pop@example.com", text(message, R.id.receiver_name));
        assertEquals("Cc it@northwind.example", text(message, R.id.receiver_cc_name));
        assertEquals("Printer offline", text(message, R.id.subject));
        assertEquals("The printer on the first floor does not answer.", text(message, R.id.body).trim());
        assertEquals("printer-status.txt", ((TextView) ((LinearLayout) message.findViewById(R.id.attach)).getChildAt(0)).getText());
        // Opening a message marks it read on the server, so its unread flag goes from unread to
        // "0".
        assertEquals("0", conversations().get(0).getAsJsonObject().get("unread").getAsString());
    }

    @Test
    public void downloadsAnAttachmentFromTheListsDownloadUrl() throws Exception {
        // Row 2 is conversation 0, whose first attachment is printer-status.txt.
        ConversationActivity message = open("5001", 2);
        // The permission is granted before the click, because the test expects the click alone to
        // enqueue the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((LinearLayout) message.findViewById(R.id.attach)).getChildAt(0).performClick();

        DownloadManager downloads = (DownloadManager) message.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric's DownloadManager keeps every enqueued request. The loop keeps the last
        // row's URI, so url ends as the most recent request.
        Cursor enqueued = downloads.query(new DownloadManager.Query());
        String url = null;
        while (enqueued.moveToNext()) {
            url = enqueued.getString(enqueued.getColumnIndex(DownloadManager.COLUMN_URI));
        }
        // The path ends with the same key that server.data's conversation_files uses
        // (59/5001/name). This is why the server can answer it at the next step.
        assertEquals("http://127.0.0.1:8085/downloads/conversation/59/5001/printer-status.txt", url);
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("Printer PRN-01: offline since 08:55", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Adds a second attachment whose name contains a space, plus its content under the
        // matching conversation_files key. This checks that such a name still leads to the right
        // file.
        JsonObject log = new JsonObject();
        log.addProperty("filename", "printer log.txt");
        conversations().get(0).getAsJsonObject().getAsJsonArray("attachments").add(log);
        server.data.getAsJsonObject("conversation_files").addProperty("59/5001/printer log.txt", "PRN-01 off at 08:55");
        ((LinearLayout) open("5001", 2).findViewById(R.id.attach)).getChildAt(1).performClick();
        // The query now returns both requests, and the loop again keeps the newest one.
        enqueued = downloads.query(new DownloadManager.Query());
        while (enqueued.moveToNext()) {
            url = enqueued.getString(enqueued.getColumnIndex(DownloadManager.COLUMN_URI));
        }
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("PRN-01 off at 08:55", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void movesAMessageToTheTrashAfterConfirming() throws Exception {
        // Row 1 is conversation 1, the newest of ticket 5001 in the fixture.
        ConversationActivity message = open("5001", 1);
        shadowOf(message).clickMenuItem(R.id.action_remove_conversation);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof SweetAlertDialog);
        // Only the confirm button of the SweetAlertDialog sends the trash request.
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // The screen finishes only after the server has answered the request.
        waitFor(message::isFinishing);
        // The server flags the entry with trash "1" and keeps it in the array. A reload then shows
        // 2 rows: the header and conversation 0.
        assertEquals("1", conversations().get(1).getAsJsonObject().get("trash").getAsString());
        assertEquals(2, rows(list("5001")).getCount());
    }

    @Test
    public void aMessageGoneFromTheServerIsNotShownAsMovedToTheTrash() throws Exception {
        ConversationActivity message = open("5001", 1);
        // Removing the entry after the screen opened makes the trash request target a message the
        // server no longer has. The screen must then show the error toast and stay open.
        conversations().remove(1);
        shadowOf(message).clickMenuItem(R.id.action_remove_conversation);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> "There was an error. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(message.isFinishing());
    }

    private static void suggest(ContactsCompletionView to, String typed, String more) throws Exception {
        // A one-element array lets the observer, an inner class, count changes that the lambda
        // below reads.
        int[] changes = {0};
        to.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        to.append(typed);
        // The first text must bring at least one change of the suggestions before more is typed,
        // so the later filtering works on loaded contacts.
        waitFor(() -> changes[0] > 0);
        to.append(more);
        waitFor(() -> to.getAdapter().getCount() > 0);
        to.performCompletion();
    }

    @Test
    public void sendsANewMessageAndAReplyThatTheListShows() throws Exception {
        ConversationsList list = list("5001");
        list.findViewById(R.id.fab).performClick();
        NewConversation compose = next(list, NewConversation.class);
        suggest(compose.findViewById(R.id.toEmails), "ione", "s");
        ((EditText) compose.findViewById(R.id.subject)).setText("Printer again");
        ((EditText) compose.findViewById(R.id.message)).setText("It is offline again.");
        // The send button of the compose screen is also R.id.fab; the screen finishes once the
        // server has taken the message.
        compose.findViewById(R.id.fab).performClick();
        waitFor(compose::isFinishing);
        // The new message is appended after the three fixture entries, at index 3.
        JsonObject sent = conversations().get(3).getAsJsonObject();
        // email_address is stored as a JSON array, so its toString keeps the brackets and quotes.
        // The subject is read as a plain string.
        assertEquals("[\"dan.ionescu@example.com\"] Printer again", sent.get("email_address") + " " + sent.get("email_subject").getAsString());
        // 4 rows: the header and three conversations of ticket 5001.
        assertEquals(4, rows(list("5001")).getCount());

        ConversationActivity message = open("5001", 3);
        message.findViewById(R.id.fabReply).performClick();
        ReplyConversation reply = next(message, ReplyConversation.class);
        assertEquals("Printer offline", text(reply, R.id.subject));
        ((EditText) reply.findViewById(R.id.message)).setText("Fixed, please check.");
        // The reply screen fills the Cc field from the original message, possibly after a delay.
        // Sending before that token appears would leave cc_address empty.
        waitFor(() -> ((ContactsCompletionView) reply.findViewById(R.id.ccEmails)).getObjects().size() == 1);
        reply.findViewById(R.id.fab).performClick();
        waitFor(reply::isFinishing);
        JsonObject answer = conversations().get(4).getAsJsonObject();
        // The reply goes to the original sender and keeps the original Cc.
        assertEquals("[\"office@northwind.example\"] [\"it@northwind.example\"]", answer.get("email_address") + " " + answer.get("cc_address"));
    }

    @Test
    public void refusesShortFieldsAndNoRecipient() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewConversation.class).putExtra(IntentKeys.ticketIdKey, "5001");
        // Built directly, without the list, since only the checks made before sending are tested
        // here.
        NewConversation compose = Robolectric.buildActivity(NewConversation.class, intent).setup().get();
        ((EditText) compose.findViewById(R.id.subject)).setText("Hi");
        ((EditText) compose.findViewById(R.id.message)).setText("Long enough");
        compose.findViewById(R.id.fab).performClick();
        assertNotNull(((EditText) compose.findViewById(R.id.subject)).getError());
        assertEquals(null, ((EditText) compose.findViewById(R.id.message)).getError());
        // No recipient was typed, so the recipient field carries an error too.
        assertNotNull(((ContactsCompletionView) compose.findViewById(R.id.toEmails)).getError());
        // Still the three fixture entries: nothing reached the server.
        assertEquals(3, conversations().size());
    }

    private RemoteControlActivity remote(String deviceId) throws Exception {
        // Opens the screen directly with a Device built from the given id, skipping the ticket's
        // device chooser. This way an id the server has no device for can be tried.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteControlActivity.class)
                .putExtra("device", new Device(deviceId, "NW-PC-017")).putExtra("ticketId", "5001").putExtra("userId", "101");
        RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class, intent).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return remote;
    }

    private static void command(Activity remote, int row) {
        remote.findViewById(row).performClick();
        // The command only goes out after its confirm dialog's button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialogCommand_confirm).performClick();
    }

    @Test
    public void remoteControlFromTheTicketsMenuShowsItsDevicesSummaryAndRecordsEachCommand() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class).putExtra(IntentKeys.ticketIdKey, "5001");
        TicketActivity ticket = Robolectric.buildActivity(TicketActivity.class, open).setup().get();
        // The pager gets its adapter once the ticket has loaded; the menu is used only after that.
        waitFor(() -> ((ViewPager) ticket.findViewById(R.id.viewPagerTickets)).getAdapter() != null);
        shadowOf(ticket).clickMenuItem(R.id.action_remote_control);
        // Picks the first device of the chooser, which is device 0 of server.data's devices.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RemoteControlActivity remote = next(ticket, RemoteControlActivity.class);
        assertEquals("WS-01", text(remote, R.id.tv_remoteControl_desktop_name));
        assertEquals("Windows 11 Pro", text(remote, R.id.tv_remoteControl_OS_details));
        assertEquals("64-bit", text(remote, R.id.tv_remoteControl_architecture_details));
        // The four command rows, in the order the commands are sent.
        int[] rows = {R.id.ll_remoteControl_sleepCommand, R.id.ll_remoteControl_lockCommand,
                R.id.ll_remoteControl_shutdownCommand, R.id.ll_remoteControl_restartCommand};
        JsonObject device = server.data.getAsJsonArray("devices").get(0).getAsJsonObject();
        for (int i = 0; i < rows.length; i++) {
            command(remote, rows[i]);
            // `sent` copies i into a final local for the lambda. Waiting for each command before
            // clicking the next keeps the recorded order fixed.
            int sent = i + 1;
            waitFor(() -> device.has("commands") && device.getAsJsonArray("commands").size() == sent);
        }
        // The regex turns each recorded object into its quoted type alone. For example,
        // {"type":"LCK"} becomes "LCK", so only the order of types is compared.
        assertEquals("[\"HIB\",\"LCK\",\"SHT\",\"RST\"]", device.getAsJsonArray("commands").toString().replaceAll("\\{\"type\":(\"\\w+\")[^}]*}", "$1"));
        waitFor(() -> "The command was sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void remoteCommandForAnUnknownDeviceGetsTheErrorReply() throws Exception {
        // An id with no device on the server, so the command request fails and the error toast is
        // expected.
        RemoteControlActivity remote = remote("7999");
        command(remote, R.id.ll_remoteControl_lockCommand);
        waitFor(() -> "There was an error. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
