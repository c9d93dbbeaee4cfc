/*
 * Shows the results of one poll in a dialog-styled screen, either as a word cloud of the answers
 * or as a pie chart of each answer's share. onCreate applies the theme and window feature before
 * the layout is set, then init binds the views and calls loadPollResults only when both the
 * eventId and the pollId extras are present. The response callback decrypts and parses the poll,
 * sets the question text, appends each answer to the results list and passes it to showResults,
 * which picks the chart from the poll's chart field.
 */
package com.mellazo.jalvedor.poll;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.PieChart;
import com.moxun.tagcloudlib.view.TagCloudView;
import com.mellazo.starteam.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.SessionStore;

import api.ApiClient;
import api.ApiService;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import app.jalvedor.polls.PollResult;
import app.jalvedor.polls.TagCloudAdapter;

import com.github.mikephil.charting.animation.Easing;

import com.github.mikephil.charting.components.Legend;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollResultsActivity extends AppCompatActivity {
    Intent intent;
    ImageView closeButton, wordCloudImage;
    TextView questionView;

    ApiService api;

    /**
     * Filled by loadPollResults and never cleared; init starts at most one load per activity.
     */
    ArrayList<PollResult> results;
    TagCloudView tagCloudView;
    TagCloudAdapter wordCloudAdapter;

    PieChart pieChart;

    /**
     * Uses only the answer texts, so the per-answer totals have no effect on the word cloud.
     */
    private void showWordCloud(ArrayList<PollResult> results) {
        tagCloudView.setVisibility(View.VISIBLE);
        pieChart.setVisibility(View.GONE);

        String[] pollResultsArray = new String[results.size()];

        for (int i = 0; i < results.size(); i ++) {
            pollResultsArray[i] = results.get(i).getAnswer();
        }

        wordCloudAdapter = new TagCloudAdapter(pollResultsArray);
        tagCloudView.setAdapter(wordCloudAdapter);
    }

    /**
     * Hides the word cloud and fills the pie chart with one slice per distinct answer text.
     */
    private void showPieChart(ArrayList<PollResult> results, int totalAnswers) {
        tagCloudView.setVisibility(View.GONE);
        pieChart.setVisibility(View.VISIBLE);

        ArrayList<PieEntry> pieData = new ArrayList<>();

        // answer, percentage
        Map<String, Integer> responses = new HashMap<String, Integer>();
        int answersPercentage;

        // Populate data entries
        for(PollResult r: results) {
            // Integer division truncates: an answer with total 3 out of 7 gives 300 / 7 = 42, and
            // Math.round leaves an int unchanged, so the slices can add up to less than 100.
            answersPercentage = r.getTotal() * 100 / totalAnswers;
            // Keyed by answer text, so two results with the same text keep only the last one; the
            // HashMap also decides the slice order, not the server's order.
            responses.put(r.getAnswer(), Math.round(answersPercentage));
        }

        ArrayList<Integer> colors = new ArrayList<>();

        for(int color: ColorTemplate.JOYFUL_COLORS) {
            colors.add(color);
        }

        for(String option: responses.keySet()) {
            pieData.add(new PieEntry(responses.get(option), option));
        }

        pieChart.getLegend().setOrientation(Legend.LegendOrientation.VERTICAL);

        pieChart.setExtraBottomOffset(20f);
        pieChart.setDrawEntryLabels(false);
        pieChart.setDrawHoleEnabled(true);

        PieDataSet pieDataSet = new PieDataSet(pieData, "");
        pieDataSet.setValueTextSize(13f);
        pieDataSet.setColors(colors);

        PieData data = new PieData(pieDataSet);
        data.setDrawValues(true);
        // The values are already whole percentages, so the PercentFormatter only displays each one
        // with a percent sign.
        data.setValueFormatter(new PercentFormatter());
        pieDataSet.setValueTextColor(Color.parseColor("#000000"));

        pieChart.getDescription().setEnabled(false);

        pieChart.setRotationEnabled(true);
        pieChart.setDragDecelerationFrictionCoef(0.9f);
        pieChart.setRotationAngle(0);
        pieChart.setHighlightPerTapEnabled(true);

        // Animates the slices along the Y axis for 1400 milliseconds with an ease-in-out curve.
        pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        pieChart.setData(data);
        pieChart.getLegend().setWordWrapEnabled(true);
        // Forces a redraw so the new data appears at once.
        pieChart.invalidate();
    }

    /**
     * A chartType of "1" selects the word cloud; every other value, including an unknown one,
     * selects the pie chart.
     */
    public void showResults(String chartType, ArrayList<PollResult> results, int totalAnswers) {
        // 1 - WordCloud
        // otherwise - PieChart
        if(chartType.equals("1")) {
            showWordCloud(results);
        } else {
            showPieChart(results, totalAnswers);
        }
    }

    public void init() {
        tagCloudView = findViewById(R.id.tagCloudView);
        api = ApiClient.getRetrofit().create(ApiService.class);

        wordCloudImage = findViewById(R.id.iv_wordCloud);
        pieChart = findViewById(R.id.pollPieChart);
        closeButton = findViewById(R.id.iv_adapterPoll_close);
        questionView = findViewById(R.id.tv_pollResultActivity_question);

        results = new ArrayList<>();

        intent = getIntent();
        if(intent.hasExtra("eventId") && intent.hasExtra("pollId"))
            loadPollResults(intent.getStringExtra("eventId"), intent.getStringExtra("pollId"));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup activity styles
        setTheme(R.style.Theme_AppCompat);
        // The window feature must be requested before setContentView adds content, otherwise
        // Android throws; the theme is set first for the same reason.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll_results);

        // Setup dialog styles
        setFinishOnTouchOutside(true);

        init();
    }

    /**
     * Load poll results based on poll id and event id
     * Answer and total answers are parsed and added to the result array
     * The results are then used to display a word cloud graph or a pie chart
     * Based on poll specification
     */
    public void loadPollResults(String eventId, String pollId) {
        api.getPoll(
                SessionStore.getAuthorizationHeader(),
                AppUtils.deviceInfo,
                eventId,
                pollId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a 200 is handled as data; other codes show the generic error toast.
                if(response.isSuccessful() && response.code() == 200) {
                    try {
                        InputStream inputStream = response.body().byteStream();
                        // The body is decrypted with CryptoUtils before JSON parsing; any
                        // exception here or while parsing the results is caught below and only
                        // logged.
                        String plainText = CryptoUtils.decrypt((CryptoUtils.readStream(inputStream, "UTF-8")), "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
                        JSONObject jsonRes = new JSONObject(plainText);

                        String resStatus = jsonRes.getString("status");
                        if(resStatus.equals("SUCCESS")) {
                            JSONObject polls = jsonRes.getJSONObject("polls");
                            String pollName = polls.getString("poll_name");
                            String pollQuestion = polls.getString("poll_question");
                            String questionType = polls.getString("poll_question_type");
                            String pollChart = polls.getString("poll_chart");
                            // Read as a string and converted later with Integer.parseInt, so a
                            // non-numeric value throws and lands in the catch block.
                            String totalAnswers = polls.getString("total_answers");

                            questionView.setText(pollQuestion);

                            JSONArray jsonPollResult = polls.getJSONArray("results");

                            // With no results the question text is still shown, but neither chart
                            // is switched on.
                            if(jsonPollResult.length() > 0) {
                                for(int i = 0; i < jsonPollResult.length(); i++) {
                                    JSONObject result = jsonPollResult.getJSONObject(i);
                                    String answer = result.getString("answer");
                                    int total = result.getInt("total");

                                    PollResult r = new PollResult(answer, total);
                                    results.add(r);
                                }
                                // totalAnswers becomes the divisor for every pie slice percentage.
                                showResults(pollChart, results, Integer.parseInt(totalAnswers));
                            }
                        } else if(resStatus.equals("ERROR")) {
                            String message = jsonRes.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
            }

        });
    }
}
