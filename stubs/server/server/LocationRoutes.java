package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The work-day tracking routes of the stand-in server: the user's current location, kept per user.
 */
public class LocationRoutes {
    static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER", IV = "ENCRYPTION_IV_PLACEHOLDER";

    static void register(StubServer server) {
        server.route("POST", "mobile/user/current_location", LocationRoutes::currentLocation);
    }

    /** Stores the posted fix (latitude, longitude, speed) under the token's user. */
    static void currentLocation(Request request) throws Exception {
        JsonObject user = request.user();
        if (user == null) {
            request.json(401, AccountRoutes.status("ERROR", "Not signed in."));
            return;
        }
        JsonObject fix = request.decrypted(KEY, IV).getAsJsonObject();
        if (!fix.has("latitude") || !fix.has("longitude")) {
            request.json(400, AccountRoutes.status("ERROR", "No location."));
            return;
        }
        JsonObject stored = new JsonObject();
        stored.add("latitude", fix.get("latitude"));
        stored.add("longitude", fix.get("longitude"));
        stored.add("speed", fix.get("speed"));
        String userId = user.get("user_id").getAsString();
        JsonObject locations = request.server.data.getAsJsonObject("locations");
        if (!locations.has(userId)) {
            locations.add(userId, new JsonArray());
        }
        locations.getAsJsonArray(userId).add(stored);
        request.encrypted(AccountRoutes.status("SUCCESS", "Location saved."), KEY, IV);
    }
}
