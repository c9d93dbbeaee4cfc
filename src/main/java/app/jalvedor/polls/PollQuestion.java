/*
 * Holds one poll question, its options and the answer currently chosen or typed for it; the
 * adapter writes userAnswer as the user interacts, and the fragment reads it when sending.
 */
package app.jalvedor.polls;

import java.util.ArrayList;

// PollQuestion class holds the details of a poll question and the user's answer
public class PollQuestion {
    /**
     * A type of "1" marks an open-ended question and any other value a multiple-choice one;
     * totalAnswers is used only in toString.
     */
    private String id, question, type, totalAnswers;
    private ArrayList<PollOption> options;
    /**
     * The fragment sets this to "" when the JSON value is null, and the adapter's send check calls
     * length() on it.
     */
    private String userAnswer;
    private boolean othersField;

    public PollQuestion(String id, String question, String type, String totalAnswers, ArrayList<PollOption> options, String userAnswer, boolean othersField) {
        this.id = id;
        this.question = question;
        this.type = type;
        this.totalAnswers = totalAnswers;
        this.options = options;
        this.userAnswer = userAnswer;
        this.othersField = othersField;
    }

    public ArrayList<PollOption> getOptions() {
        return options;
    }

    public String getQuestion() {
        return question;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getUserAnswer() {
        return userAnswer;
    }

    public boolean hasOthersField() {
        return othersField;
    }

    public void setUserAnswer(String userAnswer) {
        this.userAnswer = userAnswer;
    }

    @Override
    public String toString() {
        return "PollQuestion{" +
                "poll_question='" + question + '\'' +
                ", poll_question_type='" + type + '\'' +
                ", total_answers='" + totalAnswers + '\'' +
                ", options=" + options +
                ", userAnswer='" + userAnswer + '\'' +
                '}';
    }
}
