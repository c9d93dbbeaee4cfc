/*
 * Holds one event's details as plain strings, set once through a constructor and read back through
 * getters; there are no setters, so values stay fixed after construction. The full constructor
 * fills every field, while the shorter one fills eight and leaves the rest null. A static
 * comparator orders events by their status string, and toString prints every field.
 */
package app.galdeno;

import java.io.Serializable;
import java.util.Comparator;

public class Jalvedor implements Serializable {
    private String id;
    private String title;
    private String description;
    private String eventStart;
    private String eventEnd;
    private String location;
    private String type;
    private String photo;
    private String active;
    private String confirmed;
    private String checkedIn;
    private String map;
    /**
     * The fragment stores either "active" or "past" here; the adapter fades cards whose value is
     * "past", and statusComparator sorts on it.
     */
    private String status;
    private String userUploads;

    public Jalvedor(String id, String title, String description, String eventStart, String eventEnd,
                   String location, String type, String photo, String active, String confirmed,
                   String checkedIn, String map, String status, String userUploads) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.eventStart = eventStart;
        this.eventEnd = eventEnd;
        this.location = location;
        this.type = type;
        this.photo = photo;
        this.active = active;
        this.confirmed = confirmed;
        this.checkedIn = checkedIn;
        this.map = map;
        this.status = status;
        this.userUploads = userUploads;
    }

    /**
     * Leaves description, eventEnd, location, type, active and map null, so their getters return
     * null for objects built this way.
     */
    public Jalvedor(String id, String title, String photo, String status, String confirmed, String checkedIn, String eventStart, String userUploads) {
        this.id = id;
        this.title = title;
        this.photo = photo;
        this.status = status;
        this.confirmed = confirmed;
        this.checkedIn = checkedIn;
        this.eventStart = eventStart;
        this.userUploads = userUploads;
    }

    public String getActive() {
        return active;
    }

    public String getCheckedIn() {
        return checkedIn;
    }

    public String getConfirmed() {
        return confirmed;
    }

    public String getEventEnd() {
        return eventEnd;
    }

    public String getEventStart() {
        return eventStart;
    }

    public String getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getPhoto() {
        return photo;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUserUploads() {
        return userUploads;
    }

    @Override
    public String toString() {
        // Labels checked_in and user_uploads use the JSON key spelling rather than the field
        // names.
        return "Jalvedor{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", eventStart='" + eventStart + '\'' +
                ", eventEnd='" + eventEnd + '\'' +
                ", location='" + location + '\'' +
                ", type='" + type + '\'' +
                ", photo='" + photo + '\'' +
                ", active='" + active + '\'' +
                ", confirmed='" + confirmed + '\'' +
                ", checked_in='" + checkedIn + '\'' +
                ", map='" + map + '\'' +
                ", status='" + status + '\'' +
                ", user_uploads='" + userUploads + '\'' +
                '}';
    }

    /**
     * Uses natural String order, so "active" sorts before "past" because 'a' precedes 'p'; a null
     * status in either event throws NullPointerException.
     */
    public static Comparator<Jalvedor> statusComparator = new Comparator<Jalvedor>() {

        public int compare(Jalvedor e1, Jalvedor e2) {
            String in1 = e1.status;
            String in2 = e2.status;
            return in1.compareTo(in2);
        }
    };
}
