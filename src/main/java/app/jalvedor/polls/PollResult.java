package app.jalvedor.polls;

/** One answer of a poll question and how many gave it. */
public class PollResult {
    private final String answer;
    private final int total;

    public PollResult(String answer, int total) {
        this.answer = answer;
        this.total = total;
    }

    public String getAnswer() { return answer; }
    public int getTotal() { return total; }
}
