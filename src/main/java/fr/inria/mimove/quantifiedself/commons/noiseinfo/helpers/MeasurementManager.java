/*
 * Keeps one shared object that stores noise measurements in a SQLite database through
 * DatabaseHandler, holds recent ones in memory, and tells registered listeners about changes.
 * Callers get it with getInstance and must call init with a Context before any database method,
 * because openHandler fetches the handler from the context that init stores. Every database access
 * sits between openHandler and closeHandler, which share a static counter, so the handler is
 * closed only when the last open bracket ends. Query methods build time windows with Calendar,
 * read rows into Measurement objects and sometimes filter them again by parsed start time. Export
 * methods write rows to CSV files on external storage.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.opencsv.CSVWriter;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.MeasurementsChangedListener;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.MeasurementsServiceReady;
import fr.inria.mimove.quantifiedself.commons.persistency.DatabaseHandler;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.FileUtils;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MeasurementManager implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String Tag = "MeasurementManager";

    /**
     * Passed to every listener by reportChange; MeasurementRemoveAll is always sent with a null
     * measurement.
     */
    public static enum ChangeType {
        MeasurementAdded, MeasurementRemoved, MeasurementChanged, MeasurementRemoveAll
    }

    // Simple Singleton Accessor Methods
    private static MeasurementManager singleton;

    /**
     * Set to true by every reportChange call.
     */
    private boolean _changed;
    /**
     * Listeners are called in list order by reportChange; the initial capacity of 4 is only a
     * sizing hint and the list grows as needed.
     */
    private List<MeasurementsChangedListener> _changedListeners;

    /**
     * In-memory cache: insertMeasurement appends to it, removeAllMeasurements clears it, and
     * loadLatestMeasurementsFromDatabase replaces it with a new list object.
     */
    private ArrayList<Measurement> _latestMeasurements;
    /**
     * Static so that get_application_context can be called without an instance; it stays null
     * until init runs.
     */
    private static Context _application_context;
    /**
     * Keyed by the id the caller passes to insertMeasurement, and filled only when that call has
     * active set to true.
     */
    private HashMap<Long, Measurement> _activeMeasurements;
    /**
     * Starts from the default re-measure constant and changes only through set_reMeasureCounter.
     */
    private int _reMeasureCounter;

    /**
     * All three formatters use the device's default time zone; the two entry formats split one
     * timestamp into the Day and Hour columns of the CSV exports.
     */
    private static SimpleDateFormat timeFormatEntry = new SimpleDateFormat("HH:mm:ss", Locale.US); // 24h
    private static SimpleDateFormat dayFormatEntry = new SimpleDateFormat("yyyy-MM-dd", Locale.US); // 24h
    /**
     * Holds only digits and dashes, so its output can go into export file names.
     */
    private static SimpleDateFormat timeFormatFilename = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US); // 24h
    /**
     * Created once in the constructor; it keeps the bound service reference up to date in
     * _measurementsService.
     */
    private ServiceConnection _connection;
    /**
     * Null until the service connects and set back to null on disconnect, so readers must check
     * for null.
     */
    private MeasurementsService _measurementsService;
    /**
     * onServiceConnected calls onReady on this field, so it must be non-null by the time a bind
     * completes.
     */
    private MeasurementsServiceReady _callback;
    /**
     * Static and shared by all brackets; openHandler fetches it again whenever the open count is
     * zero.
     */
    private static DatabaseHandler _dbHandler;
    /**
     * Number of openHandler calls not yet matched by closeHandler; it is guarded by the
     * singleton's monitor.
     */
    private static int openHandlers;
    private ArrayList<Float> _batteryLevels;
    /**
     * Field delimiter handed to every CSVWriter in the export methods.
     */
    private static char SEPARATOR = ',';
    private Measurement _currentPendingMeasurement;

    /**
     * Private, so getInstance is the only way to get an instance; it only sets up fields and
     * touches no database.
     */
    private MeasurementManager() {
        //initialise instance variables
        _changed = false;
        _changedListeners = new ArrayList<MeasurementsChangedListener>(4);
        _latestMeasurements = new ArrayList<Measurement>();
        _activeMeasurements = new HashMap<Long, Measurement>();
        _reMeasureCounter = Constants.DEFAULT_REMEASURE_COUNTER;
        _batteryLevels = new ArrayList<Float>();
        // The binder is cast to MeasurementsServiceBinder, so this connection only works for a
        // bind to MeasurementsService.
        _connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the object we can use to
                // interact with the service.
                _measurementsService = ((MeasurementsService.MeasurementsServiceBinder) service)
                        .getService();
                // Runs right after the reference is stored, so the callback receives a service it
                // can use at once.
                _callback.onReady(_measurementsService);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected.
                _measurementsService = null;
            }
        };
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; openHandler
     * and closeHandler lock on it, so it must exist before either one runs.
     */
    public static MeasurementManager getInstance() {

        if (singleton == null) {
            singleton = new MeasurementManager();
        }
        return singleton;
    }

    /**
     * Call once before any database work: it stores the static context and handler, subscribes
     * this object to default-preference changes, and logs the row counts of the three tables.
     */
    public void init(Context context) {
        _application_context = context;
        _dbHandler = DatabaseHandler.getInstance(_application_context);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(_application_context);
        prefs.registerOnSharedPreferenceChangeListener(this);
        showCounts();
    }

    /**
     * Deletes every row of the measurements table only; expMeausrements and pendingMeasurements
     * are untouched. The cache is cleared and listeners are told even when the database was not
     * open.
     */
    public void removeAllMeasurements() {
        openHandler();
        SQLiteDatabase db = _dbHandler.getWritableDatabase();
        if (db.isOpen()) {
            db.delete("measurements", null, null);
        }
        _latestMeasurements.clear();
        reportChange(ChangeType.MeasurementRemoveAll, null);
        closeHandler();
    }

    /**
     * A null or invalid measurement is dropped silently, with no database write and no
     * notification. Otherwise it is saved, appended to the cache, reported as MeasurementAdded,
     * and the stored first-entry timestamp is recomputed.
     */
    public void insertMeasurement(long id, Measurement measurement,
                                  boolean active) {
        if (measurement == null || !measurement.isValid()) {

            return;
        }
        if (active && _activeMeasurements != null) {
            _activeMeasurements.put(id, measurement);
        }
        openHandler();
        SQLiteDatabase db = _dbHandler.getWritableDatabase();
        DatabaseHandler.saveAMeasurementEntry(db, measurement);
        _latestMeasurements.add(measurement);
        reportChange(ChangeType.MeasurementAdded, measurement);
        // Passes the already-open database so setFirstEntryTimestamp opens no second bracket; the
        // count goes 0 to 1 here and back to 0 at closeHandler, which closes the handler.
        setFirstEntryTimestamp(db);
        closeHandler();
    }

    /**
     * Reads the smallest time_milis in the measurements table, stores it under
     * first_start_timestamp in the default preferences, and returns it. The cursor must hold at
     * least one row for the column read to succeed.
     */
    public long setFirstEntryTimestamp(SQLiteDatabase db) {
        String[] projection = getMeasurementItemProjection();
        int limit = 1;
        // The limit rides inside the orderBy argument because the query places that text after
        // ORDER BY, giving "time_milis ASC LIMIT 1".
        String order = "time_milis" + " ASC" + " LIMIT " + limit;

        // A database passed in is already held open by the caller
        if (db == null) {
            // Only a call without a database opens its own bracket, matched by the close at the
            // end; a passed database stays under its caller's bracket.
            openHandler();
        }
        SQLiteDatabase source = db != null ? db : _dbHandler.getReadableDatabase();

        Cursor rs = source.query("measurements",
                projection, null, // selection,
                null, // selectionArgs,
                null, // groupColumns
                null, // groupRows
                order); // orderBy: asc or desc

        rs.moveToFirst();

        String columnName = "time_milis";
        int columnIndex = rs.getColumnIndexOrThrow(columnName);
        long ts = rs.getLong(columnIndex);
        rs.close();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_application_context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("first_start_timestamp", ts);
        // commit writes synchronously, so the timestamp is stored before this method returns.
        editor.commit();
        if (db == null) {
            closeHandler();
        }
        return ts;
    }

    /**
     * Loads rows from the last 24 hours, sorted by id in the given direction and capped at limit,
     * then replaces the cache. With order "DESC" and limit 10 it takes the ten highest ids and
     * reverses them into ascending order. Order and limit are pasted into the SQL text, so order
     * must be ASC or DESC.
     */
    public void loadLatestMeasurementsFromDatabase(String order, int limit) {
        ArrayList<Measurement> newMeasurements = new ArrayList<Measurement>();
        Calendar c = Calendar.getInstance();
        // The window is rolling: it starts exactly one day before the current moment, not at
        // midnight.
        c.add(Calendar.DAY_OF_YEAR, -1);
        String[] projection = getMeasurementItemProjection();

        String sortOrder = "id" + " " + order + " LIMIT " + limit;

        openHandler();
        Cursor rs = _dbHandler.getReadableDatabase().query(
                "measurements",
                projection,
                "time_milis" + " > ?",
                new String[]{"" + c.getTimeInMillis()}, // selectionArgs,
                null, // groupColumns
                null, // groupRows
                sortOrder); // orderBy: asc or desc

        rs.moveToFirst();
        while (rs.isAfterLast() == false) {
            Measurement measurement = DatabaseHandler.getMeasurementEntry(rs);
            newMeasurements.add(measurement);
            rs.moveToNext();
        }
        rs.close();
        closeHandler();
        // With DESC input this yields oldest-first order; with ASC input the list ends up
        // newest-first.
        Collections.reverse(newMeasurements);
        // A new list object replaces the cache, so lists obtained earlier from
        // get_latestMeasurements keep the old contents.
        _latestMeasurements = newMeasurements;
    }

    /**
     * Same 24-hour window and reversal as loadLatestMeasurementsFromDatabase, but with no limit;
     * it returns the list and leaves the cache as it is.
     */
    public ArrayList<Measurement> loadLatestMeasurements(String order) {
        ArrayList<Measurement> newMeasurements = new ArrayList<Measurement>();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -1);
        String[] projection = getMeasurementItemProjection();

        String sortOrder = "id" + " " + order;

        openHandler();
        Cursor rs = _dbHandler.getReadableDatabase().query(
                "measurements",
                projection,
                "time_milis" + " > ?",
                new String[]{"" + c.getTimeInMillis()}, // selectionArgs,
                null, // groupColumns
                null, // groupRows
                sortOrder); // orderBy: asc or desc

        rs.moveToFirst();
        while (rs.isAfterLast() == false) {
            Measurement measurement = DatabaseHandler.getMeasurementEntry(rs);
            newMeasurements.add(measurement);
            rs.moveToNext();
        }
        rs.close();
        closeHandler();
        Collections.reverse(newMeasurements);

        return newMeasurements;
    }

    /**
     * Returns the measurements whose parsed start time falls on the same year and day of year as
     * today. The SQL window runs from midnight of the day before to midnight two days later, and
     * the loop narrows it to the single day.
     */
    public ArrayList<Measurement> loadDailyMeasurementsFromDatabase(Calendar today) {
        ArrayList<Measurement> newMeasurements = new ArrayList<Measurement>();
        // Any failure in the whole query, such as a closed database, ends here and returns
        // whatever was collected so far, possibly an empty list.
        try {
            String[] projection = getMeasurementItemProjection();
            String sortOrder = "id" + " ASC";

            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, today.get(Calendar.YEAR));
            c.set(Calendar.MONTH, today.get(Calendar.MONTH));
            // Set after MONTH, the day of year decides the date, so the copy lands on the same
            // calendar day as today.
            c.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR));
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.clear(Calendar.MINUTE);
            c.clear(Calendar.SECOND);
            c.clear(Calendar.MILLISECOND);
            c.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Moves the lower bound one day earlier, so the window begins before the requested
            // day.
            c.add(Calendar.DAY_OF_YEAR, -1);
            long ts = c.getTimeInMillis();
            Calendar c2 = Calendar.getInstance();
            c2.set(Calendar.YEAR, today.get(Calendar.YEAR));
            c2.set(Calendar.MONTH, today.get(Calendar.MONTH));
            c2.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR));
            c2.set(Calendar.HOUR_OF_DAY, 0);
            c2.clear(Calendar.MINUTE);
            c2.clear(Calendar.SECOND);
            c2.clear(Calendar.MILLISECOND);
            c.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Two days after midnight of the requested day, which puts the upper bound one full
            // day past that day.
            c2.add(Calendar.DAY_OF_YEAR, 2);
            long tsEnd = c2.getTimeInMillis();
            openHandler();
            Cursor rs = _dbHandler.getReadableDatabase().query(
                    "measurements",
                    projection,
                    "time_milis" + " > ? AND "
                            + "time_milis" + " < ?",
                    new String[]{"" + ts, "" + tsEnd}, // selectionArgs,
                    null, // groupColumns
                    null, // groupRows
                    sortOrder); // orderBy: asc or desc

            rs.moveToFirst();
            while (rs.isAfterLast() == false) {
                Measurement m = DatabaseHandler.getMeasurementEntry(rs);
                // A row whose start time cannot be parsed is logged and skipped, and the loop goes
                // on to the next row.
                try {
                    Date d = DateUtils.parseDateInDBFormat(m.get_startTime());
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    boolean yearSame = cal.get(Calendar.YEAR) == today.get(Calendar.YEAR);
                    boolean daySame = cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
                    if (yearSame && daySame) {
                        newMeasurements.add(m);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                rs.moveToNext();

            }
            rs.close();
            closeHandler();
        } catch (Exception e) {
        }
        return newMeasurements;
    }

    /**
     * Loads the measurements of the month of the given calendar.
     */
    public ArrayList<Measurement> loadMonthlyMeasurementsFromDatabase(Calendar calendar) {
        // Uses exclusive bounds from the first day at 00:00:00.000 to the last day at 23:59:59.999
        // in local time, so a row stamped exactly at the first midnight is not returned.
        String[] projection = getMeasurementItemProjection();
        ArrayList<Measurement> newMeasurements = new ArrayList<Measurement>();
        String sortOrder = "id" + " ASC";

        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        c.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        c.set(Calendar.DAY_OF_MONTH, 1);
        long ts = c.getTimeInMillis();

        Calendar c2 = Calendar.getInstance();
        c2.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        c2.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        // last day of the month
        c2.add(Calendar.MONTH, 1);
        // Worked example for February in a non-leap year: adding one month gives March, day 1
        // gives March 1, and minus one day gives February 28, which then gets the 23:59:59.999
        // time below.
        c2.set(Calendar.DAY_OF_MONTH, 1);
        c2.add(Calendar.DAY_OF_YEAR, -1);
        c2.set(Calendar.HOUR_OF_DAY, 23);
        c2.set(Calendar.MINUTE, 59);
        c2.set(Calendar.SECOND, 59);
        c2.set(Calendar.MILLISECOND, 999);
        long tsEndOfMonth = c2.getTimeInMillis();
        Log.d("MeasurementManager", "tsEndOfMonth =" + tsEndOfMonth);
        openHandler();
        Cursor rs = _dbHandler.getReadableDatabase().query("measurements", projection,
                "time_milis" + " > ? AND " + "time_milis" + " < ? ",
                new String[]{"" + ts, "" + tsEndOfMonth}, null, // groupColumns
                null, // groupRows
                sortOrder); // orderBy: asc or desc

        rs.moveToFirst();

        while (rs.isAfterLast() == false) {
            Measurement measurement = DatabaseHandler.getMeasurementEntry(rs);
            // Rows are kept only when their parsed start time has the same year and month as the
            // argument; rows that fail to parse are logged and dropped.
            try {
                Date d = DateUtils.parseDateInDBFormat(measurement.get_startTime());
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                boolean yearSame = cal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
                boolean monthSame = cal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH);
                if (yearSame && monthSame) {
                    newMeasurements.add(measurement);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            rs.moveToNext();
        }
        rs.close();
        closeHandler();
        Log.d("MeasurementManager", "monthlyMeasurements=" + newMeasurements.size());
        return newMeasurements;
    }

    /**
     * Reads the experiment table between two exclusive millisecond bounds, newest id first,
     * without filtering by experiment.
     */
    public List<Measurement> loadMeasuremntsForExperiment(Date startDate, Date endDate) {
        long ts = startDate.getTime();
        long tsEndOfMonth = endDate.getTime();
        List<Measurement> newMeasurements = new ArrayList<>();

        openHandler();
        Cursor rs = _dbHandler.getReadableDatabase().query("expMeausrements",
                getExpMeasurementItemProjection(),
                "time_milis" + " > ? AND " + "time_milis" + " < ? ",
                new String[]{"" + ts, "" + tsEndOfMonth}, null, // groupColumns
                null, // groupRows
                "id" + " DESC"); // orderBy: asc or desc

        rs.moveToFirst();
        while (rs.isAfterLast() == false) {
            Measurement measurement = DatabaseHandler.getExperimentMeasurementEntry(rs);
            newMeasurements.add(measurement);
            rs.moveToNext();
        }
        rs.close();
        closeHandler();
        Log.d(Tag, "size=" + newMeasurements.size());
        return newMeasurements;
    }

    /**
     * Returns every experiment measurement stored under this experiment id, highest id first; an
     * unknown id gives an empty list.
     */
    public List<Measurement> loadMeasuremntsForExperiment(String experimentId) {
        Log.d(Tag, "experimentId=" + experimentId);
        List<Measurement> newMeasurements = new ArrayList<>();

        openHandler();
        Cursor rs = _dbHandler.getReadableDatabase().query("expMeausrements",
                getExpMeasurementItemProjection(),
                "experiment_id" + "=?",
                new String[]{experimentId}, null, // groupColumns
                null, // groupRows
                "id" + " DESC"); // orderBy: asc or desc

        rs.moveToFirst();
        while (rs.isAfterLast() == false) {
            Measurement measurement = DatabaseHandler.getExperimentMeasurementEntry(rs);
            newMeasurements.add(measurement);
            rs.moveToNext();
        }
        rs.close();
        closeHandler();
        Log.d(Tag, "size=" + newMeasurements.size());
        return newMeasurements;
    }


    /**
     * Looks up one experiment row by its primary id. The returned object is the one built from the
     * cursor, so the row must exist for the read after moveToFirst to succeed.
     */
    public Measurement getExMeasurementById(long id) {
        String[] projection = getExpMeasurementItemProjection();
        Measurement measurement = new Measurement();
        openHandler();
        Cursor cursor = _dbHandler.getReadableDatabase().query("expMeausrements",
                projection,
                "id" + "=?",
                new String[]{String.valueOf(id)}, null, // groupColumns
                null, // groupRows
                null); // orderBy: asc or desc
        if (cursor != null) {
            cursor.moveToFirst();
            measurement = DatabaseHandler.getExperimentMeasurementEntry(cursor);
        }
        closeHandler();
        return measurement;
    }

    /**
     * Pending rows hold a Gson-serialized Measurement in the value column, and several rows may
     * share one measurement_id. With rows for experiments A then B and experimentId B, the loop
     * decodes A, moves on, decodes B and stops. If nothing matches, the last decoded row is
     * returned; with one row it is returned unchecked, and with none the result is null.
     */
    public Measurement getPendingMeasurementById(String experimentId, long measurementId) {
        Measurement measurement = null;
        Gson gson = new Gson();
        String[] projection = getPendingMeasurementItemProjection();
        openHandler();
        Cursor cursor = _dbHandler.getReadableDatabase().query("pendingMeasurements",
                projection,
                "measurement_id" + "=?",
                new String[]{String.valueOf(measurementId)}, null, // groupColumns
                null, // groupRows
                null); // orderBy: asc or desc
        Log.d(Tag, "Get the json data for exp measurement with id=" + measurementId + " got nb=" + cursor.getCount());
        if (cursor != null) {
            cursor.moveToFirst();

            if (cursor.getCount() > 1) {
                while (cursor.isAfterLast() == false) {
                    String json = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    measurement = gson.fromJson(json, Measurement.class);
                    if (measurement.getExperimentId().equals(experimentId)) {
                        break;
                    }
                    cursor.moveToNext();
                }
            } else if (cursor.getCount() == 1) {
                String json = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                measurement = gson.fromJson(json, Measurement.class);
            }
        }
        closeHandler();
        return measurement;
    }

    /**
     * Counts rows through the cursor's getCount; reading the full projection does not change the
     * count.
     */
    public int getMeasurementsSizeForExperiment(Experiment experiment) {
        String experimentId = experiment.getExperimentId();
        int size = 0;
        openHandler();
        Cursor rs = _dbHandler.getReadableDatabase().query("expMeausrements",
                getExpMeasurementItemProjection(),
                "experiment_id" + "=?",
                new String[]{experimentId}, null, // groupColumns
                null, // groupRows
                null); // orderBy: asc or desc
        size = rs.getCount();
        rs.close();
        closeHandler();
        return size;
    }

    /**
     * Only notifies listeners; nothing is deleted from the database or the cache.
     */
    public void removeMeasurement(Measurement measurement) {
        reportChange(ChangeType.MeasurementRemoved, measurement);
    }

    /**
     * Runs each listener synchronously on the caller's thread and skips null entries in the list.
     */
    public void reportChange(ChangeType type, Measurement measurement) {
        _changed = true;
        for (MeasurementsChangedListener listener : _changedListeners) {
            if (listener != null) {
                listener.onChange(type, measurement);
            }
        }
    }

    /**
     * Returns the live cache list itself, so changes made by the caller show up inside this
     * object.
     */
    public ArrayList<Measurement> get_latestMeasurements() {
        return _latestMeasurements;
    }

    public static Context get_application_context() {
        return _application_context;
    }

    public void set_reMeasureCounter(int _reMeasureCounter) {
        this._reMeasureCounter = _reMeasureCounter;
    }

    public Measurement get_currentPendingMeasurement() {
        return _currentPendingMeasurement;
    }

    public void set_currentPendingMeasurement(Measurement _currentPendingMeasurement) {
        this._currentPendingMeasurement = _currentPendingMeasurement;
    }

    public HashMap<Long, Measurement> get_activeMeasurements() {
        return _activeMeasurements;
    }

    public ArrayList<Float> get_batteryLevels() {
        return _batteryLevels;
    }

    /**
     * Registered in init, but it ignores every preference change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

    }

    /**
     * Logs the row counts of measurements, expMeausrements and pendingMeasurements inside one
     * bracket; it only reads, although it uses the writable database.
     */
    public void showCounts() {
        openHandler();
        SQLiteDatabase db = _dbHandler.getWritableDatabase();
        Cursor rs = db.query("measurements",
                new String[]{"time_milis"},
                null, null, null, null, null);
        Log.d(Tag, "DB count measurements " + rs.getCount());
        rs.close();
        rs = db.query("expMeausrements",
                new String[]{"time_milis"},
                null, null, null, null, null);
        Log.d(Tag, "DB count exp measurements " + rs.getCount());
        rs.close();

        rs = db.query("pendingMeasurements", getPendingMeasurementItemProjection(),
                null, null, null, null, null);
        Log.d(Tag, "DB count pending measurements " + rs.getCount());
        rs.close();
        closeHandler();
    }


    /**
     * Writes every row of the measurements table to a timestamped CSV under the app storage
     * directory on external storage and returns its path. A header row comes first, then one line
     * per row with a zero-based index. Any exception inside the try returns null instead of being
     * thrown.
     */
    public String exportAllData() throws IOException {
        int index = 0;
        String[] projection = {"time_milis",
                "noise_average",
                "location_lat",
                "location_lon",
                "location_accuracy"};
        File extStorageDir = Environment.getExternalStorageDirectory();
        String filePath = "";

        String dir = extStorageDir + FileUtils.AMBICITI_STORAGE_DIR;

        File directory = new File(dir);

        String filename = "Ambiciti_data_" + timeFormatFilename.format(new Date()) + ".csv";
        filePath = extStorageDir + FileUtils.AMBICITI_STORAGE_DIR + "/" + filename;
        try {
            CSVWriter writer = new CSVWriter(new FileWriter(filePath), SEPARATOR);
            String[] header = {"Index", "Timestamp", "Day", "Hour", "Noise average", "Lat", "Lon", "Accuracy"};
            writer.writeNext(header);
            openHandler();
            SQLiteDatabase db = _dbHandler.getWritableDatabase();
            Cursor rs = db.query("measurements",
                    projection,
                    null, null, null, null, null);

            rs.moveToFirst();
            while (rs.isAfterLast() == false) {
                long ts = rs.getLong(rs.getColumnIndexOrThrow("time_milis"));
                String day = dayFormatEntry.format(new Date(ts));
                String hour = timeFormatEntry.format(new Date(ts));
                Float avg = rs.getFloat(rs.getColumnIndexOrThrow("noise_average"));
                Float lat = rs.getFloat(rs.getColumnIndexOrThrow("location_lat"));
                Float lon = rs.getFloat(rs.getColumnIndexOrThrow("location_lon"));
                Float acc = rs.getFloat(rs.getColumnIndexOrThrow("location_accuracy"));
                // writeNext has already written the previous row, so the header array is refilled
                // as the buffer for each line.
                header[0] = "" + index;
                header[1] = "" + ts;
                header[2] = day;
                header[3] = hour;
                // The float is boxed, so the cell holds its Float.toString form, for example 55.5.
                header[4] = "" + avg;
                header[5] = "" + lat;
                header[6] = "" + lon;
                header[7] = "" + acc;
                writer.writeNext(header);
                rs.moveToNext();
                ++index;
            }
            rs.close();
            closeHandler();
            writer.close();
            Log.d(Tag, "export data completed, data in file " + filePath);
            return filePath;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exports one experiment's measurements, highest id first, to a CSV with an extra Bias column.
     * Timestamps come from each measurement's parsed start time, not from time_milis. Write errors
     * are thrown to the caller.
     */
    public String exportExperiementData(String experimentId) throws IOException {
        int index = 0;
        File extStorageDir = Environment.getExternalStorageDirectory();
        String hour;
        String day;

        String filename = "Ambiciti_experiment_" + experimentId + "_" + timeFormatFilename.format(new Date()) + ".csv";
        String filePath = extStorageDir + FileUtils.AMBICITI_STORAGE_DIR + "/" + filename;
        CSVWriter writer = new CSVWriter(new FileWriter(filePath), SEPARATOR);
        String[] header = {"Index", "Timestamp", "Day", "Hour", "Noise average", "Lat", "Lon", "Accuracy", "Bias"};
        writer.writeNext(header);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_application_context);

        // When no bias preference is set, the value stays null and each Bias cell holds the text
        // "null".
        String bias = prefs.getString("bias", null);
        List<Measurement> measurements = MeasurementManager.getInstance().loadMeasuremntsForExperiment(experimentId);
        for (Measurement measurement : measurements) {
            long ts = DateUtils.convertStringToCalendar(measurement.get_startTime()).getTimeInMillis();
            day = dayFormatEntry.format(new Date(ts));
            hour = timeFormatEntry.format(new Date(ts));
            header[0] = "" + index;
            header[1] = "" + ts;
            header[2] = day;
            header[3] = hour;
            header[4] = "" + measurement.get_noiseAverage();
            // Every exported measurement must carry a location, because all three location fields
            // are read from it.
            header[5] = "" + measurement.get_location().getLatitude();
            header[6] = "" + measurement.get_location().getLongitude();
            header[7] = "" + measurement.get_location().getAccuracy();
            header[8] = "" + bias;
            writer.writeNext(header);
            index++;
        }
        writer.close();
        Log.d(Tag, "export data completed, data in file " + filePath);
        return filePath;
    }

    /**
     * Each call must match one earlier openHandler. The handler closes only when the count drops
     * to zero, so nested brackets share one open database.
     */
    private void closeHandler() {
        synchronized (singleton) {
            openHandlers--;
            if (openHandlers == 0) {
                _dbHandler.close();
            }
        }
    }

    /**
     * At count zero it fetches the handler again from the stored context, which requires that init
     * has run.
     */
    private void openHandler() {
        synchronized (singleton) {
            if (openHandlers == 0) {
                _dbHandler = DatabaseHandler.getInstance(_application_context);
            }
            openHandlers++;
        }
    }

    /**
     * Columns read for a measurement.
     */
    private String[] getMeasurementItemProjection() {
        return new String[]{"id",
                "time",
                "time_milis",
                "noise_average",
                "gain",
                "location_lat",
                "location_lon",
                "location_accuracy",
                "type",
                "source"};
    }

    /**
     * Columns read for an experiment measurement.
     */
    private String[] getExpMeasurementItemProjection() {
        return new String[]{"id",
                "time",
                "time_milis",
                "noise_average",
                "gain",
                "location_lat",
                "location_lon",
                "location_accuracy",
                "location_provider",
                "type",
                "experiment_id",
                "activity",
                "activity_confidence",
                "proximity",
                "jsonsensors",
                "upload",
        };
    }

    /**
     * Pending rows are found by measurement_id, and the measurement itself is read from the JSON
     * in value.
     */
    private String[] getPendingMeasurementItemProjection() {
        return new String[]{"id",
                "measurement_id",
                "value",
        };
    }

    /**
     * Subtracts each row's gain from its noise_average in place, for every row of the table. A row
     * with average 62.0 and gain 3.5 becomes 58.5; a second run would subtract again and give
     * 55.0.
     */
    public void correctMeasurementsStoredInDB() {
        Log.d(Tag, "correctMeasurementsStoredInDB");
        openHandler();
        SQLiteDatabase db = _dbHandler.getWritableDatabase();
        SQLiteDatabase mDb = db;
        Cursor rs = db.query("measurements",
                null,
                null, null, null, null, null);

        rs.moveToFirst();
        while (rs.isAfterLast() == false) {
            ContentValues cv = new ContentValues();
            float avg = rs.getFloat(rs.getColumnIndexOrThrow("noise_average"));
            float gain = rs.getFloat(rs.getColumnIndexOrThrow("gain"));
            float newAvg = avg - gain;
            cv.put("noise_average", newAvg);
            // Each update targets one row, chosen by its id read from the current cursor position.
            mDb.update("measurements", cv, "id" + "=" + rs.getLong(rs.getColumnIndexOrThrow("id")), null);
            rs.moveToNext();
        }

        closeHandler();
    }


}
