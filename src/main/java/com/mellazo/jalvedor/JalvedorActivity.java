/*
 * Hosts a screen whose bottom navigation swaps four tab fragments into one container, and shows
 * the number of still-open challenges as a badge on the challenges tab. onCreate sets the layout
 * and calls init. init creates the API service, requests the challenges for the id in the
 * launching intent, creates the hidden badge and shows the info tab. The response is decrypted and
 * parsed, and a count of challenges that are neither completed nor ended goes to updateBadge. Back
 * and up navigation first return to the info tab and only then leave, stamping a gallery last-seen
 * time whenever they leave the gallery tab.
 */
package com.mellazo.jalvedor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellazo.starteam.R;
import com.mellazo.starteam.StarTeam;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.SessionStore;

import api.ApiClient;
import api.ApiService;

import app.jalvedor.ChallengesFragment;
import app.jalvedor.gallery.JalvedorGalleryFragment;
import gallery.GalleryFragment;
import app.jalvedor.info.JalvedorInfoFragment;
import app.jalvedor.polls.PollsFragment;

import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalvedorActivity extends AppCompatActivity implements Serializable {
    ApiService apiService;
    Intent intent;
    String jalvedorId;
    BottomNavigationView bottomNavigation;
    BadgeDrawable badge;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Set to zero on every successful response before counting, and incremented once per challenge
     * that is incomplete and not yet ended.
     */
    int pendingChallenges=0;

    /**
     * Each tab's fragment is created once with the activity and reused, so switching tabs
     * reattaches the same instance rather than building a new one.
     */
    JalvedorInfoFragment infoFragment=new JalvedorInfoFragment();
    ChallengesFragment challengesFragment=new ChallengesFragment();
    JalvedorGalleryFragment jalvedorGalleryFragment=new JalvedorGalleryFragment();
    PollsFragment pollsFragment=new PollsFragment();
    GalleryFragment galleryFragment=new GalleryFragment();

    /**
     * Returning true lets the bottom bar mark the tapped item as selected, while an unknown id
     * returns false and leaves the selection unchanged; every switch is pushed on the back stack
     * under the same name.
     */
    private boolean showSelectedTab(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.jalvedor_info:
                getSupportFragmentManager().beginTransaction().replace(R.id.container_jalvedor, infoFragment).addToBackStack("backStack").commit();
                return true;
            case R.id.jalvedor_challenges:
                getSupportFragmentManager().beginTransaction().replace(R.id.container_jalvedor, challengesFragment).addToBackStack("backStack").commit();
                return true;
            case R.id.jalvedor_polls:
                getSupportFragmentManager().beginTransaction().replace(R.id.container_jalvedor, pollsFragment).addToBackStack("backStack").commit();
                return true;
            case R.id.jalvedor_gallery:
                getSupportFragmentManager().beginTransaction().replace(R.id.container_jalvedor, galleryFragment).addToBackStack("backStack").commit();
                return true;
        }
        return false;
    }
    /**
     * The badge starts hidden with number zero, so the challenges tab shows nothing until
     * updateBadge receives a nonzero count.
     */
    private void setupBadge(){
        badge=bottomNavigation.getOrCreateBadge(R.id.jalvedor_challenges);
        badge.setBackgroundColor(Color.parseColor("#a84232"));
        badge.setBadgeTextColor(Color.parseColor("#ffffff"));
        badge.setBadgeGravity(BadgeDrawable.TOP_END);
        badge.setNumber(0);
        badge.setVisible(false);

    }
    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar_jalvedor_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#125a7d"));
        // setSupportActionBar runs just before, so the action bar is the toolbar; requireNonNull
        // throws if none was installed.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }
    /**
     * Only an HTTP 200 body is read, as a UTF-8 string that is decrypted and parsed as a JSON
     * object with a status field.
     */
    private void loadChallenges(){
        Call<ResponseBody> call=apiService.getChallenges(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo,jalvedorId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if(response.isSuccessful() && response.code()==200){
                    try {
                        InputStream stream=response.body().byteStream();
                        String encryptedData = CryptoUtils.readStream(stream, "UTF-8");
                        String decryptedData = CryptoUtils.decrypt(encryptedData, "APP_KEY_PLACEHOLDER", "APP_IV_PLACEHOLDER");
                        JSONObject jsonObject = new JSONObject(decryptedData);
                        String status=jsonObject.getString("status");
                        // When the array is empty the loop and updateBadge are skipped, so the
                        // badge keeps whatever it showed before.
                        pendingChallenges=0;
                        if (status.equals("SUCCESS")) {

                            JSONArray challenges=jsonObject.getJSONArray("challenges");

                            if(challenges.length()>0) {

                                for (int i = 0; i < challenges.length(); i++) {
                                    JSONObject challenge=challenges.getJSONObject(i);
                                    String challengeEnd=challenge.getString("challenge_end");
                                    boolean completed=challenge.getBoolean("completed");
                                    // An unparsable end string throws ParseException, which the
                                    // outer catch takes, so one bad entry stops the loop and the
                                    // badge is not updated at all.
                                    Date challengeTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(challengeEnd);
                                    Date currentTime=new Date();
                                    String pending=null;
                                    // A challenge counts as pending while the current time is not
                                    // after its end; an end equal to now still counts as pending.
                                    if(currentTime.after(challengeTime)){
                                        pending="0";
                                    }else{
                                        pending="1";
                                    }
                                    if(!completed){
                                        if(pending.equals("0")){

                                        }
                                    }
                                    // Example: three challenges, one completed, one incomplete but
                                    // already ended, one incomplete ending later, give a count of
                                    // 1.
                                    if(!completed && pending.equals("1")){
                                        pendingChallenges++;
                                    }
                                }
                                updateBadge(pendingChallenges);
                            }
                        }else if(status.equals("ERROR")){
                            String message=jsonObject.getString("message");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

            }
        });
    }
    /**
     * Zero hides the badge and any other value shows it with that number; updateBadge uses the
     * badge field, which init creates before the asynchronous response is delivered on the main
     * thread.
     */
    public void updateBadge(int pendingChallenges){
        if(pendingChallenges==0){
            badge.setVisible(false);
        }else{
            badge.setVisible(true);
            badge.setNumber(pendingChallenges);
        }
    }
    /**
     * Stores the current local time as the gallery's last-seen timestamp; commit writes
     * synchronously.
     */
    public void markGallerySeen(){
        prefs = getApplicationContext().getSharedPreferences("sharedPrefDataAdmin", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        Date date=new Date();
        // Uses the device's default locale and time zone, so readers of lastSeenGallery must parse
        // it with the same pattern.
        java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String datetime = simpleDateFormat.format(date);
        prefsEditor.putString("lastSeenGallery", datetime).commit();
    }

    public void init(){
        apiService=ApiClient.getRetrofit().create(ApiService.class);
        intent=getIntent();
        // Without the jalvedorId extra no request is sent and the badge stays hidden.
        if(intent.hasExtra("jalvedorId")){
            jalvedorId=intent.getStringExtra("jalvedorId");
            loadChallenges();
        }
        bottomNavigation=findViewById(R.id.bottomNavigationViewJalvedor);
        setupBadge();
        // The first info fragment is not added to the back stack, so it stays as the base of the
        // container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_jalvedor, infoFragment).commit();
        bottomNavigation.setOnItemSelectedListener(item -> showSelectedTab(item));
    }

    /**
     * The fragment back stack is never popped here because super is not called. Leaving the
     * gallery tab stamps the time, the info tab finishes the activity, and any other tab selects
     * info, which fires the listener and swaps the fragment.
     */
    @Override
    public void onBackPressed() {
        if(bottomNavigation.getSelectedItemId()==R.id.jalvedor_gallery){
            markGallerySeen();
        }
        if(bottomNavigation.getSelectedItemId()==R.id.jalvedor_info){
            finish();
        }else{
            bottomNavigation.setSelectedItemId(R.id.jalvedor_info);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this activity as the shared static context before any views or fragments are
        // created.
        StarTeam.appContext=JalvedorActivity.this;
        setContentView(R.layout.activity_jalvedor);
        // Both init and setupToolbar look up views, so they must run after setContentView.
        init();
        setupToolbar();

    }

    /**
     * Returning true marks up navigation as handled. On the info tab it delegates to
     * onBackPressed, which finishes; the gallery check cannot fire twice because the info and
     * gallery tabs differ.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if(bottomNavigation.getSelectedItemId()==R.id.jalvedor_gallery){
            markGallerySeen();
        }
        if(bottomNavigation.getSelectedItemId()==R.id.jalvedor_info){
            onBackPressed();
        }else{
            bottomNavigation.setSelectedItemId(R.id.jalvedor_info);
        }
        return true;
    }
}
