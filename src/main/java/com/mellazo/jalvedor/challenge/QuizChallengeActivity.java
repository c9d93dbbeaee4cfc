/*
 * Fetches one challenge's questions from the server, builds an answer input for each question in
 * code, and posts the answers back as a multipart request. onCreate reads the title and end time
 * from the launching intent and starts a countdown that closes the screen when it runs out. init
 * wires the views and calls loadQuestions, which decrypts and parses the response, fills questions
 * and hands them to renderQuestions. Every answer view gets its question id as its view id, which
 * is how collectAnswers pairs inputs with questions before submitAnswers sends answerParts. Image
 * answers go through imagePickerLauncher, with pendingUploadId recording which upload area started
 * the pick, and team challenges also show member avatars.
 */
package com.mellazo.jalvedor.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.mellazo.starteam.R;
import com.tylersuehr.bubbles.BubbleLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.SessionStore;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.db.UserDao;
import app.jalvedor.QuizQuestion;

import api.ApiClient;
import api.ApiService;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;


public class QuizChallengeActivity extends AppCompatActivity {

    String challengeTitle, eventId, challengeId, challengeEnd, challengeType;

    TextView titleView, timerView;

    LinearLayout contentLayout, teamLayout;

    /**
     * Rebuilt by collectAnswers on each send: one form part per answered question, named
     * "answers[<question id>]".
     */
    List<MultipartBody.Part> answerParts;
    JSONArray answersJson;
    Button sendButton;

    /**
     * Filled by the loadQuestions callback and then passed whole to renderQuestions.
     */
    ArrayList<QuizQuestion> questions;
    /**
     * Set by openImagePicker and read in the picker result callback, which has no other way to
     * tell which upload area asked. Only one pick can be pending, so a newer pick replaces it.
     */
    int pendingUploadId;

    ApiService apiService;
    Intent launchIntent;

    private LoadingDialog loadingDialog;
    /**
     * Stays null when the intent has no title extra or the end date fails to parse, which is why
     * cancelCountdown checks it.
     */
    CountDownTimer countDownTimer = null;
    ActivityResultLauncher<Intent> imagePickerLauncher;

    BubbleLayout participantsBubbles, leaderBubble;

    /**
     * Reassigned for every parsed question, so each QuizQuestion gets its own list and this field
     * ends up holding the last question's options.
     */
    ArrayList<String> currentOptions;

    private UserDao dbHelper = null;

    /**
     * Cuts the URL at its last dot before asking for the extension. "…/photo.jpg" becomes ".jpg",
     * giving the extension "jpg" and a MIME type such as "image/jpeg". A URL with no dot makes
     * lastIndexOf return -1, and substring(-1) throws StringIndexOutOfBoundsException.
     */
    public static String getMimeTypeFromUrl(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.substring(url.lastIndexOf(".")));
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private MultipartBody.Part createMultipartPart(String name, String value, String type) {
        if (type.equals("image")) {
            File file = new File(value);
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
            return MultipartBody.Part.createFormData(name, file.getName(), requestFile);
        } else {
            return MultipartBody.Part.createFormData(name, value);
        }
    }

    /**
     * setSupportActionBar must run before getSupportActionBar, or the latter has no bar to return.
     * The title falls back to "Challenge" when the intent carried no title.
     */
    private void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_quizActivity_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#125a7d"));
        getSupportActionBar().setTitle(title);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    // Builds a new view id, none the same as another built one's or a question's (the question id)
    public int generateId() {
        // For example, if View.generateViewId returns 1, this gives 0x40000001 (1073741825).
        return View.generateViewId() + 0x40000000;
    }

    /**
     * Walks only the direct children of contentLayout, so the type of each child decides how it is
     * read. A bare EditText is a text answer, a RadioGroup is an options answer, and a
     * LinearLayout is checked for a picked image. The "Other" EditText lives inside its RadioGroup
     * and is never read as a text answer of its own.
     */
    public void collectAnswers(LinearLayout contentLayout) {
        answersJson = new JSONArray();
        // Both collections are rebuilt here, so an earlier send that stopped early, or one that
        // succeeded, leaves nothing behind.
        answerParts.clear();
        int parentViewChildrenSum = contentLayout.getChildCount();

        for (int i = 0; i < parentViewChildrenSum; i++) {
            View currentView = contentLayout.getChildAt(i);

            if (currentView instanceof EditText) {
                EditText editText = (EditText) currentView;
                int questionId = editText.getId();
                String answer = editText.getText().toString();
                answerParts.add(createMultipartPart("answers[" + questionId + "]", answer, "text"));
            }

            if (currentView instanceof RadioGroup) {
                RadioGroup radioGroup = (RadioGroup) currentView;
                // The checked button is looked up by the id the group reports. addOptionsQuestion
                // checks the first option by default, so a group normally has one checked.
                RadioButton checkedRadioButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                int questionId = radioGroup.getId();
                if (checkedRadioButton.isChecked()) {
                    // The label is compared against the fixed "Other" text set in
                    // addOptionsQuestion, not against the option list.
                    boolean isChooseOther = checkedRadioButton.getText().equals("Other");
                    if (isChooseOther) {
                        // Pairs with addOptionsQuestion, which gives the Other field the id
                        // questionId + 1.
                        EditText other = findViewById(questionId + 1);
                        if (other.getText().toString().trim().isEmpty()) {
                            // An empty "Other" answer flags the field and nothing is sent.
                            other.setError("Field cannot be empty.");
                            return;
                        } else {
                            answerParts.add(createMultipartPart("answers[" + questionId + "]", other.getText().toString(), "text"));
                        }
                    } else {
                        answerParts.add(createMultipartPart("answers[" + questionId + "]", checkedRadioButton.getText().toString(), "text"));
                    }
                }
            }
            // RadioGroup extends LinearLayout, so option groups also reach this branch. They add
            // nothing here because their children are radio buttons and an EditText, with no
            // ImageView.
            if (currentView instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) currentView;
                int linearLayoutChildrenSum = linearLayout.getChildCount();

                for (int j = 0; j < linearLayoutChildrenSum; j++) {
                    View linearLayoutCurrentView = linearLayout.getChildAt(j);
                    if (linearLayoutCurrentView instanceof ImageView) {
                        ImageView imageView = (ImageView) linearLayoutCurrentView;
                        // Only the picked image carries a tag, which holds its local file path.
                        // The upload icon has no tag and is skipped. An upload area with no pick
                        // sends no part for that question.
                        if (imageView.getTag() != null) {
                            // The answer is keyed by the upload area's id, which addUploadArea set
                            // to the question id.
                            int questionId = currentView.getId();
                            answerParts.add(createMultipartPart("answers[" + questionId + "]", String.valueOf(imageView.getTag()), "image"));
                        }
                    }
                }
            }
        }
        // Sends what was gathered; an empty "Other" field has returned above.
        submitAnswers();
    }

    /**
     * Runs asynchronously. The callback fills questions, renders them, and for team challenges
     * also fills the avatar bubbles. Any missing JSON key makes a JSONObject getter throw, and the
     * catch below only prints the trace, so whatever was added before the failure stays on screen.
     */
    public void loadQuestions(String eventId, String challengeId) {
        apiService.getChallenge(
                SessionStore.getAuthorizationHeader(),
                AppUtils.deviceInfo,
                eventId,
                challengeId
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only HTTP 200 is parsed. Any other code shows the generic error toast.
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        // The body is read as a string and passed through CryptoUtils.decrypt
                        // before it is parsed as JSON.
                        String encryptedResponse = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        String decryptedResponse = CryptoUtils.decrypt(encryptedResponse, "YOUR_SECRET_KEY", "YOUR_INIT_VECTOR");
                        JSONObject rootObject = new JSONObject(decryptedResponse);
                        String status = rootObject.getString("status");

                        // The JSON status field decides the outcome: "SUCCESS" renders the
                        // questions, "ERROR" shows the server message, and any other value does
                        // nothing.
                        if (status.equals("SUCCESS")) {
                            JSONArray questionsArray = rootObject.getJSONArray("questions");

                            if (questionsArray.length() > 0) {
                                for (int i = 0; i < questionsArray.length(); i++) {
                                    currentOptions = new ArrayList<>();
                                    JSONObject questionsObj = questionsArray.getJSONObject(i);
                                    int id = questionsObj.getInt("id");
                                    String question = questionsObj.getString("question");
                                    String answerType = questionsObj.getString("answer_type");
                                    JSONArray answerOptions = questionsObj.getJSONArray("answer_options");
                                    // A null user_answer becomes an empty string, so the
                                    // QuizQuestion never holds null here.
                                    String userAnswer = questionsObj.isNull("user_answer")
                                            ? ""
                                            : questionsObj.getString("user_answer");

                                    if (answerOptions.length() > 0) {
                                        for (int j = 0; j < answerOptions.length(); j++) {
                                            String options = answerOptions.getString(j);
                                            currentOptions.add(options);
                                        }
                                    }

                                    // "noImageFilename" marks a question without an image, and
                                    // renderQuestions tests for exactly this string.
                                    String filename = questionsObj.isNull("filename")
                                            ? "noImageFilename"
                                            : questionsObj.getString("filename");

                                    // Unlike the fields above, other_answer has no null check.
                                    // renderQuestions passes it on, and addOptionsQuestion enables
                                    // the Other choice only when it equals "1".
                                    String otherOption = questionsObj.getString("other_answer");
                                    // The arguments are passed in this order: userAnswer, then
                                    // filename, which renderQuestions reads back with getImageFilename,
                                    // and otherOption, read back with getOtherAnswer.
                                    // Keep the order consistent with the getters used there.
                                    QuizQuestion questionObject = new QuizQuestion(id, question, answerType, currentOptions, userAnswer, filename, otherOption);
                                    questions.add(questionObject);
                                }

                                // Views are added only when at least one question came back. An
                                // empty array leaves contentLayout as it was.
                                renderQuestions(questions);
                                Log.d("quizQuestionArrayList", questions.toString());
                            }

                            // Type "2" is the only one whose response is read for team details.
                            // init hides the team layout only for type "1".
                            if (challengeType.equals("2")) {
                                JSONObject teamDetails = rootObject.getJSONObject("team_details");
                                teamDetails.getBoolean("is_manager");
                                JSONArray participants = teamDetails.getJSONArray("participants");

                                // Cleared before filling, so the participant bubbles come only
                                // from this response.
                                participantsBubbles.clearBubbles();
                                if (participants.length() > 0) {
                                    for (int i = 0; i < participants.length(); i++) {
                                        JSONObject participantsObj = participants.getJSONObject(i);
                                        participantsObj.getInt("id");
                                        participantsObj.getString("firstname");
                                        participantsObj.getString("lastname");
                                        String userPhoto = participantsObj.getString("user_photo");
                                        String photoPath = participantsObj.getString("photo_path");
                                        boolean managerStatus = participantsObj.getBoolean("is_manager");

                                        String photoURL = photoPath + userPhoto;

                                        // A manager's avatar goes into the leader bubble and also,
                                        // through the next call, into the participant bubbles.
                                        if (managerStatus) {
                                            loadAvatar(photoURL, leaderBubble);
                                        }

                                        // Glide loads each avatar on its own, and each bubble is
                                        // added when its download finishes, so bubble order can
                                        // differ from the participants list.
                                        loadAvatar(photoURL, participantsBubbles);
                                    }
                                }

                            }

                        } else if (status.equals("ERROR")) {
                            String errorMessage = rootObject.getString("message");
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Asks for one image through a system chooser. The result arrives in the launcher callback
     * registered in onCreate, which places the image in the upload area whose id is stored here.
     */
    public void openImagePicker(int imageViewId) {
        Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        imageIntent.setType("image/*");
        pendingUploadId = imageViewId;
        imageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        imagePickerLauncher.launch(Intent.createChooser(imageIntent, "Select Picture"));
    }

    /**
     * Adds the question views to contentLayout in list order. The number shown before each title
     * counts every question, so one with an unknown answer type still uses a number. For types
     * text, other and options, the titles read "1." and "3.".
     */
    public void renderQuestions(ArrayList<QuizQuestion> quizQuestionArrayList) {
        int questionIndex = 0;
        for (QuizQuestion quizQuestion : quizQuestionArrayList) {
            int questionId = quizQuestion.getId();
            String imageFilename = quizQuestion.getImageFilename();
            String isOtherAnswerFree = quizQuestion.getOtherAnswer();
            questionIndex += 1;
            String answerType = quizQuestion.getAnswerType();

            switch (answerType) {
                case "text":
                    if (quizQuestion.getQuestion().length() > 0) {
                        addQuestionTitle(quizQuestion.getQuestion(), questionIndex);
                    }

                    // Only text questions show an attached image. The check relies on the sentinel
                    // set in loadQuestions.
                    if (!imageFilename.equals("noImageFilename")) {
                        addImageQuestion(imageFilename);
                    }

                    addTextAnswer(InputType.TYPE_CLASS_TEXT, questionId);
                    break;

                case "options":
                    if (quizQuestion.getQuestion().length() > 0) {
                        addQuestionTitle(quizQuestion.getQuestion(), questionIndex);
                    }
                    // The Other choice appears only when the question's other_answer value is "1".
                    addOptionsQuestion(isOtherAnswerFree, quizQuestion.getAnswerOptions(), questionId);
                    break;

                case "upload_image":
                    if (quizQuestion.getQuestion().length() > 0) {
                        addQuestionTitle(quizQuestion.getQuestion(), questionIndex);
                    }
                    addUploadArea(questionId);
                    break;

                default:
            }
        }
    }

    /**
     * Sends the parts built by collectAnswers. Unlike loadQuestions, this does not check the HTTP
     * code: the decrypted status field alone decides success.
     */
    public void submitAnswers() {
        apiService.uploadChallengeAnswers(
                SessionStore.getAuthorizationHeader(),
                AppUtils.deviceInfo,
                eventId,
                challengeId,
                answerParts
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String encryptedResponse = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                    String decryptedResponse = CryptoUtils.decrypt(encryptedResponse, "YOUR_SECRET_KEY", "YOUR_INIT_VECTOR");
                    JSONObject rootObject = new JSONObject(decryptedResponse);
                    String status = rootObject.getString("status");

                    if (status.equals("SUCCESS")) {
                        // RESULT_OK lets the caller know the answers were accepted before the
                        // screen closes.
                        setResult(RESULT_OK);
                        Toast.makeText(getApplicationContext(), "Your answer was sent!", Toast.LENGTH_LONG).show();
                        finish();
                    } else if (status.equals("ERROR")) {
                        String errorMessage = rootObject.getString("message");
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // A decrypt or parse failure only prints the trace, and the user sees no
                    // message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure leaves the inputs in place, so a later send rebuilds the same
                // parts.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Prefixes the text with its position, for example "3. Name the river". The 18 is read as sp
     * because setTextSize's default unit is SP. Margins are raw pixels.
     */
    public void addQuestionTitle(String question, int questionNumber) {
        TextView questionView = new TextView(getApplicationContext());
        questionView.setText(String.valueOf(questionNumber) + ". " + question);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.roboto_medium);
        questionView.setTypeface(typeface);
        questionView.setTextColor(Color.BLACK);
        questionView.setTextSize(18f);

        LinearLayout.LayoutParams questionLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        questionLayout.setMargins(0, 16, 0, 24);
        questionView.setLayoutParams(questionLayout);
        contentLayout.addView(questionView);
    }

    public void addImageQuestion(String filename) {
        // The preview URL is a string resource, then 59, then "/" and the filename.
        String imagePreviewUrl = getResources().getString(R.string.url_jalvedor_question_preview) + 59 + "/" + filename;

        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LinearLayout.LayoutParams layoutParams = new LinearLayout
                .LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        img.setLayoutParams(layoutParams);
        // The id passed to setImageResource is built by generateId, not taken from resources. Glide
        // replaces the image right after this.
        img.setImageResource(generateId());
        img.setId(generateId());

        // Glide shows the placeholder drawable until the download finishes and then replaces it.
        Glide
                .with(getApplicationContext())
                .load(imagePreviewUrl)
                .placeholder(R.drawable.placeholder_jalvedor)
                .into(img);
        contentLayout.addView(img);

        // Tapping the image opens the same URL in the zoomable preview dialog.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePreview(imagePreviewUrl);
            }
        });
    }

    /**
     * Builds one RadioGroup whose id is the question id, which is what collectAnswers reads back.
     * Option buttons get generated ids. When isOtherAnswerFree is "1", an extra "Other" button is
     * added along with a hidden text field that the check listener shows only while "Other" is
     * selected.
     */
    public void addOptionsQuestion(String isOtherAnswerFree, ArrayList<String> options, int questionId) {
        RadioGroup rg = new RadioGroup(getApplicationContext());
        rg.setId(questionId);
        rg.setOrientation(rg.VERTICAL);
        int otherId = -1;
        // Only the first button added is checked, so a question always has a default choice. With
        // no options and Other enabled, "Other" itself starts checked.
        boolean isCheckedOption = true;
        EditText other = null;

        for (String option : options) {
            int id = generateId();
            RadioButton rb = new RadioButton(getApplicationContext());
            rb.setId(id);
            rb.setText(option);
            // After the first pass this is false, so every later button starts unchecked.
            rb.setChecked(isCheckedOption);
            isCheckedOption = false;
            rg.addView(rb);
        }

        if (isOtherAnswerFree.equals("1")) {
            otherId = generateId();
            RadioButton rb = new RadioButton(getApplicationContext());
            rb.setId(otherId);
            rb.setText("Other");
            rb.setChecked(isCheckedOption);
            rg.addView(rb);
            other = new EditText(getApplicationContext());
            // Looked up as questionId + 1 when the answers are collected
            other.setId(questionId + 1);
            other.setInputType(InputType.TYPE_CLASS_TEXT);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            other.setLayoutParams(param);
            // Starts hidden. The listener below shows it only when the checked button id matches
            // otherId.
            other.setVisibility(View.GONE);
            rg.addView(other);

            int finalOtherId = otherId;
            EditText finalOther = other;
            // The lambda-style listener needs effectively final copies, hence finalOtherId and
            // finalOther.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    finalOther.setVisibility((i == finalOtherId) ? View.VISIBLE : View.GONE);
                }
            });
        }

        contentLayout.addView(rg);
    }

    /**
     * The EditText's view id is the question id, so collectAnswers can key the text answer by it.
     */
    public void addTextAnswer(int answerInputType, int questionId) {
        EditText editText = new EditText(getApplicationContext());
        editText.setId(questionId);
        editText.setInputType(answerInputType);
        editText.setSingleLine(false);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        editText.setVerticalScrollBarEnabled(true);

        editText.setMovementMethod(ScrollingMovementMethod.getInstance());

        editText.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        editText.setLayoutParams(param);
        contentLayout.addView(editText);
    }

    /**
     * The container's id is the question id. Clicking it starts the picker for that id, and the
     * picker result callback later adds the chosen image into this same container.
     */
    public void addUploadArea(int questionId) {
        LinearLayout uploadImageLayout = new LinearLayout(getApplicationContext());
        uploadImageLayout.setId(questionId);
        uploadImageLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams uploadImageParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        uploadImageLayout.setLayoutParams(uploadImageParam);
        uploadImageLayout.setBackgroundResource(R.drawable.bkg_border_dashed);
        uploadImageLayout.setGravity(Gravity.CENTER);

        ImageView uploadIcon = new ImageView(getApplicationContext());
        uploadIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LinearLayout.LayoutParams uploadIconLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        uploadIconLayout.setMargins(0, 40, 0, 20);
        // The icon gets no id and no tag, so the picker callback never removes it and
        // collectAnswers never sends it.
        uploadIcon.setImageResource(R.drawable.ic_upload);
        uploadIcon.setLayoutParams(uploadIconLayout);
        uploadImageLayout.addView(uploadIcon);

        TextView placeholder = new TextView(getApplicationContext());
        placeholder.setText("Upload your image here");
        placeholder.setTypeface(ResourcesCompat.getFont(this, R.font.roboto));
        placeholder.setTextColor(Color.parseColor("#9BA0A6"));
        placeholder.setTextSize(16f);

        LinearLayout.LayoutParams placeholderLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        placeholderLayout.setMargins(0, 20, 0, 40);
        placeholderLayout.gravity = Gravity.CENTER;

        placeholder.setLayoutParams(placeholderLayout);
        placeholder.setGravity(Gravity.CENTER);
        uploadImageLayout.addView(placeholder);
        contentLayout.addView(uploadImageLayout);

        uploadImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker(questionId);
            }
        });
    }

    /**
     * Loads the avatar as a full bitmap and adds it to the given bubble layout once ready. A
     * failed load adds nothing.
     */
    public void loadAvatar(String imagePath, BubbleLayout bubbleLayout) {
        Glide
                .with(getApplicationContext())
                .asBitmap()
                .load(imagePath)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        bubbleLayout.addBubble(resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * Shows the image in a dialog with a PhotoView and a download button. The loading dialog shown
     * first is hidden by the Glide listener whether the load succeeds or fails.
     */
    public void showImagePreview(String imagePath) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View imagePreviewView = inflater.inflate(R.layout.image_preview, null);
        dialogBuilder.setView(imagePreviewView);

        PhotoView imagePreview = (PhotoView) imagePreviewView.findViewById(R.id.iv_gallery_previewImage);
        ImageView downloadButton = (ImageView) imagePreviewView.findViewById(R.id.iv_previewChallenge_download);

        loadingDialog.toggleLoading("Loading image ...", true);
        AlertDialog alertDialog = dialogBuilder.create();
        Glide
                .with(getApplicationContext())
                .load(imagePath)
                .listener(new RequestListener<Drawable>() {
                    // Returning false in both callbacks lets Glide go on and set the image, or its
                    // error handling, on the PhotoView.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loadingDialog.toggleLoading(null, false);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loadingDialog.toggleLoading(null, false);
                        return false;
                    }
                })
                .into(imagePreview);

        alertDialog.show();
        // The dialog window only exists after show, so the transparent background is set after it.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // DownloadManager fetches the same URL into the public Downloads folder under the file
        // name "Challenge". The MIME type comes from the URL's extension.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadManager dm = (DownloadManager) QuizChallengeActivity.this.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request imageDownloadRequest = new DownloadManager.Request(Uri.parse(imagePath));

                imageDownloadRequest.setTitle("Image");
                imageDownloadRequest.setMimeType(QuizChallengeActivity.getMimeTypeFromUrl(imagePath));
                imageDownloadRequest.allowScanningByMediaScanner();
                imageDownloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                imageDownloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Challenge");

                dm.enqueue(imageDownloadRequest);
            }
        });

        // Tapping the image closes the dialog.
        imagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * registerForActivityResult has to run here, before the activity is started, which is why the
     * picker launcher is created in onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_challenge);
        launchIntent = getIntent();
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled or failed pick changes nothing in the upload area.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Uri imageUri = result.getData().getData();
                            String imagePath = FileUtils.getFilePath(getApplicationContext(), imageUri);
                            Uri imagePathUri = Uri.parse(imagePath);

                            // The upload area and the image picked for it share the question id.
                            // findViewById returns the first match in the view tree, which is the
                            // container itself, since the image sits inside it.
                            LinearLayout linearLayout = (LinearLayout) findViewById(pendingUploadId);

                            // Drop a previously picked image before adding the new one
                            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                                View innerView = linearLayout.getChildAt(i);

                                if (innerView instanceof ImageView) {
                                    // A picked image was given the question id, so this matches
                                    // only an earlier pick and leaves the icon and the placeholder
                                    // text alone.
                                    if (innerView.getId() == pendingUploadId) {
                                        linearLayout.removeView(innerView);
                                    }
                                }
                            }

                            ImageView imgView = new ImageView(getApplicationContext());
                            imgView.setId(pendingUploadId);
                            // The tag holds the file path, which collectAnswers sends as the image
                            // part.
                            imgView.setTag(imagePath);

                            imgView.setImageURI(imagePathUri);
                            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // The image is fixed at 700 by 700 pixels, cropped to fill.
                            LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(700, 700);
                            imgViewParams.setMargins(0, 40, 0, 20);

                            imgView.setLayoutParams(imgViewParams);
                            linearLayout.addView(imgView);
                        }
                    }
                });


        titleView = (TextView) findViewById(R.id.tv_quizActivity_challengeName);
        String challengeName = "Challenge";
        // Without a title extra, the toolbar shows "Challenge" and no countdown starts.
        if (launchIntent.hasExtra("challengeTitle")) {
            challengeTitle = launchIntent.getStringExtra("challengeTitle");
            challengeEnd = launchIntent.getStringExtra("challengeEnd");
            challengeName = challengeTitle;

            titleView.setText(challengeTitle);
            timerView = (TextView) findViewById(R.id.tv_quizActivity_timer);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // The end time is expected as "yyyy-MM-dd HH:mm:ss" and is read in the device's
            // default time zone. A parse failure skips the countdown.
            DateFormat timerFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            try {
                Date eventFinishDate = timerFormat.parse(challengeEnd);
                // The delay runs from now until the end time. An end time already past gives a
                // negative delay, and CountDownTimer then calls onFinish straight away, which
                // closes the screen.
                long timerDelay = eventFinishDate.getTime() - new Date().getTime();
                startCountdown(timerDelay);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Runs before init, so the toolbar title is set whether or not the question load starts.
        setupToolbar(challengeName);
        init();
    }


    void startCountdown(long timerDelay) {
        // Ticks once a second and shows the remaining time as hours, minutes and seconds.
        countDownTimer = new CountDownTimer(timerDelay, 1000) {
            String counterText;

            @Override
            public void onTick(long millisUntilFinished) {
                // Minutes and seconds are taken as remainders. For 3,725,000 ms: hours 1, minutes
                // 62 - 60 = 2, seconds 3725 - 3720 = 5, shown as "01:02:05". Hours are not wrapped
                // at 24, so 30 hours shows as "30:…".
                counterText = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                timerView.setText(counterText);
            }

            @Override
            public void onFinish() {
                // When time runs out, the screen closes whether or not answers were sent.
                timerView.setText("Done!");
                Toast.makeText(getApplicationContext(), "Challenge finished!", Toast.LENGTH_LONG).show();
                finish();
            }
        }.start();
    }

    public void init() {
        // The service must exist before loadQuestions is called below.
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        contentLayout = (LinearLayout) findViewById(R.id.ll_quizActivity_content);
        sendButton = (Button) findViewById(R.id.btn_quizActivity_sendQuiz);
        teamLayout = (LinearLayout) findViewById(R.id.ll_quizActivity_team);
        participantsBubbles = (BubbleLayout) findViewById(R.id.bubbles_team_participants);
        leaderBubble = (BubbleLayout) findViewById(R.id.bubbles_team_leader);
        loadingDialog = new LoadingDialog(QuizChallengeActivity.this);
        // Created once here. collectAnswers clears it and refills it on every send.
        answerParts = new ArrayList<>();

        dbHelper = new UserDao(QuizChallengeActivity.this);

        try {
            dbHelper.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        launchIntent = getIntent();
        if (
                launchIntent.hasExtra("eventId") &&
                        launchIntent.hasExtra("challengeId")
        ) {
            // Questions load only when both ids are present. The extras are cast to String, so
            // they must have been put as strings.
            eventId = (String) launchIntent.getSerializableExtra("eventId");
            challengeId = (String) launchIntent.getSerializableExtra("challengeId");
            challengeType = launchIntent.getStringExtra("challengeType");


            // Type "1" hides the team section and any other type shows it. Only type "2" makes
            // loadQuestions fill the bubbles.
            int viewVisibility = challengeType.equals("1") ? View.GONE : View.VISIBLE;
            teamLayout.setVisibility(viewVisibility);
            loadQuestions(eventId, challengeId);
        }

        // The loadQuestions callback adds to this list. The response is delivered after init
        // returns, so assigning it here is still in time.
        questions = new ArrayList<>();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // collectAnswers clears answerParts first, so a second send holds each answer once.
                collectAnswers(contentLayout);
            }
        });

        // Opens the full member list for the same event and challenge.
        participantsBubbles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(
                        getApplicationContext(),
                        TeamMembersActivity.class
                );

                intent.putExtra("eventId", eventId);
                intent.putExtra("challengeId", challengeId);
                startActivity(intent);
            }
        });
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Cancelling first stops a running timer from firing its toast and finish after the screen
        // is gone.
        cancelCountdown();
        finish();
        return true;
    }

    void cancelCountdown() {
        // The timer exists only when a valid end date was read in onCreate.
        if (this.countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
