/*
 * Drives the daily report screen end to end against the test server provided by ServerTest. A user
 * signs in and opens the report from the main menu. The tests then check the count and list of
 * tickets resolved today, suggestions and tokens in the To and Cc fields, the report as stored on
 * the server, the saved addresses shown on reopening, and the refusals for a missing recipient, a
 * server error and a second report on the same day. Ticket resolution times are written into
 * server.data before the screen opens, since the screen reads them when it loads.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mellazo.starteam.LoginActivity;
import com.mellazo.starteam.MainActivity;
import com.mellazo.starteam.R;
import com.mellazo.starteam.ServerTest;
import com.mellazo.tools.ContactsCompletionView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;

import model.Contact;

public class ReportTest extends ServerTest {

    @Before
    public void clockShowsToday() {
        // Moves the shadowed clock forward by its gap to the real time, so code that reads the
        // system clock lands on the same day as LocalDate.now() in the assertions.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
    }

    private ReportFragment open() throws Exception {
        signIn();
        return report();
    }

    private void signIn() throws Exception {
        signInAs("ana.pop", "secret1");
    }

    private ReportFragment report() throws Exception {
        // A fresh MainActivity is built on every call, so calling report() a second time rebuilds
        // the fragment and shows what it reloads, such as the saved addresses.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_report).performClick();
        // The fragment is attached only after the menu click is processed, so the test polls until
        // the content container holds it.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) != null);
        return (ReportFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String emails(ContactsCompletionView field) {
        // Joins the token emails with ';' in field order; two tokens give "first;second".
        return field.getObjects().stream().map(Contact::getEmail).collect(Collectors.joining(";"));
    }

    private static String today() {
        // Day and month carry no leading zeros, so the fifth of March is written "5-3-" followed
        // by the year, the form the report subject is expected to use.
        return LocalDate.now().format(DateTimeFormatter.ofPattern("d-M-yyyy"));
    }

    private static String send(ReportFragment report) throws Exception {
        report.getView().findViewById(R.id.btn_reportFragment_send).performClick();
        // Sending shows a progress dialog, and the result toast is read only once that dialog has
        // closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    private void resolvedToday(int index) {
        // Stamps the ticket at that index as resolved at 10:00 today: LocalDate's toString gives
        // yyyy-MM-dd, and the time is appended after a space.
        server.data.getAsJsonArray("tickets").get(index).getAsJsonObject().addProperty("resolved", LocalDate.now() + " 10:00:00");
    }

    private ContactsCompletionView type(ReportFragment report, int field, String text) throws Exception {
        ContactsCompletionView view = report.getView().findViewById(field);
        // performCompletion turns the text just appended into a token, which is what getObjects
        // later returns.
        view.append(text);
        view.performCompletion();
        return view;
    }

    @Test
    public void showsTodaysResolvedTicketsOfTheUser() throws Exception {
        // Two tickets are resolved today, yet the count awaited below is 1, so only one of them
        // counts for the signed-in user.
        resolvedToday(0);
        resolvedToday(1);
        ReportFragment report = open();
        TextView count = report.getView().findViewById(R.id.tv_reportFragment_nrTicketResolved);
        waitFor(() -> count.getText().toString().equals("1"));
        ListView list = report.getView().findViewById(R.id.lv_reportFragment_tickets);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Daily report", ((MainActivity) report.getActivity()).getSupportActionBar().getTitle());
    }

    @Test
    public void suggestsOwnersAndTurnsTypedAddressesIntoTokens() throws Exception {
        ReportFragment report = open();
        ContactsCompletionView to = report.getView().findViewById(R.id.tv_reportFragment_emails_to);
        int[] changes = {0};
        // Counts adapter refreshes, so the first wait ends once the lookup for the typed text has
        // answered at all.
        to.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        to.append("ione");
        waitFor(() -> changes[0] > 0);
        // The extra letter narrows the query after the first answer. The suggestion is read only
        // after the narrowed list has at least one entry.
        to.append("s");
        waitFor(() -> to.getAdapter().getCount() > 0);
        assertEquals("Dan Ionescu", to.getAdapter().getItem(0).toString());
        to.performCompletion();
        // A typed e-mail address is kept as it is, while the typed name is turned into the address
        // that the Cc assertion expects after it.
        type(report, R.id.tv_reportFragment_emails_cc, "x.y@corp.com");
        type(report, R.id.tv_reportFragment_emails_cc, "John Doe");
        waitFor(() -> to.getObjects().size() == 1);
        assertEquals("dan.ionescu@example.com", emails(to));
        assertEquals("x.y@corp.com;JohnDoe@example.com", emails(report.getView().findViewById(R.id.tv_reportFragment_emails_cc)));
    }

    @Test
    public void sendsTheReportAndRestoresItsAddresses() throws Exception {
        resolvedToday(1);
        ReportFragment report = open();
        waitFor(() -> ((TextView) report.getView().findViewById(R.id.tv_reportFragment_nrTicketResolved)).getText().toString().equals("1"));
        type(report, R.id.tv_reportFragment_emails_to, "boss@corp.com");
        type(report, R.id.tv_reportFragment_emails_cc, "x.y@corp.com");
        assertEquals("Daily report was sent successfully", send(report));

        JsonObject sent = server.data.getAsJsonArray("daily_reports").get(0).getAsJsonObject();
        assertEquals("Ana Pop Activitate " + today(), sent.get("subject").getAsString());
        // The recipients are stored as JSON arrays, so printing each element shows its brackets
        // and quotes.
        assertEquals("[\"boss@corp.com\"] [\"x.y@corp.com\"]", sent.get("to_address") + " " + sent.get("cc_address"));
        // Only ticket index 1 was resolved today, so it is the single ticket in the sent report.
        assertEquals("5002", sent.getAsJsonArray("tickets").get(0).getAsJsonObject().get("ID").getAsString());
        // Reopening must show the addresses saved by the successful send. Cc is awaited because
        // the fields fill asynchronously, after which To can be read directly.
        ReportFragment again = report();
        waitFor(() -> emails(again.getView().findViewById(R.id.tv_reportFragment_emails_cc)).equals("x.y@corp.com"));
        assertEquals("boss@corp.com", emails(again.getView().findViewById(R.id.tv_reportFragment_emails_to)));
    }

    @Test
    public void leavingBeforeTheReportIsAnsweredClosesTheLoading() throws Exception {
        ReportFragment report = open();
        type(report, R.id.tv_reportFragment_emails_to, "boss@corp.com");
        // Back is pressed while the send is still in flight; the loading dialog must still close
        // and the report must still reach the server exactly once.
        report.getView().findViewById(R.id.btn_reportFragment_send).performClick();
        report.getActivity().onBackPressed();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.data.getAsJsonArray("daily_reports").size());
    }

    @Test
    public void refusesNoRecipientAServerErrorAndASecondSendTheSameDay() throws Exception {
        ReportFragment report = open();
        // With no To address the send is refused with the missing-fields message.
        assertEquals("Please complete all fields", send(report));

        // A report already stored on the server for user 101 dated today makes the server refuse
        // the send, and the screen shows the same missing-fields message for it.
        JsonObject earlier = new JsonObject();
        earlier.addProperty("user_id", 101);
        earlier.addProperty("date", LocalDate.now().toString());
        server.data.getAsJsonArray("daily_reports").add(earlier);
        type(report, R.id.tv_reportFragment_emails_to, "boss@corp.com");
        assertEquals("Please complete all fields", send(report));
        SharedPreferences saved = report.getActivity().getSharedPreferences("reportSavedData", Context.MODE_PRIVATE);
        // A refused send saves no date, and the server still holds only the report added by hand.
        assertNull(saved.getString("savedDate", null));
        assertEquals(1, server.data.getAsJsonArray("daily_reports").size());

        // With today's date saved locally, the screen answers with its own already-sent message.
        saved.edit().putString("savedDate", today()).commit();
        assertEquals("You have already sent the daily report", send(report));
    }
}
