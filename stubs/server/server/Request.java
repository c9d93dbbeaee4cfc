package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import crypto.CryptoUtils;

/**
 * One request to the stand-in server: its path parameters, query, headers and body, and the replies.
 */
public class Request {
    public final StubServer server;
    private final HttpExchange exchange;
    private final Matcher path;
    private byte[] body;

    Request(StubServer server, HttpExchange exchange, Matcher path) {
        this.server = server;
        this.exchange = exchange;
        this.path = path;
    }

    /** The path parameter of the route's group i. */
    public String param(int i) {
        return path.group(i);
    }

    public String query(String name) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query.get(name);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public byte[] bytes() throws IOException {
        if (body == null) {
            body = exchange.getRequestBody().readAllBytes();
        }
        return body;
    }

    public String text() throws IOException {
        return new String(bytes(), StandardCharsets.UTF_8);
    }

    /** The body as plain JSON. */
    public JsonObject json() throws IOException {
        return new JsonParser().parse(text()).getAsJsonObject();
    }

    /** The body as AES text of JSON, in the key/IV pair that the route's callers use. */
    public JsonElement decrypted(String key, String iv) throws Exception {
        return new JsonParser().parse(CryptoUtils.decrypt(text(), key, iv));
    }

    /** The user whose token the Authorization header carries, or null. */
    public JsonObject user() {
        String auth = header("Authorization");
        JsonElement userId = auth == null ? null : server.data.getAsJsonObject("tokens").get(auth.replace("Bearer ", ""));
        return userId == null ? null : AccountRoutes.byId(server, userId.getAsInt());
    }

    public void send(int status, String type, String text) throws IOException {
        send(status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends bytes as they are: a stored file. */
    public void send(int status, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers with a redirect to the location (302 Found). */
    public void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    public void json(int status, JsonElement reply) throws IOException {
        send(status, "application/json; charset=utf-8", reply.toString());
    }

    public void encrypted(JsonElement reply, String key, String iv) throws IOException {
        send(200, "text/plain", CryptoUtils.encrypt(reply.toString(), key, iv));
    }
}
