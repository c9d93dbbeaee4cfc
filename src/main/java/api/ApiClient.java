package api;

import com.mellazo.starteam.R;
import com.mellazo.starteam.StarTeam;

import androidx.core.content.ContextCompat;

import retrofit2.Retrofit;

/**
 * The one Retrofit of the app, on the server that the api_url string resource names. Its callbacks
 * run on the main thread, said outright for hosts where Retrofit doesn't see Android.
 */
public class ApiClient {
    private static Retrofit retrofit;

    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(StarTeam.appContext.getString(R.string.api_url))
                    .callbackExecutor(ContextCompat.getMainExecutor(StarTeam.appContext))
                    .build();
        }
        return retrofit;
    }
}
