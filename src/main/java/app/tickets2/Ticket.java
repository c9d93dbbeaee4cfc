package app.tickets2;

import com.google.gson.annotations.SerializedName;

/**
 * A ticket resolved today, as the daily report lists and sends it; its JSON keys are those of the
 * server's list.
 */
public class Ticket {
    @SerializedName("ID")
    String id;
    String subject;
    String description;
    @SerializedName("status_name")
    String statusName;
    String resolved;

    public Ticket(String id, String subject, String description, String statusName, String resolved) {
        this.id = id;
        this.subject = subject;
        this.description = description;
        this.statusName = statusName;
        this.resolved = resolved;
    }
}
