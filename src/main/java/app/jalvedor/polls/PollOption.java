/*
 * Stores one option of a multiple-choice question as strings: its id, the id of the question it
 * belongs to, its display text and its deleted_at value.
 */
package app.jalvedor.polls;

// PollOption class holds the details of a poll question option
public class PollOption {
    /**
     * pollId holds the option's poll_question_id, as the fragment passes it.
     */
    private String id, pollId, value, deletedAt;


    public PollOption(String id, String pollId, String value, String deletedAt) {
        this.id = id;
        this.pollId = pollId;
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
                ", poll_id='" + pollId + '\'' +
                ", option_value='" + value + '\'' +
                ", deleted_at='" + deletedAt + '\'' +
                '}';
    }
}
