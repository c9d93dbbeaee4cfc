package api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The server's routes; bodies and replies are AES text unless a route says otherwise.
 */
public interface ApiService {

    @POST("mobile/user/login")
    Call<ResponseBody> login(@Header("Device-Info") String deviceInfo, @Body RequestBody body);

    // account screens and QuickAccess
    @POST("mobile/user/reset_password")
    Call<ResponseBody> resetPassword(@Header("Device-Info") String deviceInfo, @Body RequestBody body);

    /** Confirms a web sign-in code: AES text, or plain JSON when the body says application/json. */
    @POST("mobile/user/qr_login")
    Call<ResponseBody> postTestQr(@Header("Authorization") String authorization, @Header("Device-Info") String qrParam, @Body RequestBody body);
}
