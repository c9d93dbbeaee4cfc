/*
 * Shows a challenge leaderboard. init opens the local user table and passes its first user's id to
 * RankingAdapter. When the intent carries "eventName", init reads the event id, challenge id and
 * challenge start time and fetches the ranking through Retrofit. The response body is decrypted
 * with CryptoUtils and parsed as JSON. Each entry becomes a RankingEntry whose rank is its
 * position in the array and whose time is formatted by formatElapsedTime. When the signed-in user
 * appears in the list, a message with their rank is shown.
 */
package com.mellazo.jalvedor.rank;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import app.db.UserDao;

import app.util.AppUtils;
import app.util.SessionStore;

import api.ApiClient;
import api.ApiService;

import crypto.CryptoUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ranking.RankingAdapter;
import app.ranking.RankingEntry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RankActivity extends AppCompatActivity {

    Intent intent;

    RecyclerView recyclerView;

    RankingAdapter adapter;

    private UserDao dbHelper = null;

    ArrayList<RankingEntry> rankingItems;

    ApiService apiService;

    /**
     * challengeStart must be in "yyyy-MM-dd HH:mm:ss" form for formatElapsedTime to parse it.
     */
    String eventId, challengeId, eventName, challengeStart;

    TextView titleView, messageView;

    LinearLayout bannerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);

        init();

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply finishes this activity instead of navigating to a declared parent.
        finish();
        return true;
    }

    public void init(){
        intent = getIntent();

        // An SQLException from open is ignored, and init goes on to read the first user.
        dbHelper = new UserDao(this);
        try {
            dbHelper.open();
        } catch (SQLException e) {
        }

        apiService = ApiClient.getRetrofit().create(ApiService.class);

        recyclerView = (RecyclerView) this.findViewById(R.id.rv_rankActivity_ranking);
        titleView = (TextView) this.findViewById(R.id.tv_rankActivity_title);
        messageView = (TextView) this.findViewById(R.id.tv_rankActivity_message);
        bannerLayout = (LinearLayout) this.findViewById(R.id.ll_rankActivity_banner);

        rankingItems = new ArrayList<>();

        // The id of the first stored user tells the adapter which row belongs to the current user.
        // The list is still empty at this point.
        adapter = new RankingAdapter(rankingItems, this.getApplicationContext(), dbHelper.getFirst().getUserId());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // Only "eventName" is checked. The other three extras are read as they are and may be
        // null.
        if (intent.hasExtra("eventName")){
            eventName = intent.getStringExtra("eventName");
            eventId = intent.getStringExtra("eventId");
            challengeId = intent.getStringExtra("challengeId");
            challengeStart = intent.getStringExtra("challengeStart");

            setupToolbar(eventName);
            loadRanking(eventId, challengeId);
        }else{
            // Without an event only the title is set, and no ranking is requested.
            setupToolbar("Rank");
        }

    }

    private void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_rankActivity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        toolbar.setBackgroundColor(Color.parseColor("#125a7d"));

        // requireNonNull throws at once if the layout gave no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    private void loadRanking(String eventId, String challengeId){
        // The request carries the session's authorization header and AppUtils.deviceInfo along
        // with the event and challenge ids.
        Call<ResponseBody> call = apiService.getChallengeRanking(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, eventId, challengeId);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful() && response.code() == 200){
                    try {
                        // CRYPTO CONFIG
                        String iv = "YOUR_AES_IV";
                        String key = "YOUR_AES_KEY";

                        // The body is read as UTF-8 text and decrypted with the key and IV. The
                        // plaintext must be a JSON object with a "status" field.
                        String encryptedMsg = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        final String decryptedMsg = CryptoUtils.decrypt(encryptedMsg, key, iv);
                        JSONObject jsonObject = new JSONObject(decryptedMsg);
                        String status = jsonObject.getString("status");

                        // "SUCCESS" fills the list and "ERROR" shows the server's message. Any
                        // other status is ignored.
                        if (status.equals("SUCCESS")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("ranking");

                            if (jsonArray.length() > 0) {
                                for(int i=0; i<jsonArray.length(); i++){
                                    JSONObject rankingObject = jsonArray.getJSONObject(i);
                                    String userId = rankingObject.getString("id");
                                    String userName = rankingObject.getString("name");
                                    String answeredAt = rankingObject.getString("answered_at");
                                    // Rank comes from the array position, so the server's order
                                    // decides it: the third element gets rank "3".
                                    String rank = String.valueOf(i+1);

                                    // The user id is parsed to an int for comparison. A
                                    // non-numeric id throws, and the catch below ends the loop
                                    // before the adapter is replaced.
                                    if (dbHelper.getFirst().getUserId() == Integer.parseInt(userId)){
                                        messageView.setText("Your rank is #" + rank);
                                        messageView.setVisibility(View.VISIBLE);
                                    }

                                    String time = formatElapsedTime(challengeStart, answeredAt);

                                    RankingEntry entry = new RankingEntry(userId, userName, rank, time);

                                    rankingItems.add(entry);
                                }

                                // A new adapter over the filled list is attached so the
                                // RecyclerView shows every entry.
                                adapter = new RankingAdapter(rankingItems, getApplicationContext(),dbHelper.getFirst().getUserId());
                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        }else if(status.equals("ERROR")){
                            String message = jsonObject.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    // Non-success responses show the generic error string.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }
    /**
     * Formats the span from start to end as one unit, chosen by size. For example, 10:00:00 to
     * 10:02:30 is 150000 ms, which falls in the minutes branch and yields timeBetween in MINUTES
     * followed by "m ".
     */
    public String formatElapsedTime(String startDateString, String endDateString){
        String time;
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String finalDate;

        finalDate = dt.format(currentDate.getTime());

        Date endDate = null;
        Date startDate = null;
        try {
            // If either string fails to parse, that date stays null and is passed on to
            // AppUtils.timeBetween.
            endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(endDateString);
            startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startDateString);
        } catch (ParseException e) {
        }

        long timeBetweenDates = 0;
        String timeAbbreviation = "";
        // The thresholds are 1 minute, 1 hour and 1 day in milliseconds. Below 60000 the result is
        // in seconds, below 3600000 in minutes, below 86400000 in hours, and otherwise in days.
        if(AppUtils.timeBetween(startDate, endDate, TimeUnit.MILLISECONDS)<60000L) {
            timeBetweenDates = AppUtils.timeBetween(startDate, endDate, TimeUnit.SECONDS);
            timeAbbreviation = "s ";
        }
        else if(AppUtils.timeBetween(startDate, endDate, TimeUnit.MILLISECONDS)<3600000L) {
            timeBetweenDates = AppUtils.timeBetween(startDate, endDate, TimeUnit.MINUTES);
            timeAbbreviation = "m ";
        }
        else if(AppUtils.timeBetween(startDate, endDate, TimeUnit.MILLISECONDS)<86400000L) {
            timeBetweenDates = AppUtils.timeBetween(startDate, endDate, TimeUnit.HOURS);
            timeAbbreviation = "h ";
        }
        else{
            timeBetweenDates = AppUtils.timeBetween(startDate, endDate, TimeUnit.DAYS);
            timeAbbreviation = "d ";

        }

        // The suffix keeps its trailing space, giving results such as "45s ".
        time = timeBetweenDates + timeAbbreviation;
        return time;
    }
}
