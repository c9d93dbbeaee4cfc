package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Part of the stand-in server (see StubServer).
 * The e-mail conversations of tickets (listed oldest first, without those moved to the trash), their
 * attachments' files, and the remote control of the devices of "devices" (summary from the device's
 * components and software summary, commands recorded per device).
 */
public class ConversationRoutes {
    static final String KEY = "AES_KEY_PLACEHOLDER", IV = "AES_IV_PLACEHOLDER";
    static final String REMOTE_KEY = "SECRET_KEY_PLACEHOLDER", REMOTE_IV = "IV_PLACEHOLDER";

    static void register(StubServer server) {
        server.route("GET", "mobile/tickets/(\\d+)/conversation", ConversationRoutes::list);
        server.route("GET", "mobile/conversation/(\\d+)", ConversationRoutes::message);
        server.route("PUT", "mobile/conversation/(\\d+)", ConversationRoutes::update);
        server.route("POST", "mobile/conversation", ConversationRoutes::post);
        server.route("GET", "downloads/conversation/(\\d+)/(\\d+)/([^/]+)", ConversationRoutes::download);
        server.route("GET", "mobile/device/summary/(\\d+)", ConversationRoutes::summary);
        server.route("POST", "mobile/device/command", ConversationRoutes::command);
    }

    static JsonObject find(StubServer server, String key, String id) {
        for (JsonElement e : server.data.getAsJsonArray(key)) {
            if (e.getAsJsonObject().get("ID").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static void list(Request request) throws Exception {
        if (request.user() == null) {
            request.encrypted(ReportRoutes.meta("ERROR", "Not signed in.", null), KEY, IV);
            return;
        }
        JsonArray emails = new JsonArray();
        for (JsonElement e : request.server.data.getAsJsonArray("conversations")) {
            JsonObject email = e.getAsJsonObject();
            if (email.get("ticket_id").getAsString().equals(request.param(1)) && !email.get("trash").getAsString().equals("1")) {
                emails.add(email);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("emails", emails);
        reply.addProperty("downloadUrl", "http://" + request.header("Host") + "/downloads/conversation/");
        request.encrypted(reply, KEY, IV);
    }

    /** One message; reading it marks it read. */
    static void message(Request request) throws Exception {
        JsonObject email = find(request.server, "conversations", request.param(1));
        if (request.user() == null || email == null) {
            request.encrypted(ReportRoutes.meta("ERROR", "No such conversation.", null), KEY, IV);
            return;
        }
        email.addProperty("unread", "0");
        JsonObject reply = new JsonObject();
        reply.add("message", email);
        request.encrypted(reply, KEY, IV);
    }

    static void update(Request request) throws Exception {
        JsonObject email = find(request.server, "conversations", request.param(1));
        JsonObject body = request.decrypted(KEY, IV).getAsJsonObject();
        if (request.user() == null || email == null) {
            request.encrypted(ReportRoutes.meta("ERROR", "No such conversation.", null), KEY, IV);
            return;
        }
        if (body.has("send_to_trash")) {
            email.addProperty("trash", body.get("send_to_trash").getAsBoolean() ? "1" : "0");
        }
        request.encrypted(ReportRoutes.meta("SUCCESS", "Updated.", null), KEY, IV);
    }

    /** A new message of the signed-in user to the ticket's conversation. */
    static void post(Request request) throws Exception {
        JsonObject user = request.user();
        JsonObject body = request.decrypted(ReportRoutes.KEY, ReportRoutes.IV).getAsJsonObject();
        String ticketId = body.get("ticket_id").getAsString();
        String refusal = user == null ? "Not signed in."
                : find(request.server, "tickets", ticketId) == null ? "No such ticket."
                : body.getAsJsonArray("to_address").size() == 0 ? "No recipient."
                : body.get("subject").getAsString().length() < 5 || body.get("message").getAsString().length() < 5 ? "Subject and message are too short."
                : null;
        if (refusal != null) {
            request.encrypted(ReportRoutes.meta("ERROR", refusal, null), ReportRoutes.KEY, ReportRoutes.IV);
            return;
        }
        JsonArray all = request.server.data.getAsJsonArray("conversations");
        JsonObject email = new JsonObject();
        email.addProperty("ID", String.valueOf(6001 + all.size()));
        email.addProperty("ticket_id", ticketId);
        email.add("sender_address", user.get("email"));
        email.addProperty("sender_name", user.get("first_name").getAsString() + " " + user.get("last_name").getAsString());
        email.add("email_address", body.get("to_address"));
        email.add("cc_address", body.get("cc_address"));
        email.add("email_subject", body.get("subject"));
        email.add("email_body", body.get("message"));
        email.addProperty("email_type", "2");
        email.addProperty("created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        email.addProperty("unread", "0");
        email.addProperty("trash", "0");
        email.add("attachments", new JsonArray());
        all.add(email);
        request.encrypted(ReportRoutes.meta("SUCCESS", "Sent.", null), ReportRoutes.KEY, ReportRoutes.IV);
    }

    /** A stored attachment: files are kept as text under "sp id/ticket id/name". */
    static void download(Request request) throws Exception {
        JsonElement file = request.server.data.getAsJsonObject("conversation_files")
                .get(request.param(1) + "/" + request.param(2) + "/" + request.param(3));
        if (file == null) {
            request.send(404, "text/plain", "No such file.");
            return;
        }
        request.send(200, "application/octet-stream", file.getAsString());
    }

    /** The value of a specification of the device's first component of that type ("processor", "memory", ...), "" if none. */
    static String spec(JsonObject device, String type, String name) {
        JsonObject components = device.has("components") ? device.getAsJsonObject("components") : new JsonObject();
        for (Map.Entry<String, JsonElement> c : components.entrySet()) {
            if (DeviceRoutes.text(c.getValue().getAsJsonObject(), "componentType").equals(type)) {
                JsonObject component = c.getValue().getAsJsonObject().getAsJsonArray("components").get(0).getAsJsonObject();
                for (JsonElement s : component.getAsJsonArray("specifications")) {
                    if (DeviceRoutes.text(s.getAsJsonObject(), "name").equals(name)) {
                        return DeviceRoutes.text(s.getAsJsonObject(), "value");
                    }
                }
            }
        }
        return "";
    }

    /** What the device's hardware and software summary hold; no data when it holds neither. */
    static void summary(Request request) throws Exception {
        JsonObject device = find(request.server, "devices", request.param(1));
        if (request.user() == null || device == null) {
            request.encrypted(ReportRoutes.meta("ERROR", "No such device.", null), REMOTE_KEY, REMOTE_IV);
            return;
        }
        JsonObject data = new JsonObject();
        if (device.has("components") || device.has("summary")) {
            String memory = spec(device, "memory", "capacity");
            JsonObject inventoree = new JsonObject();
            inventoree.addProperty("cpu_model", spec(device, "processor", "name"));
            inventoree.addProperty("cpu_arhitecture", spec(device, "processor", "architecture"));
            inventoree.addProperty("memory_size", memory.isEmpty() ? "" : (Long.parseLong(memory) >> 30) + " GB");
            inventoree.addProperty("screen_size", spec(device, "display", "resolution"));
            inventoree.addProperty("cpu_cores", spec(device, "processor", "cores"));
            JsonObject software = device.has("summary") ? device.getAsJsonObject("summary") : new JsonObject();
            JsonObject symevio = new JsonObject();
            for (String key : new String[]{"operating_system", "default_browser", "antivirus"}) {
                symevio.addProperty(key, DeviceRoutes.text(software, key));
            }
            data.add("inventoree_summary", inventoree);
            data.add("symevioSummary", symevio);
        }
        JsonObject reply = ReportRoutes.meta("SUCCESS", "", null);
        reply.add("data", data);
        request.encrypted(reply, REMOTE_KEY, REMOTE_IV);
    }

    /** Records a sleep (HIB), lock (LCK), shut down (SHT) or restart (RST) command for the device. */
    static void command(Request request) throws Exception {
        JsonObject body = request.decrypted(REMOTE_KEY, REMOTE_IV).getAsJsonObject();
        JsonObject device = body.get("device_id").isJsonNull() ? null : find(request.server, "devices", body.get("device_id").getAsString());
        String type = body.getAsJsonObject("command").get("type").getAsString();
        if (request.user() == null || device == null || !type.matches("HIB|LCK|SHT|RST")) {
            request.encrypted(ReportRoutes.meta("ERROR", "Command refused.", null), REMOTE_KEY, REMOTE_IV);
            return;
        }
        JsonObject command = new JsonObject();
        command.addProperty("type", type);
        command.add("ticket_id", body.get("ticket_id"));
        command.add("user", body.get("user"));
        command.addProperty("created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        if (!device.has("commands")) {
            device.add("commands", new JsonArray());
        }
        device.getAsJsonArray("commands").add(command);
        request.encrypted(ReportRoutes.meta("SUCCESS", "Command sent.", null), REMOTE_KEY, REMOTE_IV);
    }
}
