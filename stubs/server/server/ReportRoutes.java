/*
 * Serves three daily-report routes over the seed's tickets, users and daily_reports, all encrypted
 * with one key/IV pair; resolved and daily wrap their replies through meta, while owners sends a
 * bare owners array. The current day comes from today(), the ISO date of the local clock, which is
 * matched as a prefix of a ticket's resolved text and exactly against a stored report's date.
 * daily appends the report only when no refusal was found, after tagging it with the user_id and
 * date that its own duplicate check reads.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;

/**
 * Part of the stand-in server (see StubServer).
 * The daily report's routes: the tickets that a user resolved today, the people to address, and the
 * reports sent (one per user and day).
 */
public class ReportRoutes {
    static final String KEY = "YOUR_AES_KEY", IV = "YOUR_AES_IV";

    static void register(StubServer server) {
        server.route("GET", "mobile/tickets/resolved/(\\d+)", ReportRoutes::resolved);
        server.route("GET", "mobile/conversation/owners", ReportRoutes::owners);
        server.route("POST", "mobile/report/daily", ReportRoutes::daily);
    }

    /** {_meta: {status, message}}, with data inside _meta when given. */
    static JsonObject meta(String status, String message, JsonObject data) {
        JsonObject meta = AccountRoutes.status(status, message);
        if (data != null) {
            meta.add("data", data);
        }
        JsonObject reply = new JsonObject();
        reply.add("_meta", meta);
        return reply;
    }

    static String today() {
        return LocalDate.now().toString();
    }

    /** The tickets that the user resolved today: data.count and data.total, inside _meta. */
    static void resolved(Request request) throws Exception {
        if (request.user() == null) {
            request.encrypted(meta("ERROR", "Not signed in.", null), KEY, IV);
            return;
        }
        JsonArray total = new JsonArray();
        for (JsonElement t : request.server.data.getAsJsonArray("tickets")) {
            JsonObject ticket = t.getAsJsonObject();
            if (DeviceRoutes.text(ticket, "assignee").equals(request.param(1))
                    && DeviceRoutes.text(ticket, "resolved").startsWith(today())) {
                JsonObject row = new JsonObject();
                for (String key : new String[]{"ID", "subject", "description", "status_name", "resolved"}) {
                    row.add(key, ticket.get(key));
                }
                total.add(row);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", total.size());
        data.add("total", total);
        request.encrypted(meta("SUCCESS", "", data), KEY, IV);
    }

    /** The people whose name or e-mail holds the search text: owners[{fullname, email}]. */
    static void owners(Request request) throws Exception {
        if (request.user() == null) {
            request.encrypted(meta("ERROR", "Not signed in.", null), KEY, IV);
            return;
        }
        String search = String.valueOf(request.query("search")).toLowerCase().replace(" ", "");
        JsonArray owners = new JsonArray();
        for (JsonElement u : request.server.data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            String fullname = user.get("first_name").getAsString() + " " + user.get("last_name").getAsString();
            String email = user.get("email").getAsString();
            if (fullname.toLowerCase().replace(" ", "").contains(search) || email.toLowerCase().contains(search)) {
                JsonObject owner = new JsonObject();
                owner.addProperty("fullname", fullname);
                owner.addProperty("email", email);
                owners.add(owner);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("owners", owners);
        request.encrypted(reply, KEY, IV);
    }

    /** Stores the report; refuses one without recipients and a second one of the user the same day. */
    static void daily(Request request) throws Exception {
        JsonObject user = request.user();
        JsonObject report = request.decrypted(KEY, IV).getAsJsonObject();
        JsonArray reports = request.server.data.getAsJsonArray("daily_reports");
        String refusal = user == null ? "Not signed in."
                : report.getAsJsonArray("to_address").size() == 0 ? "No recipient." : null;
        for (JsonElement r : reports) {
            if (refusal == null && r.getAsJsonObject().get("user_id").equals(user.get("user_id"))
                    && r.getAsJsonObject().get("date").getAsString().equals(today())) {
                refusal = "The daily report was already sent today.";
            }
        }
        if (refusal != null) {
            request.encrypted(meta("ERROR", refusal, null), KEY, IV);
            return;
        }
        report.add("user_id", user.get("user_id"));
        report.addProperty("date", today());
        reports.add(report);
        request.encrypted(meta("SUCCESS", "Report sent.", null), KEY, IV);
    }
}
