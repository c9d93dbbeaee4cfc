package app.ranking;

/** One row of a challenge's ranking: the server user id, the name, the rank and the time taken. */
public class RankingEntry {
    private final String userId, name, rank, time;

    public RankingEntry(String userId, String name, String rank, String time) {
        this.userId = userId;
        this.name = name;
        this.rank = rank;
        this.time = time;
    }

    public String getUserId() { return userId; }
    public String getName() { return name; }
    public String getRank() { return rank; }
    public String getTime() { return time; }
}
