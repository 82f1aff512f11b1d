/*
 * Stores cycling activities, their laps and one fitness-statistics row per activity or lap in a
 * local SQLite database, and also keeps a running all-time total in SharedPreferences. Activity
 * and lap rows point to fitnessdata rows by id, and lap rows point to their activity's local row
 * id, so inserts create the fitness row first and reference its returned id. Day, week, month and
 * year lookups work on millisecond timestamps and use local-calendar boundaries with strict
 * greater-than and less-than bounds. Most public methods open a database handle, do their reads or
 * writes through private helpers that reuse that handle, and close it before returning.
 */
package com.zalledor.upmove.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * deleteAll, insertActivityData, insertLapProcedure, getTodaysFitnessData and
 * getLastLapFitnessData are synchronized on this helper; the statistics methods, containsActivity
 * and updateActivity are not, so they can run alongside those.
 */
public final class CycloDB extends SQLiteOpenHelper {

	private static final String TAG = CycloDB.class.getSimpleName();

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * every table and its rows.
	 */
	private static final int DB_VERSION = 2;

	/**
	 * In activities, id is the local autoincrement key, activity_id holds the Activity's own id
	 * (or -1 for rows made from a lap), fitnessdata_id references fitnessdata.id, and timestamp is
	 * in milliseconds.
	 */
	private static final String TABLE_ACTIVITY = "activities";
	private static final String ACTIVITY_COLUMN_ID = "id";
	private static final String ACTIVITY_COLUMN_ACTIVITY_ID = "activity_id";
	private static final String ACTIVITY_COLUMN_FITNESSDATA_ID = "fitnessdata_id";
	private static final String ACTIVITY_COLUMN_TIMESTAMP = "timestamp";
	private static final String ACTIVITY_COLUMN_LASTSYNC = "lastsync";

	/**
	 * In laps, lap_id is always written as -1 by insertLap, and activity_id holds the local
	 * activities.id row key, not the activities.activity_id value.
	 */
	private static final String TABLE_LAPS = "laps";
	private static final String LAPS_COLUMN_ID = "id";
	private static final String LAPS_COLUMN_LAP_ID = "lap_id";
	private static final String LAPS_COLUMN_ACTIVITY_ID = "activity_id";
	private static final String LAPS_COLUMN_FITNESSDATA_ID = "fitnessdata_id";
	private static final String LAPS_COLUMN_TIMESTAMP = "timestamp";

	/**
	 * Used only by containsActivity; cursorToActivity looks columns up by name, so the order here
	 * does not matter to it.
	 */
	private static final String[] ACTIVITY_COLUMNS = { ACTIVITY_COLUMN_ID, ACTIVITY_COLUMN_ACTIVITY_ID, ACTIVITY_COLUMN_FITNESSDATA_ID, ACTIVITY_COLUMN_TIMESTAMP, ACTIVITY_COLUMN_LASTSYNC };

	/**
	 * Every non-key column is NOT NULL, so an insert that leaves one out fails and
	 * SQLiteDatabase.insert returns -1 instead of a row id.
	 */
	private static final String CREATE_ACTIVITIES = "CREATE TABLE IF NOT EXISTS " + TABLE_ACTIVITY + " (" + ACTIVITY_COLUMN_ID + " INTEGER PRIMARY KEY autoincrement, " + ACTIVITY_COLUMN_ACTIVITY_ID + " INTEGER NOT NULL, " + ACTIVITY_COLUMN_FITNESSDATA_ID
			+ " INTEGER NOT NULL, " + ACTIVITY_COLUMN_TIMESTAMP + " INTEGER NOT NULL, " + ACTIVITY_COLUMN_LASTSYNC + " INTEGER NOT NULL" +
			");";

	private static final String CREATE_LAP = "CREATE TABLE IF NOT EXISTS " + TABLE_LAPS + " ( " + LAPS_COLUMN_ID + " INTEGER PRIMARY KEY autoincrement, " + LAPS_COLUMN_LAP_ID + " INTEGER NOT NULL," + LAPS_COLUMN_ACTIVITY_ID + " INTEGER NOT NULL," + LAPS_COLUMN_FITNESSDATA_ID + " INTEGER NOT NULL," + LAPS_COLUMN_TIMESTAMP + " INTEGER NOT NULL"
			+ ");";

	private static final String TABLE_FITNESSDATA = "fitnessdata";
	/**
	 * cursorToFitnessData reads a SELECT * row by position, 1 through 14 in exactly this column
	 * order, so new columns must go at the end or those indices must change with them.
	 */
	private static final String CREATE_FITNESSDATA = "create TABLE if not exists " + TABLE_FITNESSDATA + " (" + "id INTEGER PRIMARY KEY autoincrement, " + "elevation_up REAL,"
			+ "elevation_down REAL,"
			+ "elevation_max REAL,"
			+ "elevation_min REAL,"
			+ "up_max REAL,"
			+ "down_max REAL,"
			+ "up_avg REAL,"
			+ "down_avg REAL,"
			+ "speed_min REAL,"
			+ "speed_max REAL,"
			+ "speed_avg REAL,"
			+ "length REAL NOT NULL," + "duration_netto INTEGER NOT NULL," + "duration_brutto INTEGER NOT NULL" +
			");";

	public CycloDB(Context context) {
		// The file name is built from the package name, so package "a.b" gives the database file
		// "a.b.payload.db".
		super(context, context.getApplicationInfo().packageName + ".payload.db", null, DB_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet; all three tables are independent
		// and can be created in any order.
		db.execSQL(CREATE_ACTIVITIES);
		db.execSQL(CREATE_LAP);
		db.execSQL(CREATE_FITNESSDATA);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is no migration: any version change drops all three tables and recreates them
		// empty, losing every stored activity, lap and fitness row.
		Log.i(TAG, "[onUpgrade] " + oldVersion + " to " + newVersion);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FITNESSDATA);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAPS);
		db.execSQL(CREATE_ACTIVITIES);
		db.execSQL(CREATE_LAP);
		db.execSQL(CREATE_FITNESSDATA);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	public synchronized void deleteAll() {
		Log.d(TAG, "[deleteAll]");
		// Rows are removed but the tables stay; with AUTOINCREMENT, SQLite keeps its per-table
		// counters, so new ids continue above the highest id used before the delete.
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_ACTIVITY, null, null);
		db.delete(TABLE_LAPS, null, null);
		db.delete(TABLE_FITNESSDATA, null, null);
		close(db);
	}

	/**
	 * Returns false for a null activity, missing activity fitness data or a zero date, and
	 * otherwise true whatever the individual inserts return. It inserts the activity's fitness
	 * row, then the activity row referencing it, then for each lap a fitness row and a lap row
	 * pointing at the new activity row; every lap gets the activity's timestamp, not its own.
	 */
	public synchronized boolean insertActivityData(Activity _act) {
		long acId = 0;
		if (_act == null) {
			return false;
		}
		// getDate is in seconds; the long literal keeps the product in long arithmetic, so 90
		// seconds becomes 90000 ms.
		long timestamp = _act.getDate() * 1000L;

		FitnessData fd = _act.getActivityFitnessData();
		if (fd == null || timestamp == 0)
			return false;
		SQLiteDatabase db = getWritableDatabase();
		long acFdId = insertFitnessData(fd, db);

		// A null last-sync value is stored as 0 because the lastsync column is NOT NULL.
		acId = insertActivity(_act.getId(), timestamp, acFdId, _act.getLastSynced() == null ? 0 : _act.getLastSynced(), db);
		// getLaps() must return an array; an empty one inserts the activity without any lap rows.
		int size = _act.getLaps().length;
		for (int i = 0; i < size; i++) {
			long lapFdId = insertFitnessData(_act.getLaps()[i].getLapFitnessData(), db);
			insertLap(acId, lapFdId, timestamp, db);
		}
		close(db);
		return true;
	}

	/**
	 * Attaches one lap to the activity recorded on the same local day as _startTimestamp. If one
	 * exists, the lap gets its own fitness row and the activity's fitness row is replaced by its
	 * old values plus the lap's, and the result of that update is returned. If none exists, a new
	 * activity with activity_id -1 is created, and true means the lap row was inserted. Both paths
	 * add the lap to the SharedPreferences total.
	 */
	public synchronized boolean insertLapProcedure(long _startTimestamp, FitnessData _fd) {
		SQLiteDatabase db = getWritableDatabase();
		boolean returnVal = false;
		long activityId;
		long acFdId;
		long acId;
		GregorianCalendar startTimestamp = new GregorianCalendar();
		startTimestamp.setTimeInMillis(_startTimestamp);

		// get milli second range of whole day to find the matching activity
		// data
		GregorianCalendar today = new GregorianCalendar(startTimestamp.get(GregorianCalendar.YEAR), startTimestamp.get(GregorianCalendar.MONTH), startTimestamp.get(GregorianCalendar.DAY_OF_MONTH));
		GregorianCalendar tomorrow = (GregorianCalendar) today.clone();
		tomorrow.add(GregorianCalendar.DAY_OF_YEAR, 1);

		Cursor activityCursor = db.query(TABLE_ACTIVITY, new String[] { ACTIVITY_COLUMN_ID, ACTIVITY_COLUMN_FITNESSDATA_ID }, ACTIVITY_COLUMN_TIMESTAMP + ">? AND " + ACTIVITY_COLUMN_TIMESTAMP + "<?", new String[] { Long.toString(today.getTimeInMillis()),
				Long.toString(tomorrow.getTimeInMillis()) }, null, null, null);

		// Only the first matching activity is used; the query has no ORDER BY, so with several
		// activities that day the chosen one is not defined.
		if (activityCursor.moveToFirst()) {
			activityId = activityCursor.getLong(0);
			acFdId = activityCursor.getLong(1);
			close(activityCursor);
			// Autoincrement ids start at 1, so a 0 here means no usable reference and the method
			// stops before inserting anything.
			if (activityId == 0 || acFdId == 0) {
				return false;
			} else {

				// The lap keeps a separate fitness row, so summing into the activity's row below
				// leaves the lap's values unchanged.
				long lapFdId = insertFitnessData(_fd, db);
				insertLap(activityId, lapFdId, _startTimestamp, db);

				// calc new fitness data
				FitnessData oldFd = readFitnessData(acFdId, db);
				// A missing fitness row sums into an empty one, whose update then finds no row and
				// reports the failure.
				if (oldFd == null)
					oldFd = new FitnessData();
				// newFd is the same object as oldFd, not a copy; the result of addValues is not
				// used, so whatever it changes on that object is what gets written back.
				FitnessData newFd = oldFd;
				newFd.addValues(_fd);
				// updateFitnessData opens its own database handle and returns true only if a row
				// with this id was changed.
				returnVal = updateFitnessData(acFdId, newFd);

				addLapFitnessToOverallFitness(_fd);
			}

		} else {
			// we need to create an activity too, because there was none
			acFdId = insertFitnessData(_fd, db);
			// activity_id is -1 here; updateActivity later overwrites it with a real id when it
			// finds this row by its day.
			acId = insertActivity(-1, _startTimestamp, acFdId, 0, db);
			long lapFdId = insertFitnessData(_fd, db);
			// insert returns -1 on failure and insertLap returns 0 when an exception escapes, so >
			// 0 accepts only real row ids.
			if (insertLap(acId, lapFdId, _startTimestamp, db) > 0)
				returnVal = true;

			addLapFitnessToOverallFitness(_fd);
		}
		close(db);
		return returnVal;
	}

	/**
	 * Before inserting, it polls every 50 ms while the current thread holds the database lock,
	 * logging each wait. The result is the new row id, -1 when SQLite rejects the row, or 0 when
	 * an exception was caught.
	 */
	private synchronized long insertActivity(int activityId, long startTimestamp, long fitnessDataId, int lastSyncTimestamp, SQLiteDatabase writableDb) {
		long rowId = 0;
		ContentValues values = new ContentValues();
		values.put(ACTIVITY_COLUMN_ACTIVITY_ID, activityId);
		values.put(ACTIVITY_COLUMN_FITNESSDATA_ID, fitnessDataId);
		values.put(ACTIVITY_COLUMN_TIMESTAMP, startTimestamp);
		values.put(ACTIVITY_COLUMN_LASTSYNC, lastSyncTimestamp);
		while (writableDb.isDbLockedByCurrentThread()) {
			try {
				Log.w(TAG, "Database is locked, wait 50ms");
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {

			rowId = writableDb.insert(TABLE_ACTIVITY, null, values);
		} catch (SQLiteConstraintException _sce) {
			Log.w(TAG, "[SQLiteConstraintException] " + _sce.getMessage(), _sce);
		} catch (Exception e) {
			Log.w(TAG, "[Exception]", e);
			e.printStackTrace();
		}
		return rowId;
	}

	/**
	 * The activity id argument must be the local activities.id key; lap_id is always stored as -1.
	 */
	private synchronized long insertLap(long _activityId, long _fitnessDataId, long _startTimeStamp, SQLiteDatabase writableDb) {
		long rowId = 0;
		ContentValues values = new ContentValues();
		values.put(LAPS_COLUMN_LAP_ID, -1);
		values.put(LAPS_COLUMN_ACTIVITY_ID, _activityId);
		values.put(LAPS_COLUMN_FITNESSDATA_ID, _fitnessDataId);
		values.put(LAPS_COLUMN_TIMESTAMP, _startTimeStamp);
		while (writableDb.isDbLockedByCurrentThread()) {
			try {
				Log.w(TAG, "Database is locked, wait 50ms");
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			rowId = writableDb.insert(TABLE_LAPS, null, values);
		} catch (SQLiteConstraintException _sce) {
			Log.w(TAG, "[SQLiteConstraintException] " + _sce.getMessage(), _sce);
		} catch (Exception e) {
			Log.w(TAG, "[Exception]", e);
			e.printStackTrace();
		}
		return rowId;
	}

	/**
	 * The row's id is what activities and laps store in their fitnessdata_id columns; the same -1
	 * or 0 failure values as insertActivity apply.
	 */
	private synchronized long insertFitnessData(FitnessData _fd, SQLiteDatabase writableDb) {
		long rowId = 0;
		ContentValues values = fitnessDataToValues(_fd);
		while (writableDb.isDbLockedByCurrentThread()) {
			try {
				Log.w(TAG, "Database is locked, wait 50ms");
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			rowId = writableDb.insert(TABLE_FITNESSDATA, null, values);
		} catch (SQLiteConstraintException _sce) {
			Log.w(TAG, "[SQLiteConstraintException] " + _sce.getMessage(), _sce);
		} catch (Exception e) {
			Log.w(TAG, "[Exception]", e);
			e.printStackTrace();
		}
		return rowId;
	}

	/**
	 * Overwrites every fitness column of the row with this id; since id is the primary key, at
	 * most one row changes, and true means exactly that one.
	 */
	private synchronized boolean updateFitnessData(long _fdId, FitnessData _fd) {
		ContentValues values = fitnessDataToValues(_fd);
		String[] whereArgs = { Long.toString(_fdId) };
		SQLiteDatabase db = getReadableDatabase();
		int i = db.update(TABLE_FITNESSDATA, values, "id=?", whereArgs);
		close(db);
		Log.i(TAG, "[updateFitnessData] " + i + " | req: " + _fdId);
		return i > 0;
	}

	/**
	 * Looks up the first activity inside today's local-midnight window and loads its fitness row.
	 * On no activity, a zero id, a missing fitness row or any exception, it returns an empty
	 * FitnessData, so the result is never null.
	 */
	public synchronized FitnessData getTodaysFitnessData() {
		GregorianCalendar currentTime = new GregorianCalendar();
		currentTime.setTimeInMillis(System.currentTimeMillis());

		GregorianCalendar today = new GregorianCalendar(currentTime.get(GregorianCalendar.YEAR), currentTime.get(GregorianCalendar.MONTH), currentTime.get(GregorianCalendar.DAY_OF_MONTH));
		GregorianCalendar tomorrow = (GregorianCalendar) today.clone();
		tomorrow.add(GregorianCalendar.DAY_OF_YEAR, 1);

		SQLiteDatabase db = getReadableDatabase();

		Cursor activityCursor = db.query(TABLE_ACTIVITY, new String[] { ACTIVITY_COLUMN_ID, ACTIVITY_COLUMN_FITNESSDATA_ID }, ACTIVITY_COLUMN_TIMESTAMP + ">? AND " + ACTIVITY_COLUMN_TIMESTAMP + "<?", new String[] { Long.toString(today.getTimeInMillis()),
				Long.toString(tomorrow.getTimeInMillis()) }, null, null, null);
		try {
			Log.v(TAG, activityCursor.getCount() + " getTodaysFitnessData found");
			long activityId;
			long acFdId;
			if (activityCursor.moveToFirst()) {
				activityId = activityCursor.getLong(0);
				acFdId = activityCursor.getLong(1);
				if (activityId == 0 || acFdId == 0) {
					Log.i(TAG, "Activity entry hasn't got activityId or activityFitnessId");
					return new FitnessData();
				} else {
					FitnessData fdi = readFitnessData(acFdId, db);
					if (fdi == null) {
						Log.e(TAG, "couldn't load FitnessData with ID: " + acFdId);
						return new FitnessData();
					} else {
						return fdi;
					}
				}

			} else {
				Log.d(TAG, "i've got no activity for today");
				return new FitnessData();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return new FitnessData();
		} finally {
			// finally runs after each return inside the try, so the cursor and database are closed
			// on every path.
			close(activityCursor);
			close(db);
		}
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	/**
	 * Picks today's earliest activity (ascending timestamp), then that activity's lap with the
	 * newest timestamp, and returns the lap's fitness row. Laps from insertActivityData all share
	 * the activity timestamp, so among them the pick is not defined. Every miss or exception
	 * yields an empty FitnessData.
	 */
	public synchronized FitnessData getLastLapFitnessData() {
		GregorianCalendar currentTime = new GregorianCalendar();
		currentTime.setTimeInMillis(System.currentTimeMillis());

		GregorianCalendar today = new GregorianCalendar(currentTime.get(GregorianCalendar.YEAR), currentTime.get(GregorianCalendar.MONTH), currentTime.get(GregorianCalendar.DAY_OF_MONTH));
		GregorianCalendar tomorrow = (GregorianCalendar) today.clone();
		tomorrow.add(GregorianCalendar.DAY_OF_YEAR, 1);
		SQLiteDatabase db = getReadableDatabase();

		Cursor activityCursor = db.query(TABLE_ACTIVITY, new String[] { ACTIVITY_COLUMN_ID }, ACTIVITY_COLUMN_TIMESTAMP + ">? AND " + ACTIVITY_COLUMN_TIMESTAMP + "<?", new String[] { Long.toString(today.getTimeInMillis()),
				Long.toString(tomorrow.getTimeInMillis()) }, null, null, ACTIVITY_COLUMN_TIMESTAMP);
		try {
			long activityId;
			long acFdId;
			if (activityCursor.moveToFirst()) {
				activityId = activityCursor.getLong(0);
				if (activityId == 0) {
					Log.i(TAG, "Activity entry hasn't got activityId or activityFitnessId");
					return new FitnessData();
				} else {

					// get the fitness id via laps
					Cursor lapCursor = db.query(TABLE_LAPS, new String[] { LAPS_COLUMN_FITNESSDATA_ID }, LAPS_COLUMN_ACTIVITY_ID + "=?", new String[] { Long.toString(activityId) }, null, null, LAPS_COLUMN_TIMESTAMP + " DESC");

					if (lapCursor.moveToFirst()) {
						acFdId = lapCursor.getLong(0);
						close(lapCursor);
						if (acFdId == 0) {
							Log.i(TAG, "Activity entry hasn't got activityId or activityFitnessId");
							return new FitnessData();
						} else {
							FitnessData fdi = readFitnessData(acFdId, db);
							if (fdi == null) {
								Log.e(TAG, "couldn't load FitnessData with ID: " + acFdId);
								return new FitnessData();
							} else {
								return fdi;
							}
						}
					} else {
						close(lapCursor);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(activityCursor);
			close(db);
		}
		// Reached when today has no activity, when the activity has no laps, or after a caught
		// exception.
		Log.d(TAG, "i've got no activity for today");
		return new FitnessData();
	}

	/**
	 * Returns one FitnessData per lap stamped within the current local calendar year, each with
	 * its timestamp field set from the lap row. Laps whose fitness row cannot be read are left
	 * out, and rows come in unspecified query order.
	 */
	public Vector<FitnessData> getAllLapStatistics() {
		Vector<FitnessData> fitnessDataVector = new Vector<FitnessData>();

		// Get all Statistics of the current year
		Cursor lapCursor = null;
		GregorianCalendar startYear, endYear;
		GregorianCalendar currentTime;
		int numRows;
		currentTime = new GregorianCalendar();
		currentTime.setTimeInMillis(System.currentTimeMillis());
		// January 1 local midnight of the current year through January 1 of the next; the strict
		// bounds exclude a lap stamped exactly at either midnight.
		startYear = new GregorianCalendar(currentTime.get(GregorianCalendar.YEAR), GregorianCalendar.JANUARY, 1);
		endYear = (GregorianCalendar) startYear.clone();
		endYear.add(Calendar.YEAR, 1);

		SQLiteDatabase db = getReadableDatabase();

		// Get all laps of this year
		lapCursor = db.query(TABLE_LAPS, new String[] { LAPS_COLUMN_FITNESSDATA_ID, LAPS_COLUMN_TIMESTAMP }, LAPS_COLUMN_TIMESTAMP + ">? AND " + LAPS_COLUMN_TIMESTAMP + "<?", new String[] { Long.toString(startYear.getTimeInMillis()),
				Long.toString(endYear.getTimeInMillis()) }, null, null, null);

		numRows = lapCursor.getCount();
		if (numRows != 0)
			Log.v(TAG, numRows + " getAllLapStatistics found");
		// moveToFirst on an empty cursor returns false, but the loop then runs zero times, so no
		// column is read.
		lapCursor.moveToFirst();

		for (int i = 0; i < numRows; i++) {
			long fitnessDataId = lapCursor.getLong(0);
			long timestamp = lapCursor.getLong(1);

			FitnessData lapFitnessData = readFitnessData(fitnessDataId, db);
			if (lapFitnessData == null) {
				Log.e(TAG, "couldn't load FitnessData with ID: " + fitnessDataId);
			} else {
				lapFitnessData.timestamp = timestamp;
				fitnessDataVector.add(lapFitnessData);
			}

			lapCursor.moveToNext();
		}

		close(lapCursor);
		close(db);
		return fitnessDataVector;
	}

	/**
	 * Returns one FitnessData per lap stamped within the current calendar year, with the lap
	 * timestamp copied in; no grouping by day happens here.
	 */
	public Vector<FitnessData> getDayStatistics() {
		Vector<FitnessData> fitnessDataVector = new Vector<FitnessData>();

		// Get all Statistics of the current year
		Cursor lapCursor = null;
		GregorianCalendar startYear, endYear;
		GregorianCalendar currentTime;
		int numRows;
		currentTime = new GregorianCalendar();
		currentTime.setTimeInMillis(System.currentTimeMillis());
		startYear = new GregorianCalendar(currentTime.get(GregorianCalendar.YEAR), GregorianCalendar.JANUARY, 1);
		endYear = (GregorianCalendar) startYear.clone();
		endYear.add(Calendar.YEAR, 1);

		SQLiteDatabase db = getReadableDatabase();

		// Get all laps of this year
		lapCursor = db.query(TABLE_LAPS, new String[] { LAPS_COLUMN_FITNESSDATA_ID, LAPS_COLUMN_TIMESTAMP }, LAPS_COLUMN_TIMESTAMP + ">? AND " + LAPS_COLUMN_TIMESTAMP + "<?", new String[] { Long.toString(startYear.getTimeInMillis()),
				Long.toString(endYear.getTimeInMillis()) }, null, null, null);

		numRows = lapCursor.getCount();
		if (numRows != 0)
			Log.v(TAG, numRows + " getDayStatistics found");
		lapCursor.moveToFirst();

		for (int i = 0; i < numRows; i++) {
			long fitnessDataId = lapCursor.getLong(0);
			long timestamp = lapCursor.getLong(1);

			FitnessData lapFitnessData = readFitnessData(fitnessDataId, db);
			if (lapFitnessData == null) {
				Log.e(TAG, "couldn't load FitnessData with ID: " + fitnessDataId);
			} else {
				lapFitnessData.timestamp = timestamp;
				fitnessDataVector.add(lapFitnessData);
			}

			lapCursor.moveToNext();
		}

		close(lapCursor);
		close(db);
		return fitnessDataVector;
	}

	/**
	 * Walks seven-day windows starting January 1, 2012 until a window starts after now, summing
	 * the fitness rows of activities (not laps) in each window. The count increased per window is
	 * the number of activity rows summed. Windows line up with that starting weekday, so the
	 * second one spans January 8 to 15.
	 */
	public Vector<PeriodStatistic> getWeekStatistics() {
		Vector<PeriodStatistic> weekStatistic = new Vector<PeriodStatistic>();

		Cursor activityCursor = null;
		GregorianCalendar startWeek, endWeek;
		int numRows;
		long currentDate = System.currentTimeMillis();
		startWeek = new GregorianCalendar(2012, GregorianCalendar.JANUARY, 1);
		endWeek = new GregorianCalendar(2012, GregorianCalendar.JANUARY, 1);
		endWeek.add(Calendar.WEEK_OF_YEAR, 1);

		SQLiteDatabase db = getReadableDatabase();

		while (startWeek.getTimeInMillis() < currentDate) {
			FitnessData wholeWeekFD = new FitnessData();
			PeriodStatistic ps = new PeriodStatistic();
			ps.setYear(startWeek.get(GregorianCalendar.YEAR));
			// WEEK_OF_YEAR follows the calendar's locale settings for first day of week and
			// minimal days, so this number need not match the seven-day window it labels.
			ps.setPeriodDescription("Woche " + startWeek.get(Calendar.WEEK_OF_YEAR));

			// Get all Activities of this week
			activityCursor = db.query(TABLE_ACTIVITY, new String[] { ACTIVITY_COLUMN_FITNESSDATA_ID }, ACTIVITY_COLUMN_TIMESTAMP + ">? AND " + ACTIVITY_COLUMN_TIMESTAMP + "<?", new String[] { Long.toString(startWeek.getTimeInMillis()),
					Long.toString(endWeek.getTimeInMillis()) }, null, null, null);

			numRows = activityCursor.getCount();
			if (numRows != 0)
				Log.v(TAG, numRows + " getWeekStatistics found");
			activityCursor.moveToFirst();

			for (int i = 0; i < numRows; i++) {
				long fitnessDataId = activityCursor.getLong(0);

				FitnessData activityFitnessData = readFitnessData(fitnessDataId, db);
				if (activityFitnessData == null) {
					Log.e(TAG, "couldn't load FitnessData (getWeekStatistics) with ID: " + fitnessDataId);
				} else {
					wholeWeekFD.addValues(activityFitnessData);
					ps.increaseLapCount();
				}
				activityCursor.moveToNext();

			}
			ps.setFitnessData(wholeWeekFD);
			// Windows without any readable activity fitness row are left out, so consecutive
			// entries can skip weeks.
			if (ps.getLapCount() > 0)
				weekStatistic.add(ps);
			startWeek.add(Calendar.WEEK_OF_YEAR, 1);
			endWeek.add(Calendar.WEEK_OF_YEAR, 1);
			// The cursor is closed each pass before the next window's query replaces it.
			close(activityCursor);
		}
		close(db);
		return weekStatistic;
	}

	/**
	 * Any Exception or Error from closing is logged and swallowed, so callers never fail during
	 * cleanup.
	 */
	private final void close(SQLiteDatabase db) {
		try {
			db.close();
		} catch (Exception e) {
			Log.w(TAG, "[close] SQLiteDatabase", e);
		} catch (Error e) {
			Log.e(TAG, "[close] SQLiteDatabase", e);
		}
	}

	/**
	 * Accepts null so cleanup paths can call it whether or not a query ran.
	 */
	private final void close(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.w(TAG, "[close] Cursor", e);
			} catch (Error e) {
				Log.e(TAG, "[close] Cursor", e);
			}
		}
	}

	/**
	 * Same walk as getWeekStatistics but by calendar months from January 2012; both calendars
	 * start on the 1st, so adding a month never clamps a day, and months without readable activity
	 * fitness rows are omitted.
	 */
	public Vector<PeriodStatistic> getMonthStatistics() {
		Vector<PeriodStatistic> monthStatistic = new Vector<PeriodStatistic>();

		Cursor activityCursor = null;
		GregorianCalendar startMonth, endMonth;
		int numRows;
		long currentDate = System.currentTimeMillis();
		startMonth = new GregorianCalendar(2012, GregorianCalendar.JANUARY, 1);
		endMonth = new GregorianCalendar(2012, GregorianCalendar.JANUARY, 1);
		endMonth.add(Calendar.MONTH, 1);

		SQLiteDatabase db = getReadableDatabase();

		while (startMonth.getTimeInMillis() < currentDate) {
			FitnessData wholeMonthFD = new FitnessData();
			PeriodStatistic ps = new PeriodStatistic();
			ps.setYear(startMonth.get(GregorianCalendar.YEAR));
			// MONTH is zero-based, so MONTH 8 becomes 9 and is labeled "09", while 11 becomes 12
			// and is labeled "12".
			int month = startMonth.get(GregorianCalendar.MONTH) + 1;
			if (month < 10)
				ps.setPeriodDescription("0" + month);
			else
				ps.setPeriodDescription("" + month);

			// Get all Activities of this month
			activityCursor = db.query(TABLE_ACTIVITY, new String[] { ACTIVITY_COLUMN_FITNESSDATA_ID }, ACTIVITY_COLUMN_TIMESTAMP + ">? AND " + ACTIVITY_COLUMN_TIMESTAMP + "<?", new String[] { Long.toString(startMonth.getTimeInMillis()),
					Long.toString(endMonth.getTimeInMillis()) }, null, null, null);

			numRows = activityCursor.getCount();
			if (numRows != 0)
				Log.v(TAG, numRows + " getMonthStatistics found");
			activityCursor.moveToFirst();

			for (int i = 0; i < numRows; i++) {
				long fitnessDataId = activityCursor.getLong(0);

				FitnessData activityFitnessData = readFitnessData(fitnessDataId, db);
				if (activityFitnessData == null) {
					Log.e(TAG, "couldn't load FitnessData (monthStatistic) with ID: " + fitnessDataId);
				} else {
					wholeMonthFD.addValues(activityFitnessData);
					ps.increaseLapCount();
				}
				activityCursor.moveToNext();

			}
			ps.setFitnessData(wholeMonthFD);
			if (ps.getLapCount() > 0)
				monthStatistic.add(ps);
			startMonth.add(Calendar.MONTH, 1);
			endMonth.add(Calendar.MONTH, 1);
			close(activityCursor);
		}
		close(db);
		return monthStatistic;
	}

	/**
	 * Sums lap fitness rows per calendar year, from 2012 up to the current year. Both calendars advance
	 * before the first query, so the first year covered is the one after startYear's initial
	 * value.
	 */
	public Vector<YearStatistic> getYearStatistics() {
		Vector<YearStatistic> yearStatistics = new Vector<YearStatistic>();

		GregorianCalendar startYear = new GregorianCalendar(2011, GregorianCalendar.JANUARY, 1);
		GregorianCalendar endYear = new GregorianCalendar(2012, GregorianCalendar.JANUARY, 1);

		SQLiteDatabase db = getReadableDatabase();

		Cursor lapCursor = null;
		int numRows;
		// The check uses endYear before both advance, so with now in 2014 the loop covers 2012,
		// 2013 and 2014, then stops when endYear is January 1, 2015. Unlike the week and month
		// statistics, this sums lap fitness rows, and years without laps are omitted.
		while (endYear.getTimeInMillis() < System.currentTimeMillis()) {
			startYear.add(GregorianCalendar.YEAR, 1);
			endYear.add(GregorianCalendar.YEAR, 1);
			FitnessData wholeYearFD = new FitnessData();
			YearStatistic ys = new YearStatistic();
			ys.setYear(startYear.get(GregorianCalendar.YEAR));

			// Get all laps of this year
			lapCursor = db.query(TABLE_LAPS, new String[] { LAPS_COLUMN_FITNESSDATA_ID }, LAPS_COLUMN_TIMESTAMP + ">? AND " + LAPS_COLUMN_TIMESTAMP + "<?", new String[] { Long.toString(startYear.getTimeInMillis()),
					Long.toString(endYear.getTimeInMillis()) }, null, null, null);

			numRows = lapCursor.getCount();
			if (numRows != 0)
				Log.v(TAG, numRows + " getYearStatistics found");
			lapCursor.moveToFirst();

			for (int i = 0; i < numRows; i++) {
				long fitnessDataId = lapCursor.getLong(0);

				FitnessData lapFitnessData = readFitnessData(fitnessDataId, db);
				if (lapFitnessData == null) {
					Log.e(TAG, "couldn't load FitnessData (yearStatistic) with ID: " + fitnessDataId);
				} else {
					wholeYearFD.addValues(lapFitnessData);
					ys.increaseLapCount();
				}
				lapCursor.moveToNext();

			}
			ys.setFitnessData(wholeYearFD);
			if (ys.getLapCount() > 0)
				yearStatistics.add(ys);
			close(lapCursor);
		}
		close(db);
		return yearStatistics;

	}

	/**
	 * Calls SQLiteOpenHelper.close(), which closes any database object the helper holds open.
	 */
	protected void onDestroy() {
		close();
	}

	/**
	 * Returns true when at least one activities row has this activity_id; cursorToActivity always
	 * builds an object, so the null check reduces to whether the query found a row.
	 */
	public final boolean containsActivity(int activityId, Integer lastSyncTimestamp) {
		boolean avail = true;

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query(TABLE_ACTIVITY, ACTIVITY_COLUMNS, ACTIVITY_COLUMN_ACTIVITY_ID + " = ?", new String[] { Integer.toString(activityId) }, null, null, null);

		Activity activity = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			activity = cursorToActivity(cursor);
		}

		close(cursor);
		close(db);

		if (activity == null) {
			avail = false;
		}

		return avail;

	}

	/**
	 * If a row already has this activity_id, its fitness row is overwritten with the activity's
	 * data, not added to. Otherwise the first activity on the same local day gets this activity_id
	 * and then its fitness row is overwritten. No match, a failed update or an exception returns
	 * false.
	 */
	public boolean updateActivity(Activity act) {
		Cursor cursor = null;
		SQLiteDatabase db = getWritableDatabase();
		try {
			cursor = db.query(TABLE_ACTIVITY, new String[] { ACTIVITY_COLUMN_FITNESSDATA_ID }, ACTIVITY_COLUMN_ACTIVITY_ID + "=?", new String[] { Integer.toString(act.getId()) }, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long fitnessDataId = cursor.getLong(0);
				return updateFitnessData(fitnessDataId, act.getActivityFitnessData());

			} else {
				GregorianCalendar startTimestamp = new GregorianCalendar();
				// getDate is in seconds, converted to milliseconds as in insertActivityData.
				startTimestamp.setTimeInMillis(act.getDate() * 1000L);

				// get milli second range of whole day to find the matching activity
				// data
				GregorianCalendar today = new GregorianCalendar(startTimestamp.get(GregorianCalendar.YEAR), startTimestamp.get(GregorianCalendar.MONTH), startTimestamp.get(GregorianCalendar.DAY_OF_MONTH));
				GregorianCalendar tomorrow = (GregorianCalendar) today.clone();
				tomorrow.add(GregorianCalendar.DAY_OF_YEAR, 1);

				// Look for an activity recorded on the same day
				Cursor activityCursor = db.query(TABLE_ACTIVITY, new String[] { ACTIVITY_COLUMN_ID, ACTIVITY_COLUMN_FITNESSDATA_ID }, ACTIVITY_COLUMN_TIMESTAMP + ">? AND " + ACTIVITY_COLUMN_TIMESTAMP + "<?", new String[] { Long.toString(today.getTimeInMillis()),
						Long.toString(tomorrow.getTimeInMillis()) }, null, null, null);
				long activityId;
				long fitnessDataId;

				// activity of that day exists: store its activity id and fitness data
				if (activityCursor.getCount() > 0) {
					activityCursor.moveToFirst();
					activityId = activityCursor.getLong(0);
					fitnessDataId = activityCursor.getLong(1);
					close(activityCursor);

					ContentValues values = new ContentValues();
					values.put(ACTIVITY_COLUMN_ACTIVITY_ID, act.getId());
					// Matches the local id column, so only the row found for that day changes.
					int i = db.update(TABLE_ACTIVITY, values, "id=?", new String[] { Long.toString(activityId) });

					if (i > 0) {
						FitnessData fd = act.getActivityFitnessData();
						return updateFitnessData(fitnessDataId, fd);
					} else {
						Log.e(TAG, "MNH! - couldnt update activity id");
					}
				} else {
					close(activityCursor);
					Log.e(TAG, "MNH! - we should always have an activity to update activity id when uploaded (during sync process)!");
				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			close(cursor);
			close(db);
		}
		return false;

	}

	/**
	 * Returns null when no fitness row has this id or the query throws; callers treat null as
	 * missing. The caller's database handle is used and not closed here.
	 */
	private final synchronized FitnessData readFitnessData(long fitnessDataId, SQLiteDatabase readableDb) {
		FitnessData fitnessdata = null;
		try {
			Cursor cursor = readableDb.query(TABLE_FITNESSDATA, null, "id=?", new String[] { Long.toString(fitnessDataId) }, null, null, null);

			if (cursor.moveToFirst()) {
				fitnessdata = cursorToFitnessData(cursor);
			}
			close(cursor);
		} catch (Exception e) {
			Log.e(TAG, "[readFitnessData]", e);
		}
		return fitnessdata;
	}

	/**
	 * Index 0 is the id column and is skipped; indices 1 through 14 follow the CREATE_FITNESSDATA
	 * column order.
	 */
	private static final FitnessData cursorToFitnessData(Cursor cursor) {
		return new FitnessData(cursor.getDouble(1), // elevup
				cursor.getDouble(2), // eledown
				cursor.getDouble(3), // elemax
				cursor.getDouble(4), // elemin
				cursor.getDouble(5), // maxup
				cursor.getDouble(6), // max down
				cursor.getDouble(7), // avgup
				cursor.getDouble(8), // avg down
				cursor.getDouble(9), // speedmin
				cursor.getDouble(10), // speedmax
				cursor.getDouble(11), // speedavg
				cursor.getDouble(12), // length
				cursor.getInt(13), // durationNetto
				cursor.getInt(14), // durationBrutto
				0, 0, 0);
	}

	/**
	 * Columns are found by name, so any projection including activity_id and lastsync works.
	 */
	private static final Activity cursorToActivity(Cursor cursor) {
		Activity activity = new Activity();
		activity.setId(cursor.getInt(cursor.getColumnIndex(ACTIVITY_COLUMN_ACTIVITY_ID)));
		activity.setLastSynced(cursor.getInt(cursor.getColumnIndex(ACTIVITY_COLUMN_LASTSYNC)));
		return activity;
	}

	/**
	 * Keys must match the CREATE_FITNESSDATA column names exactly; a key that matches no column
	 * makes insert or update fail.
	 */
	private static final ContentValues fitnessDataToValues(FitnessData _fd) {
		ContentValues values = new ContentValues();
		values.put("elevation_up", _fd.elevationUp);
		values.put("elevation_down", _fd.elevationDown);
		values.put("elevation_max", _fd.elevationMax);
		values.put("elevation_min", _fd.elevationMin);
		values.put("up_max", _fd.upMax);
		values.put("down_max", _fd.downMax);
		values.put("up_avg", _fd.upAvg);
		values.put("down_avg", _fd.downAvg);
		values.put("speed_min", _fd.speedMin);
		values.put("speed_max", _fd.speedMax);
		values.put("speed_avg", _fd.speedAvg);
		values.put("length", _fd.length);
		values.put("duration_netto", _fd.durationNetto);
		values.put("duration_brutto", _fd.durationBrutto);

		return values;
	}

	/**
	 * Reads the running totals, each defaulting to 0 until first written; the keys must stay the
	 * same as in addLapFitnessToOverallFitness.
	 */
	private static final FitnessData getOverallFitnessData() {
		SharedPreferences shared = UpmoveApiGateway.getInstance().getShared();
		return new FitnessData(shared.getFloat("upmove.cyclo.total.altitudeup", 0), shared.getFloat("upmove.cyclo.total.altitudedown", 0), shared.getFloat("upmove.cyclo.total.altitudemax", 0),
				shared.getFloat("upmove.cyclo.total.altitudemin", 0), shared.getFloat("upmove.cyclo.total.inclinemax", 0), shared.getFloat("upmove.cyclo.total.declinemax", 0), shared.getFloat("upmove.cyclo.total.incline", 0),
				shared.getFloat("upmove.cyclo.total.decline", 0), shared.getFloat("upmove.cyclo.total.speedmin", 0), shared.getFloat("upmove.cyclo.total.speedmax", 0), shared.getFloat("upmove.cyclo.total.speed", 0),
				shared.getFloat("upmove.cyclo.total.distance", 0), shared.getInt("upmove.cyclo.total.nettotime", 0), shared.getInt("upmove.cyclo.total.bruttotime", 0), 0, 0, 0);
	}

	/**
	 * Loads the stored totals, adds the lap through addValues on the same object, and writes all
	 * fourteen values back. The totals are stored as floats, so each round trip drops the extra
	 * precision of the double values.
	 */
	private static final void addLapFitnessToOverallFitness(FitnessData data) {
		SharedPreferences shared = UpmoveApiGateway.getInstance().getShared();
		FitnessData oldOverallFD = new FitnessData(shared.getFloat("upmove.cyclo.total.altitudeup", 0), shared.getFloat("upmove.cyclo.total.altitudedown", 0), shared.getFloat("upmove.cyclo.total.altitudemax", 0),
				shared.getFloat("upmove.cyclo.total.altitudemin", 0), shared.getFloat("upmove.cyclo.total.inclinemax", 0), shared.getFloat("upmove.cyclo.total.declinemax", 0), shared.getFloat("upmove.cyclo.total.incline", 0),
				shared.getFloat("upmove.cyclo.total.decline", 0), shared.getFloat("upmove.cyclo.total.speedmin", 0), shared.getFloat("upmove.cyclo.total.speedmax", 0), shared.getFloat("upmove.cyclo.total.speed", 0),
				shared.getFloat("upmove.cyclo.total.distance", 0), shared.getInt("upmove.cyclo.total.nettotime", 0), shared.getInt("upmove.cyclo.total.bruttotime", 0), 0, 0, 0);

		FitnessData newOverallFD = oldOverallFD;
		newOverallFD.addValues(data);

		SharedPreferences.Editor edit = UpmoveApiGateway.getInstance().getShared().edit();
		edit.putFloat("upmove.cyclo.total.altitudeup", newOverallFD.elevationUp.floatValue());
		edit.putFloat("upmove.cyclo.total.altitudedown", newOverallFD.elevationDown.floatValue());
		edit.putFloat("upmove.cyclo.total.altitudemax", newOverallFD.elevationMax.floatValue());
		edit.putFloat("upmove.cyclo.total.altitudemin", newOverallFD.elevationMin.floatValue());
		edit.putFloat("upmove.cyclo.total.inclinemax", newOverallFD.upMax.floatValue());
		edit.putFloat("upmove.cyclo.total.declinemax", newOverallFD.downMax.floatValue());
		edit.putFloat("upmove.cyclo.total.incline", newOverallFD.upAvg.floatValue());
		edit.putFloat("upmove.cyclo.total.decline", newOverallFD.downAvg.floatValue());
		edit.putFloat("upmove.cyclo.total.speedmin", newOverallFD.speedMin.floatValue());
		edit.putFloat("upmove.cyclo.total.speedmax", newOverallFD.speedMax.floatValue());
		edit.putFloat("upmove.cyclo.total.speed", newOverallFD.speedAvg.floatValue());
		edit.putFloat("upmove.cyclo.total.distance", newOverallFD.length.floatValue());
		edit.putInt("upmove.cyclo.total.nettotime", newOverallFD.durationNetto);
		edit.putInt("upmove.cyclo.total.bruttotime", newOverallFD.durationBrutto);
		// commit writes synchronously before returning, so the new totals are on disk when
		// insertLapProcedure continues.
		edit.commit();
	}

}
