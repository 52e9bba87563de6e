/*
 * Downloads the city list on a background thread and caches it on external storage for later
 * lookups. The "result" array of the AQManager reply is written to citylist.json in the app
 * storage directory, which RoutingManager.getCityList reads back. The raw reply is returned, or
 * null when it is not JSON of that shape or the file cannot be written; onPostExecute does nothing
 * with the result.
 */
package fr.inria.mimove.quantifiedself.features.routes.controlers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;


import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityTask extends AsyncTask<String, Void, String> {
    private final static String Tag = CityTask.class.getSimpleName();
    private Context context;

    public CityTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        AQManager aqManager = AQManager.getInstance();
        try {
            // The storage directories are created first so that the FileOutputStream below has a
            // parent directory to write into.
            FileUtils.createDirs();
            String cityListStr = aqManager.getCityList();
            //Stores the city list locally inside his own json object
            JSONArray jsonArray = new JSONObject(cityListStr).getJSONArray("result");
            String dirPath = Environment.getExternalStorageDirectory()
                    + FileUtils.AMBICITI_STORAGE_DIR;
            File cityFile = new File(dirPath, "citylist.json");
            if (!cityFile.exists()) {
                cityFile.delete();
            }
            // FileOutputStream without the append flag truncates an existing file, so each run
            // replaces the previous cache.
            FileOutputStream out = new FileOutputStream(cityFile);
            out.write(jsonArray.toString().getBytes());
            out.close();

            return cityListStr;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String cityList) {
    }
}
