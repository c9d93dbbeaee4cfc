/*
 * Holds one participant as immutable strings set once in the constructor; getters exist only for
 * name, e-mail and the two flags.
 */
package participants;

/** One participant of an event, with the "0"/"1" flags checkedIn and confirmed. */
public class Attendee {
    /**
     * id, username and avatarUrl are stored but have no getter.
     */
    private final String id, name, username, avatarUrl, email, checkedIn, confirmed;

    public Attendee(String id, String name, String username, String avatarUrl, String email, String checkedIn, String confirmed) {
        this.id = id;
        this.name = name;
        this.username = username;
        this.avatarUrl = avatarUrl;
        this.email = email;
        this.checkedIn = checkedIn;
        this.confirmed = confirmed;
    }

    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getCheckedIn() { return checkedIn; }
    public String getConfirmed() { return confirmed; }
}
