package app.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The HTTP client of the Retrofit instances that callers build by hand, with the 60-second
 * timeouts the ticket screens give their own clients.
 */
public class HttpClientProvider {

    public static OkHttpClient client() {
        return new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }
}
