/*
 * Holds one agenda day as the server's string values, with a toString that serves as its label.
 */
package model;

/** One day of an event's agenda: its number in the event and its date. */
public class AgendaDay {
    private final String id, eventId, dayNumber, eventDay, color;

    public AgendaDay(String id, String eventId, String dayNumber, String eventDay, String color) {
        this.id = id;
        this.eventId = eventId;
        this.dayNumber = dayNumber;
        this.eventDay = eventDay;
        this.color = color;
    }

    public String getId() { return id; }
    public String getEventId() { return eventId; }
    public String getDayNumber() { return dayNumber; }
    public String getEventDay() { return eventDay; }
    public String getColor() { return color; }

    @Override
    public String toString() {
        // For dayNumber "2" this gives "Day 2 " followed by eventDay unchanged; the id and color
        // are not part of the label.
        return "Day " + dayNumber + " " + eventDay;
    }
}
