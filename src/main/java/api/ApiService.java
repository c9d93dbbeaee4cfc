package api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The server's routes; bodies and replies are AES text unless a route says otherwise.
 */
public interface ApiService {

    @POST("mobile/user/login")
    Call<ResponseBody> login(@Header("Device-Info") String deviceInfo, @Body RequestBody body);

    // daily report
    @POST("mobile/report/daily")
    Call<ResponseBody> postDailyReport(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Body RequestBody body);

    @GET("mobile/conversation/owners")
    Call<ResponseBody> getConversationOwners(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Query("search") String search);

    @GET("mobile/tickets/resolved/{userId}")
    Call<ResponseBody> getAgentResolved(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") String userId);

    // conversations and remote control
    @GET("mobile/tickets/{ticketId}/conversation")
    Call<ResponseBody> getTicketConversation(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("ticketId") String ticketId);

    @GET("mobile/conversation/{conversationId}")
    Call<ResponseBody> getConversationMessages(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("conversationId") String conversationId);

    @PUT("mobile/conversation/{conversationId}")
    Call<ResponseBody> updateConversationMessage(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("conversationId") String conversationId, @Body RequestBody body);

    @POST("mobile/conversation")
    Call<ResponseBody> postConversationMessage(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Body RequestBody body);

    @GET("mobile/device/summary/{deviceId}")
    Call<ResponseBody> getDeviceSummary(@Header("Authorization") String authorization, @Path("deviceId") int deviceId);

    @POST("mobile/device/command")
    Call<ResponseBody> postDeviceCommand(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Body RequestBody body);
}
