/*
 * Shows, in a vertical list, the answers each team member gave to one challenge of an event. init
 * binds the views and, when the starting intent carries both eventId and challengeId, calls
 * loadTeamMembers. That method fetches the answers asynchronously, decrypts and parses the JSON
 * reply, and fills the members list. It then sorts the list with TeamMember.COMPARATOR and hands
 * it to a new TeamMemberAdapter on the recycler. The close button just finishes the activity.
 */
package com.mellazo.jalvedor.challenge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.CryptoUtils;

import app.util.SessionStore;
import app.util.AppUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import app.jalvedor.TeamMember;
import app.jalvedor.TeamMemberAdapter;

import api.ApiClient;
import api.ApiService;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamMembersActivity extends AppCompatActivity {
    /**
     * Built in init before loadTeamMembers is called, since the request goes through it.
     */
    ApiService apiService;
    Intent intent;
    /**
     * Filled only inside the response callback; the adapter is given this same list instance.
     */
    ArrayList<TeamMember> members;
    TeamMemberAdapter adapter;
    RecyclerView teamRecycler;

    ImageView closeButton;

    public void init()
    {
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        teamRecycler = findViewById(R.id.rv_teamMembersActivity_team);
        closeButton = findViewById(R.id.iv_teamMembers_close);
        members = new ArrayList<>();

        intent = getIntent();

        // Both extras are required; with either one missing no request is made and the list stays
        // empty.
        if(intent.hasExtra("eventId") && intent.hasExtra("challengeId"))
        {
            loadTeamMembers(intent.getStringExtra("eventId"), intent.getStringExtra("challengeId"));
        }

        // Setting the layout manager after the request is enqueued works because the Retrofit
        // callback runs later on the main thread, after init has returned.
        teamRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the no-title feature are set before super.onCreate and setContentView,
        // because window features can't be requested once content has been added.
        this.setTheme(R.style.Theme_AppCompat);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_members);
        // Touches outside the window don't dismiss it, so the close button is the way out.
        this.setFinishOnTouchOutside(false);
        init();
    }

    public void loadTeamMembers(String eventId, String challengeId)
    {
        apiService.getChallengeAnswers(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, eventId, challengeId)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable exception) {

                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Any reply other than 200, including other 2xx codes, takes the
                        // error-toast branch below.
                        if(response.isSuccessful() && response.code() == 200)
                        {
                            try {
                                InputStream responseStream = response.body().byteStream();
                                String responseString = CryptoUtils.readStream(responseStream, "UTF-8");
                                // The body is an encrypted string that is decrypted to JSON text
                                // before parsing; any failure here or in parsing lands in the
                                // catch, which only logs it.
                                String challengeAnswersDecrypted = CryptoUtils.decrypt(responseString, "YOUR_AES_KEY", "YOUR_AES_IV");

                                JSONObject json = new JSONObject(challengeAnswersDecrypted);

                                String status = json.getString("status");

                                if(status.equals("SUCCESS"))
                                {
                                    JSONArray jsonChallengeAnswersArray = json.getJSONArray("challenge_answers");
                                    // Only the first entry of challenge_answers is read; an empty
                                    // array makes getJSONObject(0) throw, which the catch logs,
                                    // leaving the list empty.
                                    JSONArray challengeAnswersJSONArray = jsonChallengeAnswersArray.getJSONObject(0).getJSONArray("answers");

                                    if(challengeAnswersJSONArray.length() > 0)
                                    {
                                        for(int i=0; i<challengeAnswersJSONArray.length(); i++)
                                        {


                                            JSONObject obj = challengeAnswersJSONArray.getJSONObject(i);
                                            int id = obj.getInt("id");
                                            String firstname = obj.getString("firstname");
                                            String lastname = obj.getString("lastname");
                                            String user_photo = obj.getString("user_photo");
                                            String photo_path = obj.getString("photo_path");
                                            boolean is_manager = obj.getBoolean("is_manager");
                                            String answer = "";

                                            // A JSON null answer shows a placeholder; a present
                                            // one such as "Yes" is shown as "Answer: Yes".
                                            if(obj.isNull("answer"))
                                            {
                                                answer = "Not answered yet";
                                            }
                                            else {
                                                answer = "Answer: " + obj.getString("answer");
                                            }


                                            TeamMember member = new TeamMember(id, firstname, lastname, user_photo, photo_path, is_manager, answer);
                                            members.add(member);
                                        }
                                    }

                                    // Sorting and adapter setup run even when no answers arrived,
                                    // so an empty list still gets an adapter and simply shows
                                    // nothing.
                                    Collections.sort(members, TeamMember.COMPARATOR);

                                    // A new adapter is built on each successful reply and attached
                                    // to the recycler.
                                    adapter = new TeamMemberAdapter(members, getApplicationContext());
                                    teamRecycler.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();

                                }
                                else if(status.equals("ERROR")) {
                                    String message = json.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                        }
                        else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
