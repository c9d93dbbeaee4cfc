package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Part of the stand-in server (see StubServer).
 * Account access beside sign-in: registering a new user, password reset, and QuickAccess web sign-in
 * (the signed-in app confirms a code that a web page shows, typed in or scanned).
 */
public class AccessRoutes {
    static final String QR_KEY = "AES_KEY_PLACEHOLDER", QR_IV = "AES_IV_PLACEHOLDER";

    static void register(StubServer server) {
        server.route("POST", "mobile/user/register", AccessRoutes::registerUser);
        server.route("POST", "mobile/user/reset_password", AccessRoutes::resetPassword);
        server.route("POST", "mobile/user/qr_login", AccessRoutes::qrLogin);
    }

    static JsonObject reply(String status, String error) {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", status);
        JsonObject reply = new JsonObject();
        reply.add("_meta", meta);
        if (error != null) {
            JsonObject message = new JsonObject();
            message.addProperty("message", error);
            reply.add("error", message);
        }
        return reply;
    }

    static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    /** Plain JSON in and out; a refused form gets 400 with error.message. */
    static void registerUser(Request request) throws Exception {
        JsonObject body = request.json();
        String username = text(body, "username"), email = text(body, "email"), password = text(body, "password");
        String error = null;
        for (String key : new String[]{"firstname", "lastname", "username", "email", "password"}) {
            if (text(body, key).isEmpty()) {
                error = "The field " + key + " is required.";
            }
        }
        if (error == null && !password.equals(text(body, "password_confirm"))) {
            error = "The passwords do not match.";
        } else if (error == null && AccountRoutes.byName(request.server, username) != null) {
            error = "The user name " + username + " is already taken.";
        } else if (error == null && AccountRoutes.byName(request.server, email) != null) {
            error = "An account with this e-mail address exists already.";
        }
        if (error != null) {
            request.json(400, reply("ERROR", error));
            return;
        }
        JsonArray users = request.server.data.getAsJsonArray("users");
        int userId = 0;
        String spName = "";
        for (JsonElement u : users) {
            userId = Math.max(userId, u.getAsJsonObject().get("user_id").getAsInt());
            if (u.getAsJsonObject().get("sp_id").getAsInt() == body.get("service_provider").getAsInt()) {
                spName = u.getAsJsonObject().get("sp_name").getAsString();
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("user_id", userId + 1);
        user.addProperty("username", username);
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("first_name", text(body, "firstname"));
        user.addProperty("last_name", text(body, "lastname"));
        user.addProperty("phone", text(body, "phone"));
        user.addProperty("sp_id", body.get("service_provider").getAsInt());
        user.addProperty("sp_name", spName);
        user.addProperty("behave_as_sp", 0);
        user.addProperty("user_group_id", 3);
        JsonArray companies = new JsonArray();
        companies.add(body.get("company").getAsInt());
        user.add("company_ids", companies);
        users.add(user);
        request.json(200, reply("SUCCESS", null));
    }

    /** A known e-mail address gets a new password (which the mail would carry). */
    static void resetPassword(Request request) throws Exception {
        String email = request.decrypted(AccountRoutes.KEY, AccountRoutes.IV).getAsJsonObject().get("email_address").getAsString();
        JsonObject user = AccountRoutes.byName(request.server, email);
        if (user == null || !user.get("email").getAsString().equalsIgnoreCase(email)) {
            request.encrypted(AccountRoutes.status("ERROR", "No account has this e-mail address."), AccountRoutes.KEY, AccountRoutes.IV);
            return;
        }
        user.addProperty("password", UUID.randomUUID().toString().substring(0, 8));
        request.encrypted(AccountRoutes.status("SUCCESS", "A new password has been sent."), AccountRoutes.KEY, AccountRoutes.IV);
    }

    /**
     * Confirms a pending web sign-in code for the user of the bearer token. The typed code comes as
     * AES text, the scanned one as plain JSON: the content type tells them apart.
     */
    static void qrLogin(Request request) throws Exception {
        JsonObject user = request.user();
        if (user == null) {
            request.json(401, reply("ERROR", "Not signed in."));
            return;
        }
        String type = request.header("Content-Type");
        JsonObject body = type != null && type.startsWith("application/json")
                ? request.json() : request.decrypted(QR_KEY, QR_IV).getAsJsonObject();
        String code = text(body, "code");
        for (JsonElement e : request.server.data.getAsJsonArray("web_sign_in_codes")) {
            JsonObject pending = e.getAsJsonObject();
            if (pending.get("code").getAsString().equals(code)) {
                if (!pending.get("status").getAsString().equals("pending")) {
                    request.json(409, reply("ERROR", "The code has been used."));
                    return;
                }
                pending.addProperty("status", "confirmed");
                pending.add("user_id", user.get("user_id"));
                request.json(200, reply("SUCCESS", null));
                return;
            }
        }
        request.json(404, reply("ERROR", "Unknown code."));
    }
}
