/*
 * Shows a device's hardware and software summary and lets the user send sleep, lock, shutdown or
 * restart commands to it. init finds the views, reads the Device, user id and ticket id from the
 * intent, requests the device summary and binds the four command rows. Each row opens a
 * confirmation dialog carrying a short code (HIB, LCK, SHT or RST); confirming passes that code to
 * sendCommand, which wraps it with the device, ticket and user ids, encrypts the JSON and posts
 * it. Both network calls decrypt replies with the same key pair used for encryption, and both
 * report results with toasts.
 */
package com.mellazo.tickets.remote;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mellazo.starteam.R;

import api.ApiClient;
import api.ApiService;

import app.db.UserDao;
import app.devices.Device;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.LoadingDialog;
import app.util.SessionStore;

import java.io.Serializable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteControlActivity extends AppCompatActivity implements Serializable {

    Intent intent;
    /**
     * The four command rows are bound in bindClickListeners.
     */
    LinearLayout
        sleepLayout,
        shutdownLayout,
        restartLayout,
        lockLayout,
        monitoringLayout;
    TextView
        osText,
        cpuCoresText,
        resolutionText,
        architectureText,
        swapText,
        cpuText,
        browserText,
        antivirusText,
        desktopName,
        detailsSummaryText;
    /**
     * deviceId, userId and ticketId come from intent extras in init and are read later by
     * sendCommand; they stay null when the intent has no device extra.
     */
    String
        authToken,
        deviceId,
        userId,
        ticketId;
    SharedPreferences prefs;
    LoadingDialog progressDialog;
    ApiService api;
    private UserDao session = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // init must run after setContentView, because every findViewById in it reads that layout.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remote_control);

        init();

    }

    public void init(){

        prefs = getApplicationContext().getSharedPreferences("sharedPrefDataAdmin", Context.MODE_PRIVATE);
        progressDialog = new LoadingDialog(this);

        desktopName = findViewById(R.id.tv_remoteControl_desktop_name);
        osText = findViewById(R.id.tv_remoteControl_OS_details);
        cpuCoresText = findViewById(R.id.tv_remoteControl_cpuCores_details);
        resolutionText = findViewById(R.id.tv_remoteControl_resolution_details);
        architectureText = findViewById(R.id.tv_remoteControl_architecture_details);
        browserText = findViewById(R.id.tv_remoteControl_default_browser);
        swapText = findViewById(R.id.tv_remoteControl_swap_size_details);
        antivirusText = findViewById(R.id.tv_remoteControl_antivirus_details);
        cpuText = findViewById(R.id.tv_remoteControl_CPU_details);
        detailsSummaryText = findViewById(R.id.tv_remoteControl_detailsSummary);

        sleepLayout = findViewById(R.id.ll_remoteControl_sleepCommand);
        shutdownLayout = findViewById(R.id.ll_remoteControl_shutdownCommand);
        restartLayout = findViewById(R.id.ll_remoteControl_restartCommand);
        lockLayout = findViewById(R.id.ll_remoteControl_lockCommand);
        monitoringLayout = findViewById(R.id.ll_remoteControl_monitoring);

        session = new UserDao(this);

        intent = getIntent();
        // Without a device extra no summary is loaded and the ids stay null, but the command rows
        // are still bound.
        if( intent.hasExtra("device") ){

            Device device = (Device) intent.getSerializableExtra("device");
            deviceId = device.getId();
            userId = intent.getStringExtra("userId");
            ticketId = intent.getStringExtra("ticketId");

            desktopName.setText(device.getName());
            // Device ids are strings; a non-numeric id makes parseInt throw NumberFormatException
            // out of init.
            loadDeviceData(Integer.parseInt(device.getId()));

        }

        bindClickListeners();

    }

    /**
     * Fetches the device summary asynchronously and fills the text views. The loading dialog is
     * shown first and hidden on every path of both callbacks.
     */
    public void loadDeviceData(int deviceId){
        api = ApiClient.getRetrofit().create(ApiService.class);
        authToken = "Bearer " + prefs.getString("jwt", "1");
        progressDialog.toggleLoading("Loading device data ...", true);

        Call<ResponseBody> call = api.getDeviceSummary(SessionStore.getAuthorizationHeader(), deviceId);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {
                JSONObject Jobject;

                try
                {

                    // Only HTTP 200 is decoded; any other code gets the generic toast.
                    if( response.isSuccessful() && response.code() == 200 )
                    {

                        String decrypted = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), "UTF-8"),
                                "SECRET_KEY_PLACEHOLDER", "IV_PLACEHOLDER");
                        Jobject = new JSONObject(decrypted);
                        JSONObject dataObj = Jobject.getJSONObject("data");

                        // Fields are filled only when inventoree_summary is present; otherwise the
                        // no-details string is shown. symevioSummary is read only in this branch,
                        // so if it is missing an exception is thrown into the catch below.
                        if( dataObj.has("inventoree_summary") ){
                            JSONObject inventoreeSummaryObj = dataObj.getJSONObject("inventoree_summary");

                            String
                                    cpuModel = inventoreeSummaryObj.getString("cpu_model"),
                                    cpuArchitecture = inventoreeSummaryObj.getString("cpu_arhitecture"),
                                    memorySize = inventoreeSummaryObj.getString("memory_size"),
                                    screenSize = inventoreeSummaryObj.getString("screen_size"),
                                    cpuCores = inventoreeSummaryObj.getString("cpu_cores");

                            JSONObject symevioObj = dataObj.getJSONObject("symevioSummary");
                            String
                                    operatingSystem = symevioObj.getString("operating_system"),
                                    defaultBrowser = symevioObj.getString("default_browser"),
                                    antivirus = symevioObj.getString("antivirus");

                            osText.setText(operatingSystem);
                            cpuCoresText.setText(cpuCores);
                            resolutionText.setText(screenSize);
                            // Example: a cpu_arhitecture value of "64" is shown as "64-bit".
                            architectureText.setText(cpuArchitecture+"-bit");
                            swapText.setText(memorySize);
                            cpuText.setText(cpuModel);
                            browserText.setText(defaultBrowser);
                            antivirusText.setText(antivirus);

                        }else{

                            detailsSummaryText.setText(R.string.tv_remoteControl_noDetails);

                        }

                        progressDialog.toggleLoading(null, false);

                    }
                    else
                    {
                        progressDialog.toggleLoading(null, false);
                        Toast.makeText(getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                    }

                }catch( Exception e ){

                    // Any decrypt, parse or missing-key error hides the dialog and shows the
                    // exception's message as a toast.
                    progressDialog.toggleLoading(null, false);
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> apiCall, Throwable t) {
                progressDialog.toggleLoading(null, false);
                Toast.makeText(getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
            }

        });

    }
    public void bindClickListeners(){

        // Each row's handler passes a fixed code to showCommandConfirmation; no request is sent
        // until the user confirms.
        sleepLayout.setOnClickListener(this::onSleepClick);
        lockLayout.setOnClickListener(this::onLockClick);
        shutdownLayout.setOnClickListener(this::onShutdownClick);
        restartLayout.setOnClickListener(this::onRestartClick);

    }
    /**
     * Builds {"device_id", "ticket_id", "user", "command": {"type": command}}, encrypts it and
     * posts it asynchronously. Example: confirming lock sends command {"type": "LCK"} with the
     * device, ticket and user strings captured in init. Unlike the summary request, no loading
     * dialog is shown, and the outcome is reported only by toast.
     */
    public void sendCommand(String command, String deviceId){

        api = ApiClient.getRetrofit().create(ApiService.class);
        JSONObject commandObj = new JSONObject();

        try {
            // A put failure is only printed, so the request is still sent with whatever the object
            // holds.
            commandObj = new JSONObject();
            commandObj.put("type", command);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiService apiService = ApiClient.getRetrofit().create(ApiService.class);
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", deviceId);
            json.put("ticket_id", ticketId);
            json.put("user", userId);
            json.put("command", commandObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The encrypted JSON travels as a text/plain body, together with the authorization header
        // and device info.
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"),
                AesEncryptor.encrypt( json.toString(),
                        "SECRET_KEY_PLACEHOLDER",
                        "IV_PLACEHOLDER" )
        );
        Call<ResponseBody> call = apiService.postDeviceCommand(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, requestBody);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {

                if( response.isSuccessful() && response.code() == 200 )
                {

                    try
                    {

                        String decrypted = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), "UTF-8"),
                        "SECRET_KEY_PLACEHOLDER", "IV_PLACEHOLDER" );
                        JSONObject decryptedResponse = new JSONObject(decrypted);

                        // Shows a success toast when _meta.status equals SUCCESS, ignoring case,
                        // and the error toast otherwise. A decrypt or parse exception is only
                        // printed, so the user sees no message.
                        if( decryptedResponse.getJSONObject("_meta").getString("status").equalsIgnoreCase("SUCCESS") )
                            Toast.makeText(getApplicationContext(), R.string.command_sent_successfully, Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                else
                {

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> apiCall, Throwable t) {

                Log.d("ERR onFailureCommand", t.toString());
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();

            }

        });

    }

    /**
     * Maps the command code to a verb for the prompt; any other code throws IllegalStateException
     * before a dialog is created. Example: "SHT" produces "Are you sure you want to shutdown this
     * PC?".
     */
    public void showCommandConfirmation(String type){

        String action;

        switch (type) {

            case "HIB":
                action = "sleep";
                break;
            case "LCK":
                action = "lock";
                break;
            case "SHT":
                action = "shutdown";
                break;
            case "RST":
                action = "restart";
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + type);

        }

        final String message = "Are you sure you want to "+action+" this PC?";

        Dialog dialog = new Dialog(this);
        // Cancelable, so Back or a tap outside closes the dialog without sending anything.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_commands);
        // Clears the window's default background behind the dialog_commands layout.
        dialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        TextView dialogMessage = dialog.findViewById(R.id.tv_dialogCommand_message);
        Button confirmButton = dialog.findViewById(R.id.btn_dialogCommand_confirm);
        Button cancelButton = dialog.findViewById(R.id.btn_dialogCommand_cancel);

        dialogMessage.setText(message);

        // Cancel only dismisses, while confirm sends the command with the same code and then
        // dismisses.
        cancelButton.setOnClickListener(view -> dismissDialog(dialog, view));
        confirmButton.setOnClickListener(view -> onCommandConfirm(type, dialog, view));

        dialog.show();

    }

    private void onSleepClick(View view) {
        showCommandConfirmation("HIB");
    }
    private void onLockClick(View view) {
        showCommandConfirmation("LCK");
    }
    private void onShutdownClick(View view) {
        showCommandConfirmation("SHT");
    }
    private void onRestartClick(View view) {
        showCommandConfirmation("RST");
    }
    /**
     * sendCommand only enqueues the request, so the dialog closes right away while the reply is
     * still pending.
     */
    private void onCommandConfirm(String type, Dialog dialog, View view) {

        sendCommand(type, deviceId);
        dialog.dismiss();

    }
    /**
     * Takes the clicked view only to match the click listener's lambda shape; it is not used.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

}
