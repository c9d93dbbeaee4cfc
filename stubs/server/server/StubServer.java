package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * keeps its state in memory, loaded at start from seed.json beside it, and answers the routes that
 * the app calls, each computing its reply from that state and the request. Each area of the app has
 * its routes in a class of its own here, registered in the constructor.
 */
public class StubServer {
    public static final int PORT = 8085;
    private static StubServer running;

    /** The state: the seed data file's objects, changed by the requests. */
    public JsonObject data;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;

    public interface Handler {
        void handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    public StubServer() {
        reset();
        AccountRoutes.register(this);
        AccessRoutes.register(this);
        GalleryRoutes.register(this);
        DeviceRoutes.register(this);
        LocationRoutes.register(this);
        TicketRoutes.register(this);
        TicketListRoutes.register(this);
        ReportRoutes.register(this);
        ConversationRoutes.register(this);
        EventRoutes.register(this);
        EventHomeRoutes.register(this);
        ChallengeRoutes.register(this);
        PollRoutes.register(this);
        LiveInfoRoutes.register(this);
    }

    /** Puts the state back to the seed data. */
    public synchronized void reset() {
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a route; the path is a regular expression after the leading '/', its groups the parameters. */
    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    /** The server of this process, started once on 127.0.0.1:PORT. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            StubServer server = new StubServer();
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.http.createContext("/", server::dispatch);
            server.http.start();
            running = server;
        }
        return running;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && m.matches()) {
                    synchronized (this) {
                        route.handler.handle(new Request(this, exchange, m));
                    }
                    return;
                }
            }
            new Request(this, exchange, null).send(404, "text/plain", "Not found: " + path);
        } catch (Exception e) {
            e.printStackTrace();
            new Request(this, exchange, null).send(500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT + "/");
    }
}
