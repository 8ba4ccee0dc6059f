/*
 * Creates and opens the app's single SQLite database with its calllogs, contacts and messages
 * tables. init builds the one helper from the application context, so it outlives any activity;
 * getDb then hands out the writable database and throws a NullPointerException if init has not
 * run.
 */
package com.velvalin.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: call logs, contacts and messages.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "velvalin.db";
	private static final int DATABASE_VERSION = 1;

	private static DatabaseHelper sInstance;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/** Opens the database once for the whole app. */
	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new DatabaseHelper(context.getApplicationContext());
		}
	}

	public static SQLiteDatabase getDb() {
		// SQLiteOpenHelper keeps the opened database, so repeated calls return the same
		// connection.
		return sInstance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet.
		db.execSQL("CREATE TABLE calllogs (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
				+ " type TEXT, duration TEXT, logDate TEXT)");
		db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
				+ " sipLogin TEXT, sipNumber TEXT, mobileNumber TEXT, homeNumber TEXT,"
				+ " workNumber TEXT, otherNumber TEXT)");
		db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
				+ " body TEXT, date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
