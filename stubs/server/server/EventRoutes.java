package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Part of the stand-in server (see StubServer).
 * The event screens' routes: agenda days and items (check-ins, notes, questions, feedback),
 * registration forms and registrations, QR check-ins, event feedback, notifications with their read
 * state, participants and challenge rankings. State: the seed's events, event_days, event_items,
 * event_forms, event_registrations, event_item_checkins, event_item_notes, event_item_questions,
 * event_item_feedback, event_feedback, event_notifications and challenge_submissions.
 */
public class EventRoutes {
    static final String KEY = "YOUR_AES_KEY", IV = "YOUR_AES_IV";

    static void register(StubServer server) {
        server.route("GET", "mobile/events/(\\d+)/days", signedIn(EventRoutes::days));
        server.route("GET", "mobile/events/days/(\\d+)/items", signedIn(EventRoutes::dayItems));
        server.route("GET", "mobile/events/items/(\\d+)/checkin-details", signedIn(EventRoutes::checkInDetails));
        server.route("GET", "mobile/events/items/(\\d+)/feedback", signedIn(EventRoutes::itemFeedback));
        server.route("POST", "mobile/events/items/(\\d+)/feedback", signedIn(EventRoutes::sendItemFeedback));
        server.route("GET", "mobile/events/items/(\\d+)/checkin", signedIn(EventRoutes::manualCheckIn));
        server.route("GET", "mobile/events/items/(\\d+)/notes", signedIn(EventRoutes::notes));
        server.route("POST", "mobile/events/items/(\\d+)/notes", signedIn(EventRoutes::saveNotes));
        server.route("POST", "mobile/events/items/(\\d+)/questions", signedIn(EventRoutes::askQuestion));
        server.route("GET", "mobile/events/items/qr-checkin", signedIn(EventRoutes::itemQrCheckIn));
        server.route("GET", "mobile/events/qr-checkin", signedIn(EventRoutes::eventQrCheckIn));
        server.route("GET", "mobile/events/(\\d+)/register-form", signedIn(EventRoutes::registerForm));
        server.route("POST", "mobile/events/register", signedIn(EventRoutes::registerEvent));
        server.route("POST", "mobile/events/feedback", signedIn(EventRoutes::eventFeedback));
        server.route("GET", "mobile/events/(\\d+)/notifications", signedIn(EventRoutes::notifications));
        server.route("POST", "mobile/events/(\\d+)/notifications/(\\d+)/read", signedIn(EventRoutes::markRead));
        server.route("GET", "mobile/events/(\\d+)/participants", signedIn(EventRoutes::participants));
        server.route("GET", "mobile/events/(\\d+)/challenges/(\\d+)/ranking", signedIn(EventRoutes::ranking));
    }

    interface UserHandler {
        void handle(Request request, JsonObject user) throws Exception;
    }

    /** Refuses a request without a valid token with the ERROR reply that the screens show. */
    static StubServer.Handler signedIn(UserHandler handler) {
        return request -> {
            JsonObject user = request.user();
            if (user == null) {
                error(request, "Your session has expired, please sign in again.");
            } else {
                handler.handle(request, user);
            }
        };
    }

    static void error(Request request, String message) throws Exception {
        request.encrypted(AccountRoutes.status("ERROR", message), KEY, IV);
    }

    static JsonObject success() {
        return AccountRoutes.status("SUCCESS", "Done.");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    static List<JsonObject> all(Request request, String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : request.server.data.getAsJsonArray(key)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** The rows of a state list whose field equals the value (numbers and strings alike). */
    static List<JsonObject> where(Request request, String key, String field, Object value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : all(request, key)) {
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(String.valueOf(value))) {
                list.add(o);
            }
        }
        return list;
    }

    static JsonObject first(Request request, String key, String field, Object value) {
        List<JsonObject> list = where(request, key, field, value);
        return list.isEmpty() ? null : list.get(0);
    }

    static int userId(JsonObject user) {
        return user.get("user_id").getAsInt();
    }

    static JsonObject registration(Request request, int eventId, JsonObject user) {
        for (JsonObject r : where(request, "event_registrations", "event_id", eventId)) {
            if (r.get("user_id").getAsInt() == userId(user)) {
                return r;
            }
        }
        return null;
    }

    /** The item's own row, or null. */
    static JsonObject item(Request request, String itemId) {
        return first(request, "event_items", "id", itemId);
    }

    static int eventOfItem(Request request, JsonObject item) {
        return first(request, "event_days", "id", item.get("event_day_id").getAsString()).get("event_id").getAsInt();
    }

    /** The user's row of a per-item list (check-ins, notes, feedback), or null. */
    static JsonObject mine(Request request, String key, JsonObject item, JsonObject user) {
        for (JsonObject o : where(request, key, "item_id", item.get("id").getAsString())) {
            if (o.get("user_id").getAsInt() == userId(user)) {
                return o;
            }
        }
        return null;
    }

    /** The item of the path, for a user registered to its event; else replies the ERROR and gives null. */
    static JsonObject registeredItem(Request request, JsonObject user) throws Exception {
        JsonObject item = item(request, request.param(1));
        if (item == null) {
            error(request, "This agenda item doesn't exist.");
            return null;
        }
        if (registration(request, eventOfItem(request, item), user) == null) {
            error(request, "You are not registered for this event.");
            return null;
        }
        return item;
    }

    static String text(JsonObject body, String field) {
        return body.has(field) && !body.get(field).isJsonNull() ? body.get(field).getAsString().trim() : "";
    }

    static void days(Request request, JsonObject user) throws Exception {
        List<JsonObject> days = where(request, "event_days", "event_id", request.param(1));
        days.sort(Comparator.comparing(d -> d.get("event_day").getAsString()));
        JsonArray list = new JsonArray();
        days.forEach(list::add);
        JsonObject reply = success();
        reply.add("eventDays", list);
        request.encrypted(reply, KEY, IV);
    }

    static void dayItems(Request request, JsonObject user) throws Exception {
        List<JsonObject> items = where(request, "event_items", "event_day_id", request.param(1));
        items.sort(Comparator.comparing(i -> i.get("event_item_start").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject item : items) {
            JsonObject row = item.deepCopy();
            row.remove("qr_code");
            row.remove("check_in_details");
            JsonObject checkIn = mine(request, "event_item_checkins", item, user);
            row.add("user_checked_in", checkIn == null ? JsonNull.INSTANCE : checkIn.get("checked_in_at"));
            list.add(row);
        }
        JsonObject reply = success();
        reply.add("eventDayItems", list);
        request.encrypted(reply, KEY, IV);
    }

    static void checkInDetails(Request request, JsonObject user) throws Exception {
        JsonObject item = item(request, request.param(1));
        if (item == null) {
            error(request, "This agenda item doesn't exist.");
            return;
        }
        JsonObject checkIn = mine(request, "event_item_checkins", item, user);
        JsonObject data = new JsonObject();
        data.addProperty("general_check_in_details", item.has("check_in_details") ? item.get("check_in_details").getAsString() : "null");
        data.addProperty("user_check_in_details", checkIn == null ? "null" : "You checked in at " + checkIn.get("checked_in_at").getAsString() + ".");
        JsonObject reply = success();
        reply.add("data", data);
        request.encrypted(reply, KEY, IV);
    }

    static void itemFeedback(Request request, JsonObject user) throws Exception {
        JsonObject item = registeredItem(request, user);
        if (item != null) {
            JsonObject feedback = mine(request, "event_item_feedback", item, user);
            JsonObject reply = success();
            reply.add("feedback", feedback == null ? JsonNull.INSTANCE : feedback);
            request.encrypted(reply, KEY, IV);
        }
    }

    static void sendItemFeedback(Request request, JsonObject user) throws Exception {
        JsonObject item = registeredItem(request, user);
        if (item == null) {
            return;
        }
        JsonObject body = request.decrypted(KEY, IV).getAsJsonObject();
        int rating = body.has("rating") ? body.get("rating").getAsInt() : 0;
        if (mine(request, "event_item_feedback", item, user) != null) {
            error(request, "You already sent feedback for this session.");
        } else if (rating < 1 || rating > 5 || text(body, "feedback_comment").isEmpty() || text(body, "improvement_comment").isEmpty()) {
            error(request, "Please give a rating and both comments.");
        } else {
            JsonObject feedback = new JsonObject();
            feedback.add("item_id", item.get("id"));
            feedback.addProperty("user_id", userId(user));
            feedback.addProperty("rating", rating);
            feedback.addProperty("feedback_comment", text(body, "feedback_comment"));
            feedback.addProperty("improvement_comment", text(body, "improvement_comment"));
            request.server.data.getAsJsonArray("event_item_feedback").add(feedback);
            request.encrypted(success(), KEY, IV);
        }
    }

    static void checkIn(Request request, JsonObject item, JsonObject user) throws Exception {
        if (mine(request, "event_item_checkins", item, user) != null) {
            error(request, "You are already checked in.");
            return;
        }
        JsonObject checkIn = new JsonObject();
        checkIn.add("item_id", item.get("id"));
        checkIn.addProperty("user_id", userId(user));
        checkIn.addProperty("checked_in_at", now());
        request.server.data.getAsJsonArray("event_item_checkins").add(checkIn);
        request.encrypted(success(), KEY, IV);
    }

    static void manualCheckIn(Request request, JsonObject user) throws Exception {
        JsonObject item = registeredItem(request, user);
        if (item == null) {
            return;
        }
        if (!item.get("check_in_type").getAsString().equals("1")) {
            error(request, "This session's check-in is by QR code.");
        } else {
            checkIn(request, item, user);
        }
    }

    static void notes(Request request, JsonObject user) throws Exception {
        JsonObject item = registeredItem(request, user);
        if (item != null) {
            JsonObject notes = mine(request, "event_item_notes", item, user);
            JsonObject reply = success();
            reply.add("notes", notes == null ? JsonNull.INSTANCE : notes.get("notes"));
            request.encrypted(reply, KEY, IV);
        }
    }

    static void saveNotes(Request request, JsonObject user) throws Exception {
        JsonObject item = registeredItem(request, user);
        if (item == null) {
            return;
        }
        String text = text(request.decrypted(KEY, IV).getAsJsonObject(), "notes");
        if (text.isEmpty()) {
            error(request, "Notes cannot be empty.");
            return;
        }
        JsonObject notes = mine(request, "event_item_notes", item, user);
        if (notes == null) {
            notes = new JsonObject();
            notes.add("item_id", item.get("id"));
            notes.addProperty("user_id", userId(user));
            request.server.data.getAsJsonArray("event_item_notes").add(notes);
        }
        notes.addProperty("notes", text);
        request.encrypted(success(), KEY, IV);
    }

    static void askQuestion(Request request, JsonObject user) throws Exception {
        JsonObject item = registeredItem(request, user);
        if (item == null) {
            return;
        }
        String text = text(request.decrypted(KEY, IV).getAsJsonObject(), "question");
        if (text.isEmpty()) {
            error(request, "Question cannot be empty.");
            return;
        }
        JsonObject question = new JsonObject();
        question.add("item_id", item.get("id"));
        question.addProperty("user_id", userId(user));
        question.addProperty("question", text);
        question.addProperty("asked_at", now());
        request.server.data.getAsJsonArray("event_item_questions").add(question);
        request.encrypted(success(), KEY, IV);
    }

    static void itemQrCheckIn(Request request, JsonObject user) throws Exception {
        JsonObject item = first(request, "event_items", "qr_code", request.query("code"));
        if (item == null) {
            error(request, "This code is not a session's check-in code.");
        } else if (registration(request, eventOfItem(request, item), user) == null) {
            error(request, "This code belongs to an event you are not registered for.");
        } else {
            checkIn(request, item, user);
        }
    }

    static void eventQrCheckIn(Request request, JsonObject user) throws Exception {
        JsonObject event = first(request, "events", "qr_code", request.query("code"));
        JsonObject registration = event == null ? null : registration(request, event.get("id").getAsInt(), user);
        if (event == null) {
            error(request, "This code is not an event's check-in code.");
        } else if (registration == null) {
            error(request, "This code belongs to an event you are not registered for.");
        } else if (registration.get("checked_in").getAsInt() == 1) {
            error(request, "You are already checked in.");
        } else {
            registration.addProperty("checked_in", 1);
            registration.addProperty("checked_in_at", now());
            request.encrypted(success(), KEY, IV);
        }
    }

    static void registerForm(Request request, JsonObject user) throws Exception {
        JsonObject form = first(request, "event_forms", "event_id", request.param(1));
        if (form == null) {
            error(request, "This event has no registration form.");
            return;
        }
        JsonObject reply = success();
        reply.addProperty("form_id", form.get("form_id").getAsString());
        reply.add("form_fields", form.get("form_fields"));
        request.encrypted(reply, KEY, IV);
    }

    /** A required field counts as answered when its value is not empty, "[]" or false. */
    static boolean answered(JsonArray fields, String fieldId) {
        for (JsonElement e : fields) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("field_id").getAsString().equals(fieldId)) {
                JsonElement v = f.get("field_value");
                return !(v.isJsonNull() || v.isJsonArray() && v.getAsJsonArray().size() == 0
                        || v.isJsonPrimitive() && (v.getAsString().trim().isEmpty() || v.getAsString().equals("false")));
            }
        }
        return false;
    }

    static void registerEvent(Request request, JsonObject user) throws Exception {
        JsonObject body = request.decrypted(KEY, IV).getAsJsonObject();
        int eventId = body.get("event_id").getAsInt();
        JsonObject form = first(request, "event_forms", "event_id", eventId);
        if (body.get("user_id").getAsInt() != userId(user)) {
            error(request, "You can only register yourself.");
            return;
        }
        if (form == null || form.get("form_id").getAsInt() != body.get("form_id").getAsInt()) {
            error(request, "This form doesn't belong to this event.");
            return;
        }
        if (registration(request, eventId, user) != null) {
            error(request, "You are already registered for this event.");
            return;
        }
        JsonArray fields = body.getAsJsonArray("fields");
        for (JsonElement e : form.getAsJsonArray("form_fields")) {
            JsonObject field = e.getAsJsonObject();
            if (field.get("field_required").getAsString().equals("1") && !answered(fields, field.get("id").getAsString())) {
                error(request, "Please complete all required fields");
                return;
            }
        }
        JsonObject registration = new JsonObject();
        registration.addProperty("event_id", eventId);
        registration.addProperty("user_id", userId(user));
        registration.add("form_id", form.get("form_id"));
        registration.add("fields", fields);
        registration.addProperty("confirmed", 1);
        registration.addProperty("checked_in", 0);
        registration.addProperty("registered_at", now());
        request.server.data.getAsJsonArray("event_registrations").add(registration);
        request.encrypted(success(), KEY, IV);
    }

    static void eventFeedback(Request request, JsonObject user) throws Exception {
        JsonObject body = request.decrypted(KEY, IV).getAsJsonObject();
        int eventId = body.get("event_id").getAsInt();
        boolean given = false;
        for (JsonObject f : where(request, "event_feedback", "event_id", eventId)) {
            given |= f.get("user_id").getAsInt() == userId(user);
        }
        if (registration(request, eventId, user) == null) {
            error(request, "You are not registered for this event.");
        } else if (given) {
            error(request, "You already rated this event.");
        } else if (body.get("rating").getAsFloat() <= 0) {
            error(request, "Please rate your experience.");
        } else {
            JsonObject feedback = new JsonObject();
            feedback.addProperty("event_id", eventId);
            feedback.addProperty("user_id", userId(user));
            feedback.add("rating", body.get("rating"));
            feedback.addProperty("liked_comment", text(body, "liked_comment"));
            feedback.addProperty("disliked_comment", text(body, "disliked_comment"));
            request.server.data.getAsJsonArray("event_feedback").add(feedback);
            request.encrypted(success(), KEY, IV);
        }
    }

    static boolean readBy(JsonObject notification, JsonObject user) {
        return notification.getAsJsonArray("read_by").contains(user.get("user_id"));
    }

    /** The event's notifications, each with the signed-in user's read state; the list's key is "challenges". */
    static void notifications(Request request, JsonObject user) throws Exception {
        JsonArray list = new JsonArray();
        for (JsonObject n : where(request, "event_notifications", "event_id", request.param(1))) {
            JsonObject row = n.deepCopy();
            row.remove("read_by");
            row.addProperty("read", readBy(n, user) ? 1 : 0);
            list.add(row);
        }
        JsonObject reply = success();
        reply.add("challenges", list);
        request.encrypted(reply, KEY, IV);
    }

    static void markRead(Request request, JsonObject user) throws Exception {
        JsonObject notification = null;
        for (JsonObject n : where(request, "event_notifications", "event_id", request.param(1))) {
            if (n.get("id").getAsString().equals(request.param(2))) {
                notification = n;
            }
        }
        if (notification == null) {
            error(request, "This notification doesn't exist.");
            return;
        }
        if (!readBy(notification, user)) {
            notification.getAsJsonArray("read_by").add(user.get("user_id"));
        }
        request.encrypted(success(), KEY, IV);
    }

    /** Filter "confirmed": going (confirmed, not checked in yet); "checked_in": checked in; none: all. */
    static void participants(Request request, JsonObject user) throws Exception {
        String filter = request.query("filter");
        JsonArray list = new JsonArray();
        for (JsonObject r : where(request, "event_registrations", "event_id", request.param(1))) {
            boolean confirmed = r.get("confirmed").getAsInt() == 1, checkedIn = r.get("checked_in").getAsInt() == 1;
            if ("confirmed".equals(filter) && (!confirmed || checkedIn) || "checked_in".equals(filter) && !checkedIn) {
                continue;
            }
            JsonObject person = AccountRoutes.byId(request.server, r.get("user_id").getAsInt());
            JsonObject row = new JsonObject();
            row.add("id", r.get("user_id"));
            row.addProperty("name", person.get("first_name").getAsString() + " " + person.get("last_name").getAsString());
            row.add("firstname", person.get("first_name"));
            row.addProperty("user_avatar_url", ChallengeRoutes.AVATARS + r.get("user_id").getAsString() + ".png");
            row.add("email", person.get("email"));
            row.addProperty("checked_in", checkedIn ? "1" : "0");
            row.addProperty("confirmed", confirmed ? "1" : "0");
            list.add(row);
        }
        JsonObject reply = success();
        reply.add("details", list);
        request.encrypted(reply, KEY, IV);
    }

    /** The challenge's answers, best score first and, at equal scores, the earlier answer first. */
    static void ranking(Request request, JsonObject user) throws Exception {
        JsonObject challenge = first(request, "challenges", "id", request.param(2));
        if (challenge == null || !challenge.get("event_id").getAsString().equals(request.param(1))) {
            error(request, "This challenge doesn't exist.");
            return;
        }
        List<JsonObject> answers = where(request, "challenge_submissions", "challenge_id", request.param(2));
        answers.sort(Comparator.comparing((JsonObject s) -> -s.get("score").getAsDouble())
                .thenComparing(s -> s.get("answered_at").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject s : answers) {
            JsonObject person = AccountRoutes.byId(request.server, s.get("user_id").getAsInt());
            JsonObject row = new JsonObject();
            row.addProperty("id", s.get("user_id").getAsString());
            row.addProperty("name", person.get("first_name").getAsString() + " " + person.get("last_name").getAsString());
            row.add("answered_at", s.get("answered_at"));
            list.add(row);
        }
        JsonObject reply = success();
        reply.add("ranking", list);
        request.encrypted(reply, KEY, IV);
    }
}
