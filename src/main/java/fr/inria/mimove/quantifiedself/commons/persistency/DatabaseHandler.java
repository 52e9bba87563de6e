/*
 * Keeps quantified-self data in a local SQLite database through SQLiteOpenHelper. There are six
 * tables; their column names come from the nested name-holder classes and their CREATE statements
 * are assembled in static strings. getInstance hands out one shared helper built on the
 * application context. onCreate builds every table on first open, and onUpgrade/onDowngrade alter
 * older schemas according to the stored version. Static helpers convert between cursor rows or
 * ContentValues and the Measurement and Experiment models: the readers expect a cursor already
 * positioned on a row, and the writers take an SQLiteDatabase supplied by the caller. Experiment
 * hashtags travel as a JSON object under the key "uniqueArrays", written by the save and update
 * helpers and parsed back by getExperimentEntry.
 */
package fr.inria.mimove.quantifiedself.commons.persistency;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.gson.Gson;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.sensing.models.SensorInfo;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Log tag used when an experiment row cannot be turned into an Experiment.
	 */
	private static final String Tag = "DatabaseHandler";

	/**
	 * Shared helper created on the first getInstance call and reused afterwards; both public
	 * constructors stay callable, so separate instances can still be made directly.
	 */
	private static DatabaseHandler sInstance;

	/**
	 * Wraps the application context rather than the one passed in, so the long-lived shared helper
	 * does not keep an Activity or other short-lived context reachable.
	 */
	public static DatabaseHandler getInstance(Context context) {
		if (sInstance == null)
			sInstance = new DatabaseHandler(context.getApplicationContext());
		return sInstance;
	}

	/**
	 * Type suffixes start with a space so they can follow a column name directly, e.g. "time" +
	 * TEXT_TYPE gives "time TEXT" inside the CREATE statements.
	 */
	public static final String TEXT_TYPE = " TEXT";
	public static final String INTEGER_TYPE = " INTEGER";
	public static final String REAL_TYPE = " REAL";

	public static final String COMMA_SEP = ",";

	/**
	 * Measurements table. "id" is an INTEGER PRIMARY KEY, so SQLite fills it with the row id when
	 * an insert leaves it out, as saveAMeasurementEntry does. TIME keeps the text timestamp and
	 * TIME_MILIS the same moment in milliseconds.
	 */
	private static final String SQL_CREATE_MEASUREMENT_ENTRIES = "CREATE TABLE "
	        + MeasurementDatabaseItem.TABLE_Measurements + " ("
	        + MeasurementDatabaseItem.ID + " INTEGER PRIMARY KEY" + COMMA_SEP
	        + MeasurementDatabaseItem.TIME + TEXT_TYPE + COMMA_SEP
	        + MeasurementDatabaseItem.TIME_MILIS + INTEGER_TYPE + COMMA_SEP
	        + MeasurementDatabaseItem.NOISE_AVG + REAL_TYPE + COMMA_SEP
	        + MeasurementDatabaseItem.GAIN + REAL_TYPE + COMMA_SEP + MeasurementDatabaseItem.UNIT
	        + TEXT_TYPE + COMMA_SEP + MeasurementDatabaseItem.TYPE + TEXT_TYPE + COMMA_SEP
	        + MeasurementDatabaseItem.LOC_LAT + REAL_TYPE + COMMA_SEP
	        + MeasurementDatabaseItem.LOC_LON + REAL_TYPE + COMMA_SEP
	        + MeasurementDatabaseItem.LOC_ACC + REAL_TYPE + COMMA_SEP
	        + MeasurementDatabaseItem.EXPERIMENT_ID + TEXT_TYPE + COMMA_SEP
	        + MeasurementDatabaseItem.KEY_SOURCE + TEXT_TYPE + " )";

	/**
	 * IF EXISTS lets this drop run on a database where the measurements table was never created.
	 */
	private static final String SQL_DELETE_MEASUREMENT_ENTRIES = "DROP TABLE IF EXISTS "
	        + MeasurementDatabaseItem.TABLE_Measurements;

	/**
	 * The raw data table has no id column, so its rows are addressable only through SQLite's
	 * implicit rowid.
	 */
	private static final String SQL_CREATE_RAW_DATA_ENTRIES = "CREATE TABLE "
	        + RawDataDatabaseItem.TABLE_RawData + " (" + RawDataDatabaseItem.TIME + TEXT_TYPE
	        + COMMA_SEP + RawDataDatabaseItem.NOISE_AVG + REAL_TYPE + COMMA_SEP
	        + RawDataDatabaseItem.GAIN + INTEGER_TYPE + COMMA_SEP + RawDataDatabaseItem.UNIT
	        + TEXT_TYPE + COMMA_SEP + RawDataDatabaseItem.LOC_LAT + REAL_TYPE + COMMA_SEP
	        + RawDataDatabaseItem.LOC_LON + REAL_TYPE + COMMA_SEP + RawDataDatabaseItem.LOC_ACC
	        + REAL_TYPE + " )";

	private static final String SQL_DELETE_RAW_DATA_ENTRIES = "DROP TABLE IF EXISTS "
	        + RawDataDatabaseItem.TABLE_RawData;

	/**
	 * Experiments table. The boolean flags written by saveExperiement are stored here as INTEGER 1
	 * or 0, and HASHTAGS holds the JSON text it builds.
	 */
	private static final String SQL_CREATE_EXPERIMENT_ENTRIES = "CREATE TABLE "
	        + ExperimentDatabaseItem.TABLE_Experiments + " ("
	        + ExperimentDatabaseItem.ID + " INTEGER PRIMARY KEY" + COMMA_SEP
	        + ExperimentDatabaseItem.NAME + TEXT_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.DESCRIPTION + TEXT_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.ACCESS_TYPE + INTEGER_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.HASHTAGS + TEXT_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.EXPERIMENT_ID + TEXT_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.NICKNAME + TEXT_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.SAMPLING_DURATION + INTEGER_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.SAMPLING_INTERVAL + INTEGER_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.START_TIME + TEXT_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.LAST_MEAUSEREMENT_TIME + TEXT_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.NB_MEASUREMENTS + INTEGER_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.CONTINUOUS_SENSING + INTEGER_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.PUBLIC_EXPERIMENT + INTEGER_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.SHARE_TAGS + INTEGER_TYPE + COMMA_SEP
	        + ExperimentDatabaseItem.SEND_TO_SERVER + INTEGER_TYPE + " )";

	private static final String SQL_DELETE_EXPERIMENT_ENTRIES = "DROP TABLE IF EXISTS "
	        + ExperimentDatabaseItem.TABLE_Experiments;

	/**
	 * Experiment measurements table. PROXIMITY and UPLOAD hold booleans as integers, and
	 * JSONSENSORS holds the JSON array of SensorInfo that getExperimentMeasurementEntry parses
	 * with Gson.
	 */
	private static final String SQL_CREATE_EXPMEASUREMENT_ENTRIES = "CREATE TABLE "
	        + ExpMeasurementDatabaseItem.TABLE_ExpMeasurements + " ("
	        + ExpMeasurementDatabaseItem.ID + " INTEGER PRIMARY KEY" + COMMA_SEP
	        + ExpMeasurementDatabaseItem.TIME + TEXT_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.TIME_MILIS + INTEGER_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.NOISE_AVG + REAL_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.GAIN + REAL_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.UNIT + TEXT_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.TYPE + TEXT_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.LOC_LAT + REAL_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.LOC_LON + REAL_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.LOC_ACC + REAL_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.PROVIDER + TEXT_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.EXPERIMENT_ID + TEXT_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.ACTIVITY_CONFIDENCE + INTEGER_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.ACTIVITY + TEXT_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.PROXIMITY + INTEGER_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.JSONSENSORS + TEXT_TYPE + COMMA_SEP
	        + ExpMeasurementDatabaseItem.UPLOAD + INTEGER_TYPE + " )";

	/**
	 * Pending measurements table: its own integer key plus a text measurement id and a free text
	 * value.
	 */
	private static final String SQL_CREATE_PENDINGMEASUREMENT_ENTRIES = "CREATE TABLE "
	        + PendingMeasurementDatabaseItem.TABLE_PendingMeasurements + " ("
	        + PendingMeasurementDatabaseItem.ID + " INTEGER PRIMARY KEY" + COMMA_SEP
	        + PendingMeasurementDatabaseItem.MEASUREMENT_ID + TEXT_TYPE + COMMA_SEP
	        + PendingMeasurementDatabaseItem.VALUE + TEXT_TYPE + " )";

	/**
	 * Hashtags table, linking each hashtag name to an experiment id stored as text.
	 */
	private static final String SQL_CREATE_HASHTAGS_ENTRIES = "CREATE TABLE "
	        + HashtagDatabaseItem.TABLE_Hashtags + " (" + HashtagDatabaseItem.ID
	        + " INTEGER PRIMARY KEY" + COMMA_SEP + HashtagDatabaseItem.HASHTAG_NAME + TEXT_TYPE
	        + COMMA_SEP + HashtagDatabaseItem.EXPERIMENT_ID + TEXT_TYPE + " )";

	// If you change the database schema, you must increment the database
	// version.
	public static final int DATABASE_VERSION = 4;
	public static final String DATABASE_NAME = "quantifiedself";

	/**
	 * Passes name, cursor factory and version straight to SQLiteOpenHelper, so a caller can open a
	 * file or version other than the defaults.
	 */
	public DatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Constructor used by getInstance: opens DATABASE_NAME at DATABASE_VERSION with the default
	 * cursor factory.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database is first created. It builds the whole
	 * current schema, so a fresh install never passes through onUpgrade.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_MEASUREMENT_ENTRIES);
		db.execSQL(SQL_CREATE_RAW_DATA_ENTRIES);
		db.execSQL(SQL_CREATE_EXPERIMENT_ENTRIES);
		db.execSQL(SQL_CREATE_EXPMEASUREMENT_ENTRIES);
		db.execSQL(SQL_CREATE_PENDINGMEASUREMENT_ENTRIES);
		db.execSQL(SQL_CREATE_HASHTAGS_ENTRIES);
	}

	/**
	 * Picks one branch by oldVersion alone; newVersion is not consulted. From 3 it adds
	 * JSONSENSORS to the experiment-measurement table, and from 2 it adds JSONSENSORS and
	 * SHARE_TAGS. Any other old version, for example 1, adds TYPE and EXPERIMENT_ID to
	 * measurements and creates the experiment, experiment-measurement, pending-measurement and
	 * hashtags tables. SQLite's ALTER TABLE ADD fails on a column that already exists, so each
	 * branch relies on oldVersion matching the real schema.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Specify upgrade instructions for each higher DATABASE_VERSION
		if (oldVersion == 3) {
			db.execSQL("ALTER TABLE " + ExpMeasurementDatabaseItem.TABLE_ExpMeasurements
			        + " ADD " + ExpMeasurementDatabaseItem.JSONSENSORS + " type" + TEXT_TYPE);
		} else if (oldVersion == 2) {
			db.execSQL("ALTER TABLE " + ExpMeasurementDatabaseItem.TABLE_ExpMeasurements
			        + " ADD " + ExpMeasurementDatabaseItem.JSONSENSORS + " type" + TEXT_TYPE);
			db.execSQL("ALTER TABLE " + ExperimentDatabaseItem.TABLE_Experiments + " ADD "
			        + ExperimentDatabaseItem.SHARE_TAGS + " type INTEGER_TYPE");
		} else {
			db.execSQL("ALTER TABLE " + MeasurementDatabaseItem.TABLE_Measurements + " ADD COLUMN "
			        + MeasurementDatabaseItem.TYPE + TEXT_TYPE);
			db.execSQL("ALTER TABLE " + MeasurementDatabaseItem.TABLE_Measurements + " ADD "
			        + MeasurementDatabaseItem.EXPERIMENT_ID + " type" + TEXT_TYPE);
			db.execSQL(SQL_CREATE_EXPERIMENT_ENTRIES);
			db.execSQL(SQL_CREATE_EXPMEASUREMENT_ENTRIES);
			db.execSQL(SQL_CREATE_PENDINGMEASUREMENT_ENTRIES);
			db.execSQL(SQL_CREATE_HASHTAGS_ENTRIES);
		}
	}

	/**
	 * SQLiteOpenHelper's default onDowngrade throws. This override instead delegates to onUpgrade,
	 * which runs whichever branch oldVersion selects.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	/* Inner class that defines the table contents */
	public static abstract class MeasurementDatabaseItem implements BaseColumns {
		/**
		 * On-disk table name shared by the CREATE and DROP strings and by every insert and query
		 * on measurements.
		 */
		public static final String TABLE_Measurements = "measurements";
		/**
		 * Passed as the nullColumnHack of insert. Because it is null, inserting a completely empty
		 * ContentValues fails rather than writing an all-NULL row.
		 */
		public static final String COLUMN_NAME_NULLABLE = null;
		/**
		 * Explicit primary key column named "id". The CREATE statement has no BaseColumns._ID
		 * column, so queries must use this name.
		 */
		public static final String ID = "id";
		public static final String TIME = "time";
		/**
		 * Millisecond form of TIME, filled by saveAMeasurementEntry from the parsed start time and
		 * read back as the real recording time.
		 */
		public static final String TIME_MILIS = "time_milis";
		public static final String NOISE_AVG = "noise_average";
		public static final String GAIN = "gain";
		public static final String UNIT = "unit";
		public static final String TYPE = "type";
		public static final String LOC_LAT = "location_lat";
		public static final String LOC_LON = "location_lon";
		public static final String LOC_ACC = "location_accuracy";
		public static final String EXPERIMENT_ID = "experiment_id";
		public static final String KEY_SOURCE = "source";
	}

	/* Inner class that defines the table contents */
	public static abstract class HashtagDatabaseItem implements BaseColumns {
		public static final String TABLE_Hashtags = "hashtags";
		public static final String COLUMN_NAME_NULLABLE = null;
		public static final String ID = "id";
		public static final String HASHTAG_NAME = "hashtag_name";
		public static final String EXPERIMENT_ID = "experiment_id";
	}

	/* Inner class that defines the table contents */
	public static abstract class PendingMeasurementDatabaseItem implements BaseColumns {
		public static final String TABLE_PendingMeasurements = "pendingMeasurements";
		public static final String COLUMN_NAME_NULLABLE = null;
		public static final String ID = "id";
		/**
		 * Declared TEXT in the CREATE statement, so values stored here take text affinity even
		 * when they look numeric.
		 */
		public static final String MEASUREMENT_ID = "measurement_id";
		public static final String VALUE = "value";
	}

	/**
	 * Inner class that defines the table contents of table for storing experiment measurements
	 * 
	 */
	public static abstract class ExpMeasurementDatabaseItem implements BaseColumns {
		/**
		 * This is the stored table name used by CREATE and ALTER; changing the string would point
		 * existing installs at a table that does not exist.
		 */
		public static final String TABLE_ExpMeasurements = "expMeausrements";
		public static final String COLUMN_NAME_NULLABLE = null;
		public static final String ID = "id";
		public static final String TIME = "time";
		public static final String TIME_MILIS = "time_milis";
		public static final String NOISE_AVG = "noise_average";
		public static final String GAIN = "gain";
		public static final String UNIT = "unit";
		public static final String TYPE = "type";
		public static final String LOC_LAT = "location_lat";
		public static final String LOC_LON = "location_lon";
		public static final String LOC_ACC = "location_accuracy";
		public static final String PROVIDER = "location_provider";
		public static final String EXPERIMENT_ID = "experiment_id";
		public static final String ACTIVITY_CONFIDENCE = "activity_confidence";
		public static final String ACTIVITY = "activity";
		public static final String PROXIMITY = "proximity";
		/**
		 * Added by the upgrade from versions 2 and 3, so rows written before that upgrade hold
		 * NULL here, which getExperimentMeasurementEntry skips.
		 */
		public static final String JSONSENSORS = "jsonsensors";
		/**
		 * Upload flag stored as an integer; getExperimentMeasurementEntry treats any non-zero
		 * value as true.
		 */
		public static final String UPLOAD = "upload";
	}

	/**
	 * Inner class that defines the table contents of table for storing experiment description
	 * 
	 */
	public static abstract class ExperimentDatabaseItem implements BaseColumns {
		public static final String TABLE_Experiments = "experiments";
		public static final String COLUMN_NAME_NULLABLE = null;
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
		public static final String ACCESS_TYPE = "access_type";
		public static final String HASHTAGS = "hashtags";
		/**
		 * Text id that updateExperimentEntry matches on; it is distinct from the integer ID
		 * primary key.
		 */
		public static final String EXPERIMENT_ID = "experiment_id";
		public static final String NICKNAME = "nickname";
		public static final String SAMPLING_DURATION = "duration";
		public static final String SAMPLING_INTERVAL = "interval";
		public static final String CONTINUOUS_SENSING = "continuous_sensing";
		public static final String NB_MEASUREMENTS = "nb_measurements";
		public static final String START_TIME = "start_time";
		public static final String LAST_MEAUSEREMENT_TIME = "last_measurement_time";
		public static final String PUBLIC_EXPERIMENT = "public";
		/**
		 * Column added by the upgrade from version 2.
		 */
		public static final String SHARE_TAGS = "share_tags";
		public static final String SEND_TO_SERVER = "send_to_server";
	}

	/**
	 * Inner class that defines the table contents
	 * 
	 */
	public static abstract class RawDataDatabaseItem implements BaseColumns {
		/**
		 * Raw data table name. It shares column names with measurements but has no id, type or
		 * experiment columns.
		 */
		public static final String TABLE_RawData = "rawdata";
		public static final String COLUMN_NAME_NULLABLE = null;
		public static final String TIME = "time";
		public static final String NOISE_AVG = "noise_average";
		public static final String GAIN = "gain";
		public static final String UNIT = "unit";
		public static final String LOC_LAT = "location_lat";
		public static final String LOC_LON = "location_lon";
		public static final String LOC_ACC = "location_accuracy";
	}

	// SELECT Queries (Getting data from database)
	public static Measurement getMeasurementEntry(Cursor cursor) {
		// Reads the row the cursor currently points at, so the caller must first move the cursor
		// onto a row. getColumnIndexOrThrow throws IllegalArgumentException when a column is
		// missing, so the query's projection must include every column read here. A LocationObject
		// is always attached, even when the stored coordinates are NULL.
		Measurement m = new Measurement();
		long timeMilis = cursor.getLong(cursor
		        .getColumnIndexOrThrow(MeasurementDatabaseItem.TIME_MILIS));
		m.set_realRecordingTime(timeMilis);
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.ID));
		m.set_id(id);
		String startTime = cursor.getString(cursor
		        .getColumnIndexOrThrow(MeasurementDatabaseItem.TIME));
		m.set_startTime(startTime);
		// NOISE_AVG fills the volume average and GAIN fills the bias, so the names on the two
		// sides differ.
		float volumeAverage = cursor.getFloat(cursor
		        .getColumnIndexOrThrow(MeasurementDatabaseItem.NOISE_AVG));
		m.set_volumeAverage(volumeAverage);
		float bias = cursor.getFloat(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.GAIN));
		m.set_bias(bias);
		String noiseSource = cursor.getString(cursor
		        .getColumnIndexOrThrow(MeasurementDatabaseItem.KEY_SOURCE));
		m.set_noiseSource(noiseSource);
		LocationObject loc = new LocationObject();
		loc.setLatitude(cursor.getFloat(cursor
		        .getColumnIndexOrThrow(MeasurementDatabaseItem.LOC_LAT)));
		loc.setLongitude(cursor.getFloat(cursor
		        .getColumnIndexOrThrow(MeasurementDatabaseItem.LOC_LON)));
		loc.setAccuracy(cursor.getFloat(cursor
		        .getColumnIndexOrThrow(MeasurementDatabaseItem.LOC_ACC)));
		m.set_location(loc);
		return m;
	}

	// INSERT Queries (Putting data to database)
	public static long saveAMeasurementEntry(SQLiteDatabase db, Measurement measurement) {
		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		values.put(MeasurementDatabaseItem.TIME, measurement.get_startTime());
		// TIME_MILIS is computed from the same start-time string stored in TIME, so the two
		// columns agree for every row written here.
		Calendar cal = DateUtils.convertStringToCalendar(measurement.get_startTime());
		values.put(MeasurementDatabaseItem.TIME_MILIS, cal.getTimeInMillis());
		values.put(MeasurementDatabaseItem.NOISE_AVG, measurement.get_noiseAverage());
		values.put(MeasurementDatabaseItem.GAIN, measurement.get_bias());
		values.put(MeasurementDatabaseItem.TYPE, measurement.getMeasurementType());
		// Without a location the three location columns are left out of the insert, and SQLite
		// stores NULL for them.
		if (measurement.get_location() != null) {
			values.put(MeasurementDatabaseItem.LOC_LAT, measurement.get_location().getLatitude());
			values.put(MeasurementDatabaseItem.LOC_LON, measurement.get_location().getLongitude());
			values.put(MeasurementDatabaseItem.LOC_ACC, measurement.get_location().getAccuracy());
		}
		values.put(MeasurementDatabaseItem.KEY_SOURCE, measurement.get_noiseSource());

		// Insert the new row, returning the primary key value of the new row
		if (db != null && db.isOpen())
			return db.insert(MeasurementDatabaseItem.TABLE_Measurements,
			        MeasurementDatabaseItem.COLUMN_NAME_NULLABLE, values);
		// Returns -1, the value SQLiteDatabase.insert itself returns on failure, when the database
		// is null or closed, so callers test one sentinel. Otherwise the result is the new row id.
		return -1;
	}

	/**
	 * Follows the same pattern as getMeasurementEntry for the experiment-measurement table. It
	 * also reads type, provider, experiment id, recognised activity with its confidence, proximity
	 * and upload status.
	 */
	public static Measurement getExperimentMeasurementEntry(Cursor cursor) {
		Measurement m = new Measurement();
		long timeMilis = cursor.getLong(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.TIME_MILIS));
		m.set_realRecordingTime(timeMilis);
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.ID));
		m.set_id(id);
		String startTime = cursor.getString(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.TIME));
		m.set_startTime(startTime);
		float volumeAverage = cursor.getFloat(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.NOISE_AVG));
		m.set_volumeAverage(volumeAverage);
		float bias = cursor.getFloat(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.GAIN));
		m.set_bias(bias);
		String type = cursor.getString(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.TYPE));
		m.setMeasurementType(type);
		LocationObject loc = new LocationObject();
		loc.setLatitude(cursor.getFloat(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.LOC_LAT)));
		loc.setLongitude(cursor.getFloat(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.LOC_LON)));
		loc.setAccuracy(cursor.getFloat(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.LOC_ACC)));
		loc.setProvider(cursor.getString(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.PROVIDER)));
		m.setExperimentId(cursor.getString(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.EXPERIMENT_ID)));
		m.setRecogActivity(cursor.getString(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.ACTIVITY)));
		m.setRecogConfidence(cursor.getInt(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.ACTIVITY_CONFIDENCE)));
		// The integer flag maps stored 0 to false and any other value, such as 1, to true.
		m.setProximity(cursor.getInt(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.PROXIMITY)) != 0);
		m.setUploadStatus(cursor.getInt(cursor
		        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.UPLOAD)) != 0);
		m.set_location(loc);
		// Sensor parsing has its own try block, so malformed JSON only drops the sensor list and
		// the measurement built so far is still returned.
		try {
			String sensorsSting = cursor.getString(cursor
			        .getColumnIndexOrThrow(ExpMeasurementDatabaseItem.JSONSENSORS));
			// A NULL column, as on rows written before the upgrade added it, or empty text leaves
			// the sensors unset.
			if (sensorsSting != null && !sensorsSting.equals("")) {
				Gson gson = new Gson();
				// Gson maps the JSON array straight to SensorInfo[]; for example "[]" yields an
				// empty array, not null.
				SensorInfo[] sensors = gson.fromJson(sensorsSting, SensorInfo[].class);
				m.setSensors(sensors);
			}
		} catch (Exception e) {
			// The exception is only printed and not rethrown, so the caller cannot tell that the
			// sensors were lost.
			e.printStackTrace();
		}
		return m;
	}

	/**
	 * Inserts a new experiment row and returns its row id, or -1 if insert fails. Hashtags are
	 * wrapped in a JSON object: {"a","b"} becomes {"uniqueArrays":["a","b"]}, and a null array
	 * becomes {"uniqueArrays":[]}. EXPERIMENT_ID is written here, so later updates can find the
	 * row.
	 */
	public static long saveExperiement(SQLiteDatabase db, Experiment experiment) {
		String[] hashtags = experiment.getHashtags();
		if (hashtags == null)
			hashtags = new String[0];
		JSONObject jsonHashtags = new JSONObject();
		String jsonHashString = "";
		try {
			// The JSONArray constructor that accepts a Java array exists only from API 19
			// (KitKat). Older devices copy the tags into a List and use the Collection
			// constructor, which yields the same JSON.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				jsonHashtags.put("uniqueArrays", new JSONArray(hashtags));
			} else {
				List<String> list = new ArrayList<String>();
				Collections.addAll(list, hashtags);
				jsonHashtags.put("uniqueArrays", new JSONArray(list));
			}
			// If a JSONException interrupts this block, jsonHashString stays empty, the HASHTAGS
			// column receives "", and getExperimentEntry then reads no tags.
			jsonHashString = jsonHashtags.toString();
		} catch (JSONException e1) {
		}
		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		values.put(ExperimentDatabaseItem.NAME, experiment.getName());
		values.put(ExperimentDatabaseItem.DESCRIPTION, experiment.getDescription());
		values.put(ExperimentDatabaseItem.SAMPLING_DURATION, experiment.getSamplingDuration());
		values.put(ExperimentDatabaseItem.ACCESS_TYPE, experiment.getAccessType());
		values.put(ExperimentDatabaseItem.HASHTAGS, jsonHashString);
		values.put(ExperimentDatabaseItem.EXPERIMENT_ID, experiment.getExperimentId());
		values.put(ExperimentDatabaseItem.NICKNAME, experiment.getExperimentNickname());
		values.put(ExperimentDatabaseItem.SAMPLING_DURATION, experiment.getSamplingDuration());
		values.put(ExperimentDatabaseItem.SAMPLING_INTERVAL, experiment.getSamplingInterval());
		// Booleans are stored as 1 or 0 so that the == 1 tests in getExperimentEntry recover them.
		values.put(ExperimentDatabaseItem.CONTINUOUS_SENSING, experiment.isContinuousSampling()
		        ? 1 : 0);
		values.put(ExperimentDatabaseItem.SHARE_TAGS, experiment.isShareTags() ? 1 : 0);
		values.put(ExperimentDatabaseItem.SEND_TO_SERVER, experiment.isSendToServer() ? 1 : 0);
		return db.insert(ExperimentDatabaseItem.TABLE_Experiments,
		        ExperimentDatabaseItem.COLUMN_NAME_NULLABLE, values);
	}

	// UPDATE Queries
	public static int updateExperimentEntry(SQLiteDatabase db, Experiment experiment) {
		// Builds the same hashtag JSON and column values as saveExperiement, except EXPERIMENT_ID,
		// which is used as the match key instead of being written.
		String[] hashtags = experiment.getHashtags();
		if (hashtags == null)
			hashtags = new String[0];
		JSONObject jsonHashtags = new JSONObject();
		String jsonHashString = "";
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				jsonHashtags.put("uniqueArrays", new JSONArray(hashtags));
			} else {
				List<String> list = new ArrayList<String>();
				Collections.addAll(list, hashtags);
				jsonHashtags.put("uniqueArrays", new JSONArray(list));
			}
			jsonHashString = jsonHashtags.toString();
		} catch (JSONException e1) {
		}

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		values.put(ExperimentDatabaseItem.NAME, experiment.getName());
		values.put(ExperimentDatabaseItem.DESCRIPTION, experiment.getDescription());
		values.put(ExperimentDatabaseItem.SAMPLING_DURATION, experiment.getSamplingDuration());
		values.put(ExperimentDatabaseItem.ACCESS_TYPE, experiment.getAccessType());
		values.put(ExperimentDatabaseItem.HASHTAGS, jsonHashString);
		values.put(ExperimentDatabaseItem.NICKNAME, experiment.getExperimentNickname());
		values.put(ExperimentDatabaseItem.SAMPLING_DURATION, experiment.getSamplingDuration());
		values.put(ExperimentDatabaseItem.SAMPLING_INTERVAL, experiment.getSamplingInterval());
		values.put(ExperimentDatabaseItem.CONTINUOUS_SENSING, experiment.isContinuousSampling()
		        ? 1 : 0);
		values.put(ExperimentDatabaseItem.SHARE_TAGS, experiment.isShareTags() ? 1 : 0);
		values.put(ExperimentDatabaseItem.SEND_TO_SERVER, experiment.isSendToServer() ? 1 : 0);

		// Updates every row whose experiment_id text equals the experiment's id and returns the
		// number of rows changed. A result of 0 means no stored experiment has that id. Columns
		// not put into values keep their stored contents.
		return db.update(ExperimentDatabaseItem.TABLE_Experiments, values,
		        ExperimentDatabaseItem.EXPERIMENT_ID + "=?",
		        new String[] { String.valueOf(experiment.getExperimentId()) });
	}

	/**
	 * Any exception while reading the row, including a missing column reported by
	 * getColumnIndexOrThrow, is logged and turned into a null return, so callers must handle null.
	 */
	public static Experiment getExperimentEntry(Cursor cursor) {
		try {
			long id = cursor.getLong(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.ID));
			String experimentName = cursor.getString(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.NAME));
			String experimentDescription = cursor
			        .getString(cursor
			                .getColumnIndexOrThrow(ExperimentDatabaseItem.DESCRIPTION));
			String experimentId = cursor.getString(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.EXPERIMENT_ID));
			String experimentNickname = cursor.getString(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.NICKNAME));
			int accessType = cursor.getInt(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.ACCESS_TYPE));
			// Starts as an empty array, so a NULL, empty or malformed HASHTAGS value leaves the
			// experiment with no tags. If the JSON object lacks "uniqueArrays", optJSONArray
			// returns null and getStringArray passes that null on.
			String[] hashtags = new String[] {};
			try {
				JSONObject jsonHashtags = new JSONObject(cursor.getString(cursor
				        .getColumnIndexOrThrow(ExperimentDatabaseItem.HASHTAGS)));
				JSONArray allHashtags = jsonHashtags.optJSONArray("uniqueArrays");
				hashtags = getStringArray(allHashtags);
			} catch (Exception e) {
			}
			long samplingDuration = cursor.getLong(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.SAMPLING_DURATION));
			long samplingInterval = cursor.getLong(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.SAMPLING_INTERVAL));
			// These flags count as true only when exactly 1, matching the 1 or 0 written by the
			// save and update helpers.
			boolean isContinuosSampling = cursor.getInt(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.CONTINUOUS_SENSING)) == 1;
			int nb_measurements = cursor.getInt(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.NB_MEASUREMENTS));
			String startTimeString = cursor.getString(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.START_TIME));
			String lastMeasurementTimeString = cursor.getString(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.LAST_MEAUSEREMENT_TIME));
			boolean shareTags = cursor.getInt(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.SHARE_TAGS)) == 1;
			boolean sendToServer = cursor.getInt(cursor
			        .getColumnIndexOrThrow(ExperimentDatabaseItem.SEND_TO_SERVER)) == 1;

			// Start times containing '/' are parsed by DateUtils.parseDateInDBFormat and written
			// back out through getDateInDBFormat. Other strings, and null, pass through unchanged.
			String startTime = startTimeString;
			if (startTimeString != null && startTimeString.indexOf('/') >= 0) {
				Date date = DateUtils.parseDateInDBFormat(startTimeString);
				startTime = DateUtils.getDateInDBFormat(date);
			}

			// The arguments must follow the Experiment constructor's order. Neighbours share types
			// (two Strings, two longs), so a swapped pair would still compile.
			Experiment experiment = new Experiment(id, experimentName, experimentDescription,
			        experimentId, experimentNickname, accessType, hashtags, samplingDuration,
			        samplingInterval, isContinuosSampling, nb_measurements, startTime,
			        lastMeasurementTimeString, shareTags, sendToServer);
			return experiment;
		} catch (Exception e) {
			Log.d(Tag, "exception while loading experiment definition=" + e.getMessage());
			return null;
		}
	}

	/**
	 * Copies each element through optString, so non-string elements become their text form, e.g. 5
	 * becomes "5". A null array gives a null result and [] gives an empty array.
	 */
	private static String[] getStringArray(JSONArray array) {
		String[] ret = null;
		if (array != null) {
			int length = array.length();
			ret = new String[length];
			for (int i = 0; i < length; i++) {
				ret[i] = array.optString(i);
			}
		}
		return ret;
	}
}
