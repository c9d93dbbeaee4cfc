package model;

import java.util.Comparator;

/** One notification of an event, with its read state (0 unread, 1 read). */
public class NotificationItem {
    /** Newest first ("yyyy-MM-dd HH:mm:ss" sorts as text). */
    public static final Comparator<NotificationItem> SENT_AT_COMPARATOR = (a, b) -> b.sentAt.compareTo(a.sentAt);
    /** Unread first; a stable sort keeps the earlier order within each group. */
    public static final Comparator<NotificationItem> READ_COMPARATOR = (a, b) -> Integer.compare(a.read, b.read);

    private final int id, eventId, relationId, read;
    private final String title, body, image, relationKey, sentAt;

    public NotificationItem(int id, int eventId, String title, String body, String image, String relationKey, int relationId, int read, String sentAt) {
        this.id = id;
        this.eventId = eventId;
        this.title = title;
        this.body = body;
        this.image = image;
        this.relationKey = relationKey;
        this.relationId = relationId;
        this.read = read;
        this.sentAt = sentAt;
    }

    public int getId() { return id; }
    public int getEventId() { return eventId; }
    public String getTitle() { return title; }
    public String getBody() { return body; }
    public int getRead() { return read; }
    public String getSentAt() { return sentAt; }
}
