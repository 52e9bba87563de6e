/*
 * Keeps one lazily created instance that caches a list of city-name maps parsed from a JSON file
 * in the app's external storage directory. Construction calls init, which starts a background
 * download when the file is missing or older than one day, and otherwise parses the file at once.
 * The background task fetches text from AQManager, keeps only its "result" array, writes that
 * array to the file and then asks the instance to parse it into the cache. getCityNamesList
 * returns the cache once it is set; until then each call rereads the file.
 */
package fr.inria.mimove.quantifiedself.commons.aqinfo.helpers;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.CityNameInfo;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityNamesManager {

	private static CityNamesManager singleton = null;

	
	private static final String Tag = "CityNamesManager";
	
	private static final String CITY_NAMES_LIST_FILE = "cityNames.json";
	
	/**
	 * Null until the file is parsed; once set, it is returned without rereading the file.
	 */
	CityNameInfo cities = null;

	private CityNamesManager() {
		init();
	}

	public static CityNamesManager getInstance() {
		if (singleton == null)
			singleton = new CityNamesManager();

		return singleton;
	}
	

	public synchronized void init() {
		long time = System.currentTimeMillis();
		// Cut-off one DateUtils.LENGTH_DAY before now; a file last modified before it counts as
		// stale.
		long ts24Hours = time - DateUtils.LENGTH_DAY;

		String storagePath = Environment.getExternalStorageDirectory()
				+ FileUtils.AMBICITI_STORAGE_DIR;
		File f = new File(storagePath, CITY_NAMES_LIST_FILE);

		if (!f.exists() || f.lastModified() < ts24Hours) {

			GetCityNamesTask getAreasTask = new GetCityNamesTask();
			// The argument is not read by doInBackground.
			getAreasTask.execute("");
		} else {
			// The return value is dropped; the call only fills the cache.
			getCityNamesList();
		}

	}

	public CityNameInfo getCityNamesList() {
		if (this.cities != null) {
			return cities;
		}

		Gson gson = new Gson();

		try {

			String storagePath = Environment.getExternalStorageDirectory()
					+ FileUtils.AMBICITI_STORAGE_DIR;
			File f = new File(storagePath, CITY_NAMES_LIST_FILE);
			String data = new String(FileUtils.readFileByteArray(f));

			// Expected shape: a JSON array of objects with string values, each becoming a HashMap
			// that CityNameInfo searches by its "id" key and a language code.
			java.lang.reflect.Type type = new TypeToken<List<HashMap<String, String>>>() {
			}.getType();

			List<HashMap<String, String>> lst = gson.fromJson(data, type);

			this.cities = new CityNameInfo();
			this.cities.setCities(lst);
		} catch (Exception e) {
			e.printStackTrace();
			// A read or parse failure returns a fresh empty instance and leaves cities null, so
			// the next call tries the file again.
			return new CityNameInfo();
		}

		return cities;
	}

	

	public static final class GetCityNamesTask extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			AQManager mgr = AQManager.getInstance();

			JSONArray result = null;
			String data = null;
			try {
				FileUtils.createDirs();

				data = mgr.getCityNamesList();
				
				Log.d(Tag, "data=" + data);

				JSONObject json = new JSONObject(data);
				// Throws JSONException, handled below, if "result" is not an
				// array.
				result = json.getJSONArray("result");

				String storagePath = Environment.getExternalStorageDirectory()
						+ FileUtils.AMBICITI_STORAGE_DIR;
				File f = new File(storagePath, CITY_NAMES_LIST_FILE);
				if (!f.exists()) {
					f.delete();
				}

				// FileOutputStream creates or truncates the file; only the "result" array is
				// stored, which is the shape getCityNamesList parses.
				FileOutputStream folderCreationOutputStreamFile = new FileOutputStream(
						f);

				folderCreationOutputStreamFile
						.write(result.toString().getBytes());
				folderCreationOutputStreamFile.close();

				// Parses the new file into the cache; if the cache is already set, this returns it
				// unchanged and the new file is not loaded.
				CityNamesManager.getInstance().getCityNamesList();

				// Returns the full response text, or null on JSON or I/O failure.
				return data;

			} catch (JSONException e1) {

				return null;
			} catch (IOException e1) {

				return null;
			}

		}

	
	}
	

	

}
