/*
 * Robolectric tests that drive the ticket screen, its detail, comment and history tabs, and the
 * add-comment and comment screens against the test server. The tests edit the server's data before
 * or during a test, then check what the screen shows or what the server holds afterwards. `open()`
 * signs in and builds the screen for ticket 5001, and it returns only once the history tab has
 * rows. Any change meant to appear on an open screen is followed by `reload()`. Screens started by
 * a tap are never launched: `next()` takes their intent from the application shadow, and a test
 * that needs such a screen builds it from that intent.
 */
package com.mellazo.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.mellazo.starteam.R;
import com.mellazo.starteam.ServerTest;
import com.mellazo.tickets.conversation.ConversationsList;
import com.mellazo.tickets.escalation.RemoveEscalation;
import com.mellazo.tickets.ticket.CommentActivity;
import com.mellazo.tickets.ticket.TicketAddComment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.tickets2.CommentsFragment;
import app.tickets2.TicketDetailsFragment;
import app.tickets2.TicketHistoryFragment;
import app.util.AppUtils;
import app.util.IntentKeys;

public class TicketScreenTest extends ServerTest {

    /**
     * Returns the first ticket in the server's data as a live object. Tests edit it before the
     * screen loads, and read it after an action to see what the app sent.
     */
    JsonObject ticket() {
        return server.data.getAsJsonArray("tickets").get(0).getAsJsonObject();
    }

    /**
     * Kept so that `reload()` can pause and resume the same activity that `open()` built.
     */
    ActivityController<TicketActivity> screen;

    /** Ticket 5001 as a row of the list opens it, for ana.pop. */
    TicketActivity open() throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class).putExtra(IntentKeys.ticketIdKey, "5001");
        screen = Robolectric.buildActivity(TicketActivity.class, intent).setup();
        TicketActivity activity = screen.get();
        // Loading is asynchronous, so this polls until the history fragment exists and has rows.
        // `history()` returns null before the fragment's view is created, which is why the null
        // check comes first.
        waitFor(() -> history(activity) != null && history(activity).getChildCount() > 0);
        return activity;
    }

    /**
     * Returns the view of the first fragment of the given type that has created its view, or null
     * if there is none yet.
     */
    public static <T extends Fragment> View tab(TicketActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    public static LinearLayout history(TicketActivity activity) {
        View tab = tab(activity, TicketHistoryFragment.class);
        return tab == null ? null : tab.findViewById(R.id.historyLayout);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * `getNextStartedActivity` removes the intent it returns, so successive calls check successive
     * starts in order.
     */
    static Intent next(Class<?> screen) {
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Opens the ticket again, as returning to it does. */
    void reload(java.util.function.BooleanSupplier reloaded) throws Exception {
        // The pause and resume cycle makes the activity load again. The supplier tells the test
        // when the new data has arrived.
        screen.pause().resume();
        waitFor(reloaded);
    }

    @Test
    public void showsTheTicketWithItsTabs() throws Exception {
        TicketActivity activity = open();
        assertEquals("Laptop does not start", activity.getSupportActionBar().getTitle());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewPagerTickets)).getAdapter().getCount());
        // Loading the ticket stores the server's ticket stamp in this preference.
        assertEquals("2026-12-01 08:00:00", AppUtils.getPreference("userTicketCache", activity));
        ExpandableListView details = tab(activity, TicketDetailsFragment.class).findViewById(R.id.ticketDetailsList);
        // Detail groups are read by position: group 0 holds company and subcategory, group 4 the
        // administrator, group 5 the resolved time. Passing a null view makes the adapter build a
        // fresh row.
        View row = details.getExpandableListAdapter().getChildView(0, 0, false, null, details);
        assertEquals("Northwind", text(row, R.id.company));
        assertEquals("Laptop", text(row, R.id.subcategory));
        row = details.getExpandableListAdapter().getChildView(4, 0, false, null, details);
        assertEquals("Dan Ionescu", text(row, R.id.adminstrator));
        row = details.getExpandableListAdapter().getChildView(5, 0, false, null, details);
        assertEquals("17 Thu, 15:20", text(row, R.id.resolved));
        assertTrue(text(history(activity).getChildAt(0), R.id.historyTitle).startsWith("Ana Pop changed the status"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabTakeOverLayout).getVisibility());
    }

    @Test
    public void takesTheTicketOverThenOpensItsNextStep() throws Exception {
        TicketActivity activity = open();
        activity.findViewById(R.id.fabTakeOver).performClick();
        // After take-over the take-over button hides and the server records assignee "101".
        waitFor(() -> activity.findViewById(R.id.fabTakeOverLayout).getVisibility() == View.GONE);
        assertEquals("101", ticket().get("assignee").getAsString());
        activity.findViewById(R.id.fab).performClick();
        Intent form = next(TicketNextStep.class);
        // The next-step form receives its form ids as a JSON array string.
        assertEquals("[\"11\"]", form.getStringExtra(IntentKeys.ticketFormIdKey));
        activity.findViewById(R.id.fabEscalate).performClick();
        assertEquals("8511", next(TicketEscalate.class).getStringExtra(IntentKeys.ticketAffectedCompanyIdKey));
        // Each tap starts one screen, and `next()` consumes its intent before the following tap.
        shadowOf(activity).clickMenuItem(R.id.action_conversation);
        assertEquals("5001", next(ConversationsList.class).getStringExtra(IntentKeys.ticketIdKey));
    }

    @Test
    public void theResponsibleAcceptsOrRefusesAnEscalation() throws Exception {
        // Escalation type 31 with responsible 101 and one pending escalation entry makes the
        // accept and refuse buttons appear.
        ticket().addProperty("escalation_type", "31");
        ticket().addProperty("escalation_responsible_id", "101");
        ticket().getAsJsonArray("escalations").add(new JsonObject());
        TicketActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.escalationLayout).getVisibility());
        activity.findViewById(R.id.fabRefuse).performClick();
        AlertDialog reject = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reject.findViewById(R.id.description)).setText("Not ours.");
        // The refusal sends the text typed in the dialog, and the server stores it as
        // `answer_comment` on the first past escalation.
        reject.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.escalationLayout).getVisibility() == View.GONE);
        assertEquals("Not ours.", ticket().getAsJsonArray("past_escalations").get(0).getAsJsonObject().get("answer_comment").getAsString());

        // Marks the escalation again and reloads the same activity, so the accept path starts from
        // a visible escalation layout.
        ticket().addProperty("escalation_type", "31");
        ticket().addProperty("escalation_responsible_id", "101");
        reload(() -> activity.findViewById(R.id.escalationLayout).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.fabAccept).performClick();
        waitFor(() -> "101".equals(ticket().get("assignee").getAsString()));
        // Accepting leaves the string "null" as the escalation type on the server.
        assertEquals("null", ticket().get("escalation_type").getAsString());
    }

    @Test
    public void anEscalatedTicketOffersItsRemoval() throws Exception {
        // Type 32 with no responsible set shows the removal button instead of the accept and
        // refuse buttons.
        ticket().addProperty("escalation_type", "32");
        TicketActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabRemoveEscalation).getVisibility());
        activity.findViewById(R.id.fabRemoveEscalation).performClick();
        assertEquals("5001", next(RemoveEscalation.class).getStringExtra(IntentKeys.ticketIdKey));
    }

    @Test
    public void addsACommentWithAFileThenReadsItFromTheHistory() throws Exception {
        TicketActivity activity = open();
        tab(activity, CommentsFragment.class).findViewById(R.id.addComment).performClick();
        Intent intent = next(TicketAddComment.class);
        TicketAddComment add = Robolectric.buildActivity(TicketAddComment.class, intent).setup().get();
        // The file is written to external storage, and read permission is granted before tapping
        // attach, so the picker can list it.
        File file = new File(Environment.getExternalStorageDirectory(), "trace.txt");
        Files.write(file.toPath(), "disk error 7".getBytes(StandardCharsets.UTF_8));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        add.findViewById(R.id.attach).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = picker.findViewById(com.github.angads25.filepicker.R.id.fileList);
        // Picker rows are matched by name, because their order depends on the directory listing.
        for (int i = 0; i < files.getCount(); i++) {
            View item = files.getAdapter().getView(i, null, files);
            if (text(item, com.github.angads25.filepicker.R.id.fname).equals("trace.txt")) {
                files.performItemClick(item, i, i);
            }
        }
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        // The attach button's label reports how many files were selected.
        assertEquals("1 files selected", text(add.getWindow().getDecorView(), R.id.attach));
        ((EditText) add.findViewById(R.id.comment)).setText("The disk fails its test.");
        add.findViewById(R.id.fab).performClick();
        // The add-comment screen finishes only after sending, so waiting on `isFinishing` waits
        // for the request.
        waitFor(add::isFinishing);
        JsonObject comment = ticket().getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("trace.txt", comment.get("attachment").getAsString());

        // The row count is taken before reloading, so the wait ends only when the new comment's
        // entry is added. The newest entry is the last child.
        int rows = history(activity).getChildCount();
        reload(() -> history(activity) != null && history(activity).getChildCount() > rows);
        LinearLayout entry = (LinearLayout) history(activity).getChildAt(history(activity).getChildCount() - 1);
        entry.findViewById(R.id.historyShowButton).performClick();
        Intent show = next(CommentActivity.class);
        // The show button passes the comment's server ID on to the comment screen.
        assertEquals(comment.get("ID").getAsString(), show.getStringExtra(IntentKeys.commentIdKey));
        CommentActivity read = Robolectric.buildActivity(CommentActivity.class, show).setup().get();
        waitFor(() -> text(read.getWindow().getDecorView(), R.id.comment).length() > 0);
        assertEquals("The disk fails its test.", text(read.getWindow().getDecorView(), R.id.comment));
        assertEquals("Internal", text(read.getWindow().getDecorView(), R.id.commentType));
    }

    @Test
    public void downloadsAnAttachmentFromTheServer() throws Exception {
        // Attachment files are served under keys of the form "59/5001/<name>". The second name
        // contains a space.
        ticket().getAsJsonArray("attachments").add("scan.txt");
        ticket().getAsJsonArray("attachments").add("scan 2.txt");
        JsonObject files = new JsonObject();
        files.addProperty("59/5001/scan.txt", "disk ok");
        files.addProperty("59/5001/scan 2.txt", "disk ok again");
        server.data.add("ticket_files", files);
        TicketActivity activity = open();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExpandableListView details = tab(activity, TicketDetailsFragment.class).findViewById(R.id.ticketDetailsList);
        // Group 2 holds the attachment row. Each child of its attach layout downloads the
        // attachment at the same index.
        View row = details.getExpandableListAdapter().getChildView(2, 0, false, null, details);
        ((LinearLayout) row.findViewById(R.id.attach)).getChildAt(0).performClick();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Requests are read in the order they were queued: index 0 is the first tap.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        String url = request.getUri().toString();
        assertEquals("http://127.0.0.1:8085/downloads/attach/59/5001/scan.txt", url);
        // Opens the queued URL against the test server to check that it serves the matching file
        // body.
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("disk ok", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        ((LinearLayout) row.findViewById(R.id.attach)).getChildAt(1).performClick();
        // For the name with a space, only the URI's ability to fetch the right body is checked,
        // not its exact text.
        url = shadowOf(shadowOf(downloads).getRequest(1)).getUri().toString();
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("disk ok again", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketAddComment.class).putExtra(IntentKeys.ticketIdKey, "5001");
        TicketAddComment add = Robolectric.buildActivity(TicketAddComment.class, intent).setup().get();
        add.findViewById(R.id.fab).performClick();
        // An empty comment is stopped by an error on the field.
        assertNotNull(((EditText) add.findViewById(R.id.comment)).getError());
        // The sleep leaves time for any request to reach the server before checking that no
        // comment was stored.
        Thread.sleep(300);
        assertTrue(!ticket().has("comments") || ticket().getAsJsonArray("comments").size() == 0);
    }

    /**
     * Builds the add-comment screen for ticket 5001 directly, with its text filled in but not
     * sent.
     */
    TicketAddComment addComment(String text) throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketAddComment.class).putExtra(IntentKeys.ticketIdKey, "5001");
        TicketAddComment add = Robolectric.buildActivity(TicketAddComment.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.comment)).setText(text);
        return add;
    }

    @Test
    public void aCommentTheServerRefusesEndsItsLoading() throws Exception {
        // Whitespace gets past the field's check, and the server refuses it. The screen then shows
        // the error toast, closes its loading dialog and stays open.
        TicketAddComment add = addComment("   ");
        add.findViewById(R.id.fab).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("There was an error. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(add.isFinishing());
    }

    @Test
    public void addsACommentWithAFileWithoutExtension() throws Exception {
        TicketAddComment add = addComment("The trace is attached.");
        TicketFormTest.pickFile(add.findViewById(R.id.attach), "trace");
        add.findViewById(R.id.fab).performClick();
        waitFor(add::isFinishing);
        // A file name without an extension is stored as is.
        assertEquals("trace", ticket().getAsJsonArray("comments").get(0).getAsJsonObject().get("attachment").getAsString());
    }

    @Test
    public void theConfigurationIsFetchedAgainOnlyWhenItsStampChanges() throws Exception {
        open();
        JsonObject helpdesk = server.data.getAsJsonObject("helpdesk");
        // Renaming the workflow without changing the "updated" stamp must not reach the app. Each
        // `open()` call signs in and builds a new screen, which reads the preference again.
        helpdesk.getAsJsonArray("workflows").get(0).getAsJsonObject().addProperty("type_name", "Fault");
        assertTrue(AppUtils.getPreference("userWorkFlow", open()).contains("Incident"));
        // Only after the stamp changes is the workflow fetched again and the new name cached.
        helpdesk.addProperty("updated", "2026-12-18 08:00:00");
        assertTrue(AppUtils.getPreference("userWorkFlow", open()).contains("Fault"));
    }

    @Test
    public void unknownTicketsAndCommentsShowNothing() throws Exception {
        TicketFormTest.signIn("ana.pop", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class).putExtra(IntentKeys.ticketIdKey, "4999");
        TicketActivity activity = Robolectric.buildActivity(TicketActivity.class, intent).setup().get();
        // Ticket 4999 does not exist. The cache preference is still written, so the test waits for
        // it. It then sleeps and idles the main looper so that posted work runs before checking
        // that no tabs were built.
        waitFor(() -> AppUtils.getPreference("userTicketCache", activity) != null);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, ((ViewPager) activity.findViewById(R.id.viewPagerTickets)).getAdapter());
        intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra(IntentKeys.ticketIdKey, "5001").putExtra(IntentKeys.commentIdKey, "9");
        CommentActivity read = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Comment 9 does not exist on ticket 5001, so the comment text stays empty.
        assertEquals("", text(read.getWindow().getDecorView(), R.id.comment));
    }
}
