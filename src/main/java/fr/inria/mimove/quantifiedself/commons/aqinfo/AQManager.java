/*
 * Fetches, caches and reshapes air-quality data. Per-location daily records hold 24 hourly
 * concentrations for each pollutant code; they come from GET requests to a remote service, are
 * parsed from JSON into AQLocation objects, and are stored in SQLite through DatabaseAQHandler,
 * with an in-memory map in front keyed by coordinates and day. Three methods rebuild a day in the
 * device's local time by stitching the last hours of one UTC day onto the first hours of the next,
 * shifted by the timezone offset in whole hours. Map tiles are chosen per area and grid size,
 * downloaded on a background thread, Base64-decoded and written as .dat files on external storage.
 * Database use goes through openHandler and closeHandler, a shared reference count around one
 * handler, and init must have supplied a context before the database, the permission check or
 * geocoding is reached.
 */
package fr.inria.mimove.quantifiedself.commons.aqinfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import fr.inria.mimove.quantifiedself.commons.aqinfo.helpers.AQMapNotifier;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.AQLocation;
import fr.inria.mimove.quantifiedself.commons.exceptions.RequestException;
import fr.inria.mimove.quantifiedself.commons.persistency.DatabaseAQHandler;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.FileUtils;
import fr.inria.mimove.quantifiedself.commons.utils.GeoUtils;
import fr.inria.mimove.quantifiedself.commons.utils.NumberUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AQManager {

    /**
     * Log tag used by every Log.d call in the class.
     */
    private static final String Tag = "AQManager";

    /**
     * Gson serializes arrays of these into the positions parameter of the batch query in
     * getAQLocationInfos(String, TimePosition[]), so the field names become the JSON keys sent to
     * the server.
     */
    public static class TimePosition {
        public String daydate;
        public float lat;
        public float lng;
    }

    /**
     * Areas that getTileList walks when building a map; each area adds its own tiles, and the name
     * "world" selects the zoom-based grid rule in getGridToUse. A null or empty array makes
     * getTileList return no tiles.
     */
    public static String[] currentAreas = {
            "world"
    };

    /**
     * Created lazily by getInstance; its monitor also guards the handler reference count in
     * openHandler and closeHandler.
     */
    private static AQManager singleton = null;
    /**
     * Set by the first init call and kept until close; the database handler, the write-permission
     * check in getAQInfoMap and the geocoding in getAQRoute all need it.
     */
    private static Context _application_context = null;
    /**
     * Database helper shared by all queries; openHandler obtains it when the count goes from 0 to
     * 1, and closeHandler closes it when the count returns to 0.
     */
    private static DatabaseAQHandler _dbHandler = null;
    /**
     * Number of openHandler calls not yet matched by closeHandler; 0 means the handler is closed
     * or not yet obtained.
     */
    private static int openHandlers = 0;
    private static Boolean getTileListLock = Boolean.TRUE;
    /**
     * Maps a tile id to the object FetchTile synchronizes on while downloading; the map's own
     * monitor makes lookup and insert atomic, and entries are only added.
     */
    private static HashMap<String, Boolean> dldFileMap = new HashMap<String, Boolean>();
    /**
     * Span thresholds in meters; getGridToUse compares the map's visible north-south and east-west
     * distances against them to choose a tile grid.
     */
    private static int ZOOM_LEVEL_1 = 40;
    private static int ZOOM_LEVEL_2 = 75;
    private static int ZOOM_LEVEL_3 = 2000;
    private static int ZOOM_LEVEL_4 = 5000;
    private static int ZOOM_LEVEL_5 = 10000;
    private static int ZOOM_LEVEL_6 = 20000;
    private static int ZOOM_LEVEL_7 = 20000;
    private static int ZOOM_LEVEL_8 = 500000;
    private static int ZOOM_LEVEL_9 = 1000000;
    private static int ZOOM_LEVEL_10 = 5000000;
    private static int ZOOM_LEVEL_11 = 10000000;
    /**
     * Id of the newest map request; getAQInfoMap increments it, and each download thread stops
     * once it differs from the id the thread started with.
     */
    private int mapRequestId = 0;
    /**
     * Results of getAQLocationInfos, keyed by "ID_", latitude, longitude and the day in parameter
     * format; an entry found here is returned before the database or network is consulted.
     */
    private HashMap<String, AQLocation> locCache = new HashMap<String, AQLocation>();


    /**
     * Private so that instances come only from getInstance.
     */
    private AQManager() {

    }

    /**
     * Creates the one shared instance on the first call and returns it on every call.
     */
    public static AQManager getInstance() {
        if (singleton == null) {
            singleton = new AQManager();
        }

        return singleton;
    }

    /**
     * Keeps only the first context given; later calls are ignored until close sets it back to
     * null.
     */
    public synchronized void init(Context aContext) {
        if (_application_context == null) {
            _application_context = aContext;
        }
    }

    /**
     * Drops the context so a later init can install a new one, then closes the database handler,
     * ignoring any failure while closing.
     */
    public synchronized void close() {
        _application_context = null;
        if (_dbHandler != null) {
            try {
                _dbHandler.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Wipes stored data: first the contents of the tile directory, then every row of both location
     * tables. Each step has its own catch, so a failure deleting files still lets the tables be
     * emptied.
     */
    public void removelAllData() {
        try {
            FileUtils.deleteContents(new File(Environment
                    .getExternalStorageDirectory() + FileUtils.TILE_STORAGE_DIR));
        } catch (Exception ex) {
        }

        // Takes a reference on the handler so _dbHandler is set even when no other query has run
        // yet; the matching closeHandler follows the deletes.
        openHandler();

        try {
            SQLiteDatabase db = _dbHandler.getWritableDatabase();
            db.delete("ADLocationDates", null, null);
            db.delete("ADLocationDatesExp", null, null);
        } catch (Exception ex) {

        }

        closeHandler();
    }

    /**
     * Builds the same path that writeTile writes and FetchTile checks: external storage root, the
     * tile directory, then the tile id plus ".dat".
     */
    public String getTileFilename(AQTileInfo tile) {
        String filename = Environment.getExternalStorageDirectory()
                + FileUtils.TILE_STORAGE_DIR + "/" + tile.getTileId() + ".dat";
        return filename;
    }

    /**
     * Returns every stored non-experiment row for the calendar day of aDate, oldest download
     * first; rows that fail to parse are skipped, and no matching rows gives an empty array.
     */
    public AQLocation[] getLocalAQLocations(final Date aDate) {
        Vector<AQLocation> locations = new Vector<AQLocation>();
        String day = DateUtils.dayToDBFormat(aDate);

        openHandler();

        SQLiteDatabase db = _dbHandler.getReadableDatabase();
        String[] projection = DatabaseAQHandler.getInstance(_application_context)
                .getAQLocationProjection();
        String where = "day = ?";

        String[] whereArguments = new String[]{
                day
        };
        // The day is matched as text in the database day format, so all rows for that day come
        // back whatever their coordinates.
        Cursor cursor = db.query("ADLocationDates", projection, where,
                whereArguments, null, null, "utctime ASC");
        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body does not run.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                AQLocation aqLocation = DatabaseAQHandler.getAQLocationEntry(cursor);
                locations.add(aqLocation);
            } catch (Exception ex) {
            }

            cursor.moveToNext();
        }
        cursor.close();

        closeHandler();

        return locations.toArray(new AQLocation[0]);
    }

    /**
     * this function provides a way to get local timezone only.
     */
    public AQLocation getLocalTimezoneAQLocationInfos(final float aLatitude,
                                                      final float aLongitude, final Date aDate, String aExperimentId,
                                                      boolean aLocalOnly) {


        // Builds one local-time day from UTC-day records. The offset in whole hours decides
        // whether yesterday and today (positive offset) or today and tomorrow (negative) are
        // fetched through getAQLocationInfos, which tries the cache, then the database, then the
        // network unless aLocalOnly is set. A zero offset returns the stored day as is. If either
        // needed day has no data the result is null.
        AQLocation aqloc = null;

        //offset of the date's timezone
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        TimeZone tz = cal.getTimeZone();
        // Calendar.getInstance uses the default zone, so this is the device's standard offset from
        // UTC in milliseconds; dstoffset is what that zone adds in summer time, and 0 where the
        // zone has no DST.
        int rawoffset = tz.getRawOffset();
        int dstoffset = tz.getDSTSavings();

        //now check to see if that if device time is  using DST
        TimeZone defaultTz = TimeZone.getDefault();
        // Summer time is checked for the current moment, not for aDate, so a winter date requested
        // during summer still gets the summer offset.
        boolean onDST = defaultTz.inDaylightTime(new Date());
        int offsetms = (onDST) ? rawoffset + dstoffset : rawoffset;
        // Example: a zone one hour east of UTC in summer gives 3,600,000 + 3,600,000 = 7,200,000
        // ms, which divided by DateUtils.LENGTH_HOUR is an offset of 2.
        int offsetHour = Math.round(offsetms / DateUtils.LENGTH_HOUR);

        // Example with offset 2: local hours 0 and 1 are UTC hours 22 and 23 of the previous day,
        // and local hours 2 to 23 are UTC hours 0 to 21 of the requested day.
        if (offsetHour > 0) {
            //take hr-24 for yesterday
            Calendar day1 = Calendar.getInstance();
            // day1 starts from the current time and only its year and day of year change; on
            // January 1 the day of year becomes 0, which the lenient Calendar rolls back to
            // December 31 of the previous year.
            day1.set(Calendar.YEAR, cal.get(Calendar.YEAR));
            day1.set(Calendar.DAY_OF_YEAR, cal.get(
                    Calendar.DAY_OF_YEAR) - 1);
            Date day = day1.getTime();

            //and take 0-hr for today and then stitch.

            Calendar day2 = Calendar.getInstance();
            // Despite the variable name this is the requested day itself; its hours from 0 upward
            // fill the rest of the local day.
            day2.set(Calendar.YEAR, cal.get(Calendar.YEAR));
            day2.set(Calendar.DAY_OF_YEAR, cal.get(
                    Calendar.DAY_OF_YEAR));
            Date tomorrow = day2.getTime();


            AQLocation aqLoc1, aqLoc2;
            // Both calls pass cityAverage false, so the exact coordinates are used; each call
            // returns one row or whatever the network gave, and only the first element is used
            // below.
            AQLocation[] aqLocationLst1 = getAQLocationInfos(aLatitude, aLongitude,
                    day, aExperimentId, aLocalOnly, false);
            AQLocation[] aqLocationLst2 = getAQLocationInfos(aLatitude, aLongitude,
                    tomorrow, aExperimentId, aLocalOnly, false);


            // Both days are required; with either one missing, no partial series is built.
            if (aqLocationLst1 != null && aqLocationLst1.length > 0 && aqLocationLst2 != null && aqLocationLst2.length > 0) {
                aqLoc1 = aqLocationLst1[0];
                aqLoc2 = aqLocationLst2[0];
            } else
                return null;


            // Position, city and download time come from the requested day's record, while the day
            // stored on the result is aDate.
            aqloc = new AQLocation();

            aqloc.setLat(aqLoc2.getLat());
            aqloc.setLng(aqLoc2.getLng());
            aqloc.setCity(aqLoc2.getCity());
            aqloc.setDay(aDate);
            aqloc.setUtcDownloadTime(aqLoc2.getUtcDownloadTime());

            // One output measurement per supported code, in the order 0, 2, 1, 5; any other code
            // in the inputs is dropped. A code missing from the inputs still yields a measurement
            // whose slots stay 0 and whose code and datasource are not set here.
            AQLocation.AQMeasurement measurement1 = new AQLocation.AQMeasurement();

            AQLocation.AQMeasurement measurement2 = new AQLocation.AQMeasurement();

            AQLocation.AQMeasurement measurement3 = new AQLocation.AQMeasurement();

            AQLocation.AQMeasurement measurement4 = new AQLocation.AQMeasurement();


            // Each 24-slot array collects one pollutant's local-time series; slots that are not
            // written stay 0.
            float hconc[] = new float[24];
            float hconc1[] = new float[24];
            float hconc2[] = new float[24];
            float hconc3[] = new float[24];
            int k;


            for (k = 0; k < aqLoc1.getPollutants().length; k++) {
                AQLocation.AQMeasurement measurement = aqLoc1.getPollutants()[k];


                if (measurement.getPolutantCode() == 0) {
                    // Copies the last offsetHour UTC hours of the previous day into the first
                    // slots; with offset 2, source indexes 22 and 23 go to slots 0 and 1. The
                    // source array must hold 24 values or arraycopy throws.
                    System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour + 0, hconc, 0, offsetHour);

                    measurement1.setDatasource(measurement.getDatasource());
                    measurement1.setPolutantCode(0);

                } else if (measurement.getPolutantCode() == 2) {

                    System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour + 0, hconc1, 0, offsetHour);
                    measurement2.setDatasource(measurement.getDatasource());
                    measurement2.setPolutantCode(2);
                } else if (measurement.getPolutantCode() == 1) {
                    System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour + 0, hconc2, 0, offsetHour);
                    measurement3.setDatasource(measurement.getDatasource());
                    measurement3.setPolutantCode(1);
                } else if (measurement.getPolutantCode() == 5) {
                    System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour + 0, hconc3, 0, offsetHour);
                    measurement4.setDatasource(measurement.getDatasource());
                    measurement4.setPolutantCode(5);
                }


            }

            // Only concentration arrays are taken from the second day; code and datasource were
            // set from the first, so a code present only in the second day gets its values but not
            // its code.
            for (k = 0; k < aqLoc2.getPollutants().length; k++) {

                AQLocation.AQMeasurement measurement = aqLoc2.getPollutants()[k];


                if (measurement.getPolutantCode() == 0) {
                    // The source start is 0: the first 24 − offsetHour UTC hours of the requested
                    // day fill slots offsetHour to 23, so with offset 2 hours 0–21 go to slots
                    // 2–23.
                    System.arraycopy(measurement.getHourlyConcentration(), offsetHour - offsetHour, hconc, offsetHour, 24 - offsetHour);

                } else if (measurement.getPolutantCode() == 2) {

                    System.arraycopy(measurement.getHourlyConcentration(), offsetHour - offsetHour, hconc1, offsetHour, 24 - offsetHour);
                } else if (measurement.getPolutantCode() == 1) {
                    System.arraycopy(measurement.getHourlyConcentration(), offsetHour - offsetHour, hconc2, offsetHour, 24 - offsetHour);
                } else if (measurement.getPolutantCode() == 5) {
                    System.arraycopy(measurement.getHourlyConcentration(), offsetHour - offsetHour, hconc3, offsetHour, 24 - offsetHour);
                }
            }


            measurement1.setHourlyConcentration(hconc);
            measurement2.setHourlyConcentration(hconc1);
            measurement3.setHourlyConcentration(hconc2);
            measurement4.setHourlyConcentration(hconc3);
            // This branch appends the same four measurements each time, so callers see pollutants
            // in the order 0, 2, 1, 5.
            aqloc.addPollutants(measurement1);
            aqloc.addPollutants(measurement2);
            aqloc.addPollutants(measurement3);
            aqloc.addPollutants(measurement4);


        } else if (offsetHour < 0) {
            //take hr-24 for today
            Calendar day1 = Calendar.getInstance();
            // For a zone west of UTC, the requested day's later UTC hours start the local day and
            // the next day's early UTC hours finish it.
            day1.set(Calendar.YEAR, cal.get(Calendar.YEAR));
            day1.set(Calendar.DAY_OF_YEAR, cal.get(
                    Calendar.DAY_OF_YEAR));
            Date day = day1.getTime();
            //and take 0-hr for tomorrow and then stitch.
            Calendar day2 = Calendar.getInstance();
            day2.set(Calendar.YEAR, cal.get(Calendar.YEAR));
            // Day of year plus one; on December 31 the lenient Calendar rolls this into January 1
            // of the next year.
            day2.set(Calendar.DAY_OF_YEAR, cal.get(
                    Calendar.DAY_OF_YEAR) + 1);
            Date tomorrow = day2.getTime();

            AQLocation[] aqLocationLst1 = getAQLocationInfos(aLatitude, aLongitude,
                    day, aExperimentId, aLocalOnly, false);
            AQLocation[] aqLocationLst2 = getAQLocationInfos(aLatitude, aLongitude,
                    tomorrow, aExperimentId, aLocalOnly, false);
            int k;
            AQLocation aqLoc1, aqLoc2;
            if (aqLocationLst1 != null && aqLocationLst1.length > 0 && aqLocationLst2 != null && aqLocationLst2.length > 0) {
                aqLoc1 = aqLocationLst1[0];
                aqLoc2 = aqLocationLst2[0];
            } else {
                return null;
            }



            aqloc = new AQLocation();
            // In this branch position, city and download time come from the first record, which
            // here is the requested day.
            aqloc.setLat(aqLoc1.getLat());
            aqloc.setLng(aqLoc1.getLng());
            aqloc.setCity(aqLoc1.getCity());
            aqloc.setDay(aDate);
            aqloc.setUtcDownloadTime(aqLoc1.getUtcDownloadTime());

            AQLocation.AQMeasurement measurement1 = new AQLocation.AQMeasurement();

            AQLocation.AQMeasurement measurement2 = new AQLocation.AQMeasurement();

            AQLocation.AQMeasurement measurement3 = new AQLocation.AQMeasurement();

            AQLocation.AQMeasurement measurement4 = new AQLocation.AQMeasurement();

            float hconc[] = new float[24];
            float hconc1[] = new float[24];
            float hconc2[] = new float[24];
            float hconc3[] = new float[24];

            // Hours of the day left after the offset. Example with -3: UTC hours 3..23 of today
            // fill slots 0..20, and UTC hours 0..2 of tomorrow fill slots 21..23.
            int offsetHour1 = 24 + offsetHour;

            for (k = 0; k < aqLoc1.getPollutants().length; k++) {

                AQLocation.AQMeasurement measurement = aqLoc1.getPollutants()[k];

                if (measurement.getPolutantCode() == 0) {
                    // The start index 24 − offsetHour1 equals −offsetHour, so exactly as many
                    // early hours are skipped as the offset is wide.
                    System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1 + 0, hconc, 0, offsetHour1);

                    measurement1.setDatasource(measurement.getDatasource());
                    measurement1.setPolutantCode(0);

                }
                if (measurement.getPolutantCode() == 2) {

                    System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1 + 0, hconc1, 0, offsetHour1);
                    measurement2.setDatasource(measurement.getDatasource());
                    measurement2.setPolutantCode(2);
                }
                if (measurement.getPolutantCode() == 1) {
                    System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1 + 0, hconc2, 0, offsetHour1);
                    measurement3.setDatasource(measurement.getDatasource());
                    measurement3.setPolutantCode(1);
                }
                if (measurement.getPolutantCode() == 5) {
                    System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1 + 0, hconc3, 0, offsetHour1);
                    measurement4.setDatasource(measurement.getDatasource());
                    measurement4.setPolutantCode(5);
                }

            }

            // The following day supplies only concentration values; its first 24 − offsetHour1
            // hours fill the tail slots.
            for (k = 0; k < aqLoc2.getPollutants().length; k++) {

                AQLocation.AQMeasurement measurement = aqLoc2.getPollutants()[k];

                if (measurement.getPolutantCode() == 0) {
                    System.arraycopy(measurement.getHourlyConcentration(), offsetHour1 - offsetHour1, hconc, offsetHour1, 24 - offsetHour1);

                }
                if (measurement.getPolutantCode() == 2) {

                    System.arraycopy(measurement.getHourlyConcentration(), offsetHour1 - offsetHour1, hconc1, offsetHour1, 24 - offsetHour1);

                }
                if (measurement.getPolutantCode() == 1) {
                    System.arraycopy(measurement.getHourlyConcentration(), offsetHour1 - offsetHour1, hconc2, offsetHour1, 24 - offsetHour1);

                }
                if (measurement.getPolutantCode() == 5) {
                    System.arraycopy(measurement.getHourlyConcentration(), offsetHour1 - offsetHour1, hconc3, offsetHour1, 24 - offsetHour1);

                }
                }

            measurement1.setHourlyConcentration(hconc);
            measurement2.setHourlyConcentration(hconc1);
            measurement3.setHourlyConcentration(hconc2);
            measurement4.setHourlyConcentration(hconc3);
            aqloc.addPollutants(measurement1);
            aqloc.addPollutants(measurement2);
            aqloc.addPollutants(measurement3);
            aqloc.addPollutants(measurement4);

        } else { //case of zero
            // When local time equals UTC no shift is needed, so the stored day is returned
            // unchanged, with whatever pollutants it holds rather than the fixed four.
            AQLocation[] aqLocationLst = getAQLocationInfos(aLatitude, aLongitude,
                    cal.getTime(), aExperimentId, aLocalOnly, false);
            if (aqLocationLst != null && aqLocationLst.length > 0) {
                try {
                    aqloc = aqLocationLst[0];
                } catch (Exception ex) {
                }
            }

        }


        // Null when a needed day has no data or the zero-offset lookup found nothing.
        return aqloc;
    }

    /**
     * this function provides a way to get local timezone only.
     */
    public AQLocation getLocalTimezoneAQLocationInfos(ArrayList<AQLocation> aqLocation, final float aLatitude,
                                                      final float aLongitude, final Date aDate) {


        // Does the same stitching as the previous overload, but the days come from the caller's
        // list instead of the cache, database or network. An entry matches only when its latitude
        // and longitude equal the arguments exactly as floats; among matches for one day, the
        // largest download time wins. Any exception prints its stack trace and yields null.
        AQLocation aqloc = null;
        AQLocation aqLoc, aqLoc1, aqLoc2;


        //find  date of yesterday
        Calendar day1 = Calendar.getInstance();
        // Each neighbouring day comes from a fresh Calendar set to aDate, so one shift never
        // disturbs another; the days are compared as strings in the database day format.
        day1.setTime(aDate);
        day1.set(Calendar.DAY_OF_YEAR, day1.get(
                Calendar.DAY_OF_YEAR) - 1);
        String yesterdayDateStr = DateUtils.dayToDBFormat(
                day1.getTime());

        day1 = Calendar.getInstance();
        day1.setTime(aDate);

        String currDateStr = DateUtils.
                dayToDBFormat(day1.getTime());

        day1 = Calendar.getInstance();
        day1.setTime(aDate);
        day1.set(Calendar.DAY_OF_YEAR, day1.get(
                Calendar.DAY_OF_YEAR) + 1);

        String tomDateStr = DateUtils.
                dayToDBFormat(day1.getTime());


        try {


            aqLoc = null;
            aqLoc1 = null;
            aqLoc2 = null;

            Iterator aqLocList = aqLocation.iterator();

            // keep the most recently downloaded entry for yesterday, today and tomorrow
            while (aqLocList.hasNext()) {
                AQLocation aqloc1 = (AQLocation) aqLocList.next();

                // Exact float equality: a list entry whose coordinates were rounded or parsed
                // differently is ignored.
                if (aqloc1.getLng() == aLongitude && aqloc1.getLat() == aLatitude) {
                    String day2 = DateUtils.dayToDBFormat(aqloc1.getDay());
                    if (yesterdayDateStr.equals(day2)) {
                        if (aqLoc != null) {
                            // Only a strictly newer download replaces the kept entry; with equal
                            // download times the earlier list entry stays.
                            if (aqLoc.getUtcDownloadTime() < aqloc1.getUtcDownloadTime()) {
                                aqLoc = aqloc1;
                            }
                        } else {
                            aqLoc = aqloc1;
                        }
                    } else if (currDateStr.equals(day2)) {
                        if (aqLoc1 != null) {
                            if (aqLoc1.getUtcDownloadTime() < aqloc1.getUtcDownloadTime()) {
                                aqLoc1 = aqloc1;
                            }
                        } else {
                            aqLoc1 = aqloc1;
                        }
                    } else if (tomDateStr.equals(day2)) {
                        if (aqLoc2 != null) {
                            if (aqLoc2.getUtcDownloadTime() < aqloc1.getUtcDownloadTime()) {
                                aqLoc2 = aqloc1;
                            }
                        } else {
                            aqLoc2 = aqloc1;
                        }
                    }

                }
            }


            //offset of the date's timezone
            Calendar cal = Calendar.getInstance();
            cal.setTime(aDate);
            TimeZone tz = cal.getTimeZone();
            int rawoffset = tz.getRawOffset();
            int dstoffset = tz.getDSTSavings();

            //now check to see if that if device time is  using DST
            TimeZone defaultTz = TimeZone.getDefault();
            boolean onDST = defaultTz.inDaylightTime(new Date());
            int offsetms = (onDST) ? rawoffset + dstoffset : rawoffset;
            // Same offset rule as the first overload: the default zone's raw offset, plus its DST
            // savings when the device is in summer time right now.
            int offsetHour = Math.round(offsetms / DateUtils.LENGTH_HOUR);

            if (offsetHour > 0) {

                //take hr-24 for yesterday
                //take 0-hr for today
                //and stich them in the order
                if (aqLoc1 == null || aqLoc == null) {
                    return null;
                }


                float hconc[] = new float[24];
                float hconc1[] = new float[24];
                float hconc2[] = new float[24];
                float hconc3[] = new float[24];


                // The day stored on the result is aDate, and the other fields come from today's
                // entry.
                aqloc = new AQLocation();
                aqloc.setLat(aqLoc1.getLat());
                aqloc.setLng(aqLoc1.getLng());
                aqloc.setCity(aqLoc1.getCity());
                aqloc.setDay(cal.getTime());
                aqloc.setUtcDownloadTime(aqLoc1.getUtcDownloadTime());
                AQLocation.AQMeasurement measurement1 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement2 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement3 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement4 = new AQLocation.AQMeasurement();


                int k;
                // aqLoc is yesterday's entry here; its last offsetHour hours fill the first slots
                // of each series.
                for (k = 0; k < aqLoc.getPollutants().length; k++) {
                    AQLocation.AQMeasurement measurement = aqLoc.getPollutants()[k];

                    if (measurement.getPolutantCode() == 0) {

                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour + 0, hconc, 0, offsetHour);
                        measurement1.setDatasource(measurement.getDatasource());
                        measurement1.setPolutantCode(0);

                    } else if (measurement.getPolutantCode() == 2) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour + 0, hconc1, 0, offsetHour);

                        measurement2.setDatasource(measurement.getDatasource());
                        measurement2.setPolutantCode(2);
                    } else if (measurement.getPolutantCode() == 1) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour + 0, hconc2, 0, offsetHour);

                        measurement3.setDatasource(measurement.getDatasource());
                        measurement3.setPolutantCode(1);
                    } else if (measurement.getPolutantCode() == 5) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour + 0, hconc3, 0, offsetHour);
                        measurement4.setDatasource(measurement.getDatasource());
                        measurement4.setPolutantCode(5);
                    }

                }

                // Today's entry fills slots offsetHour to 23, starting from its hour 0.
                for (k = 0; k < aqLoc1.getPollutants().length; k++) {

                    AQLocation.AQMeasurement measurement = aqLoc1.getPollutants()[k];

                    if (measurement.getPolutantCode() == 0) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour - offsetHour, hconc, offsetHour, 24 - offsetHour);

                    }
                    if (measurement.getPolutantCode() == 2) {

                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour - offsetHour, hconc1, offsetHour, 24 - offsetHour);

                    }
                    if (measurement.getPolutantCode() == 1) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour - offsetHour, hconc2, offsetHour, 24 - offsetHour);

                    }
                    if (measurement.getPolutantCode() == 5) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour - offsetHour, hconc3, offsetHour, 24 - offsetHour);

                    }

                }


                measurement1.setHourlyConcentration(hconc);
                measurement2.setHourlyConcentration(hconc1);
                measurement3.setHourlyConcentration(hconc2);
                measurement4.setHourlyConcentration(hconc3);
                aqloc.addPollutants(measurement1);
                aqloc.addPollutants(measurement2);
                aqloc.addPollutants(measurement3);
                aqloc.addPollutants(measurement4);

            } else if (offsetHour < 0) {

                //take hr-24 for today
                //take 0-hr for tomorrow
                //and stich them in the order
                if (aqLoc1 == null || aqLoc2 == null) {
                    return null;
                }


                aqloc = new AQLocation();
                aqloc.setLat(aqLoc1.getLat());
                aqloc.setLng(aqLoc1.getLng());
                aqloc.setCity(aqLoc1.getCity());
                aqloc.setDay(cal.getTime());
                aqloc.setUtcDownloadTime(aqLoc1.getUtcDownloadTime());

                AQLocation.AQMeasurement measurement1 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement2 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement3 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement4 = new AQLocation.AQMeasurement();

                float hconc[] = new float[24];
                float hconc1[] = new float[24];
                float hconc2[] = new float[24];
                float hconc3[] = new float[24];

                // Example with offset −5: offsetHour1 is 19, so today's hours 5–23 fill slots 0–18
                // and tomorrow's hours 0–4 fill slots 19–23.
                int offsetHour1 = 24 + offsetHour;


                int k;
                for (k = 0; k < aqLoc1.getPollutants().length; k++) {

                    AQLocation.AQMeasurement measurement = aqLoc1.getPollutants()[k];

                    if (measurement.getPolutantCode() == 0) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1 + 0, hconc, 0, offsetHour1);

                        measurement1.setDatasource(measurement.getDatasource());
                        measurement1.setPolutantCode(0);

                    }
                    if (measurement.getPolutantCode() == 2) {

                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1 + 0, hconc1, 0, offsetHour1);

                        measurement2.setDatasource(measurement.getDatasource());
                        measurement2.setPolutantCode(2);
                    }
                    if (measurement.getPolutantCode() == 1) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1 + 0, hconc2, 0, offsetHour1);

                        measurement3.setDatasource(measurement.getDatasource());
                        measurement3.setPolutantCode(1);
                    }
                    if (measurement.getPolutantCode() == 5) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1 + 0, hconc3, 0, offsetHour1);

                        measurement4.setDatasource(measurement.getDatasource());
                        measurement4.setPolutantCode(5);
                    }

                }

                for (k = 0; k < aqLoc2.getPollutants().length; k++) {

                    AQLocation.AQMeasurement measurement = aqLoc2.getPollutants()[k];

                    if (measurement.getPolutantCode() == 0) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour1 - offsetHour1, hconc, offsetHour1, 24 - offsetHour1);

                    }
                    if (measurement.getPolutantCode() == 2) {

                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour1 - offsetHour1, hconc1, offsetHour1, 24 - offsetHour1);

                    }
                    if (measurement.getPolutantCode() == 1) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour1 - offsetHour1, hconc2, offsetHour1, 24 - offsetHour1);

                    }
                    if (measurement.getPolutantCode() == 5) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour1 - offsetHour1, hconc3, offsetHour1, 24 - offsetHour1);

                    }

                }


                measurement1.setHourlyConcentration(hconc);
                measurement2.setHourlyConcentration(hconc1);
                measurement3.setHourlyConcentration(hconc2);
                measurement4.setHourlyConcentration(hconc3);
                aqloc.addPollutants(measurement1);
                aqloc.addPollutants(measurement2);
                aqloc.addPollutants(measurement3);
                aqloc.addPollutants(measurement4);

            } else { //offset hour =0

                // With no offset, today's entry from the list is returned itself, not a copy.
                if (aqLoc1 == null) {
                    return null;
                }
                aqloc = aqLoc1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return aqloc;
    }


    /**
     * Returns the entry with the largest download time. Ties keep the earlier index; an empty
     * array, or download times all at or below 0, gives null; a null array throws.
     */
    private AQLocation mostRecent(AQLocation[] states) {
        long mostRecentTime = 0;
        AQLocation recent = null;

        for (int i = 0; i < states.length; i++) {
            if (mostRecentTime < states[i].getUtcDownloadTime()) {
                mostRecentTime = states[i].getUtcDownloadTime();
                recent = states[i];
            }
        }

        return recent;
    }

    /**
     * this code returns the local timezone day air quality info
     */
    public AQLocation getLocalTimezoneAQLocationInfosRegion(
            final Calendar aDate, Location aLocation,
            boolean aLocalOnly) {

        // Builds a local-time day from city-average data. The coordinates go through
        // getAQLocationInfosRegion, which rounds them to two decimals, and for each needed UTC day
        // mostRecent picks the latest download. The offset uses the zone of the supplied Calendar,
        // not the device default. Any exception is swallowed and aqloc is returned as it stands,
        // which is null if the failure comes before the result object is created.
        AQLocation aqloc = null;
        Date day;
        Date tomorrow;

        AQLocation aqLoc1;
        AQLocation aqLoc2;

        //offset of the date's timezone
        Calendar cal = aDate;
        try {
            // tz is aDate's own zone, so a Calendar set to another zone changes the stitching; DST
            // is still judged from the device zone at the current moment.
            TimeZone tz = cal.getTimeZone();
            int rawoffset = tz.getRawOffset();
            int dstoffset = tz.getDSTSavings();

            //now check to see if that if device time is  using DST
            TimeZone defaultTz = TimeZone.getDefault();
            boolean onDST = defaultTz.inDaylightTime(new Date());
            int offsetms = (onDST) ? rawoffset + dstoffset : rawoffset;
            int offsetHour = Math.round(offsetms / DateUtils.LENGTH_HOUR);

            if (offsetHour > 0) {

                //take hr-24... for yesterday
                //take 0-hr for today
                //and stich them in the order

                //find  date of yesterday
                Calendar day1 = Calendar.getInstance();
                // Year and day of year are copied from aDate onto a Calendar holding the current
                // time; the lenient Calendar turns day 0 into the last day of the previous year.
                day1.set(Calendar.YEAR, aDate.get(Calendar.YEAR));
                day1.set(Calendar.DAY_OF_YEAR, aDate.get(
                        Calendar.DAY_OF_YEAR) - 1);
                day = day1.getTime();

                //and take 0-hr for today and then stich.

                Calendar day2 = Calendar.getInstance();
                day2.set(Calendar.YEAR, aDate.get(Calendar.YEAR));
                day2.set(Calendar.DAY_OF_YEAR, aDate.get(
                        Calendar.DAY_OF_YEAR));
                tomorrow = day2.getTime();

                // The experiment id is null, so rows are read from the non-experiment table; the
                // returned lists are null when nothing is found locally or remotely.
                AQLocation[] aqLocationLst1 = getAQLocationInfosRegion(
                        (float) aLocation.getLatitude(),
                        (float) aLocation.getLongitude(), day, null,
                        aLocalOnly);
                AQLocation[] aqLocationLst2 = getAQLocationInfosRegion(
                        (float) aLocation.getLatitude(),
                        (float) aLocation.getLongitude(), tomorrow, null,
                        aLocalOnly);

                //take the most recent data
                aqLoc1 = mostRecent(aqLocationLst1);
                aqLoc2 = mostRecent(aqLocationLst2);

                // If mostRecent gave null for either day, or a list was null, the reads here throw
                // and the catch leaves the result null.
                aqloc = new AQLocation();
                aqloc.setLat(aqLoc2.getLat());
                aqloc.setLng(aqLoc2.getLng());
                aqloc.setCity(aqLoc2.getCity());
                aqloc.setDay(aDate.getTime());
                aqloc.setUtcDownloadTime(aqLoc2.getUtcDownloadTime());

                AQLocation.AQMeasurement measurement1 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement2 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement3 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement4 = new AQLocation.AQMeasurement();


                float hconc[] = new float[24];
                float hconc1[] = new float[24];
                float hconc2[] = new float[24];
                float hconc3[] = new float[24];
                int k;

                // Same per-code copy as in getLocalTimezoneAQLocationInfos: the previous day's
                // last offsetHour hours go to slots 0 onward.
                for (k = 0; k < aqLoc1.getPollutants().length; k++) {
                    AQLocation.AQMeasurement measurement = aqLoc1.getPollutants()[k];

                    if (measurement.getPolutantCode() == 0) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour
                                + 0, hconc, 0, offsetHour);

                        measurement1.setDatasource(measurement.getDatasource());
                        measurement1.setPolutantCode(0);

                    }
                    if (measurement.getPolutantCode() == 2) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour
                                + 0, hconc1, 0, offsetHour);
                        measurement2.setDatasource(measurement.getDatasource());
                        measurement2.setPolutantCode(2);
                    }
                    if (measurement.getPolutantCode() == 1) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour
                                + 0, hconc2, 0, offsetHour);
                        measurement3.setDatasource(measurement.getDatasource());
                        measurement3.setPolutantCode(1);
                    }
                    if (measurement.getPolutantCode() == 5) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour
                                + 0, hconc3, 0, offsetHour);
                        measurement4.setDatasource(measurement.getDatasource());
                        measurement4.setPolutantCode(5);
                    }


                }

                // The requested day's first 24 − offsetHour hours fill slots offsetHour to 23.
                for (k = 0; k < aqLoc2.getPollutants().length; k++) {

                    AQLocation.AQMeasurement measurement = aqLoc2
                            .getPollutants()[k];

                    if (measurement.getPolutantCode() == 0) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour
                                - offsetHour, hconc, offsetHour, 24 - offsetHour);

                    }
                    if (measurement.getPolutantCode() == 2) {

                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour
                                - offsetHour, hconc1, offsetHour, 24 - offsetHour);

                    }
                    if (measurement.getPolutantCode() == 1) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour
                                - offsetHour, hconc2, offsetHour, 24 - offsetHour);

                    }
                    if (measurement.getPolutantCode() == 5) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour
                                - offsetHour, hconc3, offsetHour, 24 - offsetHour);

                    }

                }


                measurement1.setHourlyConcentration(hconc);
                measurement2.setHourlyConcentration(hconc1);
                measurement3.setHourlyConcentration(hconc2);
                measurement4.setHourlyConcentration(hconc3);
                aqloc.addPollutants(measurement1);
                aqloc.addPollutants(measurement2);
                aqloc.addPollutants(measurement3);
                aqloc.addPollutants(measurement4);

            } else if (offsetHour < 0) {

                //take hr-24... for today
                //take 0-hr for tomorrow
                //and stich them in the order

                //find  date of today
                Calendar day1 = Calendar.getInstance();
                // Negative offset: the requested day and the one after it; DAY_OF_YEAR + 1 past
                // the end of the year rolls into January of the next year.
                day1.set(Calendar.YEAR, aDate.get(Calendar.YEAR));
                day1.set(Calendar.DAY_OF_YEAR, aDate.get(
                        Calendar.DAY_OF_YEAR));
                day = day1.getTime();

                //and take 0-hr for tomorrow and then stich.

                Calendar day2 = Calendar.getInstance();
                day2.set(Calendar.YEAR, aDate.get(
                        Calendar.YEAR));
                day2.set(Calendar.DAY_OF_YEAR, aDate.get(
                        Calendar.DAY_OF_YEAR) + 1);
                tomorrow = day2.getTime();

                AQLocation[] aqLocationLst1 = getAQLocationInfosRegion(
                        (float) aLocation.getLatitude(),
                        (float) aLocation.getLongitude(), day, null,
                        aLocalOnly);
                AQLocation[] aqLocationLst2 = getAQLocationInfosRegion(
                        (float) aLocation.getLatitude(),
                        (float) aLocation.getLongitude(), tomorrow, null,
                        aLocalOnly);

                //take the most recent data
                aqLoc1 = mostRecent(aqLocationLst1);
                aqLoc2 = mostRecent(aqLocationLst2);

                aqloc = new AQLocation();

                // Metadata comes from the requested day's record, as in the other negative-offset
                // branches.
                aqloc.setLat(aqLoc1.getLat());
                aqloc.setLng(aqLoc1.getLng());
                aqloc.setCity(aqLoc1.getCity());
                aqloc.setDay(aDate.getTime());
                aqloc.setUtcDownloadTime(aqLoc1.getUtcDownloadTime());

                AQLocation.AQMeasurement measurement1 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement2 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement3 = new AQLocation.AQMeasurement();

                AQLocation.AQMeasurement measurement4 = new AQLocation.AQMeasurement();

                float hconc[] = new float[24];
                float hconc1[] = new float[24];
                float hconc2[] = new float[24];
                float hconc3[] = new float[24];

                // Example with offset −1: offsetHour1 is 23, so hours 1–23 of the requested day
                // fill slots 0–22 and hour 0 of the next day fills slot 23.
                int offsetHour1 = 24 + offsetHour;
                int k;

                for (k = 0; k < aqLoc1.getPollutants().length; k++) {

                    AQLocation.AQMeasurement measurement = aqLoc1
                            .getPollutants()[k];

                    if (measurement.getPolutantCode() == 0) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1
                                + 0, hconc, 0, offsetHour1);

                        measurement1.setDatasource(measurement.getDatasource());
                        measurement1.setPolutantCode(0);

                    }
                    if (measurement.getPolutantCode() == 2) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1
                                + 0, hconc1, 0, offsetHour1);

                        measurement2.setDatasource(measurement.getDatasource());
                        measurement2.setPolutantCode(2);
                    }
                    if (measurement.getPolutantCode() == 1) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1
                                + 0, hconc2, 0, offsetHour1);
                        measurement3.setDatasource(measurement.getDatasource());
                        measurement3.setPolutantCode(1);
                    }
                    if (measurement.getPolutantCode() == 5) {
                        System.arraycopy(measurement.getHourlyConcentration(), 24 - offsetHour1
                                + 0, hconc3, 0, offsetHour1);
                        measurement4.setDatasource(measurement.getDatasource());
                        measurement4.setPolutantCode(5);
                    }

                }

                for (k = 0; k < aqLoc2.getPollutants().length; k++) {

                    AQLocation.AQMeasurement measurement = aqLoc2
                            .getPollutants()[k];

                    if (measurement.getPolutantCode() == 0) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour1
                                - offsetHour1, hconc, offsetHour1, 24 - offsetHour1);

                    }
                    if (measurement.getPolutantCode() == 2) {

                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour1
                                - offsetHour1, hconc1, offsetHour1, 24 - offsetHour1);

                    }
                    if (measurement.getPolutantCode() == 1) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour1
                                - offsetHour1, hconc2, offsetHour1, 24 - offsetHour1);

                    }
                    if (measurement.getPolutantCode() == 5) {
                        System.arraycopy(measurement.getHourlyConcentration(), offsetHour1
                                - offsetHour1, hconc3, offsetHour1, 24 - offsetHour1);

                    }

                }


                measurement1.setHourlyConcentration(hconc);
                measurement2.setHourlyConcentration(hconc1);
                measurement3.setHourlyConcentration(hconc2);
                measurement4.setHourlyConcentration(hconc3);
                aqloc.addPollutants(measurement1);
                aqloc.addPollutants(measurement2);
                aqloc.addPollutants(measurement3);
                aqloc.addPollutants(measurement4);
            } else { //offset hour =0

                // With a zero offset, aDate's instant is passed as it is and no stitching takes
                // place.
                AQLocation[] aqLocationLst = getAQLocationInfosRegion(
                        (float) aLocation.getLatitude(),
                        (float) aLocation.getLongitude(),
                        aDate.getTime(), null, aLocalOnly);
                // A null list throws here and the catch returns null; an empty list leaves the
                // result null.
                if (aqLocationLst.length > 0) {
                    aqloc = mostRecent(aqLocationLst);
                }
            }
        } catch (Exception ex) {
        }
        return aqloc;

    }

    /**
     * Starts loading map tiles for the visible rectangle and returns the request id at once; tiles
     * arrive later, one per callback call, from a background thread. Returns −1 without external
     * write permission, because tiles are saved to external storage. A caller can compare the id
     * passed to aqMapDownloaded with the returned one to ignore tiles from older requests.
     */
    public int getAQInfoMap(String request, final float currentZoom,
                            final LatLng mapTopLeft, final LatLng mapBottomRight,
                            Calendar mapDate, final AQMapNotifier callback) {

        if (_application_context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(Tag, " ERROR no write permission");
            return -1;
        }

        // Pre-increment gives 1 for the first request; the new value also tells any earlier
        // download thread to stop.
        final int ongoingRequest = ++mapRequestId;

        final String pollutant = request;
        // Tiles are looked up by the UTC day and UTC hour that match mapDate.
        final Date utcday = DateUtils.getUTCDate(mapDate).getTime();
        final int utchour = DateUtils.getUTCHour(mapDate);

        Location topLeftLocation = new Location("");
        Location bottomRightLocation = new Location("");

        topLeftLocation.setLatitude(mapTopLeft.latitude);
        topLeftLocation.setLongitude(mapTopLeft.longitude);
        bottomRightLocation.setLatitude(mapBottomRight.latitude);
        bottomRightLocation.setLongitude(mapTopLeft.longitude);

        // Both points share the top-left longitude, so this is the north-south span of the view in
        // meters.
        final float distanceLatMeters = topLeftLocation.distanceTo(bottomRightLocation);

        topLeftLocation.setLatitude(mapTopLeft.latitude);
        topLeftLocation.setLongitude(mapTopLeft.longitude);
        bottomRightLocation.setLatitude(mapTopLeft.latitude);
        bottomRightLocation.setLongitude(mapBottomRight.longitude);

        // Both points share the top latitude, so this is the east-west span along the top edge, in
        // meters.
        final float distanceLngMeters = topLeftLocation.distanceTo(bottomRightLocation);

        new Thread() {
            @Override
            public void run() {
                try {
                    // The two spans in meters are what getGridToUse compares against its
                    // thresholds to pick a grid.
                    AQTileInfo[] tiles = getTileList(currentZoom, mapTopLeft.latitude,
                            mapTopLeft.longitude, mapBottomRight.latitude,
                            mapBottomRight.longitude, distanceLatMeters,
                            distanceLngMeters, pollutant, utcday, utchour);
                    for (AQTileInfo t : tiles) {
                        // A newer getAQInfoMap call changes mapRequestId, which ends this loop
                        // before the next tile; a tile already downloading still finishes.
                        if (ongoingRequest != mapRequestId)
                            break;
                        // FetchTile returns true when the file was already present or was just
                        // written, so cached tiles are reported too.
                        if (FetchTile(t.area, t.tileId, t.file)) {
                            AQTileInfo[] tagTile = {
                                    t
                            };
                            // Runs on the background thread, so any UI work in the callback has to
                            // be moved to the main thread by the callback itself.
                            callback.aqMapDownloaded(ongoingRequest, tagTile);
                        }
                    }
                } catch (IOException e) {
                }
            }
        }.start();

        return ongoingRequest;
    }

    /**
     * Reads today's rows from the non-experiment table in ascending utctime order and returns the
     * first one, which is the earliest download; null when there are no rows or that row fails to
     * parse.
     */
    public AQLocation getMostRecentAQData() {
        // Today comes from the device's default calendar, not UTC.
        String day = DateUtils.dayToDBFormat(Calendar.getInstance().getTime());
        AQLocation aqLocation = null;

        openHandler();

        SQLiteDatabase db = _dbHandler.getReadableDatabase();
        String[] projection = DatabaseAQHandler.getInstance(_application_context)
                .getAQLocationProjection();
        String where = "day = ?";
        String[] whereArguments = new String[]{
                day
        };
        Cursor cursor = db.query("ADLocationDates", projection, where,
                whereArguments, null, null, "utctime ASC");
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            try {
                aqLocation = DatabaseAQHandler.getAQLocationEntry(cursor);
            } catch (Exception ex) {
            }
        }
        cursor.close();
        closeHandler();

        return aqLocation;
    }

    /**
     * Returns all rows stored under the given experiment id in the experiment table, oldest
     * download first; rows that fail to parse are skipped.
     */
    public AQLocation[] getAQLocationInfosExperiment(String aExperiementId) {
        String[] projection = DatabaseAQHandler.getInstance(_application_context)
                .getAQLocationProjection();
        String[] selectionArgs = new String[]{
                aExperiementId
        };

        String whereClause = "expid = ?";

        Vector<AQLocation> locations = new Vector<AQLocation>();

        openHandler();

        SQLiteDatabase db = _dbHandler.getReadableDatabase();

        Cursor cursor = db.query("ADLocationDatesExp", projection, whereClause,
                selectionArgs, null, null, "utctime ASC");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            try {
                AQLocation aqloc = DatabaseAQHandler.getAQLocationEntry(cursor);
                locations.add(aqloc);
            } catch (Exception ex) {
            }
            cursor.moveToNext();
        }

        cursor.close();

        closeHandler();

        return locations.toArray(new AQLocation[0]);
    }

    /**
     * Fetches data for many time-position pairs, at most 50 per request. Each parsed location is
     * tagged with experimentId when one is given, saved to the database and collected in order.
     * Any failure throws IOException, and locations from earlier batches stay saved but are not
     * returned.
     */
    public AQLocation[] getAQLocationInfos(String experimentId,
                                           TimePosition[] positions) throws IOException {
        Gson gson = new Gson();
        Vector<AQLocation> locV = new Vector<AQLocation>();

        List<TimePosition> pl = Arrays.asList(positions);

        // positions are requested by chunks of 50
        for (int i = 0; i < positions.length; ) {

            // Example with 120 positions: the batches cover 0–49, 50–99 and 100–119, with the last
            // end index clamped to the array length.
            int endIndex = i + 50;
            if (endIndex > positions.length) {
                endIndex = positions.length;
            }

            // subList is a view into the Arrays.asList wrapper, so no positions are copied.
            List<TimePosition> subPl = pl.subList(i, endIndex);

            // The JSON text goes into the query string as it is; nothing is URL-encoded here.
            final String jsonPositions = gson.toJson(subPl.toArray(new TimePosition[0]));

            // The batch call asks only for pollutant code 0.
            final String pollutant = "0";

            String getString = "?" + "positions=" + jsonPositions + "&"
                    + "pollutant=" + pollutant;
            String result = null;

            try {
                result = ApplicationUtils.sendGetRequest("https://api.airquality.example",
                        "aq/getAQInfos", getString, null);

                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // The "result" field holds a JSON array encoded as a string, so it is parsed a
                    // second time.
                    String aqstr = jsonObj.getString("result");
                    JSONArray aqjsary = new JSONArray(aqstr);
                    Log.d(Tag, "locations nb=" + aqjsary.length());
                    for (int j = 0; j < aqjsary.length(); j++) {
                        // Each element of the outer array is itself an array; only its first
                        // object is used and any others are ignored.
                        JSONArray aqjs = aqjsary.getJSONArray(j);
                        JSONObject result2 = aqjs.getJSONObject(0);
                        AQLocation aqLoc = new AQLocation();
                        float latAq = Float.parseFloat(
                                result2.getString("lat"));
                        float lngAq = Float.parseFloat(
                                result2.getString("lng"));
                        aqLoc.setLng(lngAq);
                        aqLoc.setLat(latAq);
                        aqLoc.setCity("");

                        String dayStr = result2.getString("day");
                        Date day = DateUtils.dayFromParamFormat(dayStr);
                        aqLoc.setDay(day);
                        Calendar cal = Calendar
                                .getInstance(TimeZone.getTimeZone("UTC"));
                        // The download time is the current instant in epoch milliseconds; the UTC
                        // zone does not change getTimeInMillis.
                        aqLoc.setUtcDownloadTime(cal.getTimeInMillis());

                        JSONArray pollutantsJS = result2
                                .getJSONArray("pollutants");
                        for (int k = 0; k < pollutantsJS.length(); k++) {
                            JSONObject pollutantObject = pollutantsJS
                                    .getJSONObject(k);
                            int pollId = pollutantObject.getInt("pollutant");
                            String datasource = pollutantObject
                                    .getString("datasource");
                            String hourlyConcentrationStr = pollutantObject
                                    .getString("hourlyConcentration");
                            // The hourly values arrive as text and are converted by
                            // NumberUtils.toFloatArray, as in getAQInfoNetwork.
                            float[] hourlyConcentration = NumberUtils
                                    .toFloatArray(hourlyConcentrationStr);
                            AQLocation.AQMeasurement pol = new AQLocation.AQMeasurement();
                            pol.setPolutantCode(pollId);
                            pol.setHourlyConcentration(hourlyConcentration);
                            pol.setDatasource(datasource);
                            aqLoc.addPollutants(pol);

                        }

                        // With an experiment id set, saveLocalAQLocationInfo passes a true
                        // experiment flag when storing this record.
                        if (experimentId != null)
                            aqLoc.setExperiementId(experimentId);

                        // Saved before it is added to the result, so the entry stays in the
                        // database even when a later batch fails.
                        saveLocalAQLocationInfo(aqLoc);

                        locV.add(aqLoc);
                    }
                } catch (Exception ex) {
                    // This IOException is thrown inside the outer try and caught again below, so
                    // its message ends up with the outer message in front.
                    throw new IOException("Unable to fetch AQ info "
                            + ex.getMessage());
                }
            } catch (IOException ex) {
                throw new IOException(
                        "Unable to fetch network value for aq infos "
                                + ex.getMessage());
            }

            // The step matches the batch size of 50; changing one without the other would skip or
            // repeat positions.
            i += 50;
        }

        return locV.toArray(new AQLocation[0]);
    }

    /**
     * Geocodes both ends first. If geocoding yields no result, an IOException is thrown.
     */
    public String getAQRoute(double origin_lat, double origin_lng,
                             double dest_lat, double dest_lng, String mode) throws IOException {

        // Both lookups use the context set by init; a JSON error or an empty result in either one
        // makes parseFromGson return null.
        JSONObject orig_google = GeoUtils.getGoogleAddress(
                _application_context, origin_lat, origin_lng);
        JSONObject dest_google = GeoUtils.getGoogleAddress(
                _application_context, dest_lat, dest_lng);

        GAddress orig = parseFromGson(orig_google);
        GAddress dest = parseFromGson(dest_google);
        if (orig == null || dest == null) {
            throw new IOException("Unable to geocode aq route end points");
        }

        // Address parts missing from the geocoding answer are null and appear in the query as the
        // text "null"; no value is URL-encoded here.
        String getString = "?" + "lat_origin=" + origin_lat + "&"
                + "lon_origin=" + origin_lng + "&"
                + "aal1_origin=" + orig.aal1 + "&"
                + "aal2_origin=" + orig.aal2 + "&"
                + "aal3_origin=" + orig.aal3 + "&"
                + "locality_origin=" + orig.locality + "&"
                + "sublocality_origin=" + orig.sublocality + "&"
                + "country_origin=" + orig.country + "&"
                + "postal_code_origin=" + orig.postal_code + "&"
                + "lat_dest=" + dest_lat + "&"
                + "lon_dest=" + dest_lng + "&"
                + "aal1_dest=" + dest.aal1 + "&"
                + "aal2_dest=" + dest.aal2 + "&"
                + "aal3_dest=" + dest.aal3 + "&"
                + "locality_dest=" + dest.locality + "&"
                + "sublocality_dest=" + dest.sublocality + "&"
                + "country_dest=" + dest.country + "&"
                + "postal_code_dest=" + dest.postal_code + "&"
                + "mode=" + mode;

        String result = null;

        try {
            Log.d(Tag, "getAQRoute");
            result = ApplicationUtils.sendGetRequest("https://api.airquality.example", "aq/getAQRoutes",
                    getString, null);

            Log.d(Tag, "getAQRoute result is " + result);
        } catch (IOException ex) {
            throw new IOException("Unable to fetch network value for aq route "
                    + ex.getMessage());
        }
        // Returns the raw response body, left for the caller to parse.
        return result;
    }

    /**
     * Calls the city list endpoint with no parameters and returns the raw body; a network failure
     * is rethrown as IOException with the cause's message appended.
     */
    public String getCityList() throws IOException {

        String getString = "";
        String result = null;

        try {
            result = ApplicationUtils.sendGetRequest("https://api.airquality.example", "aq/getCityList",
                    getString, null);

            Log.d(Tag, "getCityList result is " + result);
        } catch (IOException ex) {
            throw new IOException("Unable to fetch network value for aq route "
                    + ex.getMessage());
        }
        return result;
    }

    /**
     * Same pattern as getCityList, for the area list endpoint.
     */
    public String getAreaList() throws IOException {
        String getString = "";
        String result = null;

        try {
            result = ApplicationUtils.sendGetRequest("https://api.airquality.example", "aq/getAreaList",
                    getString, null);

            Log.d(Tag, "getAreaList result is " + result);
        } catch (IOException ex) {
            throw new IOException("Unable to fetch map areas list " + ex.getMessage());
        }
        return result;
    }

    /**
     * Same pattern for the city names endpoint; its log and error texts reuse the area list
     * wording.
     */
    public String getCityNamesList() throws IOException {
        String getString = "";
        String result = null;

        try {
            result = ApplicationUtils.sendGetRequest("https://api.airquality.example", "aq/getCityNamesList",
                    getString, null);

            Log.d(Tag, "getAreaList result is " + result);
        } catch (IOException ex) {
            throw new IOException("Unable to fetch map areas list " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the first geocoding result's address_components and, for each component, stores its
     * long_name in the GAddress field named by any matching type; a later component of the same
     * type overwrites an earlier one. Returns null for an empty results array or any JSON error,
     * including a component missing short_name, long_name or types.
     */
    public GAddress parseFromGson(JSONObject jsonRes) {

        GAddress gRes = new GAddress();

        try {
            JSONArray results = jsonRes.getJSONArray("results");

            // An empty results array means no address was found, which is reported as null.
            if (results == null || results.length() <= 0) {
                return null;
            }

            if (results.length() > 0) {
                JSONObject addRes = (JSONObject) results.get(0);
                JSONArray addComponents = addRes
                        .getJSONArray("address_components");

                for (int i = 0; i < addComponents.length(); i++) {
                    JSONObject comp = (JSONObject) addComponents.get(i);
                    String shortName = comp.getString("short_name");
                    String longName = comp.getString("long_name");
                    JSONArray types = comp.getJSONArray("types");
                    // One component can carry several types; each type that is recognised sets its
                    // field from the same long_name.
                    for (int j = 0; j < types.length(); j++) {
                        String type = types.getString(j);
                        // try set variables

                        if (type.equals("administrative_area_level_1")) {
                            gRes.aal1 = new String(longName);
                        } else if (type.equals("administrative_area_level_2")) {
                            gRes.aal2 = new String(longName);
                        } else if (type.equals("administrative_area_level_3")) {
                            gRes.aal3 = new String(longName);
                        } else if (type.equals("postal_code")) {
                            gRes.postal_code = new String(longName);
                        } else if (type.equals("sublocality")) {
                            gRes.sublocality = new String(longName);
                        } else if (type.equals("locality")) {
                            gRes.locality = new String(longName);
                        } else if (type.equals("country")) {
                            gRes.country = new String(longName);
                        }
                    }
                }
                return gRes;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Address parts copied from one geocoding result; any part that is not found stays null.
     */
    class GAddress {

        public String locality;
        public String sublocality;
        public String aal1;
        public String aal2;
        public String aal3;
        public String postal_code;
        public String country;
    }

    /*************************************************************
     *
     * Local helper methods
     *
     *************************************************************/


    private AQLocation[] getAQLocationInfos(final float aLatitude,
                                            final float aLongitude, final Date aDate, String aExperiementId,
                                            boolean aLocalOnly, boolean cityAverage) {

        // Lookup order for one position and day: the in-memory cache, then the database (stale
        // recent rows are refreshed from the network), then the network unless aLocalOnly is set.
        // The key leaves out the experiment id and cityAverage, so calls that differ only in those
        // share an entry. Example: 48.85 and 2.35 give "ID_48.85-2.35-" followed by the day in
        // parameter format.
        String key = "ID_" + aLatitude + "-" + aLongitude + "-" + DateUtils.dayToParamFormat(aDate);
        AQLocation aqLocation = locCache.get(key);
        if (aqLocation != null) {
            return new AQLocation[]{
                    aqLocation
            };
        }

        boolean fetchFromRemote = true;

        // The fourth argument is true for a non-empty experiment id, which makes
        // getLocalAQLocationInfos read the experiment table.
        AQLocation[] locations = getLocalAQLocationInfos(aLatitude, aLongitude,
                aDate, aExperiementId != null && !aExperiementId.equals(""), cityAverage);
        if (locations != null && locations.length != 0) {
            // Refresh from the server the recent data downloaded
            // more than 1 day ago
            long now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    .getTimeInMillis();
            for (AQLocation a : locations) {
                // Refresh rule: a row downloaded more than a day ago whose day timestamp is later
                // than one day before now is fetched again. Example: today's row downloaded 30
                // hours ago is refreshed, while a row for last week is left alone.
                if (now > a.getUtcDownloadTime() + DateUtils.LENGTH_DAY) {
                    if (a.getDay().getTime() > now - DateUtils.LENGTH_DAY) {

                        try {
                            AQLocation[] locRes = getAQInfoNetwork(
                                    aLatitude, aLongitude, aDate,
                                    cityAverage);

                            // Only network records with the same day timestamp as the stale row
                            // replace it in the database; refresh failures are ignored.
                            for (AQLocation l : locRes) {
                                if (a.getDay().getTime() == l.getDay().getTime()) {
                                    saveLocalAQLocationInfo(l);
                                }
                            }
                        } catch (IOException ex) {
                        } catch (RequestException ex2) {
                        }
                    }

                }

            }
            // done with fetched from local.
            AQLocation aql = locations[0];
            // The cached value and the returned array hold the row as read before any refresh.
            locCache.put(key, aql);
            return locations;


        }

        // aLocalOnly matters only when nothing was found locally: it stops the network request,
        // and the method then returns null.
        if (aLocalOnly) {
            fetchFromRemote = false;
        }

        if (fetchFromRemote) {
            try {
                locations = getAQInfoNetwork(aLatitude, aLongitude, aDate,
                        cityAverage);
                if (locations.length > 0) {
                    for (AQLocation aqLoc : locations) {

                        // With an experiment id, each record is tagged and only the requested
                        // day's record is saved; without one, every returned day is saved.
                        if (aExperiementId != null) {
                            aqLoc.setExperiementId(aExperiementId);
                            String aqlDate = DateUtils.dayToDBFormat(aqLoc.getDay());
                            String requestedDate = DateUtils.dayToDBFormat(aDate);
                            if (aqlDate.equals(requestedDate))
                                saveLocalAQLocationInfo(aqLoc);
                        } else
                            saveLocalAQLocationInfo(aqLoc);

                        String aqlDate = DateUtils.dayToDBFormat(aqLoc.getDay());
                        String requestedDate = DateUtils.dayToDBFormat(aDate);
                        // Reassigning locations does not disturb the loop, which keeps walking the
                        // original network array; if no record matches the requested day, the full
                        // network array is returned and nothing is cached.
                        if (aqlDate.equals(requestedDate)) {
                            locations = new AQLocation[1];
                            locations[0] = aqLoc;
                            locCache.put(key, locations[0]);
                        }
                    }
                    return locations;
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (RequestException ex2) {
                ex2.printStackTrace();
            }
        }

        // Null when nothing was found locally and either the network was not used, it returned no
        // records, or the request failed.
        return null;
    }

    /**
     * Returns at most one row: the matching row with the largest download time, where later rows
     * win ties. Coordinates are matched as the text that "" + float produces, and the city
     * selection also requires a non-empty city.
     */
    private AQLocation[] getLocalAQLocationInfos(final float aLatitude,
                                                 final float aLongitude, final Date aDate, boolean aLocalOnly,
                                                 boolean cityAverage) {

        final String SELECTION_BY_LOC = "lat = ? AND lon = ? AND day = ?";
        final String SELECTION_BY_CITY = "city != '' AND lat = ? AND lon = ? AND day = ?";

        String selection;
        String[] selectionArgs;

        String day = DateUtils.dayToDBFormat(aDate);


        if (!cityAverage) {
            selectionArgs = new String[]{
                    "" + aLatitude, "" + aLongitude, day
            };

            selection = SELECTION_BY_LOC;
        } else {
            selectionArgs = new String[]{
                    "" + aLatitude, "" + aLongitude, day
            };
            selection = SELECTION_BY_CITY;
        }

        Vector<AQLocation> locations = new Vector<AQLocation>();

        openHandler();

        SQLiteDatabase db = _dbHandler.getReadableDatabase();
        String[] projection = DatabaseAQHandler.getInstance(_application_context)
                .getAQLocationProjection();

        Cursor cursor = null;
        // Here aLocalOnly chooses the experiment table; it has no effect on network use.
        if (aLocalOnly) {
            cursor = db.query("ADLocationDatesExp", projection, selection,
                    selectionArgs, null, null, "utctime ASC");
        } else {
            cursor = db.query("ADLocationDates", projection, selection,
                    selectionArgs, null, null, "utctime ASC");
        }

        AQLocation mostRecent = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                AQLocation aqLocation = DatabaseAQHandler.getAQLocationEntry(cursor);
                if (mostRecent == null)
                    mostRecent = aqLocation;
                else {
                    // >= lets the later row win when download times are equal; rows arrive oldest
                    // first.
                    if (aqLocation.getUtcDownloadTime() >= mostRecent
                            .getUtcDownloadTime())
                        mostRecent = aqLocation;
                }
            } catch (Exception ex) {
            }
            cursor.moveToNext();
        }
        cursor.close();

        closeHandler();

        if (mostRecent != null)
            locations.add(mostRecent);

        return locations.toArray(new AQLocation[0]);
    }

    /**
     * Rounds both coordinates to two decimals with NumberUtils.roundFloat and asks for
     * city-average data, so nearby points share one lookup and one cache key.
     */
    private AQLocation[] getAQLocationInfosRegion(final float aLatitude,
                                                  final float aLongitude, final Date aDate, String aExperiementId,
                                                  boolean aLocalOnly) {

        return getAQLocationInfos(
                NumberUtils.roundFloat(aLatitude, 2),
                NumberUtils.roundFloat(aLongitude, 2),
                aDate, aExperiementId, aLocalOnly, true);

    }

    /**
     * Requests one position and day from the single-location endpoint and parses every returned
     * record, which may cover days other than aDate. With cityAverage, the request adds
     * city=city_average and each record's city is kept; otherwise city is set to the empty text,
     * which the city selection in getLocalAQLocationInfos excludes. Any parse problem becomes an
     * IOException without the cause's message.
     */
    private AQLocation[] getAQInfoNetwork(float aLatitude, float aLongitude,
                                          Date aDate, boolean cityAverage) throws IOException,
            RequestException {

        String getString;

        String day = DateUtils.dayToDBFormat(aDate);
        Log.d(Tag, "dayStr" + day);

        if (!cityAverage)
            getString = "?" + "lat=" + aLatitude + "&" + "lng=" + aLongitude
                    + "&" + "day=" + day + "&" + "pollutant=0" + "";
        else
            getString = "?" + "city=city_average&" + "day=" + day + "&"
                    + "pollutant=0" + "&" + "lat=" + aLatitude + "&" + "lng="
                    + aLongitude + "";

        String result = null;

        try {

            result = ApplicationUtils.sendGetRequest("https://api.airquality.example",
                    "aq/getAQInfo", getString, null);
            Log.d(Tag, "Default aq info result is " + result);

        } catch (IOException ex) {
            throw new IOException(
                    "Unable to fetch network value for aq info "
                            + ex.getMessage());
        }

        Vector<AQLocation> locV = new Vector<AQLocation>();

        try {
            JSONObject jsonObj = new JSONObject(result);
            String aqstr = jsonObj.getString("result");
            // As in the batch call, "result" is a JSON array encoded as a string, but here it
            // holds the record objects directly.
            JSONArray aqjsary = new JSONArray(aqstr);
            Log.d(Tag, "getAQInfoNetwork found locations nb=" + aqjsary.length());
            for (int i = 0; i < aqjsary.length(); i++) {
                JSONObject aqjs = aqjsary.getJSONObject(i);
                AQLocation aqLoc = new AQLocation();
                float latAq;
                if (!cityAverage) {
                    latAq = Float.parseFloat(
                            aqjs.getString("lat"));
                    float lngAq = Float.parseFloat(
                            aqjs.getString("lng"));
                    aqLoc.setLng(lngAq);
                    aqLoc.setLat(latAq);
                    aqLoc.setCity("");
                } else {
                    // City-average records must also carry a "city" key; without it the parse
                    // fails and the whole call throws.
                    latAq = Float.parseFloat(aqjs.getString("lat"));
                    float lngAq = Float.parseFloat(aqjs.getString("lng"));
                    aqLoc.setLng(lngAq);
                    aqLoc.setLat(latAq);
                    aqLoc.setCity(aqjs.getString("city"));
                }

                String dayStr = aqjs.getString("day");
                Date aqDay = DateUtils.dayFromParamFormat(dayStr);
                aqLoc.setDay(aqDay);
                Calendar cal = Calendar
                        .getInstance(TimeZone.getTimeZone("UTC"));
                aqLoc.setUtcDownloadTime(cal.getTimeInMillis());

                JSONArray pollutantsJS = aqjs.getJSONArray("pollutants");
                for (int j = 0; j < pollutantsJS.length(); j++) {
                    JSONObject pollutantObject = pollutantsJS
                            .getJSONObject(j);
                    int pollId = pollutantObject.getInt("pollutant");
                    String datasource = pollutantObject
                            .getString("datasource");
                    String hourlyConcentrationStr = pollutantObject
                            .getString("hourlyConcentration");
                    // These per-hour values are what the stitching methods index from 0 to 23.
                    float[] hourlyConcentration = NumberUtils
                            .toFloatArray(hourlyConcentrationStr);
                    AQLocation.AQMeasurement pol = new AQLocation.AQMeasurement();
                    pol.setPolutantCode(pollId);
                    pol.setHourlyConcentration(hourlyConcentration);
                    pol.setDatasource(datasource);
                    aqLoc.addPollutants(pol);
                }
                locV.add(aqLoc);
            }
        } catch (Exception ex) {
            throw new IOException("Unable to fetch AQ info");
        }
        return locV.toArray(new AQLocation[0]);
    }

    /**
     * Replaces rather than appends: rows with the same coordinates and day are first removed from
     * ADLocationDates, then the record is written, with the experiment flag true for a non-empty
     * experiment id. Returns true whenever it does not throw.
     */
    private boolean saveLocalAQLocationInfo(AQLocation aqloc) {
        deleteAQEntry(aqloc);

        openHandler();
        String aExpId = aqloc.getExperiementId();

        boolean exp = (aExpId != null && !aExpId.equals(""));
        DatabaseAQHandler.saveAQLocationEntry(_dbHandler.getWritableDatabase(),
                aqloc, exp);
        closeHandler();
        return true;
    }

    /**
     * Collects tiles from every configured area for the given UTC day, hour and pollutant; an
     * exception in one area is swallowed, so the remaining areas still contribute.
     */
    private AQTileInfo[] getTileList(float currentZoom, double maptl_lat,
                                     double maptl_lng, double mapbr_lat, double mapbr_lng,
                                     float pixelSideLenghtLat, float pixelSideLenghtLng,
                                     String pollutant, Date day, int hour) throws IOException {
        // Add the list of tiles from all relevant areas
        Vector<AQTileInfo> tiles = new Vector<AQTileInfo>();

        if (currentAreas == null || currentAreas.length == 0)
            return new AQTileInfo[0];

        for (String a : currentAreas) {
            Log.d(Tag, "add results for area " + a);

            try {
                // Each area gets its own HRTileInfo; getMatchingTile then receives the grid text
                // and the map corners.
                HRTileInfo hrtile = new HRTileInfo(a, day, hour, pollutant);
                String grid = getGridToUse(pixelSideLenghtLat,
                        pixelSideLenghtLng, currentZoom, a);

                for (AQTileInfo t : hrtile.getMatchingTile(grid, maptl_lat,
                        maptl_lng, mapbr_lat, mapbr_lng)) {
                    Log.d(Tag, "add tile " + t.getFile());
                    tiles.add(t);
                }
            } catch (Exception e) {
            }
        }

        return tiles.toArray(new AQTileInfo[0]);
    }

    /**
     * Returns the grid text "<lng>x<lat>" passed to getMatchingTile. For "world" the map zoom
     * decides: below 3 gives "2x8", below 4 gives "8x8", otherwise "16x16". Other areas need both
     * spans in meters under a threshold: under 2,000 or 5,000 gives "16x16", under 10,000 or
     * 20,000 gives "4x4", otherwise "1x1". Example: spans of 8,000 and 6,000 meters fail the 5,000
     * test but pass 10,000, giving "4x4".
     */
    private String getGridToUse(float zoomSideLenghtLat,
                                float zoomSideLenghtLng, float currentZoom, String area) {
        String grid;

        int lngSegments;
        int latSegments;

        if ("world".equals(area)) {
            // Use specific heuristic for world!

            if (currentZoom < 3) {
                lngSegments = 2;
                latSegments = 8;
            } else if (currentZoom < 4) {
                lngSegments = 8;
                latSegments = 8;
            } else {
                lngSegments = 16;
                latSegments = 16;
            }
        } else if (zoomSideLenghtLat < ZOOM_LEVEL_3
                && zoomSideLenghtLng < ZOOM_LEVEL_3) {
            lngSegments = 16;
            latSegments = 16;
        } else if (zoomSideLenghtLat < ZOOM_LEVEL_4
                && zoomSideLenghtLng < ZOOM_LEVEL_4) {
            lngSegments = 16;
            latSegments = 16;
        } else if (zoomSideLenghtLat < ZOOM_LEVEL_5
                && zoomSideLenghtLng < ZOOM_LEVEL_5) {
            lngSegments = 4;
            latSegments = 4;
        } else if (zoomSideLenghtLat < ZOOM_LEVEL_6
                && zoomSideLenghtLng < ZOOM_LEVEL_6) {
            lngSegments = 4;
            latSegments = 4;
        } else {
            lngSegments = 1;
            latSegments = 1;
        }

        grid = lngSegments + "x" + latSegments;

        return grid;

    }

    /**
     * Makes sure the tile file exists, downloading it when needed; returns false only when the
     * download throws IOException. Existence is checked again after taking the lock because
     * another thread may have written the file while this one waited.
     */
    private static boolean FetchTile(String area, String tileId, String file) {
        boolean ret = true;
        String filename = tileId + ".dat";
        // This first check takes no lock, so a tile already on disk returns without touching the
        // lock map.
        if (!new File(Environment.getExternalStorageDirectory()
                + FileUtils.TILE_STORAGE_DIR, filename).exists()) {
            // Not cached yet
            Boolean fileLock;
            // Lookup and insert happen under the map's monitor, so two threads asking for the same
            // tile get the same lock object.
            synchronized (dldFileMap) {
                fileLock = dldFileMap.get(tileId);
                if (fileLock == null) {
                    fileLock = Boolean.TRUE;
                    dldFileMap.put(tileId, fileLock);
                }
            }
            // Lock for this file
            synchronized (fileLock) {
                // Have we been waiting for previous to download file !
                if (!new File(Environment.getExternalStorageDirectory()
                        + FileUtils.TILE_STORAGE_DIR, filename).exists()) {
                    // Nope, thus download it
                    try {
                        // The returned bytes are not needed here; success is signalled by the
                        // absence of an exception.
                        getTileFromNetwork(area, tileId, file);
                    } catch (IOException e) {
                        ret = false;
                    }
                }

            }
        }
        return ret;
    }

    /**
     * Requests one tile by area, id and file name, decodes the "result" field and writes the bytes
     * to the tile file before returning them; network, JSON, decoding and write errors are logged
     * and rethrown as IOException.
     */
    private static byte[] getTileFromNetwork(final String area,
                                             final String tileId, final String file) throws IOException {
        String result = null;
        String getString = "?" + "area=" + area + "&" + "tileId=" + tileId
                + "&" + "file=" + file;

        try {

            result = ApplicationUtils.sendGetRequest("https://api.airquality.example", "aq/getTile",
                    getString, null);
        } catch (IOException ex) {
            Log.d(Tag,
                    "Unable to fetch tile from network reason : "
                            + ex.getMessage());
            throw new IOException(
                    "Unable to fetch network value for tile list "
                            + ex.getMessage());
        }

        try {
            JSONObject jsonObj = new JSONObject(result);
            String fileStr = jsonObj.getString("result");
            // the tile is sent Base64 encoded
            byte[] tileChunk = Base64.decode(fileStr, Base64.DEFAULT);
            // Written before returning, so the file exists by the time FetchTile reports success.
            writeTile(tileChunk, tileId);
            return tileChunk;

        } catch (Exception ex) {
            Log.d(Tag,
                    "Unable to decode and save tile from network reason "
                            + ex.getMessage());
            throw new IOException("Unable to fetch tile from network"
                    + ex.getMessage());
        }
    }

    /**
     * Creates the tile directory first, then writes the whole byte array, replacing any existing
     * file with that name.
     */
    private static void writeTile(byte[] data, String tileId)
            throws IOException {

        // Write
        FileUtils.createDirs();

        String filename = Environment.getExternalStorageDirectory()
                + FileUtils.TILE_STORAGE_DIR + "/" + tileId + ".dat";

        // Opening the stream truncates an existing file of the same name.
        FileOutputStream out = new FileOutputStream(filename);
        out.write(data);
        out.close();

    }


    /**
     * Pairs with openHandler: the handler is closed only when the last open reference is released.
     * Each code path must call the two exactly once each, or the handler is closed while still in
     * use or left open.
     */
    private void closeHandler() {
        synchronized (singleton) {
            --openHandlers;

            if (openHandlers == 0) {
                _dbHandler.close();
            }
        }
    }

    /**
     * The first reference fetches the handler from DatabaseAQHandler.getInstance with the stored
     * context, and later references reuse it.
     */
    private void openHandler() {
        synchronized (singleton) {
            if (openHandlers == 0) {
                _dbHandler = DatabaseAQHandler
                        .getInstance(_application_context);
            }
            openHandlers++;
        }
    }

    /**
     * Deletes rows in ADLocationDates whose lat, lon and day match the record; the coordinates are
     * sent as String.valueOf(float), the same text form that the queries in
     * getLocalAQLocationInfos build. Errors are printed and otherwise ignored.
     */
    private void deleteAQEntry(AQLocation aqLoc) {

        openHandler();

        SQLiteDatabase db;
        try {
            db = _dbHandler.getWritableDatabase();

            String whereClause = "lat = ? AND lon = ? AND day = ?";

            String[] whereArgs = new String[]{
                    String.valueOf(aqLoc.getLat()),
                    String.valueOf(aqLoc.getLng()),
                    DateUtils.dayToDBFormat(aqLoc.getDay())};

            db.delete("ADLocationDates", whereClause, whereArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        closeHandler();
    }

    /**
     * Thread subclass that only stores the tile given to its constructor.
     */
    public static class FetchTileThread extends Thread {

        AQTileInfo tile = null;

        public FetchTileThread(AQTileInfo t) {
            tile = t;
        }

    }



}
