package app.jalvedor;

import java.util.ArrayList;

/**
 * One quiz question as the server gives it. The options list is stored as given and is not copied.
 */
public class QuizQuestion {

    private int id;
    private String question;
    private String answerType;
    /**
     * Package-private and returned directly by its getter, so callers can change the options this
     * question holds.
     */
    ArrayList<String> answerOptions;
    private String userAnswer;
    private String correctAnswer;
    private String explanation;

    public QuizQuestion(int id, String question, String answerType, ArrayList<String> answerOptions, String userAnswer, String correctAnswer, String explanation) {
        this.id = id;
        this.question = question;
        this.answerType = answerType;
        this.answerOptions = answerOptions;
        this.userAnswer = userAnswer;
        this.correctAnswer = correctAnswer;
        this.explanation = explanation;
    }

    public ArrayList<String> getAnswerOptions() {
        return answerOptions;
    }

    public String getAnswerType() {
        return answerType;
    }

    public String getCorrectAnswer() {
        return correctAnswer;
    }

    public int getId() {
        return id;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * Leaves out correctAnswer and explanation, so logging a question does not reveal the answer.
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
