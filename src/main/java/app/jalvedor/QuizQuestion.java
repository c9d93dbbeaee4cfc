/*
 * Holds one quiz question as plain data: its numeric id, text, answer type, answer options, the
 * user's answer, an image filename and an other-answer text. All are set in the constructor and
 * read back through getters.
 */
package app.jalvedor;

import java.util.ArrayList;

public class QuizQuestion {

    private int id;
    private String question;
    private String answerType;
    /**
     * Package-visible and stored as the caller's list object, so changes made through the caller
     * or through getAnswerOptions affect this question.
     */
    ArrayList<String> answerOptions;
    /**
     * Has no getter; only toString reads it.
     */
    private String userAnswer;
    private String imageFilename;
    private String otherAnswer;

    public QuizQuestion(int id, String question, String answerType, ArrayList<String> answerOptions, String userAnswer, String imageFilename, String otherAnswer) {
        this.id = id;
        this.question = question;
        this.answerType = answerType;
        this.answerOptions = answerOptions;
        this.userAnswer = userAnswer;
        this.imageFilename = imageFilename;
        this.otherAnswer = otherAnswer;
    }

    public ArrayList<String> getAnswerOptions() {
        return answerOptions;
    }

    public String getAnswerType() {
        return answerType;
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public int getId() {
        return id;
    }

    public String getOtherAnswer() {
        return otherAnswer;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * Leaves out imageFilename and otherAnswer.
     */
    @Override
    public String toString() {
        return "QuizQuestion{" +
                "id=" + id +
                ", question='" + question + '\'' +
                ", answer_type='" + answerType + '\'' +
                ", answer_options=" + answerOptions +
                ", user_answer='" + userAnswer + '\'' +
                '}';
    }
}
