/*
 * Keeps experiments, their measurements, pending uploads and hashtags in the app's SQLite database
 * through one shared instance. Each public operation wraps its database work in openHandler and
 * closeHandler, which share a static counter: the first opener fetches the DatabaseHandler and the
 * last closer closes it, so overlapping callers do not close a connection another caller is still
 * using. init must run first so that openHandler has a context to fetch the handler with.
 * Measurement rows are written by two static helpers that take a database the caller has already
 * opened.
 */
package fr.inria.mimove.quantifiedself.features.journey.controlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.persistency.DatabaseHandler;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.journey.models.Hashtag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExperimentHelper {
    private static final String Tag = "ExperimentHelper";


    /**
     * Shared handler. openHandler fetches it again when the counter is zero, and closeHandler
     * closes it when the counter drops back to zero.
     */
    private static DatabaseHandler _dbHandler;
    private static Context _application_context;
    /**
     * Number of openHandler calls not yet matched by closeHandler, guarded by the singleton's
     * monitor. Example: two overlapping calls raise it from 0 to 1 to 2, and the handler is closed
     * only when the second closeHandler brings it back to 0.
     */
    private static int openHandlers = 0;

    private static ExperimentHelper singleton;

    /**
     * Lazily creates the shared instance on the first call; later calls return the same object.
     */
    public static ExperimentHelper getInstance() {
        if (singleton == null) {
            singleton = new ExperimentHelper();
        }
        return singleton;
    }

    private ExperimentHelper() {

    }

    /**
     * Must run before any other method: openHandler needs the context to fetch the handler.
     */
    public void init(Context _application_context_) {
        _application_context = _application_context_;
        // Also fetched here, so the handler field is set before the first openHandler call.
        _dbHandler = DatabaseHandler.getInstance(_application_context);
    }


    /**
     * Empties the experiment measurement, pending measurement and experiment tables within a
     * single open/close pair; the hashtags table is left as it is.
     */
    public void removeAllMeasurements(){
        // open connection
        openHandler();
        SQLiteDatabase db = _dbHandler.getWritableDatabase();
        // If the database is not open nothing is deleted, but closeHandler still runs so the
        // counter stays balanced.
        if (db.isOpen()){
            db.delete("expMeausrements", null, null);
            db.delete("pendingMeasurements", null, null);
            db.delete("experiments", null, null);
        }
        // close connection
        closeHandler();
    }

    public void insertExperiment(Experiment experiment){
        openHandler();
        SQLiteDatabase db = _dbHandler.getWritableDatabase();
        DatabaseHandler.saveExperiement(db, experiment);
        closeHandler();
    }


    /**
     * Reads every experiment row, newest first by descending id, and converts each one through
     * DatabaseHandler.getExperimentEntry. Rows that convert to null are logged and skipped, so the
     * list can be shorter than the table, and it is empty when the table is.
     */
    public  List<Experiment> loadExperimentsFromDatabase() {
        List<Experiment> experiments = new ArrayList<Experiment>();

        String[] projection = getExperimentItemProjection();
        // get db handler
        openHandler();
        SQLiteDatabase db = _dbHandler.getReadableDatabase();
        Cursor c = db.query("experiments", projection,
                null, null, null, null, "id DESC");


        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Experiment e = DatabaseHandler.getExperimentEntry(c);
            if (e!=null)
                experiments.add(e);

            else
                Log.d(Tag, "unable to load/convert an experiment");
            c.moveToNext();
        }

        c.close();

        closeHandler();
        return experiments;
    }


    /**
     * Looks the experiment up by the string experiment_id column, not by the numeric id key; only
     * the first matching row is converted.
     */
    public Experiment getExperimentById(String id){
        String[] projection = getExperimentItemProjection();
        // get db handler
        openHandler();
        Experiment exp = null;
        SQLiteDatabase db = _dbHandler.getReadableDatabase();
        Cursor c = db.query("experiments", projection,
                "experiment_id=?", new String[] {id}, null, null,  null);
        if (c != null){
            c.moveToFirst();
            exp =  DatabaseHandler.getExperimentEntry(c);
            c.close();
        }

        closeHandler();
        return exp;
    }

    /**
     * Deletes the experiment's measurement rows first, each step in its own open/close pair, and
     * then every experiments row with a matching experiment_id.
     */
    public void removeExperiment(String experimentId){
        removeExpMeasurements(experimentId);
        String where = "experiment_id=?";
        String[] whereValues = new String[1];
        whereValues[0] = String.valueOf(experimentId);
        // open connection
        openHandler();
        SQLiteDatabase db = _dbHandler.getWritableDatabase();
        db.delete("experiments", where, whereValues);
        // close connection
        closeHandler();
    }

    /**
     * Matches on the numeric id column, unlike the two updates below, which match experiment_id;
     * the id is concatenated into the where clause. Returns the number of rows updated, which is 0
     * when no row matches.
     */
    public int updateExperimentNbMeasurements(long id, int nbMeasurements) {
        int response = 0;
        ContentValues cv = new ContentValues();
        cv.put("nb_measurements", nbMeasurements);
        openHandler();
        response = _dbHandler.getWritableDatabase().update("experiments", cv, "id=" + id, null);
        closeHandler();
        return response;
    }

    /**
     * Returns the updated-row count; 0 means no experiment has that experiment_id.
     */
    public int updateExperimentsStartTime(String experimentId, String startTime) {
        int response = 0;
        ContentValues cv = new ContentValues();
        cv.put("start_time", startTime);
        openHandler();
        response = _dbHandler.getWritableDatabase().update("experiments", cv, "experiment_id=?", new String[] { experimentId });
        closeHandler();
        return response;
    }

    public int updateExperimentLastMeasurementDate(String experimentId, String lastMeasurementTime) {
        int response = 0;
        ContentValues cv = new ContentValues();
        cv.put("last_measurement_time", lastMeasurementTime);
        openHandler();
        response = _dbHandler.getWritableDatabase().update("experiments", cv, "experiment_id=?", new String[] { experimentId });
        closeHandler();
        return response;
    }

    /**
     * Leaves the column mapping to DatabaseHandler.updateExperimentEntry and logs the count it
     * returns.
     */
    public int updateExperiment(Experiment experiment) {
        openHandler();
        int response = DatabaseHandler.updateExperimentEntry(_dbHandler.getWritableDatabase(), experiment);
        closeHandler();
        Log.d(Tag, "response="+response);
        return response;
    }

    /**
     * Matches on name rather than id, and loads the whole table on each call. experimentName must
     * not be null, or the equals call throws.
     */
    public boolean experimentExists(String experimentName){
        List<Experiment> experiments = loadExperimentsFromDatabase();
        for(Experiment e: experiments){
            if (experimentName.equals(e.getName())){
                return true;
            }
        }
        return false;
    }

    /*
    Set the send_to_server value of all already created experiments to 1
     */
    public void correctOldExperimentsSendToServerValue(){
        // Visits every row and sets send_to_server to 1 one row at a time, keyed on its numeric
        // id, so a table with N rows issues N updates.
        openHandler();
        SQLiteDatabase db = _dbHandler.getWritableDatabase();
        Cursor c = db.query("experiments",null, null,null, null, null, null);
        c.moveToFirst();
        while(!c.isAfterLast()){
            ContentValues cv = new ContentValues();
            cv.put("send_to_server",1);
            long experimentId = c.getLong( c.getColumnIndexOrThrow("id") );
            db.update("experiments", cv,
                    "id='"+experimentId+ "'",
                    null );
            c.moveToNext();
        }
        closeHandler();
    }
    /**************************Experiment Measurements**************************/
    public void removeExpMeasurements(String experimentId){
        // Finds the experiment's measurements through MeasurementManager before opening the
        // handler, then deletes each from expMeausrements by its id. Pending rows for those ids
        // are not deleted here, unlike in removeExpMeasurement.
        List<Measurement> measurements = MeasurementManager.getInstance().loadMeasuremntsForExperiment(experimentId+"");
        openHandler();
        SQLiteDatabase db = _dbHandler.getWritableDatabase();
        for (Measurement m: measurements) {
            // delete from expMeasurements
            db.delete("expMeausrements",
                    "id=?", new String[] { String.valueOf(m.get_id()) });
        }

        // close connection
        closeHandler();
    }

    /**
     * Deletes one measurement from both tables, matching id in expMeausrements and measurement_id
     * in pendingMeasurements.
     */
    public void removeExpMeasurement(long id){
        // open connection
        openHandler();
        SQLiteDatabase db = _dbHandler.getWritableDatabase();
        // delete from expMeasurements
        db.delete("expMeausrements",
                "id=?", new String[] { String.valueOf(id) });

        // delete from pendingMeasurements
        db.delete("pendingMeasurements",
                "measurement_id=?",new String[] { String.valueOf(id) });
        // close connection
        closeHandler();
    }

    /**
     * Synchronized on this instance, so concurrent inserts run one at a time. Invalid measurements
     * return before openHandler, so the counter is never touched for them.
     */
    public synchronized void insertExpMeasurement(Measurement _measurement) {
        if (!_measurement.isValid()) return;
        openHandler();
        // save to expMeasurements
        SQLiteDatabase db = _dbHandler.getWritableDatabase();
        saveAExperimentMeasurementEntry(db, _measurement);
        // close connection
        closeHandler();
    }

    /**
     * Maps a measurement to one expMeausrements row and returns the new row id, or -1 when db is
     * null or closed. Location columns are filled only when a location is present, and booleans
     * are stored as 1 or 0. Example: a measurement with proximity true that is not yet uploaded is
     * written with proximity=1 and upload=0.
     */
    static long saveAExperimentMeasurementEntry(SQLiteDatabase db, Measurement measurement) {
        ContentValues values = new ContentValues();
        values.put("time", measurement.get_startTime());
        // The start-time string is parsed so the row also stores the same moment in milliseconds.
        values.put("time_milis", DateUtils.convertStringToCalendar(measurement.get_startTime()).getTimeInMillis());
        values.put("noise_average", measurement.get_noiseAverage());
        values.put("gain", measurement.get_bias());
        values.put("experiment_id", measurement.getExperimentId());
        if (measurement.get_location() != null) {
            values.put("location_lat", measurement.get_location().getLatitude());
            values.put("location_lon", measurement.get_location().getLongitude());
            values.put("location_accuracy", measurement.get_location().getAccuracy());
            values.put("location_provider", measurement.get_location().getProvider());
        }
        values.put("type", measurement.getMeasurementType());
        values.put("activity", measurement.getRecogActivity());
        values.put("activity_confidence", measurement.getRecogConfidence());
        values.put("proximity", measurement.isProximity() ? 1 : 0);
        values.put("upload", measurement.isUploadStatus() ? 1 : 0);
        values.put("id", measurement.get_id());
        Gson gson = new Gson();
        // Sensors are stored as JSON only when present and not equal to an empty string. If
        // serialization fails, the error is printed and the row is still inserted, without
        // jsonsensors.
        if (measurement.getSensors() != null && !measurement.getSensors().equals("")) {
            try {
                values.put("jsonsensors", gson.toJson(measurement.getSensors()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (db != null && db.isOpen()) {
            return db.insert("expMeausrements", DatabaseHandler.ExpMeasurementDatabaseItem.COLUMN_NAME_NULLABLE, values);
        }
        return -1;
    }

    /**
     * Marks one measurement as uploaded; the id is concatenated into the where clause.
     */
    public void updateUploadStatusForExpMeasurement(long id) {
        ContentValues cv = new ContentValues();
        cv.put("upload", 1);
        openHandler();
        _dbHandler.getWritableDatabase().update("expMeausrements", cv, "id=" + id, null);
        closeHandler();
    }



    /************************** Pending Measurements **************************/

    /**
     * remove saved measurement from db
     */
    public void removePendingMeasurement(long id){
        // defining selection criteria
        String where = "measurement_id=?";
        // Deletes by measurement_id, so every pending row for that measurement is removed.
        String[] whereValues = new String[1];
        whereValues[0] = String.valueOf(id);
        // open connection
        openHandler();
        _dbHandler.getWritableDatabase().delete("pendingMeasurements", where, whereValues );
        // close connection
        closeHandler();
    }

    /**
     * Mirrors insertExpMeasurement but writes to the pending table; invalid measurements are
     * skipped before the counter is touched.
     */
    public synchronized void insertPendingMeasurement(Measurement _measurement) {
        if (!_measurement.isValid()) return;
        openHandler();
        savePendingAExperimentMeasurementEntry(_dbHandler.getWritableDatabase(), _measurement);
        closeHandler();
    }

    /**
     * Stores the whole measurement, serialized as JSON by Gson, next to its measurement_id.
     * Returns the row id from SQLiteDatabase.insert, which is -1 on failure.
     */
    public static long savePendingAExperimentMeasurementEntry(SQLiteDatabase db, Measurement measurement) {
        Gson gson = new Gson();
        ContentValues values = new ContentValues();
        values.put("value", gson.toJson(measurement));
        values.put("measurement_id", measurement.get_id());
        return db.insert("pendingMeasurements", DatabaseHandler.PendingMeasurementDatabaseItem.COLUMN_NAME_NULLABLE, values);
    }


    /**
     * close db handler when nothing is pending
     *
     */
    private void closeHandler() {
        // Runs under the same monitor as openHandler, so the decrement and the zero test happen as
        // one step. Each call must pair with an earlier openHandler.
        synchronized (singleton) {
            openHandlers--;
            if (openHandlers == 0) {
                _dbHandler.close();
            }
        }
    }

    private void openHandler() {
        synchronized (singleton) {
            // Only the first opener fetches the handler again, because the last closeHandler may
            // have closed it.
            if (openHandlers == 0) {
                _dbHandler = DatabaseHandler.getInstance(_application_context);
            }
            openHandlers++;
        }
    }

    // hashtags
    private String[] getHashtagProjection() {
        String[] projection = {
                "id",
                "hashtag_name",
                "experiment_id",
        };
        return projection;
    }


    /**
     * Columns read for each experiment; both experiment queries pass this list, and
     * DatabaseHandler.getExperimentEntry reads from the resulting cursors.
     */
    private String[] getExperimentItemProjection(){
        String[] projection = new String[] {"id",
                "name",
                "description",
                "access_type",
                "hashtags",
                "experiment_id",
                "nickname",
                "duration",
                "interval",
                "continuous_sensing",
                "share_tags",
                "send_to_server",
                "start_time",
                "last_measurement_time",
                "nb_measurements"
        };
        return projection;
    }
    /**
     * Builds one map per experiment with the keys name and id, in list order; an empty list gives
     * an empty result.
     */
    public ArrayList<HashMap<String, String>> getExperimentsListView(List<Experiment> experiments){
        ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
        for (Experiment e: experiments) {
            HashMap<String, String> hm = new HashMap<String,String>();
            hm.put("name",e.getName());
            hm.put("id",String.valueOf(e.getId()));
            aList.add(hm);
        }
        return aList;
    }

    public void removeAllExperiments(){
        // These methods go through the open counter, so the handler is only closed once no other
        // caller is still between openHandler and closeHandler.
        synchronized (singleton) {
            // openHandler and closeHandler lock the same monitor again, which Java allows because
            // intrinsic locks are reentrant.
            openHandler();
            SQLiteDatabase db = _dbHandler.getWritableDatabase();
            // Only the experiments table is cleared; measurement and hashtag rows remain.
            if (db.isOpen()){
                db.delete("experiments", null, null);
            }
            closeHandler();
        }
    }

    /**
     * Returns the hashtag names stored under the experiment's experiment_id, in query order. The
     * Hashtag objects built alongside are collected in a local list that is not returned.
     */
    public List<String> getHashtagsForExperiment(Experiment experiment) {
        List<String> hts = new ArrayList<>();
        List<Hashtag> listHashTags= new ArrayList<Hashtag>();
        String[] projection = getHashtagProjection();
        synchronized (singleton) {
            openHandler();
            SQLiteDatabase db = _dbHandler.getWritableDatabase();
            Cursor c = db.query("hashtags", projection,
                    "experiment_id=?", new String[]{experiment.getExperimentId()}, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()){
                Hashtag temp = new Hashtag();
                temp.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                temp.setExperimentId(c.getString(c.getColumnIndexOrThrow("experiment_id")));
                temp.setHashtag_name(c.getString(c.getColumnIndexOrThrow("hashtag_name")));
                listHashTags.add(temp);
                hts.add(c.getString(c.getColumnIndexOrThrow("hashtag_name")));
                c.moveToNext();
            }
            c.close();
            closeHandler();
            // Returning from inside the synchronized block still releases the monitor, and
            // closeHandler has already run by this point.
            return hts;
        }
    }


    /**
     * Adds one hashtag row under the singleton's monitor and logs the new row id, which is -1 if
     * the insert fails.
     */
    public void insertHashtagForExperiment(String tag_name, String experimentId) {

        ContentValues values = new ContentValues();
        values.put("hashtag_name", tag_name);
        values.put("experiment_id",  experimentId);
        synchronized (singleton) {
            openHandler();
            long newRowId = _dbHandler.getWritableDatabase().insert( "hashtags", DatabaseHandler.HashtagDatabaseItem.COLUMN_NAME_NULLABLE, values);
            Log.d(Tag,"newRowId="+newRowId);
            closeHandler();
        }
    }
}
