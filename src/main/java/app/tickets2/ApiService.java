/*
 * Declares three Retrofit calls whose full path the caller passes through @Url, each yielding the
 * raw ResponseBody for the caller to parse. postData and getTickets send the Authorization and
 * Device-Info headers. uploadFile sends only Device-Info, puts ticket, activity id and comment in
 * the query string, and carries the file as its only multipart part.
 */
package app.tickets2;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Routes called with a path of the caller's, on a Retrofit that the caller builds.
 */
public interface ApiService {

    /**
     * The Content-Type sent is that of the RequestBody the caller builds.
     */
    @POST
    Call<ResponseBody> postData(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo,
                                @Url String url, @Body RequestBody body);

    // tickets list
    @GET
    Call<ResponseBody> getTickets(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo,
                                  @Url String url);

    // tickets: a comment's attachment
    @Multipart
    @POST
    Call<ResponseBody> uploadFile(@Header("Device-Info") String deviceInfo, @Url String url, @Query("ticket") int ticket,
                                  @Query("activity_id") int activityId, @Query("comment") String comment, @Part MultipartBody.Part file);
}
