/*
 * Reads and writes rows of the notifications table through the database set up by the inherited
 * open method, mapping each row to a NotificationItem. An insert re-reads the new row so the
 * caller gets its generated id. toJson turns every stored row into a JSON array of objects keyed
 * by the column names.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDao extends DatabaseAdapter {
	/**
	 * The order matters because fromCursor reads these columns by position, so id must stay at
	 * index 0 and is_read at index 5.
	 */
	private String[] columns = {
			"id",
			"title",
			"text",
			"ticketID",
			"type",
			"is_read"
	};
	
	public NotificationDao(Context context) {
		super(context);
	}
	
	private NotificationItem fromCursor(Cursor cursor) {
		NotificationItem item = new NotificationItem();
		item.setId(cursor.getInt(0));
		item.setTitle(cursor.getString(1));
		item.setText(cursor.getString(2));
		item.setTicketId(cursor.getString(3));
		item.setType(cursor.getString(4));
		item.setIsRead(cursor.getInt(5));
		return item;
	}
	
	public int countUnread() {
		// Loads every row whose is_read is 0 and returns the cursor's row count.
		Cursor cursor = database.query("notifications", null, "is_read= 0", null, null, null, null);
		return cursor.getCount();
	}
	
	public NotificationItem insert(String title, String text, String ticketId, String type, int isRead) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("text", text);
		cv.put("ticketID", ticketId);
		cv.put("type", type);
		cv.put("is_read", isRead);
		
		// insert returns the new row id, which the query below uses to fetch the stored row with
		// its generated id filled in.
		long id = database.insert("notifications", null, cv);
		NotificationItem item;
		
		Cursor cursor = database.query("notifications", columns, "id = " + id, null, null, null, null);
		cursor.moveToFirst();
		item = fromCursor(cursor);
		cursor.close();
		
		return item;
	}
	
	public JSONArray toJson() {
		JSONArray items = new JSONArray();
		
		Cursor cursor = database.query("notifications", columns, null, null, null, null, null);
		// An empty table leaves moveToFirst false, so an empty array is returned.
		if (cursor.moveToFirst()) {
			do {
				JSONObject item = new JSONObject();
				// A JSONException skips only the current row; the loop goes on with the next one.
				try {
					NotificationItem ni = fromCursor(cursor);
					item.put("id", ni.getId());
					item.put("title", ni.getTitle());
					item.put("text", ni.getText());
					item.put("ticketID", ni.getTicketId());
					item.put("type", ni.getType());
					item.put("is_read", ni.getIsRead());
					items.put(item);
				} catch (JSONException e) {}
			} while (cursor.moveToNext());
		}
		
		return items;
	}
	
	public void updateRead(int id, int isRead) {
		ContentValues cv = new ContentValues();
		cv.put("is_read", isRead);
		// id is the primary key, so at most one row changes; an id with no row leaves the table as
		// it was.
		database.update("notifications", cv, "id=" + id, null);
	}
}
