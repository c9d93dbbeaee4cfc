/*
 * Renders each poll as a card whose question views are built at bind time: an open-ended question
 * gets a single-line EditText and any other question gets a RadioGroup of options, with an
 * optional Other entry and text box. Answers are written straight into each PollQuestion's
 * userAnswer, which the fragment reads when sending. A tap on a card toggles Poll.visible and
 * rebinds that row, so all dynamic views are rebuilt on every bind. A tap on the send button first
 * checks that the open-ended answers are filled. Completed polls are shown dimmed, disabled and
 * without questions.
 */
package app.jalvedor.polls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellazo.starteam.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * Holds the fragment's polls list by reference, so a row position here is the same index the
 * fragment uses.
 */
public class PollsAdapter extends RecyclerView.Adapter<PollsAdapter.PollViewHolder> {

    Context context;
    private OnPollClickListener pollClickListener;
    private OnSendListener sendListener;
    private PollAdapterListener adapterListener;
    private ArrayList<Poll> polls;
    ArrayList<PollOption> pendingOptions = new ArrayList<>();

    public PollsAdapter(ArrayList<Poll> polls, PollsAdapter.OnPollClickListener pollClickListener, PollsAdapter.OnSendListener sendListener, PollsAdapter.PollAdapterListener adapterListener, Context context) {
        this.polls = polls;
        this.pollClickListener = pollClickListener;
        this.sendListener = sendListener;
        this.adapterListener = adapterListener;
        this.context = context;
    }

    @Override
    public PollViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_poll, viewGroup, false);
        return new PollViewHolder(view);
    }

    /**
     * Rebuilds the row from the poll's current state: a completed poll gets a check icon and no
     * questions, and an open poll gets the arrow matching visible plus one label and answer view
     * per question.
     */
    @Override
    public void onBindViewHolder(PollViewHolder pollViewHolder, int listPosition) {

        // Labels, text boxes and radio groups are added anew on every bind; without this removal,
        // rebinding a recycled or toggled row would append duplicates.
        pollViewHolder.optionsLayout.removeAllViews();

        Poll p = polls.get(listPosition);

        String id = p.getId();
        String poll_name = p.getPollName();
        boolean isVisible = p.isVisible();
        boolean isCompleted = p.isCompleted();

        pollViewHolder.name.setText(poll_name);
        pollViewHolder.typeIcon.setImageResource(R.drawable.ic_polltypetext);

        // Completed polls are disabled and half transparent, and their questions are never built.
        if (isCompleted) {
            pollViewHolder.viewIcon.setImageResource(R.drawable.ic_checked_green);
            pollViewHolder.card.setClickable(false);
            pollViewHolder.card.setEnabled(false);
            pollViewHolder.card.setAlpha(.5f);
            pollViewHolder.optionsLayout.setVisibility(View.GONE);
            pollViewHolder.sendLayout.setVisibility(View.GONE);
            pollViewHolder.resultsIcon.setVisibility(View.VISIBLE);
            pollViewHolder.resultsIcon.setOnClickListener(v -> adapterListener.onResultsClicked(id));
        } else {
            pollViewHolder.resultsIcon.setVisibility(View.GONE);
            pollViewHolder.card.setClickable(true);
            pollViewHolder.card.setEnabled(true);
            pollViewHolder.card.setAlpha(1.0f);
            pollViewHolder.optionsLayout.setVisibility(View.VISIBLE);

            ArrayList<PollQuestion> questions = p.getQuestions();

            /*      Set the icon of the View indicator    */
            pollViewHolder.viewIcon.setImageResource(R.drawable.ic_arrowdown);

            /*      Compare the visibility and set the icon for view poll.
             *      If visibility is false, set poll icon view = arrow down
             *      If visibility is true, set poll icon view = arrow up
             *      Also set View for options and Send buttons*/
            pollViewHolder.optionsLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            pollViewHolder.viewIcon.setImageResource(isVisible ? R.drawable.ic_arrowup : R.drawable.ic_arrowdown);
            pollViewHolder.sendLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            int count = 0;

            // A collapsed card discards any answers, so reopening it starts from empty text boxes;
            // addOptionGroup sets multiple-choice answers back to the first option in either case.
            if(!isVisible){
                for(PollQuestion q : questions){
                    q.setUserAnswer("");
                }
            }


            // count numbers the questions from 1, so the labels read "1. ...", "2. ..." and so on.
            for (PollQuestion question : questions) {
                String questionMsg = question.getQuestion();
                String questionType = question.getType(); // "1" for "Open Ended", anything else is "Multiple Choice"
                count += 1;

                addQuestionLabel(count, questionMsg, pollViewHolder);

                if (questionType.equals("1")) { //Open Ended
                    addTextAnswer(pollViewHolder, question);
                } else { // Multiple Choice

                    // Radio buttons are tinted grey when disabled and blue when enabled.
                    ColorStateList csl = new ColorStateList(
                            new int[][]{
                                    new int[]{-android.R.attr.state_enabled}, //disabled
                                    new int[]{android.R.attr.state_enabled} //enabled
                            },
                            new int[]{
                                    Color.parseColor("#6B6B6B") //disabled
                                    , Color.parseColor("#125a7d") //enabled
                            }
                    );
                    addOptionGroup(question.getOptions(), pollViewHolder, csl, question, p);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    public interface OnPollClickListener {
        void onPollClicked(View v, int position);
    }

    public interface OnSendListener {
        void onSendClicked(View v, int position);
    }

    public interface PollAdapterListener {
        void onResultsClicked(String pollId);
    }

    public class PollViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        ImageView typeIcon,viewIcon, resultsIcon;
        CardView card;
        Button sendButton;
        LinearLayout sendLayout, optionsLayout;

        public PollViewHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.cv_adapterPoll_poll);
            name = (TextView) itemView.findViewById(R.id.tv_adapterPoll_name);
            viewIcon = (ImageView) itemView.findViewById(R.id.iv_adapterPoll_view);
            typeIcon = (ImageView) itemView.findViewById(R.id.iv_adapterPoll_iconType);
            resultsIcon = (ImageView) itemView.findViewById(R.id.iv_adapterPoll_results);
            sendLayout = (LinearLayout) itemView.findViewById(R.id.ll_adapterPoll_send);
            optionsLayout = (LinearLayout) itemView.findViewById(R.id.ll_adapterPoll_options);
            sendButton = itemView.findViewById(R.id.btn_adapterPoll_sendPollOptionAnswer);

            itemView.setOnClickListener(this);
            sendButton.setOnClickListener(this);
        }

        /**
         * The same handler serves both the whole row and the send button, and tells them apart by
         * whether v is a Button.
         */
        @Override
        public void onClick(View v) {
            if (v instanceof Button) {

                int count = 0;

                // Only open-ended questions (type "1") are checked, and each one with an empty
                // answer counts as missing. Multiple-choice questions always hold an answer
                // because addOptionGroup presets the first option.
                for(PollQuestion pollQuestion :  polls.get(getAbsoluteAdapterPosition()).getQuestions()){
                    if(pollQuestion.getType().equals("1")){
                        if(pollQuestion.getUserAnswer().length() <= 0){
                            count +=1;
                            pollQuestion.setUserAnswer("");
                        }
                    }
                }

                // With two open-ended questions and one left blank, count is 1 and only the toast
                // appears; the send listener runs only when count is 0.
                if(count == 0) {
                    sendListener.onSendClicked(v, getAbsoluteAdapterPosition());
                } else {
                        Toast.makeText(context, "Please complete all fields.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Toggles visible and rebinds only this row, which shows or hides its questions
                // and send button; collapsing also clears the typed answers in onBindViewHolder.
                Poll p = polls.get(getAbsoluteAdapterPosition());
                pollClickListener.onPollClicked(v, getAbsoluteAdapterPosition());
                p.setVisible(!p.isVisible());
                notifyItemChanged(getAbsoluteAdapterPosition());
            }
        }
    }

    /**
     * Adds a single-line text box and copies every edit into userAnswer, so the stored answer
     * follows the current text. The box starts empty on every bind, even if userAnswer already
     * holds text.
     */
    public void addTextAnswer(PollViewHolder pollViewHolder, PollQuestion pollQuestion){

        EditText editText = new EditText(context);
        editText.setBackgroundResource(R.drawable.bkg_gray_border_rounded);
        editText.setHint("Type your answer. . .");
        editText.setHintTextColor(Color.parseColor("#9BA0A6"));
        editText.setTextColor(Color.parseColor("#000000"));
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setPadding(40, 40, 40, 40);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparam.setMargins(0,10,0,0);
        editText.setLayoutParams(lparam);
        pollViewHolder.optionsLayout.addView(editText);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                pollQuestion.setUserAnswer(editable.toString());
            }
        });
    }

    /**
     * Adds a numbered label such as "2. <question>" above the question's answer view, with a top
     * margin that separates the questions.
     */
    public void addQuestionLabel(int count, String questionMsg, PollViewHolder pollViewHolder){

        TextView questionLabel = new TextView(context);
        questionLabel.setText(String.valueOf(count)+". "+questionMsg);
        questionLabel.setTypeface(ResourcesCompat.getFont(context, R.font.roboto_medium));
        questionLabel.setTextColor(Color.BLACK);
        questionLabel.setTextSize(19);
        LinearLayout.LayoutParams lpar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpar.setMargins(0,50,0,0);
        questionLabel.setLayoutParams(lpar);
        pollViewHolder.optionsLayout.addView(questionLabel);
    }

    /**
     * Builds one RadioGroup for a multiple-choice question and presets the stored answer to the
     * first option's text. The options list must not be empty, since get(0) throws otherwise, and
     * option ids must be numeric, since each one is parsed with Integer.parseInt.
     */
    public void addOptionGroup(ArrayList<PollOption> options, PollViewHolder pollViewHolder, ColorStateList csl, PollQuestion pollQuestion, Poll p){
        final RadioGroup radioGroup = new RadioGroup(context);

        LinearLayout.LayoutParams lpar2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpar2.setMargins(0,10,0,0);
        radioGroup.setLayoutParams(lpar2);
        radioGroup.setOrientation(LinearLayout.VERTICAL);

        pollQuestion.setUserAnswer(options.get(0).getValue().toString());

        // Only the first option starts checked; after the loop checked is false, so an Other
        // button added below starts unchecked.
        boolean checked = true; // to  check only first one
        for(PollOption pollOptions: options){
            RadioButton optionBtn = new RadioButton(context);
            optionBtn.setId(Integer.parseInt(pollOptions.getId()));
            optionBtn.setText(pollOptions.getValue());
            optionBtn.setTextColor(Color.BLACK);
            optionBtn.setChecked(checked);
            optionBtn.setButtonTintList(csl);
            radioGroup.addView(optionBtn);
            checked = false;
        }

        RadioButton radioButton = new RadioButton(context);
        // myId marks the Other button and myId + 1 its text box. The text box is created even
        // without an Other field, so the listener below always has a box to hide.
        final int myId = generateId(p.getId());

        EditText editText = new EditText(context);

        if(pollQuestion.hasOthersField()) {


            radioButton.setId(myId);
            radioButton.setText("Other");
            radioButton.setTextColor(Color.BLACK);
            radioButton.setChecked(checked);
            radioButton.setButtonTintList(csl);
            radioGroup.addView(radioButton);

            editText.setId(myId+1);
            editText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#000000")));
            editText.setTextColor(Color.parseColor("#000000"));
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The Other text box stays hidden until Other is checked.
            editText.setVisibility(View.GONE);
            radioGroup.addView(editText);
        }

        // The listener is attached only after the buttons are checked and added, so the initial
        // check of the first option does not call onOptionChecked.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onOptionChecked(p, myId, editText, pollQuestion, radioGroup, group, checkedId));

        pollViewHolder.optionsLayout.addView(radioGroup);
    }

    /**
     * Acts only while the card is expanded. Choosing Other shows its text box, stores its current
     * text and copies later edits into userAnswer; choosing a listed option hides the box and
     * stores the checked button's text.
     */
    private void onOptionChecked(Poll p, int myId, EditText editText, PollQuestion pollQuestion, RadioGroup radioGroup, RadioGroup group, int checkedId) {

        if(p.isVisible()){
            if (checkedId == myId) {  // The flow will come here if
                // the Button id will equal to
                // the id of the RadioButton
                // which will be selected

                editText.setVisibility(View.VISIBLE);
                pollQuestion.setUserAnswer(editText.getText().toString());

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        pollQuestion.setUserAnswer(editable.toString());
                    }
                });


            } else {
                editText.setVisibility(View.GONE);
                // The checked button is looked up by id within the group; a null result leaves
                // userAnswer unchanged.
                RadioButton selectedOption = group.findViewById(radioGroup.getCheckedRadioButtonId());
                if(selectedOption != null){
                    pollQuestion.setUserAnswer(selectedOption.getText().toString());
                }
            }
        }

    }

    /**
     * Builds an int id by joining a random number from 0 to 999, the text "00" and the poll id,
     * then parsing the result and keeping it within the int range: random 42 with poll id "7"
     * gives "42007", that is 42007. A non-numeric poll id makes parseLong throw
     * NumberFormatException.
     */
    public int generateId(String pollId){
        Random rnd = new Random();
        int random = rnd.nextInt(1000);
        String id = String.valueOf(random)+"00"+pollId;
        return (int) (Long.parseLong(id) % Integer.MAX_VALUE);
    }
}
