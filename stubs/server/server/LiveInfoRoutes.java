package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * LiveInfo's routes of the stand-in server: an office's assets, a device's QR code (checked and
 * set), and the module chooser's device summary. State: "devices" (with their "qr" code once set,
 * their alarms, CPUs, memory, disks and apps) and "tickets" (their affected devices).
 */
public class LiveInfoRoutes {

    static void register(StubServer server) {
        server.route("POST", "list_asset", LiveInfoRoutes::assets);
        server.route("GET", "check_device_qr/(\\d+)", LiveInfoRoutes::checkQr);
        server.route("POST", "setDeviceQR", LiveInfoRoutes::setQr);
        server.route("GET", "getDeviceSummary/(\\d+)", LiveInfoRoutes::summary);
    }

    static JsonObject status(String status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    static int openAlarms(JsonObject device, String severity) {
        int count = 0;
        for (JsonElement a : DeviceRoutes.list(device, "alarms")) {
            JsonObject alarm = a.getAsJsonObject();
            if (!alarm.get("closed").getAsBoolean() && (severity == null || DeviceRoutes.text(alarm, "severity").equals(severity))) {
                count++;
            }
        }
        return count;
    }

    static int tickets(StubServer server, String deviceId) {
        int count = 0;
        for (JsonElement t : server.data.getAsJsonArray("tickets")) {
            for (JsonElement d : DeviceRoutes.list(t.getAsJsonObject(), "affected_devices")) {
                if (DeviceRoutes.text(d.getAsJsonObject(), "ID").equals(deviceId)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The assets of one office of a company (all of them when TOATE is "1", else the active ones). */
    static void assets(Request request) throws Exception {
        Map<String, String> form = DeviceRoutes.form(request);
        if (!form.containsKey("ID_CLIENT") || !form.containsKey("ID_SEDIU")) {
            request.send(400, "text/plain", "ID_CLIENT and ID_SEDIU are required.");
            return;
        }
        JsonArray assets = new JsonArray();
        for (JsonElement e : request.server.data.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            if (DeviceRoutes.text(d, "FirmaID").equals(form.get("ID_CLIENT")) && DeviceRoutes.text(d, "SediuID").equals(form.get("ID_SEDIU"))
                    && ("1".equals(form.get("TOATE")) || DeviceRoutes.text(d, "state").equals("active"))) {
                String user = d.get("Prenume").isJsonNull() ? "n/a" : DeviceRoutes.text(d, "Prenume") + " " + DeviceRoutes.text(d, "Nume");
                JsonObject asset = new JsonObject();
                asset.add("ID", d.get("ID"));
                asset.add("Echipament", d.get("Denumire"));
                asset.addProperty("UserLogat", user);
                asset.addProperty("User", user);
                asset.add("UltimaAccesare", d.get("DataAccesareDM"));
                asset.addProperty("Alerte", String.valueOf(openAlarms(d, null)));
                asset.addProperty("Tickete", String.valueOf(tickets(request.server, DeviceRoutes.text(d, "ID"))));
                assets.add(asset);
            }
        }
        request.json(200, assets);
    }

    /** Whether the device has a QR code already: "update", else "set". */
    static void checkQr(Request request) throws Exception {
        JsonObject d = DeviceRoutes.device(request.server, request.param(1));
        if (d == null) {
            request.json(200, status("ERROR", "No such device."));
            return;
        }
        request.json(200, status("OK", d.has("qr") ? "update" : "set"));
    }

    /** Stores the scanned code as the device's QR code. */
    static void setQr(Request request) throws Exception {
        JsonObject body = request.json();
        JsonObject d = DeviceRoutes.device(request.server, DeviceRoutes.text(body, "DeviceID"));
        String code = DeviceRoutes.text(body, "DeviceQR");
        if (d == null || code.isEmpty()) {
            request.json(200, status("ERROR", d == null ? "No such device." : "No QR code."));
            return;
        }
        d.addProperty("qr", code);
        request.json(200, status("OK", "QR code set."));
    }

    /** The sum of a figure over a list of the device's (its disks, its CPUs), 0 when it holds none. */
    static long sum(JsonObject device, String list, String key) {
        long sum = 0;
        for (JsonElement e : DeviceRoutes.list(device, list)) {
            sum += Long.parseLong(DeviceRoutes.text(e.getAsJsonObject(), key));
        }
        return sum;
    }

    static String figure(JsonObject o, String key) {
        return DeviceRoutes.text(o, key).isEmpty() ? "0" : DeviceRoutes.text(o, key);
    }

    static int apps(JsonObject device, String license) {
        int count = 0;
        for (JsonElement app : DeviceRoutes.list(device, "apps")) {
            count += license == null || DeviceRoutes.text(app.getAsJsonObject(), "license").equals(license) ? 1 : 0;
        }
        return count;
    }

    /**
     * The chooser's figures, from the device's own data: its open alarms by severity, its CPUs' load
     * and clock, its memory, its disks and its apps; 0 where it holds none.
     */
    static void summary(Request request) throws Exception {
        JsonObject d = DeviceRoutes.device(request.server, request.param(1));
        if (d == null) {
            DeviceRoutes.notFound(request);
            return;
        }
        JsonArray cpus = DeviceRoutes.list(d, "cpus");
        JsonObject cpu = cpus.size() == 0 ? new JsonObject() : cpus.get(0).getAsJsonObject();
        JsonObject ram = d.has("ram") ? d.getAsJsonObject("ram") : new JsonObject();
        JsonObject alarms = new JsonObject();
        alarms.addProperty("CriticalAlarms", String.valueOf(openAlarms(d, "3")));
        alarms.addProperty("MajorAlarms", String.valueOf(openAlarms(d, "2")));
        alarms.addProperty("MinorAlarms", String.valueOf(openAlarms(d, "1")));
        alarms.addProperty("cpu_usage", String.valueOf(cpus.size() == 0 ? 0 : sum(d, "cpus", "load") / cpus.size()));
        alarms.addProperty("total_ram", figure(ram, "size"));
        alarms.addProperty("free_ram", figure(ram, "free_space"));
        JsonObject hdds = new JsonObject();
        hdds.addProperty("size", String.valueOf(sum(d, "hdds", "size")));
        hdds.addProperty("free_space", String.valueOf(sum(d, "hdds", "free_space")));
        JsonObject gallevan = new JsonObject();
        gallevan.add("alarms", alarms);
        gallevan.add("hdds", hdds);
        JsonObject hardware = new JsonObject();
        hardware.add("storage_size", hdds.get("size"));
        hardware.addProperty("memory_size", figure(ram, "size"));
        hardware.addProperty("cpu_frequency", figure(cpu, "max_clock"));
        JsonObject inventoree = new JsonObject();
        inventoree.add("hdds", hardware);
        JsonObject symevio = new JsonObject();
        symevio.addProperty("licensed", String.valueOf(apps(d, "licensed")));
        symevio.addProperty("suspected", String.valueOf(apps(d, "suspected")));
        symevio.addProperty("installed", String.valueOf(apps(d, null)));
        JsonObject reply = new JsonObject();
        reply.add("gallevan", gallevan);
        reply.add("inventoree", inventoree);
        reply.add("symevio", symevio);
        request.json(200, reply);
    }
}
