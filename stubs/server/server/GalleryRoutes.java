package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StubServer).
 * An event's gallery: photos (type 0), videos (1), documents (2) and links (3) per event, searched
 * and paged as the app's search URL asks, uploads stored with their files, likes of photos, and the
 * stored files served back; who may upload: a user with a confirmed registration for the event.
 * State: data.gallery (media of the seed's events, files) and the seed's events, event_registrations.
 */
public class GalleryRoutes {
    static final String KEY = "AES_KEY_PLACEHOLDER", IV = "AES_IV_PLACEHOLDER";

    static void register(StubServer server) {
        server.route("GET", "mobile/jalvedor/gallery/images/(\\d+)/(-?\\d+)/search", GalleryRoutes::search);
        server.route("POST", "mobile/jalvedor/gallery/upload/(\\d+)/(\\d+)/(-?\\d+)/(\\d+)", GalleryRoutes::upload);
        server.route("POST", "mobile/jalvedor/gallery/like", GalleryRoutes::like);
        server.route("GET", "mobile/jalvedor/gallery/(?:download|preview)/(\\d+)/(\\d+)/(.+)", GalleryRoutes::file);
    }

    static JsonObject gallery(Request request) {
        return request.server.data.getAsJsonObject("gallery");
    }

    /** The event's own row, or null if there is no such event. */
    static JsonObject event(Request request, String eventId) {
        return EventRoutes.first(request, "events", "id", eventId);
    }

    /** Whether the user's registration for the event is confirmed. */
    static boolean confirmed(Request request, String eventId, JsonObject user) {
        JsonObject registration = EventRoutes.registration(request, Integer.parseInt(eventId), user);
        return registration != null && registration.get("confirmed").getAsInt() == 1;
    }

    static JsonObject meta(String status, String message) {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", status);
        JsonObject reply = new JsonObject();
        reply.add("_meta", meta);
        reply.addProperty("message", message);
        return reply;
    }

    /** The query's "(key:value,...)" as a map; a filename may be empty. */
    static Map<String, String> terms(String q) {
        Map<String, String> terms = new HashMap<>();
        for (String term : q.replaceAll("^\\(|\\)$", "").split(",")) {
            String[] kv = term.split(":", 2);
            terms.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
        }
        return terms;
    }

    static void search(Request request) throws Exception {
        JsonObject user = request.user();
        String eventId = request.param(1);
        if (user == null) {
            request.encrypted(meta("ERROR", "Your session has expired."), KEY, IV);
            return;
        }
        if (event(request, eventId) == null) {
            request.encrypted(meta("ERROR", "Event not found."), KEY, IV);
            return;
        }
        Map<String, String> q = terms(request.query("q"));
        String type = q.get("type");
        String name = q.getOrDefault("filename", "").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : gallery(request).getAsJsonArray("media")) {
            JsonObject media = element.getAsJsonObject();
            if (media.get("event_id").getAsString().equals(eventId) && media.get("type").getAsString().equals(type)
                    && media.get("filename").getAsString().toLowerCase(Locale.ROOT).contains(name)) {
                found.add(media);
            }
        }
        found.sort((a, b) -> b.get("published_at").getAsString().compareTo(a.get("published_at").getAsString()) != 0
                ? b.get("published_at").getAsString().compareTo(a.get("published_at").getAsString())
                : b.get("id").getAsInt() - a.get("id").getAsInt());
        int offset = Integer.parseInt(request.query("offset"));
        int limit = Integer.parseInt(request.query("limit"));
        String[] fields = request.query("fields").replaceAll("[()]", "").split(",");
        JsonArray records = new JsonArray();
        for (JsonObject media : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            JsonObject author = AccountRoutes.byId(request.server, media.get("published_by").getAsInt());
            JsonObject record = new JsonObject();
            for (String field : fields) {
                if (field.equals("fullname")) {
                    record.addProperty("fullname", author.get("first_name").getAsString() + " " + author.get("last_name").getAsString());
                } else if (field.equals("avatar")) {
                    record.addProperty("avatar", "");
                } else {
                    record.addProperty(field, media.get(field).getAsString());
                }
            }
            records.add(record);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", found.size());
        data.add("records", records);
        JsonObject reply = meta("SUCCESS", "");
        reply.add("data", data);
        reply.addProperty("confirmed", confirmed(request, eventId, user) ? "1" : "0");
        request.encrypted(reply, KEY, IV);
    }

    /** Stores each file part of the multipart body as a new item of the event's gallery. */
    static void upload(Request request) throws Exception {
        JsonObject user = request.user();
        String eventId = request.param(2);
        String type = request.param(4);
        JsonObject event = event(request, eventId);
        if (user == null) {
            request.encrypted(AccountRoutes.status("ERROR", "Your session has expired."), KEY, IV);
        } else if (event == null) {
            request.encrypted(AccountRoutes.status("ERROR", "Event not found."), KEY, IV);
        } else if (!confirmed(request, eventId, user)) {
            request.encrypted(AccountRoutes.status("ERROR", "Only confirmed participants can share files."), KEY, IV);
        } else if (Integer.parseInt(type) > 3) {
            request.encrypted(AccountRoutes.status("ERROR", "Unknown media type."), KEY, IV);
        } else {
            Map<String, byte[]> files = parts(request);
            if (files.isEmpty()) {
                request.encrypted(AccountRoutes.status("ERROR", "No file was sent."), KEY, IV);
                return;
            }
            JsonObject gallery = gallery(request);
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                int id = gallery.get("next_id").getAsInt();
                gallery.addProperty("next_id", id + 1);
                String name = gallery.getAsJsonObject("files").has(eventId + "/" + file.getKey()) ? id + "_" + file.getKey() : file.getKey();
                gallery.getAsJsonObject("files").addProperty(eventId + "/" + name, Base64.getEncoder().encodeToString(file.getValue()));
                JsonObject media = new JsonObject();
                media.addProperty("id", id);
                media.addProperty("event_id", Integer.parseInt(eventId));
                media.addProperty("type", Integer.parseInt(type));
                media.addProperty("filename", name);
                media.addProperty("thumbnail", name);
                media.addProperty("filesize", file.getValue().length);
                media.addProperty("published_at", now);
                media.add("published_by", user.get("user_id"));
                media.add("likes", new JsonArray());
                gallery.getAsJsonArray("media").add(media);
            }
            request.encrypted(AccountRoutes.status("SUCCESS", "Uploaded."), KEY, IV);
        }
    }

    /** The file parts of a multipart/form-data body: file name to bytes. */
    static Map<String, byte[]> parts(Request request) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(request.header("Content-Type")));
        if (!boundary.find()) {
            return files;
        }
        String body = new String(request.bytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find() && !name.group(1).isEmpty()) {
                String content = part.substring(split + 4, part.length() - 2);
                files.put(name.group(1).replaceAll(".*[/\\\\]", ""), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return files;
    }

    /** Likes a photo for the signed-in user, or takes the like back if it is there. */
    static void like(Request request) throws Exception {
        JsonObject user = request.user();
        if (user == null) {
            request.encrypted(meta("ERROR", "Your session has expired."), KEY, IV);
            return;
        }
        JsonObject body = request.decrypted(KEY, IV).getAsJsonObject();
        for (JsonElement element : gallery(request).getAsJsonArray("media")) {
            JsonObject media = element.getAsJsonObject();
            if (media.get("type").getAsInt() == 0 && media.get("id").getAsString().equals(body.get("image_id").getAsString())) {
                JsonArray likes = media.getAsJsonArray("likes");
                boolean liked = likes.remove(user.get("user_id"));
                if (!liked) {
                    likes.add(user.get("user_id"));
                }
                request.encrypted(meta("SUCCESS", liked ? "Like taken back." : "Liked."), KEY, IV);
                return;
            }
        }
        request.encrypted(meta("ERROR", "Photo not found."), KEY, IV);
    }

    /** A stored file of an event's gallery (the service provider's segment is not checked). */
    static void file(Request request) throws Exception {
        JsonElement file = gallery(request).getAsJsonObject("files").get(request.param(2) + "/" + request.param(3));
        if (file == null) {
            request.send(404, "text/plain", "No such file.");
            return;
        }
        String name = request.param(3).toLowerCase(Locale.ROOT);
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        request.send(200, type, Base64.getDecoder().decode(file.getAsString()));
    }
}
