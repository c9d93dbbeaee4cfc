/*
 * Shows the polls of one jalvedor in a vertical list, fetches them from the API and posts a chosen
 * poll's answers back. bindViews runs from onCreateView: it creates the listeners first, reads
 * jalvedorId from the host activity's intent, builds the adapter over an empty list and then calls
 * loadPolls. loadPolls decrypts the JSON reply into Poll, PollQuestion and PollOption objects,
 * sorts unfinished polls first and replaces the adapter. A send click in the adapter reaches
 * sendAnswers through sendListener, which gathers each question's stored answer. postAnswer then
 * encrypts and uploads it, and reloads the list after a SUCCESS reply.
 */
package app.jalvedor.polls;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import api.ApiClient;
import api.ApiService;

import app.util.AppUtils;
import app.util.SessionStore;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollsFragment extends Fragment implements View.OnClickListener {

    Intent intent;
    ApiService api;

    /**
     * Read from the intent extra "jalvedorId" in bindViews; it stays null when the extra is absent
     * and is then passed as is to both API calls.
     */
    String              jalvedorId;

    /**
     * Replaced by a new list on each successful load, and the adapter built at the same time holds
     * that same list, so the positions the adapter reports index into it.
     */
    ArrayList<Poll> polls;
    /**
     * These are reused while parsing, but a new list is assigned for each poll (questions) and for
     * each question (options), so every Poll and PollQuestion keeps its own list.
     */
    ArrayList<PollQuestion> questions;
    ArrayList<PollOption> options;

    RecyclerView pollsList;
    PollsAdapter adapter;
    PollsAdapter.OnSendListener sendListener;
    PollsAdapter.PollAdapterListener adapterListener;
    PollsAdapter.OnPollClickListener pollClickListener;
    LinearLayout placeholder;

    public PollsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_jalvedor_polls, container, false);

        bindViews(rootView);

        return rootView;
    }

    /**
     * Order matters here: the three init calls must run before new PollsAdapter, which stores the
     * listener fields as they are at that moment, and api must be set before loadPolls uses it.
     */
    public void bindViews(View v){
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Polls");
        api = ApiClient.getRetrofit().create(ApiService.class);
        placeholder = v.findViewById(R.id.ll_jalvedorPollsActivity_placeholder);

        initPollClickListener();
        initSendListener();
        initAdapterListener();

        // Check if intent has extra for jalvedorId
        intent = getActivity().getIntent();

        if(intent.hasExtra("jalvedorId")){
            jalvedorId = intent.getStringExtra("jalvedorId");
        }

        /** RecyclerView **/
        pollsList = v.findViewById(R.id.rv_jalvedor_polls);
        polls = new ArrayList<>();
        pollsList.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new PollsAdapter(this.polls, this.pollClickListener, this.sendListener, this.adapterListener, getContext());
        pollsList.setAdapter(adapter);
        loadPolls();
    }

    /**
     * Row clicks are handed to ignoreClick, which does nothing; expanding and collapsing a card is
     * done inside the adapter itself.
     */
    public void initPollClickListener(){
        pollClickListener = (v, position) -> {
            PollsFragment.ignoreClick(v,position);
        };
    }


    private static void ignoreClick(View v, int position) {
    }

    /**
     * A send click passes the row position, which sendAnswers uses to index this.polls.
     */
    public void initSendListener(){
        sendListener = (v, position) -> {
            PollsFragment.this.sendAnswers(v,position);
        };
    }

    /**
     * Builds a body of the form {"answers":[{"question":<id>,"answer":<text>}, ...]} with one
     * entry per question, in question order. For example, a poll with two questions gives two
     * objects: an open-ended answer holds the typed text and a multiple-choice answer holds the
     * option text stored in userAnswer.
     */
    private void sendAnswers(View v, int position) {
        Log.d("pollAnswerAAA", this.polls.get(position).toString());

        String pollId = this.polls.get(position).getId();
        JSONObject data = new JSONObject();
        JSONArray answers = new JSONArray();

        for(PollQuestion question: this.polls.get(position).getQuestions()){
            JSONObject answer = new JSONObject();
            String questionId = question.getId();
            String userAnswer = question.getUserAnswer();

            // A failed put is only printed, and the answer object is still added, possibly without
            // one of its keys.
            try {
                answer.put("question", questionId);
                answer.put("answer", userAnswer);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            answers.put(answer);
        }

        try {
            data.put("answers", answers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // data holds the "answers" key unless the put above failed, so postAnswer's length check
        // passes for any poll, even one with no questions (an empty array).
        postAnswer(data, pollId);
    }

    public void initAdapterListener(){
        adapterListener = new PollsHostListener(this);
    }

    /**
     * Sends only when data has at least one key; otherwise nothing is sent and no message is
     * shown.
     */
    public void postAnswer(JSONObject data, String pollId){

        if(data.length() > 0) {
            // The JSON text is encrypted with AesEncryptor and sent as the raw text/plain body;
            // the reply is decrypted with the same key and IV strings. The request also carries
            // the session's authorization header, the shared device info, the jalvedor id and the
            // poll id.
            RequestBody plainData = okhttp3.RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(data.toString(), "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER"));
            Call<ResponseBody> onlinePollCall = this.api.updatePoll(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, jalvedorId, pollId, plainData);
            onlinePollCall.enqueue(new Callback<ResponseBody>() {
                // The callback method taking a Throwable shows the generic error string from
                // resources.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The reply body is read as UTF-8 text, decrypted and parsed; any exception in
                    // this chain, including a missing "status" key, is only printed and no toast
                    // appears.
                    try {
                        String encryptedResponse = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        String decryptedResponse = CryptoUtils.decrypt(encryptedResponse, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
                        JSONObject result = new JSONObject(decryptedResponse);
                        String status = result.getString("status");

                        // SUCCESS reloads the whole list, so the answered poll is rebuilt from the
                        // server's data and sorted again.
                        if(status.equals("SUCCESS")){
                            String message = "Your answer was sent!";
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            loadPolls();
                        } else if (status.equals("ERROR")){
                            // An ERROR reply shows the server's "message" text; any other status
                            // is ignored.
                            String messageError = result.getString("message");
                            Toast.makeText(getContext(), messageError, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Fetches the polls for jalvedorId and rebuilds the list; it is called once from bindViews and
     * again after each successful answer.
     */
    private void loadPolls(){

        Call<ResponseBody> pollCall = this.api.getPolls(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, jalvedorId);
        pollCall.enqueue(new Callback<ResponseBody>() {
            // The Throwable callback is empty, so a failed request leaves the current list
            // unchanged and shows nothing.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
           }

           @Override
           public void onResponse(Call<ResponseBody> call, Response<ResponseBody> r) {
               if (!isAdded()) return;

               // The body is parsed only when isSuccessful() holds and code() is 200; when code() is
               // 400 a generic error toast is shown, and any other result is ignored.
               if(r.isSuccessful() &&  r.code() == 200){
                   try {
                       String encryptedResponse = CryptoUtils.readStream(r.body().byteStream(), "UTF-8");
                       String decryptedResponse = CryptoUtils.decrypt(encryptedResponse, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
                       JSONObject data = new JSONObject(decryptedResponse);
                       String status = data.getString("status");

                       if(status.equals("SUCCESS")){

                           // polls is replaced rather than cleared, so the adapter still bound to
                           // the previous list is unaffected until it is replaced below; an empty
                           // "polls" array shows the placeholder instead.
                           polls = new ArrayList<>();
                           JSONArray pollsArray = data.getJSONArray("polls");
                           if (pollsArray.length() > 0) {
                                placeholder.setVisibility(View.GONE);
                                pollsList.setVisibility(View.VISIBLE);

                                for (int i = 0; i < pollsArray.length(); i++) {
                                    JSONObject pollObj = pollsArray.getJSONObject(i);

                                    String id = pollObj.getString("id");
                                    String pollName = pollObj.getString("poll_name");
                                    JSONArray questionsArray = pollObj.getJSONArray("questions");

                                    questions = new ArrayList<>();

                                    for (int j = 0; j < questionsArray.length(); j++) {
                                        options = new ArrayList<>();

                                        JSONObject questionObj = questionsArray.getJSONObject(j);
                                        String questionId = questionObj.getString("id");
                                        String questionText = questionObj.getString("poll_question");
                                        String questionType = questionObj.getString("poll_question_type");
                                        String totalAnswers = questionObj.getString("total_answers");
                                        boolean othersField = questionObj.getBoolean("others_field");
                                        // A JSON null user_answer becomes "", so the adapter's
                                        // length() check on answers never meets null.
                                        String userAnswer = questionObj.isNull("user_answer") ? "" : questionObj.getString("user_answer");

                                        //OPTIONS
                                        JSONArray optionsArray = questionObj.getJSONArray("options");

                                        if (optionsArray.length() > 0) {
                                            for (int k = 0; k < optionsArray.length(); k++) {
                                                JSONObject optionObj = optionsArray.getJSONObject(k);
                                                String optionId = optionObj.getString("id");
                                                String questionIdFromObj = optionObj.getString("poll_question_id");
                                                String optionValue = optionObj.getString("option_value");
                                                String optionDeletedAt = optionObj.getString("deleted_at");

                                                // All option values are kept as strings; the adapter
                                                // later parses the option id as an int when it
                                                // creates the radio buttons.
                                                PollOption pollOption = new PollOption(optionId, questionIdFromObj, optionValue, optionDeletedAt);
                                                options.add(pollOption);
                                            }
                                        }

                                        PollQuestion pollQuestion = new PollQuestion(questionId, questionText, questionType, totalAnswers, options, userAnswer, othersField);
                                        questions.add(pollQuestion);
                                    }

                                    String started_at = pollObj.getString("started_at");
                                    String ended_at = pollObj.getString("ended_at");
                                    boolean completed = pollObj.getBoolean("completed");

                                    Poll p = new Poll(id, pollName, started_at, ended_at, questions, completed);
                                    polls.add(p);
                                }

                                // Puts polls with completed false before completed ones and keeps
                                // the server order within each group.
                                Collections.sort(polls, Poll.completionComparator);
                                // A new adapter is needed because polls now refers to a new list
                                // that the old adapter does not hold; the same listeners are
                                // passed again.
                                adapter = new PollsAdapter(polls, pollClickListener, sendListener, adapterListener, getContext());
                               pollsList.setAdapter(adapter);
                               Log.d("pollsList", polls.toString());
                               adapter.notifyDataSetChanged();
                           } else {
                               placeholder.setVisibility(View.VISIBLE);
                               pollsList.setVisibility(View.GONE);
                           }
                       } else if (status.equals("ERROR")){
                           String message = data.getString("message");
                           Toast.makeText(getContext(), message.toString(), Toast.LENGTH_LONG).show();
                       }
                   } catch (Exception e){
                       e.printStackTrace();
                   }
               } else if(r.code() == 400){
                   Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
               }
            }
        });
    }
}
