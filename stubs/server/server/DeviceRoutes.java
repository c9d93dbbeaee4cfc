package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The device routes of the stand-in server: the devices list, Gallevan's monitoring summary and
 * alarm closing, Inventoree's summary and pictures (uploads kept as stored files), and Symevio's
 * software summary with install/uninstall orders. State: "devices", "device_orders",
 * "device_uploads" (path "deviceId/name" -> Base64 bytes).
 */
public class DeviceRoutes {
    /** The upload's credential, as the app's picture upload sends it. */
    static final String UPLOAD_USER = "android", UPLOAD_PASSWORD = "YOUR_PASSWORD";
    static final String[] DETAIL_KEYS = {"device_type", "company_name", "office", "department", "brand_name", "Model", "Serial",
            "imei", "Mac", "classified_info", "acquisition_date", "warranty_expiry_date"};

    static void register(StubServer server) {
        server.route("POST", "getDevicesData", DeviceRoutes::devices);
        server.route("GET", "gallevan/deviceSummary/(\\d+)", DeviceRoutes::gallevanSummary);
        server.route("POST", "gallevan/closeAlarm", DeviceRoutes::closeAlarm);
        server.route("GET", "inventoree/deviceSummary/(\\d+)", DeviceRoutes::inventoreeSummary);
        server.route("GET", "getDevicePictures/(\\d+)", DeviceRoutes::pictures);
        server.route("POST", "uploadPictures", DeviceRoutes::upload);
        server.route("POST", "updateDevicePictures", DeviceRoutes::updatePictures);
        server.route("GET", "pictures/(\\d+)/(\\d+)/([^/]+)", DeviceRoutes::picture);
        server.route("GET", "symevio/deviceSummary/(\\d+)/([^/]+)", DeviceRoutes::symevioSummary);
        server.route("POST", "symevio/install_kit", r -> order(r, "install"));
        server.route("POST", "symevio/uninstallApplication", r -> order(r, "uninstall"));
    }

    static Map<String, String> form(Request request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.text().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static JsonObject device(StubServer server, String id) {
        for (JsonElement d : server.data.getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("ID").getAsString().equals(id)) {
                return d.getAsJsonObject();
            }
        }
        return null;
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonArray list(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    static boolean userExists(StubServer server, String id) {
        try {
            return AccountRoutes.byId(server, Integer.parseInt(id)) != null;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static void notFound(Request request) throws Exception {
        JsonObject error = new JsonObject();
        error.add("error", AccountRoutes.status("ERROR", "No such device."));
        request.json(404, error);
    }

    static boolean matches(JsonObject d, String filter) {
        switch (filter) {
            case "all": return true;
            case "decommissioned": case "inactive": return text(d, "state").equals(filter);
            case "agentless": return d.get("agentless").getAsBoolean();
            default: return text(d, "kind").equals(filter);
        }
    }

    /** The company's devices of the asked kind that match the search, one DataTables page. */
    static void devices(Request request) throws Exception {
        Map<String, String> form = form(request);
        String search = form.getOrDefault("sSearch", "").toLowerCase();
        JsonArray found = new JsonArray();
        for (JsonElement e : request.server.data.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            String words = (text(d, "Denumire") + " " + text(d, "Prenume") + " " + text(d, "Nume") + " " + text(d, "DeviceGroup")).toLowerCase();
            if (text(d, "FirmaID").equals(form.get("company_selected")) && matches(d, form.getOrDefault("devices", "all"))
                    && words.contains(search)) {
                JsonObject row = new JsonObject();
                for (String key : new String[]{"ID", "device_icon", "Denumire", "Prenume", "Nume", "DeviceGroup", "Tip", "DataAccesareDM"}) {
                    row.add(key, d.get(key));
                }
                found.add(row);
            }
        }
        int start = Integer.parseInt(form.getOrDefault("iDisplayStart", "0"));
        int length = Integer.parseInt(form.getOrDefault("iDisplayLength", "20"));
        JsonArray page = new JsonArray();
        for (int i = start; i < Math.min(found.size(), start + length); i++) {
            page.add(found.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("iTotalRecords", String.valueOf(found.size()));
        reply.add("aaData", page);
        request.json(200, reply);
    }

    /** The device's open alarms and its hardware. */
    static void gallevanSummary(Request request) throws Exception {
        JsonObject d = device(request.server, request.param(1));
        if (d == null) {
            notFound(request);
            return;
        }
        JsonArray open = new JsonArray();
        for (JsonElement a : list(d, "alarms")) {
            if (!a.getAsJsonObject().get("closed").getAsBoolean()) {
                open.add(a);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("alarms", open);
        reply.add("cpus", list(d, "cpus"));
        reply.add("hdds", list(d, "hdds"));
        request.json(200, reply);
    }

    /** Closes an open alarm with the user's note: "true", or "false" for an unknown alarm or user. */
    static void closeAlarm(Request request) throws Exception {
        Map<String, String> form = form(request);
        if (userExists(request.server, form.get("UserID"))) {
            for (JsonElement d : request.server.data.getAsJsonArray("devices")) {
                for (JsonElement e : list(d.getAsJsonObject(), "alarms")) {
                    JsonObject alarm = e.getAsJsonObject();
                    if (text(alarm, "ID").equals(form.get("AlarmID")) && !alarm.get("closed").getAsBoolean()) {
                        alarm.addProperty("closed", true);
                        alarm.addProperty("closed_by", form.get("UserID"));
                        alarm.addProperty("note", form.getOrDefault("Description", ""));
                        request.send(200, "text/plain", "true");
                        return;
                    }
                }
            }
        }
        request.send(200, "text/plain", "false");
    }

    /** The device's details and its hardware configuration (null when none is known). */
    static void inventoreeSummary(Request request) throws Exception {
        JsonObject d = device(request.server, request.param(1));
        if (d == null) {
            notFound(request);
            return;
        }
        JsonObject details = new JsonObject();
        for (String key : new String[]{"ID", "FirmaID", "SediuID", "Denumire", "Prenume", "Nume", "DeviceGroup"}) {
            details.add(key, d.get(key));
        }
        JsonObject extra = d.has("details") ? d.getAsJsonObject("details") : new JsonObject();
        for (String key : DETAIL_KEYS) {
            details.add(key, extra.has(key) ? extra.get(key) : new JsonPrimitive(""));
        }
        for (JsonElement c : request.server.data.getAsJsonArray("companies")) {
            if (c.getAsJsonObject().get("company_id").getAsString().equals(text(d, "FirmaID"))) {
                details.add("company_name", c.getAsJsonObject().get("company_name"));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("details", details);
        reply.add("components", d.has("components") ? d.get("components") : null);
        request.json(200, reply);
    }

    static void pictures(Request request) throws Exception {
        JsonObject d = device(request.server, request.param(1));
        if (d == null) {
            notFound(request);
            return;
        }
        JsonArray pictures = new JsonArray();
        for (JsonElement name : list(d, "pictures")) {
            JsonObject p = new JsonObject();
            p.add("FirmaID", d.get("FirmaID"));
            p.add("DeviceID", d.get("ID"));
            p.add("Picture", name);
            pictures.add(p);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.add("pictures", pictures);
        request.json(200, reply);
    }

    /** A multipart upload of one picture, kept under the device; the credential must be the app's. */
    static void upload(Request request) throws Exception {
        String type = request.header("Content-Type");
        String boundary = "--" + type.replaceAll(".*boundary=([^;]+).*", "$1");
        Map<String, String> fields = new HashMap<>();
        String fileName = null, file = null;
        for (String part : new String(request.bytes(), StandardCharsets.ISO_8859_1).split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split), body = part.substring(split + 4, part.length() - 2);
            String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) {
                fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                file = body;
            } else {
                fields.put(name, body);
            }
        }
        JsonObject d = device(request.server, fields.get("deviceId"));
        if (!UPLOAD_USER.equals(fields.get("username")) || !UPLOAD_PASSWORD.equals(fields.get("password"))) {
            request.send(401, "text/plain", "Wrong credentials");
        } else if (d == null || !text(d, "FirmaID").equals(fields.get("companyId")) || file == null) {
            request.json(200, AccountRoutes.status("ERROR", "No such device or no file."));
        } else {
            request.server.data.getAsJsonObject("device_uploads").addProperty(text(d, "ID") + "/" + fileName,
                    Base64.getEncoder().encodeToString(file.getBytes(StandardCharsets.ISO_8859_1)));
            request.json(200, AccountRoutes.status("OK", fileName));
        }
    }

    /** Adds uploaded pictures to the device's list; a 400 with error.message for anything else. */
    static void updatePictures(Request request) throws Exception {
        JsonObject body = request.json();
        JsonObject d = device(request.server, body.has("equipmentId") ? body.get("equipmentId").getAsString() : "");
        JsonObject uploads = request.server.data.getAsJsonObject("device_uploads");
        String problem = d == null ? "No such device." : null;
        for (JsonElement name : body.getAsJsonArray("images")) {
            if (problem == null && !uploads.has(text(d, "ID") + "/" + name.getAsString())) {
                problem = "Picture " + name.getAsString() + " was not uploaded.";
            }
        }
        if (problem != null) {
            JsonObject error = new JsonObject();
            error.add("error", AccountRoutes.status("ERROR", problem));
            request.json(400, error);
            return;
        }
        if (!d.has("pictures")) {
            d.add("pictures", new JsonArray());
        }
        for (JsonElement name : body.getAsJsonArray("images")) {
            if (!d.getAsJsonArray("pictures").contains(name)) {
                d.getAsJsonArray("pictures").add(name);
            }
        }
        request.json(200, AccountRoutes.status("OK", "Pictures updated."));
    }

    static void picture(Request request) throws Exception {
        JsonElement stored = request.server.data.getAsJsonObject("device_uploads").get(request.param(2) + "/" + request.param(3));
        if (stored == null) {
            request.send(404, "text/plain", "No such picture");
        } else {
            request.send(200, "image/jpeg", Base64.getDecoder().decode(stored.getAsString()));
        }
    }

    /** The device's software, for the service provider in the path; kits with an order show it pending. */
    static void symevioSummary(Request request) throws Exception {
        JsonObject d = device(request.server, request.param(1));
        boolean provider = false;
        for (JsonElement u : request.server.data.getAsJsonArray("users")) {
            provider |= u.getAsJsonObject().get("sp_id").getAsString().equals(request.param(2));
        }
        if (d == null || !provider) {
            notFound(request);
            return;
        }
        JsonObject summary = d.has("summary") ? d.getAsJsonObject("summary").deepCopy() : new JsonObject();
        summary.addProperty("device_id", text(d, "ID"));
        JsonArray install = list(d, "install").deepCopy(), uninstall = list(d, "uninstall").deepCopy(), orders = new JsonArray();
        for (JsonElement e : request.server.data.getAsJsonArray("device_orders")) {
            JsonObject o = e.getAsJsonObject();
            if (text(o, "device").equals(text(d, "ID"))) {
                orders.add(o);
                for (JsonElement item : text(o, "kind").equals("install") ? install : uninstall) {
                    if (text(item.getAsJsonObject(), "ID").equals(text(o, "software"))) {
                        item.getAsJsonObject().addProperty("status", "pending " + text(o, "kind"));
                    }
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("summary", summary);
        reply.add("apps", list(d, "apps"));
        reply.add("install", install);
        reply.add("uninstall", uninstall);
        reply.add("orders", orders);
        request.json(200, reply);
    }

    /** Records an install or uninstall order for a kit/app the device offers: "ok", else "error". */
    static void order(Request request, String kind) throws Exception {
        Map<String, String> form = form(request);
        JsonObject d = device(request.server, form.getOrDefault("device", ""));
        boolean offered = false;
        for (JsonElement item : d == null ? new JsonArray() : list(d, kind)) {
            offered |= text(item.getAsJsonObject(), "ID").equals(form.get("software"));
        }
        if (!offered || !userExists(request.server, form.get("UserID"))) {
            request.send(200, "text/plain", "error");
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("device", text(d, "ID"));
        o.addProperty("software", form.get("software"));
        o.addProperty("user", form.get("UserID"));
        request.server.data.getAsJsonArray("device_orders").add(o);
        request.send(200, "text/plain", "ok");
    }
}
