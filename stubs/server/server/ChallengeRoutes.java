package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StubServer).
 * The quiz routes: a challenge with its questions (and team), the multipart answers, scored against
 * each question's correct answer (any answer scores where none is set, a picture scores when sent),
 * and a team's answers. State: the seed's challenges, challenge_teams and challenge_submissions,
 * which the ranking of EventRoutes reads. Pictures (avatars, question images) are a placeholder PNG.
 */
public class ChallengeRoutes {
    static final String KEY = "YOUR_SECRET_KEY", IV = "YOUR_INIT_VECTOR";
    static final String TEAM_KEY = "YOUR_AES_KEY", TEAM_IV = "YOUR_AES_IV";
    static final String AVATARS = "http://127.0.0.1:8085/mobile/events/avatars/";
    static final byte[] PICTURE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mPQqDiBFTEMLQkAAtVaAbl+5LMAAAAASUVORK5CYII=");

    static void register(StubServer server) {
        server.route("GET", "mobile/events/(\\d+)/challenges/(\\d+)", request -> withUser(request, KEY, IV, ChallengeRoutes::challenge));
        server.route("POST", "mobile/events/(\\d+)/challenges/(\\d+)/answers", request -> withUser(request, KEY, IV, ChallengeRoutes::answer));
        server.route("GET", "mobile/events/(\\d+)/challenges/(\\d+)/answers", request -> withUser(request, TEAM_KEY, TEAM_IV, ChallengeRoutes::teamAnswers));
        server.route("GET", "mobile/events/(?:avatars|questions/preview/\\d+)/[\\w.-]+", request -> request.send(200, "image/png", PICTURE));
    }

    interface Handler {
        void handle(Request request, JsonObject user, JsonObject challenge) throws Exception;
    }

    /** Finds the user and the event's challenge of the path, or replies the ERROR in the route's key/IV. */
    static void withUser(Request request, String key, String iv, Handler handler) throws Exception {
        JsonObject user = request.user();
        JsonObject challenge = EventRoutes.first(request, "challenges", "id", request.param(2));
        if (user == null) {
            request.encrypted(AccountRoutes.status("ERROR", "Your session has expired, please sign in again."), key, iv);
        } else if (challenge == null || !challenge.get("event_id").getAsString().equals(request.param(1))) {
            request.encrypted(AccountRoutes.status("ERROR", "This challenge doesn't exist."), key, iv);
        } else {
            handler.handle(request, user, challenge);
        }
    }

    static JsonObject submission(Request request, JsonObject challenge, int userId) {
        for (JsonObject s : EventRoutes.where(request, "challenge_submissions", "challenge_id", challenge.get("id").getAsString())) {
            if (s.get("user_id").getAsInt() == userId) {
                return s;
            }
        }
        return null;
    }

    static JsonObject team(Request request, JsonObject challenge, JsonObject user) {
        for (JsonObject t : EventRoutes.where(request, "challenge_teams", "challenge_id", challenge.get("id").getAsString())) {
            if (t.getAsJsonArray("members").contains(user.get("user_id"))) {
                return t;
            }
        }
        return null;
    }

    static JsonObject member(Request request, JsonObject team, int userId) {
        JsonObject person = AccountRoutes.byId(request.server, userId);
        JsonObject row = new JsonObject();
        row.addProperty("id", userId);
        row.add("firstname", person.get("first_name"));
        row.add("lastname", person.get("last_name"));
        row.addProperty("user_photo", userId + ".png");
        row.addProperty("photo_path", AVATARS);
        row.addProperty("is_manager", team.get("manager_id").getAsInt() == userId);
        return row;
    }

    static void challenge(Request request, JsonObject user, JsonObject challenge) throws Exception {
        JsonObject mine = submission(request, challenge, EventRoutes.userId(user));
        JsonArray questions = new JsonArray();
        for (JsonElement e : challenge.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            q.remove("correct_answer");
            JsonElement answer = mine == null ? null : mine.getAsJsonObject("answers").get(q.get("id").getAsString());
            q.add("user_answer", answer == null ? JsonNull.INSTANCE : answer);
            questions.add(q);
        }
        JsonObject reply = EventRoutes.success();
        reply.add("questions", questions);
        JsonObject team = team(request, challenge, user);
        if (team != null) {
            JsonObject details = new JsonObject();
            details.addProperty("is_manager", team.get("manager_id").getAsInt() == EventRoutes.userId(user));
            JsonArray participants = new JsonArray();
            for (JsonElement id : team.getAsJsonArray("members")) {
                participants.add(member(request, team, id.getAsInt()));
            }
            details.add("participants", participants);
            reply.add("team_details", details);
        }
        request.encrypted(reply, KEY, IV);
    }

    /** The multipart fields "answers[<question id>]": a text value, or for a file part its file name. */
    static JsonObject answers(Request request) throws Exception {
        JsonObject answers = new JsonObject();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(request.header("Content-Type")));
        if (!boundary.find()) {
            return answers;
        }
        String body = new String(request.bytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            String head = split < 0 ? "" : part.substring(0, split);
            Matcher name = Pattern.compile("name=\"answers\\[(\\d+)\\]\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                String value = part.substring(split + 4, part.length() - 2);
                answers.addProperty(name.group(1), file.find() ? (value.isEmpty() ? "" : "picture:" + file.group(1))
                        : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim());
            }
        }
        return answers;
    }

    static void answer(Request request, JsonObject user, JsonObject challenge) throws Exception {
        JsonObject answers = answers(request);
        List<String> missing = new ArrayList<>();
        int score = 0;
        for (JsonElement e : challenge.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            JsonElement answer = answers.get(q.get("id").getAsString());
            if (answer == null || answer.getAsString().isEmpty()) {
                missing.add(q.get("id").getAsString());
            } else if (q.get("correct_answer").isJsonNull() || q.get("correct_answer").getAsString().equalsIgnoreCase(answer.getAsString())) {
                score++;
            }
        }
        if (EventRoutes.registration(request, challenge.get("event_id").getAsInt(), user) == null) {
            request.encrypted(AccountRoutes.status("ERROR", "You are not registered for this event."), KEY, IV);
        } else if (challenge.get("challenge_end").getAsString().compareTo(EventRoutes.now()) < 0) {
            request.encrypted(AccountRoutes.status("ERROR", "This challenge has ended."), KEY, IV);
        } else if (submission(request, challenge, EventRoutes.userId(user)) != null) {
            request.encrypted(AccountRoutes.status("ERROR", "You already answered this challenge."), KEY, IV);
        } else if (!missing.isEmpty()) {
            request.encrypted(AccountRoutes.status("ERROR", "Please answer every question."), KEY, IV);
        } else {
            JsonObject submission = new JsonObject();
            submission.add("challenge_id", challenge.get("id"));
            submission.addProperty("user_id", EventRoutes.userId(user));
            submission.add("answers", answers);
            submission.addProperty("score", score);
            submission.addProperty("answered_at", EventRoutes.now());
            request.server.data.getAsJsonArray("challenge_submissions").add(submission);
            request.encrypted(EventRoutes.success(), KEY, IV);
        }
    }

    /** The user's team, each member with their answers joined, or null where they haven't answered. */
    static void teamAnswers(Request request, JsonObject user, JsonObject challenge) throws Exception {
        JsonObject team = team(request, challenge, user);
        if (team == null) {
            request.encrypted(AccountRoutes.status("ERROR", "You are not in a team for this challenge."), TEAM_KEY, TEAM_IV);
            return;
        }
        JsonArray members = new JsonArray();
        for (JsonElement id : team.getAsJsonArray("members")) {
            JsonObject row = member(request, team, id.getAsInt());
            JsonObject mine = submission(request, challenge, id.getAsInt());
            List<String> texts = new ArrayList<>();
            if (mine != null) {
                mine.getAsJsonObject("answers").entrySet().forEach(a -> texts.add(a.getValue().getAsString()));
            }
            row.add("answer", mine == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(String.join(", ", texts)));
            members.add(row);
        }
        JsonObject entry = new JsonObject();
        entry.add("challenge_id", challenge.get("id"));
        entry.add("answers", members);
        JsonArray list = new JsonArray();
        list.add(entry);
        JsonObject reply = EventRoutes.success();
        reply.add("challenge_answers", list);
        request.encrypted(reply, TEAM_KEY, TEAM_IV);
    }
}
