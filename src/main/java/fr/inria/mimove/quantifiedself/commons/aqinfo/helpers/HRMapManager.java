/*
 * Uses the same lazily created single instance and one-day file cache as the city-name list, here
 * for an area list in which each area has an id, a box given by top-left and bottom-right corners,
 * and names keyed by language. init starts GetMapAreasTask when arealist.json is missing or stale,
 * and otherwise parses it into the cached HRMapInfo. Lookups scan the cached areas in array order:
 * by id, by point containment, or by overlap with a rectangle. Only getAreaById loads the file on
 * demand; the point and rectangle lookups return null or an empty array while the cache is unset.
 */
package fr.inria.mimove.quantifiedself.commons.aqinfo.helpers;

import android.os.AsyncTask;
import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.HRMapInfo;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.FileUtils;
import fr.inria.mimove.quantifiedself.commons.utils.MapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class HRMapManager {

    private static HRMapManager singleton = null;

    private static final String AREA_LIST_FILE = "arealist.json";

    /**
     * Parsed area list; null until a read succeeds.
     */
    HRMapInfo cities = null;

    private HRMapManager() {
        init();
    }

    public static HRMapManager getInstance() {
        if (singleton == null)
            singleton = new HRMapManager();

        return singleton;
    }

    public synchronized void init() {
        long time = System.currentTimeMillis();
        // Cut-off one DateUtils.LENGTH_DAY before now; an older file is downloaded again.
        long ts24Hours = time - DateUtils.LENGTH_DAY;

        String storagePath = Environment.getExternalStorageDirectory() + FileUtils.AMBICITI_STORAGE_DIR;
        File f = new File(storagePath, HRMapManager.AREA_LIST_FILE);

        if (!f.exists() || f.lastModified() < ts24Hours) {
            GetMapAreasTask getAreasTask = new GetMapAreasTask();
            getAreasTask.execute("");
        } else {
            getAreaList();
        }

    }

    public HRMapInfo getAreaList() {
        if (this.cities != null) {
            return cities;
        }

        Gson gson = new Gson();

        try {
            String storagePath = Environment.getExternalStorageDirectory() + FileUtils.AMBICITI_STORAGE_DIR;
            File f = new File(storagePath, HRMapManager.AREA_LIST_FILE);
            String data = new String(FileUtils.readFileByteArray(f));
            // Gson maps the stored JSON object onto HRMapInfo by field name (timestamp, areas and
            // each area's fields).
            this.cities = gson.fromJson(data, HRMapInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure an empty instance is returned and cities stays null, so later calls retry
            // the read.
            return new HRMapInfo();
        }

        return cities;
    }

    /**
     * Returns the first area whose id equals the given id exactly, or null when there is no match
     * or no list can be loaded.
     */
    public HRMapInfo.HRAreaInfo getAreaById(String id) {
        HRMapInfo.HRAreaInfo match = null;

        if (this.cities == null) {
            getAreaList();
        }
        // the area list may still be unavailable (not downloaded yet or unreadable)
        if (this.cities == null) {
            return null;
        }
        for (int i = 0; i < this.cities.getAreas().length; i++) {
            HRMapInfo.HRAreaInfo iterated = this.cities.getAreas()[i];
            if (iterated.getArea().equals(id)) {
                match = iterated;
                break;
            }
        }

        return match;
    }

    /**
     * Returns the id of the first area whose box contains the point, as judged by
     * MapUtils.isInside; null when no area contains it or the list is not loaded.
     */
    public String getMatchingAreaId(double lat, double lng) {
        if (this.cities == null) {
            return null;
        }

        String area = null;

        for (int i = 0; i < this.cities.getAreas().length; i++) {
            HRMapInfo.HRAreaInfo iterated = this.cities.getAreas()[i];

            // HRLatLng corners are turned into Maps LatLng objects because MapUtils takes LatLng.
            boolean v = MapUtils.isInside(lat, lng, new LatLng(iterated.getTop_left().getLat(),
                    iterated.getTop_left().getLng()), new LatLng(iterated.getBottom_right()
                    .getLat(), iterated.getBottom_right().getLng()));
            if (v) {
                area = iterated.getArea();
                break;
            }
        }

        return area;
    }

    public String getMatchingCityName(double lat, double lng) {
        if (this.cities == null) {
            return null;
        }

        String area = null;

        for (int i = 0; i < this.cities.getAreas().length; i++) {
            HRMapInfo.HRAreaInfo iterated = this.cities.getAreas()[i];

            boolean v = MapUtils.isInside(lat, lng, new LatLng(iterated.getTop_left().getLat(),
                    iterated.getTop_left().getLng()), new LatLng(iterated.getBottom_right()
                    .getLat(), iterated.getBottom_right().getLng()));
            if (v) {

                // Only French is kept as is; any other device language falls back to English, e.g.
                // "de" becomes "en". The result is null if names has no entry for that key.
                String language = Locale.getDefault().getLanguage().toLowerCase();
                if (!language.equals("fr")) {
                    language = "en";
                }

                area = iterated.getNames().get(language);
                break;
            }
        }
        return area;
    }

    /**
     * Collects the id of every area whose box intersects the given viewport, as judged by
     * MapUtils.intersect, in array order.
     */
    public String[] getVisibleCities(LatLng top_left, LatLng bottom_right) {

        Vector<String> matchingCitiesVector = new Vector<String>();

        if (this.cities == null) {
            return new String[0];
        }

        for (int i = 0; i < this.cities.getAreas().length; i++) {
            HRMapInfo.HRAreaInfo iterated = this.cities.getAreas()[i];

            boolean v = MapUtils.intersect(top_left, bottom_right, iterated.getTop_left()
                    .getLatLng(), iterated.getBottom_right().getLatLng());
            if (v) {
                matchingCitiesVector.add(iterated.getArea());
            }
        }

        // Empty array when no area overlaps the viewport.
        return matchingCitiesVector.toArray(new String[0]);
    }

    /**
     * Follows the same steps as the city-name task, but reads "result" as a JSON object, the shape
     * that getAreaList parses into HRMapInfo.
     */
    public static final class GetMapAreasTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... array) {

            AQManager mgr = AQManager.getInstance();

            JSONObject result = null;
            String data = null;
            try {
                FileUtils.createDirs();

                data = mgr.getAreaList();

                JSONObject json = new JSONObject(data);
                // Throws JSONException, handled below, if "result" is missing or is not an object.
                result = json.getJSONObject("result");

                String storagePath = Environment.getExternalStorageDirectory()
                        + FileUtils.AMBICITI_STORAGE_DIR;
                File f = new File(storagePath, HRMapManager.AREA_LIST_FILE);
                if (!f.exists()) {
                    f.delete();
                }

                FileOutputStream folderCreationOutputStreamFile = new FileOutputStream(f);

                folderCreationOutputStreamFile.write(result.toString().getBytes());
                folderCreationOutputStreamFile.close();

                // Parses the new file into the cache; if the cache is already set, it is returned
                // unchanged.
                HRMapManager.getInstance().getAreaList();

                return data;

            } catch (JSONException e1) {

                return null;
            } catch (IOException e1) {

                return null;
            }
        }
    }
}
