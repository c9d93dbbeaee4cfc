package network;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

/** The search of a ticket field's options (owners, devices) of a company. */
public interface FieldOptionsService {

    @GET
    Call<ResponseBody> getFieldOptions(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Url String url);
}
