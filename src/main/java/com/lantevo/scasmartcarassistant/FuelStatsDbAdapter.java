/*
 * Keeps fuel records in one SQLite table and exposes insert, update, delete, de-duplicate, wipe
 * and read-all operations over it. The constructor only stores the Context; open() must run first,
 * because it builds the nested DatabaseHelper and sets the db field that every data method uses.
 * DatabaseHelper creates the table from DB_CREATE_STATS_TABLE when the file is new and drops and
 * rebuilds it when DB_VERSION rises. Callers read rows from getAllFuelStats through the *_COLUMN
 * index constants.
 */
package com.lantevo.scasmartcarassistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FuelStatsDbAdapter {
	
	public static final String KEY_ID = "_id";
	public static final String KEY_DATE = "date";	
	public static final String KEY_AMOUNT = "amount";	
	public static final String KEY_DISTANCE = "distance";	
	public static final String KEY_CONSUMPTION = "consumption";		
	public static final String KEY_PRICEPERKM = "priceperkm";
	public static final String KEY_CURRENCY = "currency";
	public static final String KEY_PRICEPERLITER = "priceperliter";


    /**
     * These indices follow the column order requested in getAllFuelStats, where priceperliter (6)
     * comes before currency (7); reordering that array means changing these too.
     */
    public static final int ID_COLUMN = 0;
    public static final int DATE_COLUMN = 1;
    public static final int AMOUNT_COLUMN = 2;
    public static final int DISTANCE_COLUMN = 3;
    public static final int CONSUMPTION_COLUMN = 4;	
    public static final int PRICEPERKM_COLUMN = 5;
    public static final int PRICEPERLITER_COLUMN = 6;    
    public static final int CURRENCY_COLUMN = 7;    


	

	public static final String ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT";
	public static final String DATE_OPTIONS = "TEXT NOT NULL";
	public static final String AMOUNT_OPTIONS = "DOUBLE DEFAULT 0";
	public static final String DISTANCE_OPTIONS = "DOUBLE DEFAULT 0";
	public static final String CONSUMPTION_OPTIONS = "DOUBLE DEFAULT 0";	
	public static final String PRICEPERKM_OPTIONS = "DOUBLE DEFAULT 0";
	public static final String PRICEPERLITER_OPTIONS = "DOUBLE DEFAULT 0";
	public static final String CURRENCY_OPTIONS = "TEXT NOT NULL";

	
	private static final String DEBUG_TAG = "SqLiteFuelStatsManager";

	private static final String DB_NAME = "fuel_stats_database.db";

	private static final String DB_FUEL_STATS_TABLE = "fuel_stats";

	/**
	 * Raising this makes the helper run onUpgrade, which drops the table and loses every stored
	 * row.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Built from the KEY_ and _OPTIONS pairs; date and currency are NOT NULL, so inserting or
	 * updating with a null for either fails.
	 */
	private static final String DB_CREATE_STATS_TABLE = 
			"CREATE TABLE " + DB_FUEL_STATS_TABLE +
			"( " + KEY_ID + " " + ID_OPTIONS +
			", " + KEY_DATE + " " + DATE_OPTIONS +
			", " + KEY_AMOUNT + " " + AMOUNT_OPTIONS +
			", " + KEY_DISTANCE + " " + DISTANCE_OPTIONS + 
			", " + KEY_CONSUMPTION + " " + CONSUMPTION_OPTIONS +
			", " + KEY_PRICEPERKM + " " + PRICEPERKM_OPTIONS + 
			", " + KEY_PRICEPERLITER + " " + PRICEPERLITER_OPTIONS + 			
			", " + KEY_CURRENCY + " " + CURRENCY_OPTIONS +			
			");";
			

	
	
	private static final String DROP_STATS_TABLE =
			"DROP TABLE IF EXISTS " +
			DB_FUEL_STATS_TABLE;
	/**
	 * Held only so open() can build the helper.
	 */
	private Context context = null;
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	
	public FuelStatsDbAdapter(Context ctx){
		this.context = ctx;
	}

	//---open the database, falling back to read-only---
	public FuelStatsDbAdapter open() {
		dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		try{
			// If the writable open throws SQLException, the database is opened read-only, and
			// later insert, update and delete calls cannot write.
			db = dbHelper.getWritableDatabase();
		}
		catch (SQLException e){
			db = dbHelper.getReadableDatabase();
		}
		return this;
	}

	//---close the database---
	public void close()
	{
		dbHelper.close();
	}

	//---insert a stats---
	public long insertFuelStat(String date, double amount, double dist, double cons, double pricekm, String curr, double priceLiter)
	{
		ContentValues newStatsValues = new ContentValues();
		newStatsValues.put(KEY_DATE, date);
		newStatsValues.put(KEY_AMOUNT, amount);
		newStatsValues.put(KEY_DISTANCE, dist);
		newStatsValues.put(KEY_CONSUMPTION, cons);		
		newStatsValues.put(KEY_PRICEPERKM, pricekm);
		newStatsValues.put(KEY_PRICEPERLITER, priceLiter);
		newStatsValues.put(KEY_CURRENCY, curr);		
		// Returns the new row id from AUTOINCREMENT, or -1 if the insert fails.
		return db.insert(DB_FUEL_STATS_TABLE, null, newStatsValues);
	}

	//---updates a stats---
	public boolean updateFuelStat(FuelStatsItem it)
	{
		// Copies every field of the item, including its id, which selects the row to overwrite.
		return updateFuelStat(it.getId(), it.getDate(), it.getAmount(), it.getDistance(),
				it.getConsumption(), it.getPricePerKm(), it.getCurrency(), it.getPricePerLiter());
	}

	//---updates a stats---
	public boolean updateFuelStat(long id, String date, double amount, double dist, double cons, double pricekm, String curr, double priceLiter)
	{
		// The id is appended as a number, so id 7 gives "_id=7"; every non-id column is
		// overwritten, and true means at least one row matched.
		String where = KEY_ID + "=" + id;
		ContentValues updateStatsValues = new ContentValues();
		updateStatsValues.put(KEY_DATE, date);
		updateStatsValues.put(KEY_AMOUNT, amount);
		updateStatsValues.put(KEY_DISTANCE, dist);
		updateStatsValues.put(KEY_CONSUMPTION, cons);		
		updateStatsValues.put(KEY_PRICEPERKM, pricekm);
		updateStatsValues.put(KEY_PRICEPERLITER, priceLiter);
		updateStatsValues.put(KEY_CURRENCY, curr);		
		return db.update(DB_FUEL_STATS_TABLE, updateStatsValues, where, null) > 0;
	}

	//---deletes a particular stats---
	public boolean deleteFuelStat(long id)
	{
		String where = KEY_ID + "=" + id;
		// True only when a row with that id existed and was removed.
		return db.delete(DB_FUEL_STATS_TABLE, where, null) > 0;
	}
	
	public void removeDuplicates() {
		// Keeps the lowest rowid in each group sharing date, amount and distance; rows differing
		// only in consumption, prices or currency still count as duplicates. For example, two rows
		// dated "05-03-2021" with amount 40 and distance 500, with ids 3 and 9, leave only row 3.
		db.execSQL("DELETE FROM " + DB_FUEL_STATS_TABLE + " WHERE rowid NOT IN " + 
        		"(SELECT min(rowid) FROM " + DB_FUEL_STATS_TABLE + " GROUP BY " + KEY_DATE + ", " + KEY_AMOUNT + ", " + KEY_DISTANCE + ");");		
	}

	//---delete all stats---
	public void deleteAllStats() {
		// Empties the table by dropping it and recreating it with the same schema.
		db.execSQL(DROP_STATS_TABLE);
		db.execSQL(DB_CREATE_STATS_TABLE);
	}
	
	//---retrieves all the stats---
	public Cursor getAllFuelStats()
	{
		String[] columns = {KEY_ID, KEY_DATE, KEY_AMOUNT, KEY_DISTANCE, KEY_CONSUMPTION, KEY_PRICEPERKM,KEY_PRICEPERLITER, KEY_CURRENCY};		
		// No filter or ordering, so every row comes back in the table's own order; the caller
		// reads columns by the *_COLUMN indices.
		return db.query(DB_FUEL_STATS_TABLE, columns, null, null, null, null, null);
	}


	/**
	 * SQLiteOpenHelper calls onCreate when the database file is new, and onUpgrade when the stored
	 * version is lower than the one passed in.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		public DatabaseHelper(Context ctx, String name,
				SQLiteDatabase.CursorFactory csrfct, int version){
			super(ctx, name, csrfct, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE_STATS_TABLE);
			Log.d(DEBUG_TAG, "Database creating...");
			Log.d(DEBUG_TAG, "Table " + DB_FUEL_STATS_TABLE + " ver." + DB_VERSION + " created");
		}


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrades do not migrate data: the table is dropped and then rebuilt by onCreate.
			db.execSQL(DROP_STATS_TABLE);
			Log.d(DEBUG_TAG, "Database updating...");
			Log.d(DEBUG_TAG, "Table " + DB_FUEL_STATS_TABLE + 
					" updated from ver." + oldVersion + 
					" to ver." + newVersion);
			Log.d(DEBUG_TAG, "All data is lost.");
			onCreate(db);			
		}
		
	}
}
