/*
 * Process-wide holder of the supported cities and their credits. init starts a CityTask that
 * downloads the list into citylist.json, and getCityList later parses that file into City objects
 * with Gson, replacing the contents of the shared cities list. getCityById and loadCreditsList
 * only look at that in-memory list, so they find nothing until getCityList has run successfully
 * after the file exists.
 */
package fr.inria.mimove.quantifiedself.features.routes.controlers;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;

import fr.inria.mimove.quantifiedself.commons.utils.FileUtils;
import fr.inria.mimove.quantifiedself.features.routes.models.City;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RoutingManager {

    private static final String Tag = RoutingManager.class.getSimpleName();

    /**
     * Only the first context passed to init is kept; later calls do not replace it.
     */
    private static Context _application_context;

    private static RoutingManager singleton;

    ArrayList<City> cities = new ArrayList<>();

    private RoutingManager() {
    }

    public static RoutingManager getInstance() {
        if (singleton == null) {
            singleton = new RoutingManager();
        }
        return singleton;
    }

    /**
     * Each call starts a new download, even when a context was already stored.
     */
    public synchronized void init(Context app_cont) {
        if (_application_context == null) {
            _application_context = app_cont;
        }
        // get city information
        CityTask cityTask = new CityTask(app_cont);
        cityTask.execute("");
    }

    public ArrayList<City> getCityList() {
        Gson gson = new Gson();
        try {
            String dirPath = Environment.getExternalStorageDirectory()
                    + FileUtils.AMBICITI_STORAGE_DIR;
            File file = new File(dirPath, "citylist.json");
            // Throws IOException when the file does not exist yet, for example before the first
            // CityTask has finished, and the method then returns null.
            byte[] data = FileUtils.readFileByteArray(file);

            String str = new String(data);
            JSONArray cityListObj = new JSONArray(str);

            // The list is cleared only after the file has been read and parsed as an array, so a
            // failed read leaves the previous cities in place.
            cities.clear();
            for (int i = 0; i < cityListObj.length(); i++) { //extract cities one by one
                try {
                    // An entry that Gson cannot map to City is skipped, so one bad entry does not
                    // drop the rest of the list.
                    City city = gson.fromJson(cityListObj.getJSONObject(i).toString(), City.class);
                    cities.add(city);
                } catch (Exception e) {

                }
            }

            return cities;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Linear search by exact id match; returns null when the id is absent or the list has not been
     * loaded.
     */
    public City getCityById(String cityId) {
        for (City city : cities) {
            if (city.getId().equals(cityId)) {
                return city;
            }
        }
        return null;
    }

    /**
     * Builds one block per city, such as "Paris : A; B\n\n" for credits A and B: the trailing "; "
     * is cut before the blank line is added. An empty city list gives an empty string.
     */
    public String loadCreditsList(){
        String credits="";
        for(City c:cities){
            String creds= credits+c.getNameLocale()+" : ";
            for(String credit:c.getCreditsLocale()){
                creds=creds+credit+"; ";
            }
            credits=creds.substring(0,creds.length()-2)+"\n\n";
        }
        return credits;
    }
}
