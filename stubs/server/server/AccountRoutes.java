package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Sign-in and the other account routes of the stand-in server.
 */
public class AccountRoutes {
    static final String KEY = "YOUR_AES_KEY", IV = "YOUR_AES_IV";

    static void register(StubServer server) {
        server.route("POST", "mobile/user/login", AccountRoutes::login);
    }

    public static JsonObject byId(StubServer server, int userId) {
        for (JsonElement user : server.data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("user_id").getAsInt() == userId) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject byName(StubServer server, String name) {
        for (JsonElement user : server.data.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("username").getAsString().equalsIgnoreCase(name) || u.get("email").getAsString().equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    static JsonObject status(String status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    /** Checks the name and password against the users held and issues a token. */
    static void login(Request request) throws Exception {
        JsonObject body = request.decrypted(KEY, IV).getAsJsonObject();
        JsonObject user = byName(request.server, body.get("username").getAsString());
        if (user == null || !user.get("password").getAsString().equals(body.get("password").getAsString())) {
            request.encrypted(status("ERROR", "Wrong user name or password."), KEY, IV);
            return;
        }
        String jwt = UUID.randomUUID().toString();
        request.server.data.getAsJsonObject("tokens").addProperty(jwt, user.get("user_id").getAsInt());

        JsonObject profile = user.deepCopy();
        profile.remove("password");
        profile.remove("company_ids");
        JsonArray companies = new JsonArray();
        for (JsonElement company : request.server.data.getAsJsonArray("companies")) {
            if (user.getAsJsonArray("company_ids").contains(company.getAsJsonObject().get("company_id"))) {
                companies.add(company);
            }
        }
        JsonObject rights = new JsonObject();
        rights.add("companies", companies);
        JsonObject userCompanies = new JsonObject();
        userCompanies.add("userRights", rights);
        JsonObject userSchedule = new JsonObject();
        userSchedule.add("work_hours", request.server.data.get("work_hours"));

        JsonObject data = new JsonObject();
        data.addProperty("jwt", jwt);
        data.addProperty("refresh_token", UUID.randomUUID().toString());
        data.add("user", profile);
        data.add("userCompanies", userCompanies);
        data.add("userSchedule", userSchedule);
        JsonObject reply = status("SUCCESS", "Signed in.");
        reply.add("data", data);
        request.encrypted(reply, KEY, IV);
    }
}
