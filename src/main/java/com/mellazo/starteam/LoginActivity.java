/*
 * Checks the two fields, encrypts the credentials as JSON, posts them through ApiService.login and
 * decrypts the reply. On a "SUCCESS" status, storeSession writes tokens and name to sessionPrefs
 * and company and schedule data to app preferences. It then replaces the local user row and starts
 * the scheduler receiver and GPS tracking, after which MainActivity opens and this screen
 * finishes. Any other status, HTTP error or network failure shows a toast and keeps the user here.
 */
package com.mellazo.starteam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import app.db.UserDao;
import app.util.AppUtils;
import app.util.LoadingDialog;

import com.mellazo.tools.SchedulerSetupReceiver;

import api.ApiClient;
import api.ApiService;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Sign-in: sends the user name (or e-mail) and password, then stores the session that the other
 * screens read and opens the main menu.
 */
public class LoginActivity extends AppCompatActivity {
    /** The sharedPrefDataAdmin preferences: jwt, refresh_token, userId, fullName. */
    public static SharedPreferences sessionPrefs;

    /**
     * Built in onCreate from ApiClient's Retrofit; submitLogin relies on it being set first.
     */
    ApiService apiService;

    EditText usernameField;
    EditText passwordField;
    Button loginButton;
    private LoadingDialog progressDialog;

    private void submitLogin() {
        // Only the user name is trimmed; the password is sent exactly as typed, spaces included.
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (username.equals("") || password.equals("")) {
            Toast.makeText(getApplicationContext(), "Please complete user name and password", Toast.LENGTH_LONG).show();
            return;
        }
        // Every path of the callback below hides the dialog again, so it cannot stay shown after a
        // reply or a failure.
        progressDialog.toggleLoading("Loading ...", true);

        Map<String, String> dataToSend = new HashMap<String, String>();
        dataToSend.put("username", username);
        dataToSend.put("password", password);
        // The credentials become {"username":…,"password":…} JSON, encrypted with the same key and
        // IV arguments used to decrypt the reply, and are sent as text/plain.
        String encryptedRequestBody = AesEncryptor.encrypt(new Gson().toJson(dataToSend), "YOUR_AES_KEY", "YOUR_AES_IV");
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), encryptedRequestBody);

        apiService.login(AppUtils.deviceInfo, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("errorRetrofitLogin", String.valueOf(t.getMessage()));
                // Reached when no HTTP reply arrived; the dialog closes and the throwable's text
                // is shown.
                progressDialog.toggleLoading(null, false);
                Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.toggleLoading(null, false);
                // A non-2xx reply stops here before its body is read, and the toast shows the code
                // with its reason text.
                if (!response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), response.code() + " " + response.message(), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    String encrypted = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                    JSONObject json = new JSONObject(CryptoUtils.decrypt(encrypted, "YOUR_AES_KEY", "YOUR_AES_IV"));
                    // The status is compared ignoring case, so "success" passes too; any other
                    // status shows the server's message.
                    if (json.getString("status").equalsIgnoreCase("SUCCESS")) {
                        storeSession(json.getJSONObject("data"));
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A decryption failure or a key missing from the reply or in storeSession
                    // lands here, and the user stays on this screen; session values that
                    // storeSession had already committed remain stored.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error LoginActivity " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void storeSession(JSONObject data) throws Exception {
        JSONObject user = data.getJSONObject("user");
        // commit() writes synchronously, so these values are stored before the next screen starts.
        sessionPrefs.edit().putString("jwt", data.getString("jwt"))
                .putString("refresh_token", data.getString("refresh_token"))
                .putString("userId", user.getString("user_id"))
                .putString("fullName", user.getString("first_name") + " " + user.getString("last_name"))
                .commit();
        // These three values go through AppUtils' preferences, not sessionPrefs.
        AppUtils.setPreference("userCompanies", data.getJSONObject("userCompanies").toString(), this);
        AppUtils.setPreference("userSchedule", data.getJSONObject("userSchedule").toString(), this);
        AppUtils.setPreference("ID_SP", user.getString("sp_id"), this);

        UserDao database = new UserDao(this);
        database.open();
        // deleteAll before insert replaces the previous sign-in's row rather than adding a second
        // one.
        database.deleteAll();
        // Values read with get* must be present or this throws; the opt* values fall back to 0,
        // 0.0 or null when their keys are absent, and the firebase token defaults to "".
        database.insert(user.getInt("user_id"), sessionPrefs.getString("firebaseToken", ""), user.getString("first_name"),
                user.getString("last_name"), user.getString("email"), user.optInt("activity_id"), user.optInt("action_id"),
                user.optString("estimate_time", null), user.optDouble("estimate_lat", 0.0), user.optDouble("estimate_long", 0.0),
                user.optInt("is_pause"), user.optInt("estimate_company_id"), user.optInt("estimate_office_id"), user.optInt("is_cancelled"),
                user.getInt("sp_id"), user.getString("sp_name"), user.getInt("behave_as_sp"), user.getInt("user_group_id"));
        database.close();
        // The work-day tracking: the repeating alarm, and the location service at once.
        sendBroadcast(new Intent(this, SchedulerSetupReceiver.class));
        AppUtils.startGpsTracking(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        apiService = ApiClient.getRetrofit().create(ApiService.class);
        usernameField = (EditText) findViewById(R.id.et_login_username);
        passwordField = (EditText) findViewById(R.id.et_login_password);
        loginButton = (Button) findViewById(R.id.btn_login_signin);
        progressDialog = new LoadingDialog(this);

        loginButton.setOnClickListener(view -> submitLogin());
        // Register and forgot-password open on top of this screen, which stays underneath, unlike
        // a successful sign-in, which finishes it.
        findViewById(R.id.btn_login_register).setOnClickListener(view -> startActivity(new Intent(this, RegisterActivity.class)));
        findViewById(R.id.btn_login_forgotPassword).setOnClickListener(view -> startActivity(new Intent(this, ForgotPasswordActivity.class)));
    }
}
