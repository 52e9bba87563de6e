/*
 * Keeps one JSON file per experiment in external storage, holding an object whose "measurements"
 * array stores serialized Measurement entries. The constructor makes the directory and seeds a
 * missing file with an empty array, then stores it in experimentFile, which every later method
 * reads from and writes to. Each change reads the whole file, parses it with org.json, edits the
 * array in memory and writes the full document back over the file. Lookup and removal both scan
 * the array for an entry whose "_id" field matches.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	private String FILE_EXTENSION = ".json";
	private String STORAGE_DIR = FileUtils.AMBICITI_STORAGE_DIR + "/Experiments";
	private String FILE_NAME = "Experiment";

	Context context;
	public File appDir;
	public File experimentFile;
	private final static String Tag = "JsonUtils";

	public JsonUtils(Context context, long expId) {
		this.context = context;
		// Create app files in storage
		FileUtils.createDirs();

		appDir = new File(Environment.getExternalStorageDirectory(), STORAGE_DIR);
		if (!appDir.exists()) {
			// mkdir creates only the last path element, so its parent must already exist.
			appDir.mkdir();
		}
		// File name pattern is Experiment_<expId>.json, for example expId 42 gives
		// Experiment_42.json.
		File file = new File(appDir.getPath(), FILE_NAME + "_" + expId + FILE_EXTENSION);
		JSONObject jo;
		// Only a new file is seeded; an existing file keeps its content.
		if (!file.exists()) {
			try {
				file.createNewFile();
				jo = new JSONObject();
				jo.put("measurements", new JSONArray());
				String jsonStr = jo.toString();
				try {

					FileWriter fw = new FileWriter(file);
					BufferedWriter bw = new BufferedWriter(fw);
					bw.write(jsonStr);
					bw.close();
					fw.close();
				} catch (Exception e) {
					Log.d(Tag, "Unable to write");
					e.printStackTrace();
					// Returning here skips the assignment below, so experimentFile stays null.
					return;
				}
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		experimentFile = file;
	}

	/**
	 * Reads the file through a read-only memory map decoded with the platform default charset,
	 * appends the Gson form of the measurement to "measurements" and overwrites the file.
	 */
	@SuppressWarnings("resource")
	private void measurementToJson(Measurement measurement) {
		JSONObject jo = null, currentJo = null;
		try {
			FileInputStream stream = new FileInputStream(experimentFile);
			String jsonStr = null;
			try {
				FileChannel fc = stream.getChannel();
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				jsonStr = Charset.defaultCharset().decode(bb).toString();
			} finally {
				stream.close();
			}
			// Any read or parse failure is swallowed, leaving currentJo null.
			currentJo = new JSONObject(jsonStr);
		} catch (Exception e) {
		}

		Gson gson = new Gson();
		Log.d(Tag, "Json Object: " + gson.toJson(measurement));

		JSONObject jsonMeasurement = null;
		try {
			// Re-parsing the Gson string makes it a JSONObject, so the array stores a nested
			// object rather than a quoted string.
			jsonMeasurement = new JSONObject(gson.toJson(measurement));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray jsonArray = null;
		try {
			jsonArray = currentJo.getJSONArray("measurements");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonArray.put(jsonMeasurement);
		// jsonArray is the array held inside currentJo, so the put above is already part of this
		// document.
		jo = currentJo;
		String jsonStr = jo.toString();
		FileWriter fw;
		try {
			// FileWriter without append truncates the file, so it ends up holding exactly the new
			// document.
			fw = new FileWriter(experimentFile);
			fw.write(jsonStr);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the first entry whose "_id" equals expId, rebuilt by Gson, or null after a full scan
	 * finds none; an entry without "_id" is logged and skipped.
	 */
	private Measurement getMeasurementsForExperimentById(long expId) {
		Gson gson = new Gson();

		String currentJoStr = null;
		JSONObject currentJo = null;
		try {
			currentJoStr = readFile(experimentFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			currentJo = new JSONObject(currentJoStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray experiments = null;

		try {
			experiments = (JSONArray) currentJo.get("measurements");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < experiments.length(); i++) {
			try {
				JSONObject jaSingle = (JSONObject) experiments.get(i);
				if (jaSingle.getLong("_id") == expId) {
					return gson.fromJson(jaSingle.toString(), Measurement.class);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Rewrites the file in every case, unchanged when no entry matches.
	 */
	public void removeExpMasuremenrFromFile(long _id) {
		String currentJoStr = null;
		JSONObject currentJo = null;
		try {
			currentJoStr = readFile(experimentFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			currentJo = new JSONObject(currentJoStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray experiments = null;

		try {
			experiments = (JSONArray) currentJo.get("measurements");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Keep the current content when no measurement matches
		JSONObject newExperiments = currentJo;
		for (int i = 0; i < experiments.length(); i++) {
			try {
				JSONObject ja = (JSONObject) experiments.get(i);
				if (ja.getLong("_id") == _id) {
					newExperiments = removeJsonObjectAtJsonArrayIndex(experiments, i);

					// Stops at the first match, so later entries with the same id remain.
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		String jsonStr = newExperiments.toString();
		FileWriter fw;
		try {
			fw = new FileWriter(experimentFile);
			fw.write(jsonStr);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result has "measurements" as its only key, so other top-level keys of the original
	 * document are dropped; for example [a,b,c] with pos 1 gives [a,c].
	 */
	private static JSONObject removeJsonObjectAtJsonArrayIndex(JSONArray jsonArray, int pos) throws JSONException {
		/* Invalid index */
		if (pos < 0 || pos > jsonArray.length() - 1) {
			throw new IndexOutOfBoundsException();
		}

		JSONArray newJsonArray = new JSONArray();
		JSONObject newJsonObject = new JSONObject();
		int len = jsonArray.length();
		for (int i = 0; i < len; i++) {
			if (i != pos) {
				/* Exclude the JSONObject of pos */
				newJsonArray.put(jsonArray.get(i));
			}
		}
		newJsonObject.put("measurements", newJsonArray);
		return newJsonObject;
	}

	/**
	 * Reads as many bytes as available() reports, one read() call per byte, and decodes them as
	 * UTF-8.
	 */
	private String readFile(File file) throws IOException {
		FileInputStream stream = new FileInputStream(file);
		String jsonStr = null;

		int size = stream.available();

		byte[] buffer = new byte[size];

		for (int i = 0; i < size; i++) {
			buffer[i] = (byte) stream.read();
		}
		jsonStr = new String(buffer, "utf-8");

		return jsonStr;
	}
}
