/*
 * Stores sent private messages in one SQLite table and turns its rows back into OutgoingMessage
 * objects. Each method opens the database, runs one insert or query and closes the database again.
 * Both methods are synchronized, so two threads never use and close the shared helper's handle at
 * the same time. The table is created the first time the database is opened.
 */
package com.zalledor.upmove.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/** Local store of the private messages the user sent (the outbox). */
public class UpmoveDataBaseHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;

	private static final String TABLE_OUTGOING = "outgoing_messages";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_RECEIVERS = "receivers";
	private static final String COLUMN_SUBJECT = "subject";
	private static final String COLUMN_MESSAGE = "message";
	private static final String COLUMN_DATE_SENT = "date_sent";
	private static final String COLUMN_PREVIEW_URL = "preview_url";

	/**
	 * The order matters: getSentMessages reads the cursor by index, with receivers at 0, subject
	 * at 1, message at 2, date at 3 and preview URL at 4.
	 */
	private static final String[] OUTGOING_COLUMNS = { COLUMN_RECEIVERS, COLUMN_SUBJECT, COLUMN_MESSAGE, COLUMN_DATE_SENT, COLUMN_PREVIEW_URL };

	public UpmoveDataBaseHelper(Context context) {
		// The file name comes from the package name, so each installed package gets its own
		// database file.
		super(context, context.getApplicationInfo().packageName + ".messages.db", null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OUTGOING + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_RECEIVERS + " TEXT, "
				+ COLUMN_SUBJECT + " TEXT, " + COLUMN_MESSAGE + " TEXT, " + COLUMN_DATE_SENT + " INTEGER, " + COLUMN_PREVIEW_URL + " TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	/** Returns the new row id, -1 on failure. */
	public synchronized long insertOutgoingMsg(String _receivers, String _subject, String _messageText, Date _dateSent, String _previewUrl) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_RECEIVERS, _receivers);
		values.put(COLUMN_SUBJECT, _subject);
		values.put(COLUMN_MESSAGE, _messageText);
		// Dates are stored as epoch milliseconds; a null date is stored as SQL NULL instead of
		// throwing.
		values.put(COLUMN_DATE_SENT, _dateSent == null ? null : _dateSent.getTime());
		values.put(COLUMN_PREVIEW_URL, _previewUrl);
		SQLiteDatabase db = getWritableDatabase();
		try {
			return db.insert(TABLE_OUTGOING, null, values);
		} finally {
			// Closing in finally releases the handle even when the insert fails;
			// SQLiteDatabase.insert signals failure by returning -1 rather than by throwing.
			db.close();
		}
	}

	/** All sent messages, newest first. */
	public synchronized OutgoingMessage[] getSentMessages() {
		SQLiteDatabase db = getReadableDatabase();
		// Messages with the same send date are ordered newest row id first; rows whose date is
		// NULL come last under SQLite's DESC order.
		Cursor cursor = db.query(TABLE_OUTGOING, OUTGOING_COLUMNS, null, null, null, null, COLUMN_DATE_SENT + " DESC, " + COLUMN_ID + " DESC");
		try {
			// The array is sized from getCount before the loop, so an empty table gives an empty
			// array, not null.
			OutgoingMessage[] messages = new OutgoingMessage[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				OutgoingMessage msg = new OutgoingMessage(cursor.getString(0), cursor.getString(4));
				msg.setSubject(cursor.getString(1));
				msg.setMessageText(cursor.getString(2));
				// isNull is checked because getLong would turn a NULL date into epoch 0.
				msg.setDateSent(cursor.isNull(3) ? null : new Date(cursor.getLong(3)));
				messages[i] = msg;
			}
			return messages;
		} finally {
			cursor.close();
			db.close();
		}
	}
}
