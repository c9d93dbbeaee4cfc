/*
 * Base class for the data-access classes. It opens a writable SQLite database through a private
 * helper, which creates the users and notifications tables on first use and drops and recreates
 * both when the schema version changes. Callers must call open before using the protected database
 * field, and call close when they are done.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseAdapter {
	/**
	 * Null until open runs; subclasses send all their queries through it.
	 */
	protected SQLiteDatabase database;
	protected DatabaseHelper helper;
	private final Context context;
	
	public DatabaseAdapter(Context context) {
		this.context = context;
	}
	
	public void close() {
		helper.close();
	}
	
	/**
	 * Each call builds a new helper and fetches a writable database. It returns this so a caller
	 * can chain open with a query.
	 */
	public DatabaseAdapter open() throws java.sql.SQLException {
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
		return this;
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			// Changing the version number passed here makes SQLiteOpenHelper call onUpgrade on
			// databases created with an older version.
			super(context, "mellazo.db", null, 360);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists users (" +
					"id INTEGER PRIMARY KEY autoincrement, " +
					"user_id int not null, " +
					"gcm text not null, " +
					"first_name text, " +
					"last_name text, " +
					"email text not null, " +
					"activity_id int, " +
					"action_id int, " +
					"estimate_time text, " +
					"estimate_lat double, " +
					"estimate_long double, " +
					"is_pause int, " +
					"estimate_comany_id int, " +
					"estimate_office_id int, " +
					"is_cancelled int, " +
					"sp_id int, " +
					"sp_name text," +
					"behave_as_sp text," +
					"user_group_id int"+
					");");
			
			db.execSQL("create table if not exists notifications (" +
					"id INTEGER PRIMARY KEY autoincrement, " +
					"is_read int, " +
					"title text not null, " +
					"text text not null, " +
					"ticketID text not null, " +
					"type text not null" +
					");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("DatabaseAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// No rows survive an upgrade: both tables are dropped and rebuilt empty, whatever the
			// old and new versions are.
			db.execSQL("DROP TABLE IF EXISTS users");
			db.execSQL("DROP TABLE IF EXISTS notifications");
			onCreate(db);
		}
	}
}
