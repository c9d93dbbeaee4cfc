/*
 * Holds one e-mail of a ticket conversation as plain values. They are set once in the constructor
 * and read through the public fields or the three getters.
 */
package adapter;

import org.json.JSONArray;

/**
 * One e-mail of a ticket's conversation, as the list shows it.
 */
public class ConversationItem {
    /**
     * Flags such as unread and trash are kept as the server's text, not parsed into booleans.
     */
    public final String id, senderAddress, subject, message, inbox, date, unread, trash, senderName;
    /**
     * Both arrays keep the exact JSONArray objects passed in, not copies, so later changes to
     * those arrays show here too.
     */
    public final JSONArray receivers, attachments;

    public ConversationItem(String id, String senderAddress, String subject, String message, String inbox,
                            String date, String unread, String trash, String senderName,
                            JSONArray receivers, JSONArray attachments) {
        this.id = id;
        this.senderAddress = senderAddress;
        this.subject = subject;
        this.message = message;
        this.inbox = inbox;
        this.date = date;
        this.unread = unread;
        this.trash = trash;
        this.senderName = senderName;
        this.receivers = receivers;
        this.attachments = attachments;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getTrash() {
        return trash;
    }
}
