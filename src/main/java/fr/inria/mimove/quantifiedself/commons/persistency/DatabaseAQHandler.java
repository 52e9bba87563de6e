/*
 * Keeps AQLocation records in SQLite, in two tables with the same columns: one for normal mode and
 * one for experiment mode. saveAQLocationEntry flattens a location into column values and writes
 * its pollutant measurements as text holding an array of JSON-like objects. getAQLocationEntry
 * rebuilds the location from the row a caller's cursor points at. getInstance lazily builds one
 * shared helper from the application context. onUpgrade only handles moving to version 8, and
 * onDowngrade hands off to it.
 */
package fr.inria.mimove.quantifiedself.commons.persistency;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fr.inria.mimove.quantifiedself.commons.aqinfo.models.AQLocation;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.AQLocation.AQMeasurement;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.NumberUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseAQHandler extends SQLiteOpenHelper {

	/*database details*/
	public static final String DATABASE_NAME = "quantifiedself_iqa";
	/**
	 * Changing this makes SQLiteOpenHelper call onUpgrade or onDowngrade, but only old version 6
	 * or 7 moving to 8 is acted on.
	 */
	public static final int DATABASE_VERSION = 8;

	/*Database types*/
	public static final String TEXT_TYPE = " TEXT";
	public static final String REAL_TYPE = " REAL";
	public static final String INTEGER_TYPE = " INTEGER";
	public static final String COMMA_SEP = ",";

	/*aq locations database*/
	private static final String SQL_CREATE_AQLOCATINOS_TABLE =
			"CREATE TABLE " + DatabaseAQHandler.AQLocationDatabaseItem.TABLE_LocationDate + " (" +
			AQLocationDatabaseItem.ID + " INTEGER PRIMARY KEY," +
			AQLocationDatabaseItem.LOC_LAT + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.LOC_LON + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.CITY + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.POLLUTANTS + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.DAYDATE + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.EXPERIEMENTID + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.UTCMILLISEC + INTEGER_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.DLD_UTCMILLISEC + INTEGER_TYPE +
			" )";
	
	/**
	 * Same columns as the normal table; rows go here when saveAQLocationEntry is called with
	 * experimentMode true.
	 */
	private static final String SQL_CREATE_EXP_AQLOCATINOS_TABLE =
			"CREATE TABLE " + DatabaseAQHandler.AQLocationDatabaseItem.TABLE_ExpLocationDate + " (" +
			AQLocationDatabaseItem.ID + " INTEGER PRIMARY KEY," +
			AQLocationDatabaseItem.LOC_LAT + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.LOC_LON + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.CITY + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.POLLUTANTS + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.DAYDATE + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.EXPERIEMENTID + TEXT_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.UTCMILLISEC + INTEGER_TYPE + COMMA_SEP +
			AQLocationDatabaseItem.DLD_UTCMILLISEC + INTEGER_TYPE +
			" )";

	private static final String SQL_DELETE_AQLOCATINOS =
			"DROP TABLE IF EXISTS " + DatabaseAQHandler.AQLocationDatabaseItem.TABLE_LocationDate;

	private static final String SQL_DELETE_EXP_AQLOCATINOS =
			"DROP TABLE IF EXISTS " + DatabaseAQHandler.AQLocationDatabaseItem.TABLE_ExpLocationDate;

	/**
	 * Shared helper returned by getInstance; it stays null until a construction succeeds.
	 */
	private static DatabaseAQHandler sInstance;
	private static Context context;

	public DatabaseAQHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	public DatabaseAQHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * The first call builds the helper from the application context, and later calls return that
	 * same object whatever context they pass. If construction throws, null is returned and the
	 * next call tries again.
	 */
	public static DatabaseAQHandler getInstance(Context context) {
		if (sInstance == null) {
			try {
				sInstance = new DatabaseAQHandler(context.getApplicationContext());
				DatabaseAQHandler.context = context;
			}catch(Exception e){
				sInstance = null; //Database not created
			}
		}
		return sInstance;
	}

	/**
	 * getAQLocationEntry finds columns by name, so the order here does not affect how rows are
	 * read.
	 */
	public String[] getAQLocationProjection(){
		return new String[] {
				AQLocationDatabaseItem.ID,
				AQLocationDatabaseItem.LOC_LAT,
				AQLocationDatabaseItem.LOC_LON,
				AQLocationDatabaseItem.CITY,
				AQLocationDatabaseItem.EXPERIEMENTID,
				AQLocationDatabaseItem.POLLUTANTS,
				AQLocationDatabaseItem.DAYDATE,
				AQLocationDatabaseItem.UTCMILLISEC,
				AQLocationDatabaseItem.DLD_UTCMILLISEC
		};
	}

	/**
	 * Reads the row the cursor is already positioned on. A failure on any scalar column, such as a
	 * null or non-numeric lat that makes Float.parseFloat throw, gives null. A failure while
	 * parsing pollutants is swallowed, so the location keeps whatever pollutants were added before
	 * the error.
	 */
	public static AQLocation getAQLocationEntry(Cursor cursor) {
		AQLocation aqLocationTmp = new AQLocation();
		try {
			aqLocationTmp.setLat(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow(AQLocationDatabaseItem.LOC_LAT))));
			aqLocationTmp.setLng(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow(AQLocationDatabaseItem.LOC_LON))));
			aqLocationTmp.setCity(cursor.getString(cursor.getColumnIndexOrThrow(AQLocationDatabaseItem.CITY)));
			aqLocationTmp.setExperiementId(cursor.getString(cursor.getColumnIndexOrThrow(AQLocationDatabaseItem.EXPERIEMENTID)));
			aqLocationTmp.setDay(DateUtils.dayFromDBFormat(cursor.getString(cursor.getColumnIndexOrThrow(AQLocationDatabaseItem.DAYDATE))));
			aqLocationTmp.setUtcTime(cursor.getLong(cursor.getColumnIndexOrThrow(AQLocationDatabaseItem.UTCMILLISEC))) ;
			aqLocationTmp.setUtcDownloadTime(cursor.getLong(cursor.getColumnIndexOrThrow(AQLocationDatabaseItem.DLD_UTCMILLISEC))) ;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
		String pollutentsStr = cursor.getString(cursor.getColumnIndexOrThrow(AQLocationDatabaseItem.POLLUTANTS));
		// convert the json string to json array
		JSONArray pollutentsArray = new JSONArray(pollutentsStr);
		for (int i = 0; i < pollutentsArray.length(); i++) {
			// Each element is taken back as text and parsed again as its own object.
			String measurementJsonStr = pollutentsArray.getString(i);
			JSONObject measurementJsonJsonObject = new JSONObject(measurementJsonStr);
			// The concentration list arrives as text like [1.0, 2.5], the form Arrays.toString
			// produced on save, and NumberUtils converts it.
			float concentrations[] = NumberUtils.toFloatArray(measurementJsonJsonObject.getString("hourlyConcentrations"));
			AQMeasurement aqMeasurement = new AQMeasurement();
			aqMeasurement.setHourlyConcentration(concentrations);
			aqMeasurement.setPolutantCode(measurementJsonJsonObject.getInt("code"));
			aqMeasurement.setDatasource(measurementJsonJsonObject.getString("source"));
			aqLocationTmp.addPollutants(aqMeasurement);
		}
		} catch (Exception e){

		}
		return aqLocationTmp;
	}
	
	/**
	 * Expects a writable db and a location with a non-null pollutants array. It returns true
	 * whatever the insert result is.
	 */
	public static boolean saveAQLocationEntry(SQLiteDatabase db, AQLocation aqLocationTmp,  boolean experimentMode){

	        ContentValues values = new ContentValues();
			// Coordinates are stored as text and turned back into floats with Float.parseFloat
			// when read.
			values.put(AQLocationDatabaseItem.LOC_LAT, String.valueOf(aqLocationTmp.getLat()));
	        values.put(AQLocationDatabaseItem.LOC_LON, String.valueOf(aqLocationTmp.getLng()));
	        values.put(AQLocationDatabaseItem.CITY, aqLocationTmp.getCity());
	        values.put(AQLocationDatabaseItem.EXPERIEMENTID, aqLocationTmp.getExperiementId());
	        values.put(AQLocationDatabaseItem.DAYDATE, DateUtils.dayToDBFormat(aqLocationTmp.getDay()));
	        values.put(AQLocationDatabaseItem.UTCMILLISEC, aqLocationTmp.getUtcTime());
	        values.put(AQLocationDatabaseItem.DLD_UTCMILLISEC, aqLocationTmp.getUtcDownloadTime());
			// json array of pollutant objects, each holding its hourly concentrations
			AQMeasurement[] pollutants = aqLocationTmp.getPollutants();
			String[] polutantJson = new String[pollutants.length];
			int counter = 0;
			// Example: code 3, source x and concentrations {1.0, 2.5} give { 'code' : 3 , 'source'
			// :"x" , 'hourlyConcentrations' : [1.0, 2.5] }, and JSONObject.quote escapes any
			// quotes inside the source.
			for (AQMeasurement ofMeasurement : pollutants){
				 // The single-quoted keys are accepted by org.json's lenient parser, which
				 // getAQLocationEntry relies on to read this back.
				 polutantJson[counter++] = "{ 'code' : " + String.valueOf(ofMeasurement.getPolutantCode()) +
						 " , 'source' :" + JSONObject.quote(String.valueOf(ofMeasurement.getDatasource())) +
						 " , 'hourlyConcentrations' : " + Arrays.toString(ofMeasurement.getHourlyConcentration()) + " }";

			}
			// Arrays.toString joins the object strings as [a, b], so the column holds a JSON array
			// text; no pollutants gives [].
			values.put(AQLocationDatabaseItem.POLLUTANTS, Arrays.toString(polutantJson));


		// experimentMode is the only thing that decides which of the two tables gets the row.
		if (experimentMode){
			db.insert(AQLocationDatabaseItem.TABLE_ExpLocationDate, AQLocationDatabaseItem.COLUMN_NAME_NULLABLE, values);
		}else{
			db.insert(AQLocationDatabaseItem.TABLE_LocationDate, AQLocationDatabaseItem.COLUMN_NAME_NULLABLE, values);
		}
		return true;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// New installs get both tables here, while older databases get the experiment table
		// through onUpgrade.
		db.execSQL(SQL_CREATE_AQLOCATINOS_TABLE);
		db.execSQL(SQL_CREATE_EXP_AQLOCATINOS_TABLE);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int olderVersion, int newVersion) {
		// Only the move to version 8 from 6 or 7 does anything: it adds the experiment table and
		// ignores any error, such as the table already existing. Any other pair of versions leaves
		// the schema untouched.
		if (newVersion == 8){
			if (olderVersion == 6 || olderVersion == 7){
        		try {
					db.execSQL(SQL_CREATE_EXP_AQLOCATINOS_TABLE);
				}catch (Exception e){
				}
			}
		}
	}
	
	/**
	 * Table and column names shared by both CREATE statements, the projection, and the read and
	 * write code.
	 */
	public abstract static class AQLocationDatabaseItem implements BaseColumns {
		public static final String TABLE_LocationDate = "ADLocationDates";
		public static final String TABLE_ExpLocationDate  = "ADLocationDatesExp";
		public static final String ID = "id";
		public static final String LOC_LAT = "lat";
		public static final String LOC_LON = "lon";
		public static final String CITY = "city";
		public static final String POLLUTANTS = "pollutents";
		public static final String DAYDATE = "day";
		public static final String EXPERIEMENTID = "expid";
		public static final String UTCMILLISEC = "utctime";
		public static final String DLD_UTCMILLISEC = "dld_utctime";
		/**
		 * Passed to insert as its null-column hack; null means no column is filled with NULL to
		 * make an empty row insertable.
		 */
		public static final String COLUMN_NAME_NULLABLE = null;
	}


   /**
    * A downgrade never has newVersion 8 with old version 6 or 7, so onUpgrade changes nothing
    * here. Overriding still replaces SQLiteOpenHelper's default, which throws on a downgrade.
    */
   @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

       onUpgrade(db, oldVersion, newVersion);

    }
	
}
