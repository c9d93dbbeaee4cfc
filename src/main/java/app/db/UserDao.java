/*
 * Stores rows of the users table, mapped to UserRecord objects, and changes single columns of
 * them. insert writes every column and then re-reads the new row by its generated id. getFirst
 * returns the first row the query yields, or null. Each update method changes one column in every
 * row whose user_id equals the given value, while deleteAll and count act on the whole table. The
 * inherited open must run first so the database field is set.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class UserDao extends DatabaseAdapter {
	/**
	 * The order must match fromCursor, which reads by index: for example, index 9 is estimate_lat,
	 * read as a double, and index 18 is user_group_id.
	 */
	private String[] columns = {
			"id",
			"user_id",
			"gcm",
			"first_name",
			"last_name",
			"email",
			"activity_id",
			"action_id",
			"estimate_time",
			"estimate_lat",
			"estimate_long",
			"is_pause",
			"estimate_comany_id",
			"estimate_office_id",
			"is_cancelled",
			"sp_id",
			"sp_name",
			"behave_as_sp",
			"user_group_id"
	};
	
	public UserDao(Context context) {
		super(context);
	}
	
	/**
	 * Each getter uses a fixed index and a fixed type, so it only fits cursors built with the
	 * columns projection above.
	 */
	private UserRecord fromCursor(Cursor cursor) {
		UserRecord ur = new UserRecord();
		ur.setId(cursor.getInt(0));
		ur.setUserId(cursor.getInt(1));
		ur.setGcm(cursor.getString(2));
		ur.setFirstName(cursor.getString(3));
		ur.setLastName(cursor.getString(4));
		ur.setEmail(cursor.getString(5));
		ur.setActivityId(cursor.getInt(6));
		ur.setActionId(cursor.getInt(7));
		ur.setEstimateTime(cursor.getString(8));
		ur.setEstimateLat(cursor.getDouble(9));
		ur.setEstimateLong(cursor.getDouble(10));
		ur.setPause(cursor.getInt(11));
		ur.setEstimateCompanyId(cursor.getInt(12));
		ur.setEstimateOfficeId(cursor.getInt(13));
		ur.setCancelled(cursor.getInt(14));
		ur.setSpId(cursor.getInt(15));
		ur.setSpName(cursor.getString(16));
		ur.setBehaveAsSp(cursor.getInt(17));
		ur.setUserGroupId(cursor.getInt(18));
		return ur;
	}
	
	public void deleteAll() {
		// Removes every user row. The autoincrement counter is not reset, so ids from later
		// inserts keep rising past the deleted ones.
		database.delete("users", null, null);
	}
	
	public int count() {
		// Loads all rows only to read the cursor's row count.
		Cursor cursor = database.query("users", null, null, null, null, null, null);
		return cursor.getCount();
	}
	
	public UserRecord insert(int userId,
			String gcm,
			String firstName,
			String lastName,
			String email,
			int activityId,
			int actionId,
			String estimateTime,
			Double estimateLat,
			Double estimateLong,
			int isPause,
			int estimateCompanyId,
			int estimateOfficeId,
			int isCancelled,
			int spId,
			String spName,
			int behaveAsSp,
			int userGroupId) {
		
		ContentValues cv = new ContentValues();
		cv.put("user_id", userId);
		cv.put("gcm", gcm);
		cv.put("first_name", firstName);
		cv.put("last_name", lastName);
		cv.put("email", email);
		cv.put("activity_id", activityId);
		cv.put("action_id", actionId);
		cv.put("estimate_time", estimateTime);
		// estimateLat and estimateLong are boxed Doubles, so a null argument is stored as SQL
		// NULL.
		cv.put("estimate_lat", estimateLat);
		cv.put("estimate_long", estimateLong);
		cv.put("is_pause", isPause);
		cv.put("estimate_comany_id", estimateCompanyId);
		cv.put("estimate_office_id", estimateOfficeId);
		cv.put("is_cancelled", isCancelled);
		cv.put("sp_id", spId);
		cv.put("sp_name", spName);
		cv.put("behave_as_sp", behaveAsSp);
		cv.put("user_group_id", userGroupId);
		
		long id = database.insert("users", null, cv);
		UserRecord userRecord;
		
		// Re-reading the row gives the values as SQLite stored them, together with the id the
		// insert assigned.
		Cursor cursor = database.query("users", columns, "id = " + id, null, null, null, null);
		cursor.moveToFirst();
		userRecord = fromCursor(cursor);
		cursor.close();
		
		return userRecord;
	}
	
	/**
	 * Returns null when the table is empty. The query sets no ordering, so with several rows the
	 * result is whichever row SQLite yields first.
	 */
	public UserRecord getFirst() {
		UserRecord record = null;
		Cursor cursor = database.query("users", columns, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			record = fromCursor(cursor);
			cursor.close();
		}
		return record;
	}
	
	/**
	 * Like every update method below, this matches on user_id, not on the id primary key. It
	 * changes every row with that user_id and reports no count of changed rows.
	 */
	public void updateActionId(int actionId, int userId) {
		ContentValues cv = new ContentValues();
		cv.put("action_id", actionId);
		database.update("users", cv, "user_id=" + userId, null);
	}
	
	public void updateActivityId(int activityId, int userId) {
		ContentValues cv = new ContentValues();
		cv.put("activity_id", activityId);
		database.update("users", cv, "user_id=" + userId, null);
	}
	
	public void updateEstimateCompanyId(int estimateCompanyId, int userId) {
		ContentValues cv = new ContentValues();
		cv.put("estimate_comany_id", estimateCompanyId);
		database.update("users", cv, "user_id=" + userId, null);
	}

	public void updateEstimateLat(double estimateLat, int userId) {
		ContentValues cv = new ContentValues();
		cv.put("estimate_lat", estimateLat);
		database.update("users", cv, "user_id=" + userId, null);
	}

	public void updateEstimateLong(double estimateLong, int userId) {
		ContentValues cv = new ContentValues();
		cv.put("estimate_long", estimateLong);
		database.update("users", cv, "user_id=" + userId, null);
	}
	
	public void updateEstimateOfficeId(int estimateOfficeId, int userId) {
		ContentValues cv = new ContentValues();
		cv.put("estimate_office_id", estimateOfficeId);
		database.update("users", cv, "user_id=" + userId, null);
	}
	
	public void updateEstimateTime(String estimateTime, int userId) {
		ContentValues cv = new ContentValues();
		cv.put("estimate_time", estimateTime);
		database.update("users", cv, "user_id=" + userId, null);
	}
	
	public void updateGcm(String gcm, int userId) {
		ContentValues cv = new ContentValues();
		cv.put("gcm", gcm);
		database.update("users", cv, "user_id=" + userId, null);
	}

	public void updatePause(boolean isPause, int userId) {
		ContentValues cv = new ContentValues();
		// Unlike updateCancelled, this takes a boolean and stores it as 1 or 0 in the int column.
		cv.put("is_pause", isPause ? 1 : 0);
		database.update("users", cv, "user_id=" + userId, null);
	}

	public void updateCancelled(int isCancelled, int userId) {
		ContentValues cv = new ContentValues();
		cv.put("is_cancelled", isCancelled);
		database.update("users", cv, "user_id=" + userId, null);
	}
}
