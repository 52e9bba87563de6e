/*
 * Stores one JSON statistics record per day in a local SQLite table and reads it back. getInstance
 * builds a single shared handler, and its constructor opens a writable connection right away,
 * keeping a count of opens in openHandlers. saveStatisticEntry inserts rows and getStatsForDay
 * queries them by day string, both through the shared _db connection. terminate force-closes that
 * connection and clears the singleton, so the next getInstance builds and opens a fresh handler.
 */
package fr.inria.mimove.quantifiedself.commons.persistency;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fr.inria.mimove.quantifiedself.commons.models.StatisticsData;

public class DatabaseStatisticsHandler extends SQLiteOpenHelper {

	public static final int DATABASE_VERSION = 8;
	public static final String STATS_DATABASE_NAME = "statistics_db";

	public static final String TEXT_TYPE = " TEXT";
	public static final String INTEGER_TYPE = " INTEGER";
	public static final String REAL_TYPE = " REAL";
	public static final String COMMA_SEP = ",";

	/**
	 * Schema of the single table: an integer primary key named "id1", JSON text, day and month
	 * text, and a UTC millisecond integer; saveStatisticEntry fills only the JSON and day columns.
	 */
	private static final String SQL_CREATE_DAY_DB_TABLE = "CREATE TABLE " + DayStatDatabaseItem.TABLE_name + " ("
			+ DayStatDatabaseItem.ID + " INTEGER PRIMARY KEY," + DayStatDatabaseItem.JSON_DATA + TEXT_TYPE + COMMA_SEP
			+ DayStatDatabaseItem.DAYDATE + TEXT_TYPE + COMMA_SEP + DayStatDatabaseItem.MONTHDATE + TEXT_TYPE + COMMA_SEP
			+ DayStatDatabaseItem.DAY_UTCMILLISEC + INTEGER_TYPE + " )";

	private static final String SQL_DELETE_DAY_DB_TABLE = "DROP TABLE IF EXISTS " + DayStatDatabaseItem.TABLE_name;

	private static Context context;
	private static DatabaseStatisticsHandler sInstance;

	/**
	 * _db is the one connection used by every query and insert, and openHandlers counts the opens
	 * that share it.
	 */
	SQLiteDatabase _db = null;
	int openHandlers = 0;

	/**
	 * Opening in the constructor calls getWritableDatabase, which runs onCreate when the database
	 * file does not yet exist.
	 */
	public DatabaseStatisticsHandler(Context context) {
		super(context, STATS_DATABASE_NAME, null, DATABASE_VERSION);

		openHandlers = 0;
		_db = null;
		openHandler();

	}

	public DatabaseStatisticsHandler(Context context, String dbname, SQLiteDatabase.CursorFactory cursorFactory,
			int version) {
		super(context, dbname, cursorFactory, version);

		openHandlers = 0;
		_db = null;
		openHandler();

	}

	public String[] getDayStatisticsProjection() {
		String[] dayStatisticsProjection = { DayStatDatabaseItem.ID, DayStatDatabaseItem.JSON_DATA,
				DayStatDatabaseItem.DAYDATE };
		return dayStatisticsProjection;

	}

	/**
	 * Returns the same handler on every later call; if building it throws, null is returned and
	 * the next call tries again, so callers must check for null.
	 */
	public static DatabaseStatisticsHandler getInstance(Context activity) {
		if (sInstance == null) {
			try {
				sInstance = new DatabaseStatisticsHandler(activity.getApplicationContext());
				DatabaseStatisticsHandler.context = activity;
			} catch (Exception e) {
				sInstance = null;
			}
		}
		return sInstance;
	}

	/**
	 * After this call the old handler's _db is null, so only a handler obtained from a new
	 * getInstance call can query again.
	 */
	public void terminate() {
		closeHandler(true);
		sInstance = null;
	}

	/**
	 * Every matching row overwrites mStatsData, so if the same day was saved twice the last row
	 * the cursor yields is returned; with no match or any error the result is null.
	 */
	public StatisticsData getStatsForDay(String day) {
		StatisticsData mStatsData = null;
		Cursor itemsCursor;
		try {
			String[] dayStatisticsProjection = getDayStatisticsProjection();
			String selection = DayStatDatabaseItem.DAYDATE + " = ?";
			String[] selectionArgs = { day };
			String sortOrder = DayStatDatabaseItem.DAYDATE + " ASC";

			itemsCursor = _db.query(DayStatDatabaseItem.TABLE_name, // The table
																	// to query
					dayStatisticsProjection, // The columns to return
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					sortOrder // The sort order
			);

			// On an empty cursor isAfterLast is already true, so the loop is skipped and null is
			// returned.
			itemsCursor.moveToFirst();

			while (!itemsCursor.isAfterLast()) {
				try {
					mStatsData = getStatisticEntry(itemsCursor);
					itemsCursor.moveToNext();
				} catch (Exception e) {
				}
			}

			itemsCursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mStatsData;
	}

	/*
	 * SAVE DATA
	 */

	public boolean saveStatisticEntry(StatisticsData mStatsData) {
		// Each call adds a new row rather than replacing one, so saving the same day twice leaves
		// two rows. The result is true on every path, and errors only reach the stack trace.
		try {
			// Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();

			values.put(DayStatDatabaseItem.JSON_DATA, mStatsData.getJsonStats());
			values.put(DayStatDatabaseItem.DAYDATE, mStatsData.getDaydate());

			// Insert the new row
			_db.insert(DayStatDatabaseItem.TABLE_name, DayStatDatabaseItem.COLUMN_NAME_NULLABLE, values);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return true;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_DAY_DB_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/*
	 * Build a statistics entry from the current cursor row
	 */
	private StatisticsData getStatisticEntry(Cursor itemsCursor) {
		// Reads the JSON and day columns from the cursor's current row; a missing column gives
		// null instead of a partly filled object.
		StatisticsData mStatisticsEntry = new StatisticsData();

		try {
			mStatisticsEntry.setJsonStats(itemsCursor.getString(itemsCursor.getColumnIndexOrThrow(DayStatDatabaseItem.JSON_DATA)));
			mStatisticsEntry.setDaydate(itemsCursor.getString(itemsCursor.getColumnIndexOrThrow(DayStatDatabaseItem.DAYDATE)));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mStatisticsEntry;
	}

	/* Inner class that defines the table contents */
	public static abstract class DayStatDatabaseItem implements BaseColumns {
		/**
		 * ID uses its own column name "id1" rather than BaseColumns._ID.
		 */
		public static final String ID = "id1";
		public static final String JSON_DATA = "json_data";
		public static final String DAYDATE = "day";
		public static final String MONTHDATE = "month";
		public static final String DAY_UTCMILLISEC = "day_utctime";
		public static final String COLUMN_NAME_NULLABLE = null;
		public static final String TABLE_name = "StatiscticsDayDB";

	}

	/**
	 * A forced close resets the count and drops the connection. An ordinary close only decrements
	 * the count and closes when it reaches zero.
	 */
	private synchronized void closeHandler(boolean forced) {
		if (forced) {
			openHandlers = 0;

			_db.close();
			_db = null;

		} else {
			openHandlers--;
			if (openHandlers == 0) {
				_db.close();
			}
		}
	}

	/**
	 * Only the first open, when the count goes from 0 to 1, asks for a writable database; later
	 * opens reuse _db.
	 */
	private synchronized void openHandler() {

		if (openHandlers == 0)
			_db = getWritableDatabase();

		openHandlers++;
	}

}
