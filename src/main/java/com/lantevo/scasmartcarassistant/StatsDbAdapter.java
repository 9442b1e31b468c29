/*
 * Stores per-trip driving statistics in a single SQLite table and offers insert, update, delete,
 * de-duplicate, wipe and read-all operations on it. Callers must call open() before any other
 * method and close() when done, since all of them use the handle that open() sets. The nested
 * helper creates the table for a new database file and drops and recreates it when DB_VERSION
 * rises. getAllStats returns a Cursor whose column positions are the *_COLUMN constants.
 */
package com.lantevo.scasmartcarassistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class StatsDbAdapter {

	public static final String KEY_ID = "_id";
	/**
	 * Each *_COLUMN value is the index of its key in the projection built by getAllStats, so
	 * reordering either one breaks reads by index.
	 */
	public static final int ID_COLUMN = 0;
	/**
	 * The create statements below spell these column types out literally, so a schema change must
	 * be made there too.
	 */
	public static final String ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT";

	// STATS
	public static final String KEY_DATE = "date";
	public static final int DATE_COLUMN = 1;
	public static final String DATE_OPTIONS = "TEXT NOT NULL";

	public static final String KEY_DISTANCE = "distance";
	public static final int DISTANCE_COLUMN = 2;
	public static final String DISTANCE_OPTIONS = "DOUBLE DEFAULT 0";

	public static final String KEY_MAXSPEED = "maxspeed";
	public static final int MAXSPEED_COLUMN = 3;
	public static final String MAXSPEED_OPTIONS= "INTEGER DEFAULT 0";

	public static final String KEY_AVGSPEED = "avgspeed";
	public static final int AVGSPEED_COLUMN = 4;
	public static final String AVGSPEED_OPTIONS = "INTEGER DEFAULT 0";

	public static final String KEY_TIME = "time";
	public static final int TIME_COLUMN = 5;
	public static final String TIME_OPTIONS = "TEXT NOT NULL";

	public static final String KEY_DRIVINGTIME = "drivingtime";
	public static final int DRIVINGTIME_COLUMN = 6;
	public static final String DRIVINGTIME_OPTIONS = "TEXT NOT NULL";

	public static final String KEY_IDLETIME = "idletime";
	public static final int IDLETIME_COLUMN = 7;
	public static final String IDLETIME_OPTIONS = "TEXT NOT NULL";

	public static final String KEY_STARTTIME = "starttime";
	public static final int STARTTIME_COLUMN = 8;
	public static final String STARTTIME_OPTIONS = "TEXT NOT NULL";

	public static final String KEY_ENDTIME = "endtime";
	public static final int ENDTIME_COLUMN = 9;
	public static final String ENDTIME_OPTIONS = "TEXT NOT NULL";


	private static final String DEBUG_TAG = "SqLiteStatsManager";
	private static final String DB_NAME = "stats_database.db";
	private static final int DB_VERSION = 1;
	private static final String DB_STATS_TABLE = "stats";

	private SQLiteDatabase db;
	private Context context;
	private DatabaseHelper dbHelper;

	public StatsDbAdapter(Context _context) {
		context = _context;
	}

	/**
	 * If a writable handle cannot be obtained, a read-only one is used and later writes throw.
	 * Returns this so construction and opening can be chained.
	 */
	public StatsDbAdapter open() {
		this.dbHelper = new DatabaseHelper(this.context, DB_NAME, null,
				DB_VERSION);
		try {
			this.db = this.dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			this.db = this.dbHelper.getReadableDatabase();
		}
		return this;
	}

	/**
	 * Closes the database opened by open(); calling it before open() throws because the helper is
	 * still null.
	 */
	public void close() {
		this.dbHelper.close();
	}

	/**
	 * Returns the new _id, or -1 if SQLite rejects the row; every TEXT column is NOT NULL, so a
	 * null string argument makes the insert fail.
	 */
	public long insertStat(String date, double dist, int max, int avg, String time, String drvtime, String idltime, String starttime, String endtime) {

		ContentValues newStatsValues = new ContentValues();

		newStatsValues.put(KEY_DATE, date);
		newStatsValues.put(KEY_DISTANCE, dist);
		newStatsValues.put(KEY_MAXSPEED, max);
		newStatsValues.put(KEY_AVGSPEED, avg);
		newStatsValues.put(KEY_TIME, time);
		newStatsValues.put(KEY_DRIVINGTIME, drvtime);
		newStatsValues.put(KEY_IDLETIME, idltime);
		newStatsValues.put(KEY_STARTTIME, starttime);
		newStatsValues.put(KEY_ENDTIME, endtime);

		return db.insert(DB_STATS_TABLE, null, newStatsValues);
	}

	public boolean updateStat(StatsItem item) {

		return updateStat(item.getId(), item.getDate(), item.getDistance(), item.getMaxSpeed(),
				item.getAvgSpeed(), item.getWholeTimeOfDriving(), item.getDrivingTime(),
				item.getIdleTime(), item.getStartTime(), item.getEndTime());
	}

	/**
	 * Overwrites all nine data columns of the row whose _id equals rowIndex; returns false when no
	 * row has that id.
	 */
	public boolean updateStat(long rowIndex, String date, double dist, int max, int avg, String time, String drvtime, String idltime, String starttime, String endtime) {

		String where = KEY_ID + "=" + rowIndex;

		ContentValues updateStatsValues = new ContentValues();

		updateStatsValues.put(KEY_DATE, date);
		updateStatsValues.put(KEY_DISTANCE, dist);
		updateStatsValues.put(KEY_MAXSPEED, max);
		updateStatsValues.put(KEY_AVGSPEED, avg);
		updateStatsValues.put(KEY_TIME, time);
		updateStatsValues.put(KEY_DRIVINGTIME, drvtime);
		updateStatsValues.put(KEY_IDLETIME, idltime);
		updateStatsValues.put(KEY_STARTTIME, starttime);
		updateStatsValues.put(KEY_ENDTIME, endtime);

		return db.update(DB_STATS_TABLE, updateStatsValues, where, null) > 0;
	}

	public boolean deleteStat(long rowIndex) {

		String where = KEY_ID + "=" + rowIndex;
		return db.delete(DB_STATS_TABLE, where, null) > 0;
	}
	public void removeDuplicates(){

		// Keeps, in each group of rows sharing date, starttime, endtime and idletime, the one with
		// the smallest rowid, which is _id here; rows 3 and 7 with equal values leave only 3.
		// Distance and speeds are not compared.
		String sql="DELETE FROM stats WHERE rowid NOT IN (SELECT min(rowid) FROM stats GROUP BY date, starttime, endtime, idletime);";
		db.execSQL(sql);
	}

	/**
	 * Drops and recreates the table instead of deleting rows; this create statement must stay
	 * identical to DB_CREATE_STATS_TABLE.
	 */
	public void deleteAllStats(){
		String sql="DROP TABLE IF EXISTS " + DB_STATS_TABLE;

		db.execSQL(sql);
		sql="CREATE TABLE stats( "
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+"date TEXT NOT NULL, "
				+"distance DOUBLE DEFAULT 0, "
				+"maxspeed INTEGER DEFAULT 0, "
				+"avgspeed INTEGER DEFAULT 0, "
				+"time TEXT NOT NULL, "
				+"drivingtime TEXT NOT NULL, "
				+"idletime TEXT NOT NULL, "
				+"starttime TEXT NOT NULL, "
				+"endtime TEXT NOT NULL);";

		db.execSQL(sql);


	}

	/**
	 * Returns every row in no set order; the caller owns the cursor and must close it.
	 */
	public Cursor getAllStats() {

		String[] columns = new String[] {
				KEY_ID,KEY_DATE,KEY_DISTANCE,KEY_MAXSPEED,KEY_AVGSPEED,KEY_TIME,KEY_DRIVINGTIME,KEY_IDLETIME,KEY_STARTTIME,KEY_ENDTIME };

		return db
				.query(DB_STATS_TABLE, columns, null, null, null, null, null);
	}

	/**
	 * Opens DB_NAME, running onCreate when the file is new and onUpgrade when its stored version
	 * is below DB_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}	

		// CREATE TABLE STATS
		private static final String DB_CREATE_STATS_TABLE = "CREATE TABLE stats( "
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+"date TEXT NOT NULL, "
				+"distance DOUBLE DEFAULT 0, "
				+"maxspeed INTEGER DEFAULT 0, "
				+"avgspeed INTEGER DEFAULT 0, "
				+"time TEXT NOT NULL, "
				+"drivingtime TEXT NOT NULL, "
				+"idletime TEXT NOT NULL, "
				+"starttime TEXT NOT NULL, "
				+"endtime TEXT NOT NULL);";


		private static final String DROP_STATS_TABLE = "DROP TABLE IF EXISTS "
				+ DB_STATS_TABLE;

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(DB_CREATE_STATS_TABLE);

			Log.d(DEBUG_TAG, "Database creating...");
			Log.d(DEBUG_TAG, "Table stats ver." + DB_VERSION + " created");
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			_db.execSQL(DROP_STATS_TABLE);

			Log.d(DEBUG_TAG, "Database updating...");

			Log.d(DEBUG_TAG, "Table stats updated from ver." + oldVersion	+ " to ver." + newVersion);
			Log.d(DEBUG_TAG, "All data is lost.");
			onCreate(_db);
		}
	}
}
