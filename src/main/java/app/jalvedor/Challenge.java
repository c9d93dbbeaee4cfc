/*
 * Holds one challenge row as seven strings that are set in the constructor and read through
 * getters, with no setters. Two static comparators, applied one after the other by
 * ChallengesFragment and ChallengeAdapter, order lists of these rows.
 */
package app.jalvedor;

import java.util.Comparator;

public class Challenge {

    private String id;
    private String title;
    private String start;
    private String end;
    private String type;
    private String status;
    /**
     * Holds "1" while the challenge is still running and "0" once its end time has passed, as
     * ChallengesFragment sets it. It is compared as text.
     */
    private String active;

    public Challenge(String id, String title, String start, String end, String type, String status, String active) {
        this.id = id;
        this.title = title;
        this.start = start;
        this.end = end;
        this.type = type;
        this.status = status;
        this.active = active;
    }

    public String getActive() {
        return active;
    }

    public String getEnd() {
        return end;
    }

    public String getStart() {
        return start;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getStatus() { return status; }

    @Override
    public String toString() {
        return "Challenge{" +
                "id='" + id + '\'' +
                ", challenge_title='" + title + '\'' +
                ", challenge_start='" + start + '\'' +
                ", challenge_end='" + end + '\'' +
                ", challenge_type='" + type + '\'' +
                ", status='" + status + '\'' +
                ", active='" + active + '\'' +
                '}';
    }

    /**
     * Compares in reversed string order, so "1" (running) sorts before "0" (ended).
     */
    public static Comparator<Challenge> byActiveDesc = new Comparator<Challenge>() {
        @Override
        public int compare(Challenge c1, Challenge c2) {
            // desc
            return c2.getActive().compareTo(c1.getActive());
        }
    };

    /**
     * Uses plain lexicographic order, which puts "Active" before "Completed" before "Missed".
     * Because it is applied after byActiveDesc in a stable sort, it becomes the primary key.
     */
    public static Comparator<Challenge> byStatus = new Comparator<Challenge>() {
        @Override
        public int compare(Challenge c1, Challenge c2) {
            // asc
            return c1.getStatus().compareTo(c2.getStatus());
        }
    };

}
