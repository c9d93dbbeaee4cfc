/*
 * Shows the event's challenges in a filterable list and routes taps to the quiz or leaderboard
 * screens. loadChallenges fetches the body through ApiService and decrypts it with CryptoUtils. It
 * derives each challenge's active flag and status from its end time and completed flag, sorts the
 * list and installs a fresh ChallengeAdapter. It then reapplies the last tapped tab and reports
 * the number of still-open challenges to the host badge. The fragment and adapter share one
 * ArrayList, which tab filtering rewrites in place, so openChallenge can index it with adapter
 * positions.
 */
package app.jalvedor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;
import api.ApiService;
import crypto.CryptoUtils;
import app.util.AppUtils;
import app.util.SessionStore;
import com.mellazo.jalvedor.JalvedorActivity;
import com.mellazo.jalvedor.challenge.QuizChallengeActivity;
import com.mellazo.jalvedor.rank.RankActivity;
import com.mellazo.starteam.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengesFragment extends Fragment implements View.OnClickListener {
    /**
     * Replaced by a new list on each successful load. The adapter holds the same object, so
     * filtering changes it too.
     */
    ArrayList<Challenge> challenges;
    ChallengeAdapter adapter;
    ChallengeAdapter.OnChallengeClickListener listener;
    RecyclerView recyclerView;
    LinearLayout placeholder; // Placeholder if no quiz
    ApiService apiService;

    JalvedorActivity activity;

    Intent intent;
    /**
     * Stays null unless the host intent carries "jalvedorId". It is passed as-is to getChallenges
     * and to the screens this fragment launches.
     */
    String eventId;
    String checkin;

    TextView selectText;
    TextView toDoText;
    TextView inProgressText;
    TextView doneText;
    ColorStateList defaultTextColors; // Default color of tabs

    ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Counts challenges that are neither completed nor past their end time in the last load. It is
     * reset before each response is parsed.
     */
    int activeCount;
    View selectedTab; // Tab last tapped, applied again to each reloaded list

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate, before the fragment is started, as the Activity Result API
        // requires. A RESULT_OK from the quiz screen triggers a reload.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if(result.getResultCode() == Activity.RESULT_OK) {
                    loadChallenges();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jalvedor_challenges, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads whenever the fragment returns to the foreground. This includes coming back from
        // RankActivity, which is started without a result callback.
        loadChallenges();
    }

    public void initViews(View view) {
        // The host must be an JalvedorActivity, or this cast throws ClassCastException.
        activity = (JalvedorActivity) getActivity();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Challenges");

        // Extras are read only when "jalvedorId" is present; otherwise eventId and checkin stay
        // null.
        intent = getActivity().getIntent();
        if(intent.hasExtra("jalvedorId")) {
            eventId = intent.getStringExtra("jalvedorId");
            checkin = intent.getStringExtra("jalvedorCheckin");
        }

        apiService = ApiClient.getRetrofit().create(ApiService.class);

        // Tabs
        selectText = view.findViewById(R.id.tv_challenge_select);
        toDoText = view.findViewById(R.id.tv_challenge_toDo);
        inProgressText = view.findViewById(R.id.tv_challenge_inProgress);
        doneText = view.findViewById(R.id.tv_challenge_done);

        selectText = view.findViewById(R.id.tv_challenge_select);

        recyclerView = view.findViewById(R.id.rv_challenges);

        challenges = new ArrayList<>();
        placeholder = view.findViewById(R.id.ll_jalvedorChallengesActivity_placeholder);

        setupAdapterListener();

        // Captured before any tab is tapped, so the unselected colour can be restored later.
        defaultTextColors = toDoText.getTextColors();

        toDoText.setOnClickListener(this);
        inProgressText.setOnClickListener(this);
        doneText.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false));
        // Starts with the empty list; loadChallenges later replaces both the list and the adapter.
        adapter = new ChallengeAdapter(challenges, listener, getContext());
        recyclerView.setAdapter(adapter);
        loadChallenges();
    }

    private void setupAdapterListener() {
        listener = (view, position) -> {
            openChallenge(view, position);
        };
    }

    private void loadChallenges() {
        apiService.getChallenges(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, eventId)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {
                        // Only a 200 body is parsed. A 400 shows the generic error if the fragment
                        // is still attached, and other codes and network failures change nothing.
                        if(response.isSuccessful() && response.code() == 200) {
                            try {
                                InputStream inputStream = response.body().byteStream();
                                String convertedText = CryptoUtils.readStream(inputStream, "UTF-8");
                                // The body is read as UTF-8 text and decrypted before it can be
                                // parsed as JSON with a "status" field.
                                String plainText = CryptoUtils.decrypt(convertedText, "APP_KEY_PLACEHOLDER", "APP_IV_PLACEHOLDER");
                                JSONObject jsonObject = new JSONObject(plainText);
                                String status = jsonObject.getString("status");
                                // Reset before the status check, so an ERROR reply reports 0 to
                                // the badge.
                                activeCount = 0;

                                if(status.equals("SUCCESS")) {
                                    challenges = new ArrayList<>();
                                    JSONArray jsonArray = jsonObject.getJSONArray("challenges");
                                    // An empty array hides the list and shows the placeholder
                                    // instead.
                                    if(jsonArray.length() > 0) {
                                        placeholder.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.VISIBLE);

                                        for(int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object = jsonArray.getJSONObject(i);
                                            String id = object.getString("id");
                                            String title = object.getString("challenge_title");
                                            String start_date = object.getString("challenge_start");
                                            String end_date = object.getString("challenge_end");
                                            String type = object.getString("challenge_type");
                                            // Starts as running and is set to "0" below once the
                                            // end time has passed.
                                            String active = "1";
                                            boolean completed = object.getBoolean("completed");

                                            // Parse the end time to check whether the challenge has ended
                                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                            // A malformed date throws ParseException, which the
                                            // outer catch takes. The adapter and badge are then
                                            // not updated for this response.
                                            Date event_end = formatter.parse(end_date);
                                            Date now = new Date();

                                            // For example, an end time an hour ago with completed
                                            // false gives active "0" and status "Missed", and with
                                            // completed true it gives "Completed". An end time
                                            // still ahead with completed false gives "Active" and
                                            // adds 1 to activeCount.
                                            if(now.after(event_end)) {
                                                active = "0";
                                            }

                                            String quiz_status = active.equals("0") ? "Missed" : "Active";
                                            quiz_status = completed ? "Completed" : quiz_status; // Priority to Completed quiz

                                            if(!completed && active.equals("1")) {
                                                activeCount++;
                                            }

                                            Challenge quiz = new Challenge(id, title, start_date, end_date, type, quiz_status, active);
                                            challenges.add(quiz);
                                        }

                                        // The new adapter copies the list into its filter copy
                                        // now, before the sort below, which is why its
                                        // publishResults sorts again.
                                        adapter = new ChallengeAdapter(challenges, listener, getContext());
                                        if(challenges.size() > 0) {
                                            Collections.sort(challenges, Challenge.byActiveDesc);
                                            Collections.sort(challenges, Challenge.byStatus);
                                        }
                                        recyclerView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                        // Re-runs the last tab's filter on the reloaded list, so
                                        // the highlighted tab and the rows stay in step.
                                        if (selectedTab != null) onClick(selectedTab);
                                    } else {
                                        placeholder.setVisibility(View.VISIBLE);
                                        recyclerView.setVisibility(View.GONE);
                                    }
                                } else if(status.equals("ERROR")) {
                                    String message = jsonObject.getString("message");
                                    Toast.makeText(getContext(), message.toString(), Toast.LENGTH_LONG).show();
                                }
                                reportActiveCount(activeCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if(response.code() == 400 && isAdded()) {
                            Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> apiCall, Throwable t) {

                    }
                });
    }

    /**
     * Reads the shared list, which matches the adapter rows even after filtering. Missed rows do
     * nothing and Active rows open the quiz screen for a result. Any other status opens the
     * leaderboard only if the end time has passed; otherwise it shows a toast.
     */
    private void openChallenge(View v, int position) {
        Challenge quiz = challenges.get(position);

        if (!quiz.getStatus().equals("Missed")) {

            if (quiz.getStatus().equals("Active")) {
                Intent intent = new Intent(getContext(), QuizChallengeActivity.class);

                intent.putExtra("eventId", eventId);

                intent.putExtra("eventName", challenges.get(position).getTitle());
                intent.putExtra("challengeEnd", challenges.get(position).getEnd());
                intent.putExtra("challengeType", challenges.get(position).getType());

                intent.putExtra("challengeId", challenges.get(position).getId());
                intent.putExtra("challengeTitle", challenges.get(position).getTitle());

                // Launched through activityLauncher so that a RESULT_OK return reloads the list.
                activityLauncher.launch(intent);
            } else {
                // open leaderboard
                Date now = new Date();
                Date end_date = null;
                // Uses the same pattern and locale as loadChallenges, so any end value that loaded
                // successfully parses here too.
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                try {
                    end_date = sdf.parse(quiz.getEnd());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Completed rows still within their time window get a toast instead of the
                // leaderboard.
                if (now.after(end_date)) {
                    Intent intent = new Intent(getContext(), RankActivity.class);

                    intent.putExtra("eventId", eventId);

                    intent.putExtra("challengeId", challenges.get(position).getId());
                    intent.putExtra("challengeStart", challenges.get(position).getStart());

                    intent.putExtra("eventName", challenges.get(position).getTitle());

                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "Event is not finished yet.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Handles the three tab labels. It records the tab for reloads, moves the selectText
     * indicator, turns the chosen label black and restores the others from defaultTextColors. It
     * then filters the adapter by status text, showing the placeholder when a filter leaves no
     * rows.
     */
    @Override
    public void onClick(View view) {
        selectedTab = view;
        if(view.getId() == R.id.tv_challenge_toDo) {
            selectText.animate().x(0).setDuration(100);
            toDoText.setTextColor(Color.BLACK);
            inProgressText.setTextColor(defaultTextColors);
            doneText.setTextColor(defaultTextColors);

            // The empty constraint brings back every challenge.
            adapter.getFilter().filter("", new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    int placeholderAppeared = count == 0 ? View.VISIBLE : View.GONE;
                    placeholder.setVisibility(placeholderAppeared);
                }
            });
        } else if(view.getId() == R.id.tv_challenge_inProgress) {
            toDoText.setTextColor(defaultTextColors);
            inProgressText.setTextColor(Color.BLACK);
            doneText.setTextColor(defaultTextColors);

            int width = inProgressText.getWidth();
            // Moves the indicator one tab width to the right, e.g. to x 240 for a 240-pixel tab.
            selectText.animate().x(width).setDuration(100);

            adapter.getFilter().filter("Active", new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    int placeholderAppeared = count == 0 ? View.VISIBLE : View.GONE;
                    placeholder.setVisibility(placeholderAppeared);
                }
            });
        } else if(view.getId() == R.id.tv_challenge_done){
            toDoText.setTextColor(defaultTextColors);
            inProgressText.setTextColor(defaultTextColors);
            doneText.setTextColor(Color.BLACK);

            // Two in-progress widths place the indicator on the third tab, e.g. x 480 for
            // 240-pixel tabs.
            int width = inProgressText.getWidth() * 2;
            selectText.animate().x(width).setDuration(100);

            adapter.getFilter().filter("Completed", new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    int placeholderAppeared = count == 0 ? View.VISIBLE : View.GONE;
                    placeholder.setVisibility(placeholderAppeared);
                }
            });
        }
    }

    /**
     * Called from the load callback. activity is the JalvedorActivity cast in initViews, so
     * initViews must have run first.
     */
    public void reportActiveCount(int count) {
        activity.updateBadge(count);
    }
}
