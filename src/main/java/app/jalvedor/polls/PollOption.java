/*
 * Stores one option of a multiple-choice question as strings: its id, the id of the question it
 * belongs to, its display text and its deleted_at value.
 */
package app.jalvedor.polls;

// PollOption class holds the details of a poll question option
public class PollOption {
    private String id, questionId, value, deletedAt;


    public PollOption(String id, String questionId, String value, String deletedAt) {
        this.id = id;
        this.questionId = questionId;
        this.value = value;
        this.deletedAt = deletedAt;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "PollOptions{" +
                "id='" + id + '\'' +
                ", poll_id='" + questionId + '\'' +
                ", option_value='" + value + '\'' +
                ", deleted_at='" + deletedAt + '\'' +
                '}';
    }
}
