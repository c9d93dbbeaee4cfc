/*
 * Plain holder for one notifications row, filled by NotificationDao.fromCursor and read back by
 * NotificationDao.toJson.
 */
package app.db;

public class NotificationItem {
	private int id;
	/**
	 * Holds the raw int from is_read; NotificationDao.countUnread counts rows where it is 0.
	 */
	private int isRead;
	private String title;
	private String text;
	private String ticketId;
	private String type;

	public int getId() {
		return id;
	}
	
	public int getIsRead() {
		return isRead;
	}
	
	public String getText() {
		return text;
	}
	
	public String getTicketId() {
		return ticketId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getType() {
		return type;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setType(String type) {
		this.type = type;
	}
}
