/*
 * Holds one poll as parsed from the server, with its questions and a visible flag that only the
 * list uses to show a card expanded; the static comparator orders polls by completion.
 */
package app.jalvedor.polls;

import java.util.ArrayList;
import java.util.Comparator;

// Poll class holds the details of a poll and its questions
public class Poll {
    private String id;
    private String pollName;
    private String startedAt;
    private String endedAt;
    /**
     * Always false after construction; the adapter flips it on each row click, and while it is
     * false the card's questions are collapsed and their answers cleared.
     */
    private boolean visible;
    private ArrayList<PollQuestion> questions;
    private boolean completed;

    public Poll(String id, String pollName, String startedAt, String endedAt, ArrayList<PollQuestion> questions, boolean completed) {
        this.id = id;
        this.pollName = pollName;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.visible = false;
        this.questions = questions;
        this.completed = completed;
    }

    public String getId() {
        return id;
    }

    public ArrayList<PollQuestion> getQuestions() {
        return questions;
    }

    public String getPollName() {
        return pollName;
    }

    public boolean isCompleted(){
        return completed;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return "Poll{" +
                "id='" + id + '\'' +
                ", poll_name='" + pollName + '\'' +
                ", started_at='" + startedAt + '\'' +
                ", ended_at='" + endedAt + '\'' +
                ", isVisible=" + visible +
                ", pollQuestionArrayList=" + questions +
                '}';
    }

    /**
     * Maps completed to 1 and not completed to 0 and subtracts them: an open poll against a
     * completed one gives 0 - 1 = -1, so open polls sort first.
     */
    public static Comparator<Poll> completionComparator = new Comparator<Poll>() {
        @Override
        public int compare(Poll poll1, Poll poll2) {
            return (poll1.isCompleted()?1:0) - (poll2.isCompleted()?1:0);
        }
    };
}
