/*
 * Serves the ticket search route: search turns q into key/value terms, rejects the whole request
 * with an ERROR page at the first malformed term, keeps the tickets of the caller's companies
 * whose field equals one of each term's values, sorts them by their created text, newest first,
 * and slices the offset/limit window. row then builds each listed ticket from the helpdesk
 * configuration, turning creator and assignee ids into names, status and type into their names and
 * colours, priority through priority (which TicketRoutes also uses), and an escalation's form id
 * back into its type id with a responsible group or user name.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in server (see StubServer).
 * The ticket list: the tickets of the caller's companies, newest first, narrowed by the query's q
 * ("key:value" terms joined by ',', a value "[a;b]" for any of several; empty terms skipped) and paged
 * by limit/offset. data.count is the number of tickets that match, over all pages.
 */
public class TicketListRoutes {
    static final String KEY = "SECRET_KEY_PLACEHOLDER", IV = "SECRET_IV_PLACEHOLDER";

    static void register(StubServer server) {
        server.route("GET", TicketRoutes.BASE + "tickets/search", TicketListRoutes::search);
    }

    static JsonObject page(String status, int count, JsonArray records) {
        JsonObject data = new JsonObject();
        data.addProperty("count", count);
        data.add("records", records);
        return TicketRoutes.reply(status, data);
    }

    static void search(Request request) throws Exception {
        JsonObject user = request.user();
        if (user == null) {
            request.send(401, "text/plain", "Not signed in");
            return;
        }
        List<String[]> terms = new ArrayList<>();
        for (String term : String.valueOf(request.query("q")).split(",")) {
            if (term.isEmpty() || term.equals("null")) {
                continue;
            }
            String[] kv = term.split(":", 2);
            if (kv.length < 2 || !kv[1].matches("\\d+|\\[\\d+(;\\d+)*]")) {
                JsonObject reply = page("ERROR", 0, new JsonArray());
                reply.add("error", TicketRoutes.error("Wrong filter: " + term).get("error"));
                request.encrypted(reply, KEY, IV);
                return;
            }
            terms.add(kv);
        }
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement element : request.server.data.getAsJsonArray("tickets")) {
            JsonObject ticket = element.getAsJsonObject();
            boolean match = TicketRoutes.inCompany(user, ticket.get("company_id").getAsString());
            for (String[] term : terms) {
                List<String> values = Arrays.asList(term[1].replaceAll("[\\[\\]]", "").split(";"));
                match &= ticket.has(term[0]) && values.contains(ticket.get(term[0]).getAsString());
            }
            if (match) {
                matches.add(ticket);
            }
        }
        matches.sort((a, b) -> b.get("created").getAsString().compareTo(a.get("created").getAsString()));
        int offset = Integer.parseInt(request.query("offset"));
        int limit = Integer.parseInt(request.query("limit"));
        JsonArray records = new JsonArray();
        for (JsonObject ticket : matches.subList(Math.min(offset, matches.size()), Math.min(offset + limit, matches.size()))) {
            records.add(row(request, ticket));
        }
        request.encrypted(page("SUCCESS", matches.size(), records), KEY, IV);
    }

    static JsonObject find(JsonArray list, String key, String id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get(key).getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    static String name(Request request, String userId) {
        JsonObject user = "null".equals(userId) ? null : AccountRoutes.byId(request.server, Integer.parseInt(userId));
        return user == null ? null : TicketRoutes.fullName(user);
    }

    /** The ticket's priority name and colour; a ticket whose form has no priority (a Request) holds "null" and gets an empty name and a clear colour. */
    static void priority(JsonObject helpdesk, JsonObject ticket, JsonObject into) {
        JsonObject priority = find(helpdesk.getAsJsonArray("ticket_priority"), "ID", ticket.get("ticket_priority").getAsString());
        into.addProperty("ticket_priority_name", priority == null ? "" : priority.get("priority_name").getAsString());
        into.addProperty("ticket_priority_color", priority == null ? "#00000000" : priority.get("color").getAsString());
    }

    /** A list row: the ticket's names and colours of its status, priority, type and escalation. */
    static JsonObject row(Request request, JsonObject ticket) {
        JsonObject helpdesk = TicketRoutes.helpdesk(request);
        JsonObject status = helpdesk.getAsJsonObject("statuses").getAsJsonObject(ticket.get("ticket_status").getAsString());
        JsonObject type = find(helpdesk.getAsJsonArray("workflows"), "ID", ticket.get("ticket_type").getAsString());
        JsonObject row = new JsonObject();
        row.add("ID", ticket.get("ID"));
        row.add("subject", ticket.get("subject"));
        row.addProperty("ticket_creator", name(request, ticket.get("creator").getAsString()));
        row.add("ticket_status_name", status.get("name"));
        row.add("ticket_status_color", status.get("color"));
        priority(helpdesk, ticket, row);
        row.add("company_name", ticket.get("company_name"));
        row.add("ticket_type_color", type.get("color"));
        row.add("ticket_type_short_name", type.get("short_name"));
        row.addProperty("assignee_name", name(request, ticket.get("assignee").getAsString()));
        row.add("created", ticket.get("created"));
        String escalation = ticket.get("escalation_type").getAsString();
        if ("null".equals(escalation)) {
            for (String key : new String[]{"escalation_type", "escalation_color", "escalation_responsible"}) {
                row.addProperty(key, (String) null);
            }
        } else {
            // The ticket holds its escalation's form; the list names the escalation type (1-based).
            JsonArray types = helpdesk.getAsJsonObject("escalation_forms").getAsJsonArray("escalation_types");
            for (JsonElement t : types) {
                if (t.getAsJsonObject().getAsJsonObject("forms").get("ID").getAsString().equals(escalation)) {
                    escalation = t.getAsJsonObject().get("ID").getAsString();
                }
            }
            row.addProperty("escalation_type", escalation);
            row.addProperty("escalation_color", "#E65100");
            String responsible = ticket.get("escalation_responsible_id").getAsString();
            JsonObject group = find(helpdesk.getAsJsonArray("groups"), "ID", responsible);
            row.addProperty("escalation_responsible", group != null ? group.get("group_name").getAsString() : name(request, responsible));
        }
        return row;
    }
}
