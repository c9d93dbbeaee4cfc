/*
 * Holds one agenda item as immutable strings, with the flags kept as the server's "0"/"1" text, so
 * callers compare them as strings.
 */
package model;

/**
 * One item of an event day's agenda. The flags are "0"/"1" strings: active (in progress), past,
 * checkInType ("0" none, "1" manual, "2" QR code), userCheckedIn and hasFeedback.
 */
public class AgendaItem {
    /**
     * Every value is set once in the constructor; there are no setters.
     */
    private final String id, eventDayId, name, description, color, hours, active, past, checkInType, userCheckedIn, hasFeedback;

    public AgendaItem(String id, String eventDayId, String name, String description, String color, String hours,
                      String active, String past, String checkInType, String userCheckedIn, String hasFeedback) {
        this.id = id;
        this.eventDayId = eventDayId;
        this.name = name;
        this.description = description;
        this.color = color;
        this.hours = hours;
        this.active = active;
        this.past = past;
        this.checkInType = checkInType;
        this.userCheckedIn = userCheckedIn;
        this.hasFeedback = hasFeedback;
    }

    public String getId() { return id; }
    public String getEventDayId() { return eventDayId; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getColor() { return color; }
    public String getHours() { return hours; }
    public String getActive() { return active; }
    public String getPast() { return past; }
    public String getCheckInType() { return checkInType; }
    public String getUserCheckedIn() { return userCheckedIn; }
    /**
     * Returns the same field as getUserCheckedIn.
     */
    public String getCheckedIn() { return userCheckedIn; }
    /**
     * Returns the hasFeedback flag as its "0"/"1" string.
     */
    public String getFeedback() { return hasFeedback; }
}
