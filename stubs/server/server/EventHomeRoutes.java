package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in server (see StubServer).
 * The events list and an event's home: the user's events, an event's challenges (with the user's
 * completed ones), its details (the user's registration, check-in and feedback, the agenda items
 * running now and the next one), the event check-in and its details, badge prints, the unread
 * notifications count, covers, and the short map links that redirect to a map address with the
 * coordinates. State: the seed's events (with EventRoutes' registrations, days, items, feedback and
 * notifications), challenges, challenge_teams, challenge_submissions and event_badge_prints.
 */
public class EventHomeRoutes {
    static final String KEY = EventRoutes.KEY, IV = EventRoutes.IV;
    static final String CHALLENGES_KEY = "APP_KEY_PLACEHOLDER", CHALLENGES_IV = "APP_IV_PLACEHOLDER";

    static void register(StubServer server) {
        server.route("GET", "mobile/events/user/(\\d+)", EventRoutes.signedIn(EventHomeRoutes::userEvents));
        server.route("GET", "mobile/events/(\\d+)/challenges", EventHomeRoutes::challenges);
        server.route("GET", "mobile/events/(\\d+)/details", EventRoutes.signedIn((request, user) -> withEvent(request, user, EventHomeRoutes::details)));
        server.route("POST", "mobile/events/(\\d+)/checkin", EventRoutes.signedIn((request, user) -> withEvent(request, user, EventHomeRoutes::checkIn)));
        server.route("GET", "mobile/events/(\\d+)/checkin-details", EventRoutes.signedIn((request, user) -> withEvent(request, user, EventHomeRoutes::checkInDetails)));
        server.route("POST", "mobile/events/(\\d+)/badge/(\\d+)", EventRoutes.signedIn((request, user) -> withEvent(request, user, EventHomeRoutes::printBadge)));
        server.route("GET", "mobile/events/(\\d+)/notifications/unread", EventRoutes.signedIn((request, user) -> withEvent(request, user, EventHomeRoutes::unread)));
        server.route("GET", "mobile/events/covers/\\d+/\\d+/[\\w.-]+", request -> request.send(200, "image/png", ChallengeRoutes.PICTURE));
        server.route("GET", "mobile/events/maps/(\\d+)", EventHomeRoutes::shortMapLink);
        server.route("GET", "maps/place/.*", request -> request.send(200, "text/html", "<html><body>Map</body></html>"));
    }

    interface EventHandler {
        void handle(Request request, JsonObject user, JsonObject event) throws Exception;
    }

    static void withEvent(Request request, JsonObject user, EventHandler handler) throws Exception {
        JsonObject event = EventRoutes.first(request, "events", "id", request.param(1));
        if (event == null) {
            EventRoutes.error(request, "Event not found.");
        } else {
            handler.handle(request, user, event);
        }
    }

    static String field(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    static String flag(JsonObject registration, String name) {
        return registration != null && registration.get(name).getAsInt() == 1 ? "1" : "0";
    }

    /** Closed when its closed_at has passed. */
    static boolean closed(JsonObject event) {
        String closedAt = field(event, "closed_at");
        return closedAt != null && closedAt.compareTo(EventRoutes.now()) < 0;
    }

    /** The events of the user's companies and those the user registered for, by start. */
    static void userEvents(Request request, JsonObject user) throws Exception {
        if (!request.param(1).equals(String.valueOf(EventRoutes.userId(user)))) {
            EventRoutes.error(request, "You can only see your own events.");
            return;
        }
        List<JsonObject> events = EventRoutes.all(request, "events");
        events.removeIf(e -> !user.getAsJsonArray("company_ids").contains(e.get("company_id"))
                && EventRoutes.registration(request, e.get("id").getAsInt(), user) == null);
        events.sort(Comparator.comparing(e -> e.get("event_start").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject e : events) {
            JsonObject registration = EventRoutes.registration(request, e.get("id").getAsInt(), user);
            JsonObject row = new JsonObject();
            for (String name : new String[]{"id", "event_name", "event_start", "event_end", "event_type", "event_cover", "event_location", "event_location_map", "user_uploads"}) {
                row.add(name, e.has(name) ? e.get(name) : JsonNull.INSTANCE);
            }
            row.addProperty("confirmed", flag(registration, "confirmed"));
            row.addProperty("checked_in", flag(registration, "checked_in"));
            list.add(row);
        }
        JsonObject reply = EventRoutes.success();
        reply.add("events", list);
        request.encrypted(reply, KEY, IV);
    }

    /** The event's challenges; one is completed once the user, or for a team challenge a teammate, answered it. */
    static void challenges(Request request) throws Exception {
        JsonObject user = request.user();
        if (user == null) {
            request.encrypted(AccountRoutes.status("ERROR", "Your session has expired, please sign in again."), CHALLENGES_KEY, CHALLENGES_IV);
            return;
        }
        JsonArray list = new JsonArray();
        for (JsonObject c : EventRoutes.where(request, "challenges", "event_id", request.param(1))) {
            JsonObject team = ChallengeRoutes.team(request, c, user);
            boolean completed = ChallengeRoutes.submission(request, c, EventRoutes.userId(user)) != null;
            for (JsonElement member : team == null ? new JsonArray() : team.getAsJsonArray("members")) {
                completed |= ChallengeRoutes.submission(request, c, member.getAsInt()) != null;
            }
            JsonObject row = new JsonObject();
            for (String name : new String[]{"id", "challenge_title", "challenge_start", "challenge_end", "challenge_type"}) {
                row.add(name, c.get(name));
            }
            row.addProperty("completed", completed);
            list.add(row);
        }
        JsonObject reply = EventRoutes.success();
        reply.add("challenges", list);
        request.encrypted(reply, CHALLENGES_KEY, CHALLENGES_IV);
    }

    /** An agenda item as the info tab reads it, with the user's check-in time or null. */
    static JsonObject agendaItem(Request request, JsonObject item, JsonObject user) {
        JsonObject row = item.deepCopy();
        row.remove("qr_code");
        row.remove("check_in_details");
        JsonObject checkIn = EventRoutes.mine(request, "event_item_checkins", item, user);
        row.add("user_checked_in", checkIn == null ? JsonNull.INSTANCE : checkIn.get("checked_in_at"));
        return row;
    }

    static void details(Request request, JsonObject user, JsonObject event) throws Exception {
        JsonObject registration = EventRoutes.registration(request, event.get("id").getAsInt(), user);
        JsonObject info = new JsonObject();
        for (String name : new String[]{"id", "event_name", "event_description", "event_cover", "event_start", "event_end", "event_type", "event_location", "event_location_map", "closed_at", "check_in_type"}) {
            info.add(name, event.has(name) ? event.get(name) : JsonNull.INSTANCE);
        }
        JsonObject userEvent = new JsonObject();
        userEvent.addProperty("confirmed", flag(registration, "confirmed"));
        userEvent.addProperty("checked_in", flag(registration, "checked_in"));
        boolean rated = false;
        for (JsonObject f : EventRoutes.where(request, "event_feedback", "event_id", event.get("id").getAsString())) {
            rated |= f.get("user_id").getAsInt() == EventRoutes.userId(user);
        }
        userEvent.addProperty("feedback", rated ? 1 : 0);

        String now = EventRoutes.now(), today = now.substring(0, 10), time = now.substring(11);
        JsonArray current = new JsonArray();
        JsonObject next = null;
        String nextAt = null;
        for (JsonObject day : EventRoutes.where(request, "event_days", "event_id", event.get("id").getAsString())) {
            String date = day.get("event_day").getAsString();
            for (JsonObject item : EventRoutes.where(request, "event_items", "event_day_id", day.get("id").getAsString())) {
                String start = item.get("event_item_start").getAsString(), end = item.get("event_item_end").getAsString();
                if (date.equals(today) && start.compareTo(time) <= 0 && end.compareTo(time) >= 0) {
                    current.add(agendaItem(request, item, user));
                } else if ((date + " " + start).compareTo(now) > 0 && (nextAt == null || (date + " " + start).compareTo(nextAt) < 0)) {
                    next = agendaItem(request, item, user);
                    nextAt = date + " " + start;
                }
            }
        }
        JsonObject agenda = new JsonObject();
        agenda.add("current", current);
        agenda.add("next", next == null ? JsonNull.INSTANCE : next);

        JsonObject reply = EventRoutes.success();
        reply.add("event", info);
        reply.add("user_event", userEvent);
        reply.add("agenda", agenda);
        request.encrypted(reply, KEY, IV);
    }

    /** The check-in by hand, for a registered user of an event whose check-in type is "1" and that isn't closed. */
    static void checkIn(Request request, JsonObject user, JsonObject event) throws Exception {
        JsonObject registration = EventRoutes.registration(request, event.get("id").getAsInt(), user);
        if (registration == null) {
            EventRoutes.error(request, "You are not registered for this event.");
        } else if (closed(event)) {
            EventRoutes.error(request, "This event is closed.");
        } else if (!"1".equals(field(event, "check_in_type"))) {
            EventRoutes.error(request, "This event's check-in is by QR code.");
        } else if (registration.get("checked_in").getAsInt() == 1) {
            EventRoutes.error(request, "You are already checked in.");
        } else {
            registration.addProperty("checked_in", 1);
            registration.addProperty("checked_in_at", EventRoutes.now());
            request.encrypted(EventRoutes.success(), KEY, IV);
        }
    }

    static JsonObject badgePrint(Request request, JsonObject event, JsonObject user) {
        for (JsonObject p : EventRoutes.where(request, "event_badge_prints", "event_id", event.get("id").getAsString())) {
            if (p.get("user_id").getAsInt() == EventRoutes.userId(user)) {
                return p;
            }
        }
        return null;
    }

    /** The event's check-in text and the user's: when they checked in and when their badge went to print. */
    static void checkInDetails(Request request, JsonObject user, JsonObject event) throws Exception {
        JsonObject registration = EventRoutes.registration(request, event.get("id").getAsInt(), user);
        JsonObject print = badgePrint(request, event, user);
        String mine = registration == null || field(registration, "checked_in_at") == null ? ""
                : "You checked in at " + registration.get("checked_in_at").getAsString() + ".";
        if (print != null) {
            mine += " Your badge was sent to print at " + print.get("printed_at").getAsString() + ".";
        }
        JsonObject data = new JsonObject();
        data.addProperty("general_check_in_details", event.has("check_in_details") ? event.get("check_in_details").getAsString() : "");
        data.addProperty("user_check_in_details", mine);
        JsonObject reply = EventRoutes.success();
        reply.add("data", data);
        request.encrypted(reply, KEY, IV);
    }

    static void printBadge(Request request, JsonObject user, JsonObject event) throws Exception {
        JsonObject registration = EventRoutes.registration(request, event.get("id").getAsInt(), user);
        if (!request.param(2).equals(String.valueOf(EventRoutes.userId(user)))) {
            EventRoutes.error(request, "You can only print your own badge.");
        } else if (registration == null || registration.get("checked_in").getAsInt() != 1) {
            EventRoutes.error(request, "Please check in first.");
        } else if (badgePrint(request, event, user) != null) {
            EventRoutes.error(request, "Your badge was already sent to print.");
        } else {
            JsonObject print = new JsonObject();
            print.add("event_id", event.get("id"));
            print.addProperty("user_id", EventRoutes.userId(user));
            print.addProperty("printed_at", EventRoutes.now());
            request.server.data.getAsJsonArray("event_badge_prints").add(print);
            request.encrypted(EventRoutes.success(), KEY, IV);
        }
    }

    /** The count of the event's notifications that the user hasn't read, under the key "challenges" that the info tab reads. */
    static void unread(Request request, JsonObject user, JsonObject event) throws Exception {
        int count = 0;
        for (JsonObject n : EventRoutes.where(request, "event_notifications", "event_id", event.get("id").getAsString())) {
            count += EventRoutes.readBy(n, user) ? 0 : 1;
        }
        JsonObject reply = EventRoutes.success();
        reply.addProperty("challenges", count);
        request.encrypted(reply, KEY, IV);
    }

    /** A short map link: redirects to the map address of the event's place, with its coordinates after "@". */
    static void shortMapLink(Request request) throws Exception {
        JsonObject event = EventRoutes.first(request, "events", "id", request.param(1));
        if (event == null || !event.has("latitude")) {
            request.send(404, "text/plain", "Not found");
            return;
        }
        request.redirect("http://127.0.0.1:" + StubServer.PORT + "/maps/place/" + event.get("event_location").getAsString().replace(' ', '+')
                + "/@" + event.get("latitude").getAsString() + "," + event.get("longitude").getAsString() + ",15z/data");
    }
}
