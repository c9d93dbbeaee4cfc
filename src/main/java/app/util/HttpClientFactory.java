package app.util;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Opens a link with the given client, following its redirects (a short map link, for example), and
 * tells the address it ends at. Runs the request on the calling thread.
 */
public class HttpClientFactory {
    private final OkHttpClient client;

    public HttpClientFactory(OkHttpClient client) {
        this.client = client;
    }

    /** The final address of the link after every redirect. */
    public String resolveUrl(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.request().url().toString();
        }
    }
}
