/*
 * Answers three poll routes over the shared seed state, encrypting every reply with one fixed
 * key/IV pair. The listing route copies each of the event's polls and adds, per question, the
 * answer count, the caller's own answer and two option fields, while answerOf and completed scan
 * poll_answers for rows of the signed-in user. The answering and results routes first call poll,
 * which sends the ERROR reply itself and returns null, so they simply return on null. Answering
 * checks that every question has a non-blank answer before the already-answered check and appends
 * its rows only after both pass; results counts the first question's answers alone.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StubServer).
 * The polls routes: an event's polls with the signed-in user's answers (a poll is completed once
 * answered), answering one, once, every question answered, and a poll's results counted from the
 * answers sent. State: the seed's polls and poll_answers.
 */
public class PollRoutes {
    static final String KEY = "AES_KEY_PLACEHOLDER", IV = "AES_IV_PLACEHOLDER";

    static void register(StubServer server) {
        server.route("GET", "mobile/events/(\\d+)/polls", PollRoutes::polls);
        server.route("POST", "mobile/events/(\\d+)/polls/(\\d+)/answers", PollRoutes::answer);
        server.route("GET", "mobile/events/(\\d+)/polls/(\\d+)", PollRoutes::results);
    }

    static void error(Request request, String message) throws Exception {
        request.encrypted(AccountRoutes.status("ERROR", message), KEY, IV);
    }

    static List<JsonObject> answers(Request request, String questionId) {
        return EventRoutes.where(request, "poll_answers", "question_id", questionId);
    }

    static JsonElement answerOf(Request request, String questionId, JsonObject user) {
        for (JsonObject a : answers(request, questionId)) {
            if (a.get("user_id").getAsInt() == EventRoutes.userId(user)) {
                return a.get("answer");
            }
        }
        return null;
    }

    static boolean completed(Request request, JsonObject poll, JsonObject user) {
        for (JsonElement q : poll.getAsJsonArray("questions")) {
            if (answerOf(request, q.getAsJsonObject().get("id").getAsString(), user) != null) {
                return true;
            }
        }
        return false;
    }

    /** The event's poll of the path, or null after an ERROR reply. */
    static JsonObject poll(Request request, JsonObject user) throws Exception {
        JsonObject poll = EventRoutes.first(request, "polls", "id", request.param(2));
        if (user == null) {
            error(request, "Your session has expired, please sign in again.");
        } else if (poll == null || !poll.get("event_id").getAsString().equals(request.param(1))) {
            error(request, "This poll doesn't exist.");
        } else {
            return poll;
        }
        return null;
    }

    static void polls(Request request) throws Exception {
        JsonObject user = request.user();
        if (user == null) {
            error(request, "Your session has expired, please sign in again.");
            return;
        }
        JsonArray list = new JsonArray();
        for (JsonObject poll : EventRoutes.where(request, "polls", "event_id", request.param(1))) {
            JsonObject row = poll.deepCopy();
            row.addProperty("completed", completed(request, poll, user));
            for (JsonElement e : row.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject();
                JsonElement mine = answerOf(request, q.get("id").getAsString(), user);
                q.addProperty("total_answers", String.valueOf(answers(request, q.get("id").getAsString()).size()));
                q.add("user_answer", mine == null ? JsonNull.INSTANCE : mine);
                for (JsonElement o : q.getAsJsonArray("options")) {
                    o.getAsJsonObject().add("poll_question_id", q.get("id"));
                    o.getAsJsonObject().add("deleted_at", JsonNull.INSTANCE);
                }
            }
            list.add(row);
        }
        JsonObject reply = EventRoutes.success();
        reply.add("polls", list);
        request.encrypted(reply, KEY, IV);
    }

    static void answer(Request request) throws Exception {
        JsonObject user = request.user();
        JsonObject poll = poll(request, user);
        if (poll == null) {
            return;
        }
        Map<String, String> given = new LinkedHashMap<>();
        for (JsonElement e : request.decrypted(KEY, IV).getAsJsonObject().getAsJsonArray("answers")) {
            JsonObject a = e.getAsJsonObject();
            given.put(a.get("question").getAsString(), a.has("answer") ? a.get("answer").getAsString().trim() : "");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement q : poll.getAsJsonArray("questions")) {
            String id = q.getAsJsonObject().get("id").getAsString();
            if (given.getOrDefault(id, "").isEmpty()) {
                error(request, "Please answer every question.");
                return;
            }
            JsonObject row = new JsonObject();
            row.add("poll_id", poll.get("id"));
            row.addProperty("question_id", Integer.parseInt(id));
            row.addProperty("user_id", EventRoutes.userId(user));
            row.addProperty("answer", given.get(id));
            rows.add(row);
        }
        if (completed(request, poll, user)) {
            error(request, "You already answered this poll.");
            return;
        }
        rows.forEach(request.server.data.getAsJsonArray("poll_answers")::add);
        request.encrypted(EventRoutes.success(), KEY, IV);
    }

    /** The results of the poll's first question: each answer given and how many gave it, most first. */
    static void results(Request request) throws Exception {
        JsonObject poll = poll(request, request.user());
        if (poll == null) {
            return;
        }
        JsonObject question = poll.getAsJsonArray("questions").get(0).getAsJsonObject();
        Map<String, Integer> totals = new LinkedHashMap<>();
        List<JsonObject> answers = answers(request, question.get("id").getAsString());
        answers.forEach(a -> totals.merge(a.get("answer").getAsString(), 1, Integer::sum));
        JsonArray results = new JsonArray();
        totals.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(t -> {
            JsonObject row = new JsonObject();
            row.addProperty("answer", t.getKey());
            row.addProperty("total", t.getValue());
            results.add(row);
        });
        JsonObject polls = new JsonObject();
        polls.add("poll_name", poll.get("poll_name"));
        polls.add("poll_question", question.get("poll_question"));
        polls.add("poll_question_type", question.get("poll_question_type"));
        polls.add("poll_chart", poll.get("poll_chart"));
        polls.addProperty("total_answers", String.valueOf(answers.size()));
        polls.add("results", results);
        JsonObject reply = EventRoutes.success();
        reply.add("polls", polls);
        request.encrypted(reply, KEY, IV);
    }
}
