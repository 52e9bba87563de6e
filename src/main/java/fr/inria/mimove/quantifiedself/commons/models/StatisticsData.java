/*
 * Holds one day's environmental statistics, such as noise, air quality and city coordinates,
 * delivered as a JSON string. setJsonStats must be called first: it parses the string and keeps
 * both the raw text and the parsed object. Every reading getter works only on that parsed object.
 * Scalar getters return the value narrowed to float, or 0.0f when nothing has been parsed or the
 * key is missing or not numeric; array and distribution getters return null in those cases. The
 * day date is set separately and is not taken from the JSON.
 */
package fr.inria.mimove.quantifiedself.commons.models;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsData {

	// Distribution of day's noise levels (values verylow, low, normal, high, veryhigh)
	private static final String NOISE_DATA_DISTRIBUTION = "day_noise_distribution";

	// Distribution of day's AQI levels (values verylow, low, normal, high, veryhigh)
	private static final String AQI_DATA_DISTRIBUTION = "day_aqi_distribution";

	// Day's noise level
	private static final String DAY_NOISE_LEVEL = "day_noise_level";
	
	// Day's NO2 level
	private static final String DAY_NO2_AIR_LEVEL = "day_no2_air_level";
	
	// Day's O3 level
	private static final String DAY_O3_AIR_LEVEL = "day_o3_air_level";
	
	// Day's AQI level
	private static final String DAY_AQI_AIR_LEVEL = "day_aqi_air_level";

	// Day's CO2 level
	private static final String DAY_CO2_AIR_LEVEL = "day_co2_air_level";
	
	// Array of hourly noise levels for the day (one element per hour)
	private static final String HOUR_NOISE_LEVELS = "hour_noise_levels";
	
	// Array of hourly AQI values for the day (one element per hour)
	private static final String HOUR_AQI_LEVELS = "hour_aqi_air_levels";
	
	// Identifies the min noise level for this day
	private static final String HOUR_NOISE_MIN_LEVEL = "hour_min_noise_level";
	
	// Identifies the day's max noise level
	private static final String HOUR_NOISE_MAX_LEVEL = "hour_max_noise_level";
	
	// Identifies the min AQI level for this day
	private static final String HOUR_AQI_MIN_LEVEL = "hour_min_aqi_level";
	
	// Identifies the max AQI level for this day
	private static final String HOUR_AQI_MAX_LEVEL = "hour_max_aqi_level";

	// User's city latitude
	private static final String DAY_CITY_LAT = "latCity";
	
	// User's city longitude
	private static final String DAY_CITY_LON = "lngCity";

	// The date of the day that these statistics are about
	private String daydate;

	// The JSON stats string
	private String jsonStats;

	// The JSON stats object parsed
	private JSONObject jsonStatsObjs;

	public StatisticsData() {
	}

	public String getDaydate() {
		return daydate;
	}

	public void setDaydate(String daydate) {
		this.daydate = daydate;
	}

	public byte[] getDateUTC() {
		return null;

	}

	/**
	 * Returns the raw text only after a successful parse; it is null before setJsonStats is called
	 * or after a failed call.
	 */
	public String getJsonStats() {
		return jsonStats;
	}

	/**
	 * A 0.0f result cannot be told apart from a real latitude of zero, since it also stands for
	 * missing data. The double is narrowed to float, which keeps only about seven significant
	 * digits.
	 */
	public float getDayCityLat() {
		double d;
		if (jsonStatsObjs == null)
			return 0.0f;
		try {
			d = jsonStatsObjs.getDouble(DAY_CITY_LAT);
		} catch (Exception exc) {
			return 0.0f;
		}
		return (float) d;
	}

	public float getDayCityLon() {
		double d;
		if (jsonStatsObjs == null)
			return 0.0f;
		try {
			d = jsonStatsObjs.getDouble(DAY_CITY_LON);
		} catch (Exception exc) {
			return 0.0f;
		}
		return (float) d;
	}

	public float getDayNoiseLevel() {
		double d;
		if (jsonStatsObjs == null)
			return 0.0f;
		try {
			d = jsonStatsObjs.getDouble(DAY_NOISE_LEVEL);
		} catch (Exception exc) {
			return 0.0f;
		}
		return (float) d;
	}

	/**
	 * Returns 0.0f when the NO2 key is absent, so callers see a missing reading and a zero reading
	 * the same way.
	 */
	public float getDayNO2AirLevel() {
		double d;
		if (jsonStatsObjs == null)
			return 0.0f;
		try {
			d = jsonStatsObjs.getDouble(DAY_NO2_AIR_LEVEL);
		} catch (Exception exc) {
			return 0.0f;
		}
		return (float) d;
	}

	public float getDayO3AirLevel() {
		double d;
		if (jsonStatsObjs == null)
			return 0.0f;
		try {
			d = jsonStatsObjs.getDouble(DAY_O3_AIR_LEVEL);
		} catch (Exception exc) {
			return 0.0f;
		}
		return (float) d;
	}

	public float getDayAQIAirLevel() {
		double d;
		if (jsonStatsObjs == null)
			return 0.0f;
		try {
			d = jsonStatsObjs.getDouble(DAY_AQI_AIR_LEVEL);
		} catch (Exception exc) {
			return 0.0f;
		}
		return (float) d;
	}

	public float getDayCO2AirLevel() {
		double d;
		if (jsonStatsObjs == null)
			return 0.0f;
		try {
			d = jsonStatsObjs.getDouble(DAY_CO2_AIR_LEVEL);
		} catch (Exception exc) {
			return 0.0f;
		}
		return (float) d;
	}

	/**
	 * Converts each element of the hourly array to float in order, so index i holds the i-th
	 * element. If any element is not numeric, the whole call returns null rather than a partial
	 * array. An empty JSON array gives an empty float array.
	 */
	public float[] getHourNoiseLevesl() {
		JSONArray values;
		int i;
		float[] result;

		if (jsonStatsObjs == null)
			return null;
		try {
			values = jsonStatsObjs.getJSONArray(HOUR_NOISE_LEVELS);
			if (values == null)
				return null;
			result = new float[values.length()];
			for (i = 0; i < values.length(); i++)
				result[i] = (float) values.getDouble(i);
			return result;
		} catch (Exception exc) {
			return null;
		}
	}

	/**
	 * Uses the same conversion as the hourly noise levels, applied to the AQI array key.
	 */
	public float[] getHourlyAQILevels() {
		JSONArray values;
		int i;
		float[] result;

		if (jsonStatsObjs == null)
			return null;
		try {
			values = jsonStatsObjs.getJSONArray(HOUR_AQI_LEVELS);
			if (values == null)
				return null;
			result = new float[values.length()];
			for (i = 0; i < values.length(); i++)
				result[i] = (float) values.getDouble(i);
			return result;
		} catch (Exception exc) {
			return null;
		}
	}

	public byte[] getMonthDate() {
		return null;
	}

	/**
	 * Both fields are cleared before parsing, so a failed call leaves no stale data: afterwards
	 * every scalar getter returns 0.0f and every array or map getter returns null. Any parse
	 * failure is rethrown as a JSONException that carries the input text.
	 */
	public void setJsonStats(String s) throws JSONException {
		jsonStats = null;
		jsonStatsObjs = null;
		try {
			jsonStatsObjs = new JSONObject(s);
			// The raw string is stored only after the parse succeeds, which keeps the two fields
			// consistent.
			jsonStats = s;
		} catch (Exception exc) {
			throw new JSONException("Invalid json " + s);
		}
	}

	/**
	 * Reads the stored daily minimum from its own key; it is not computed from the hourly array.
	 */
	public float getHourlyNoiseMin() {
		double d;

		if (jsonStatsObjs == null)
			return 0.0f;
		try {
			d = jsonStatsObjs.getDouble(HOUR_NOISE_MIN_LEVEL);
		} catch (Exception exc) {
			return 0.0f;
		}
		return (float) d;
	}

	public float getHourlyNoiseMax() {
		double d;

		if (jsonStatsObjs == null)
			return 0.0f;
		try {
			d = jsonStatsObjs.getDouble(HOUR_NOISE_MAX_LEVEL);
		} catch (Exception exc) {
			return 0.0f;
		}
		return (float) d;
	}

	public float getHourlyAQIMin() {
		double d;

		if (jsonStatsObjs == null)
			return 0.0f;
		try {
			d = jsonStatsObjs.getDouble(HOUR_AQI_MIN_LEVEL);
		} catch (Exception exc) {
			return 0.0f;
		}
		return (float) d;
	}

	public float getHourlyAQIMax() {
		double d;

		if (jsonStatsObjs == null)
			return 0.0f;
		try {
			d = jsonStatsObjs.getDouble(HOUR_AQI_MAX_LEVEL);
		} catch (Exception exc) {
			return 0.0f;
		}
		return (float) d;
	}

	/**
	 * All five level keys must be present and convertible to int; if any one is missing, the
	 * method returns null instead of a partial map. Keys are the level names and values are boxed
	 * Integers, for example {verylow=2, low=5, normal=10, high=4, veryhigh=1}.
	 */
	public HashMap getNoiseDataDistribution() {
		HashMap distribution;
		JSONObject dist;

		if (jsonStatsObjs == null)
			return null;
		try {
			distribution = new HashMap();
			dist = jsonStatsObjs.getJSONObject(NOISE_DATA_DISTRIBUTION);
			distribution.put("verylow", dist.getInt("verylow"));
			distribution.put("low", dist.getInt("low"));
			distribution.put("normal", dist.getInt("normal"));
			distribution.put("high", dist.getInt("high"));
			distribution.put("veryhigh", dist.getInt("veryhigh"));
		} catch (Exception exc) {
			return null;
		}
		return distribution;
	}

	/**
	 * Follows the same rules as the noise distribution, read from the AQI distribution object.
	 */
	public HashMap getAQIDataDistribution() {
		HashMap distribution;
		JSONObject dist;

		if (jsonStatsObjs == null)
			return null;
		try {
			distribution = new HashMap();
			dist = jsonStatsObjs.getJSONObject(AQI_DATA_DISTRIBUTION);
			distribution.put("verylow", dist.getInt("verylow"));
			distribution.put("low", dist.getInt("low"));
			distribution.put("normal", dist.getInt("normal"));
			distribution.put("high", dist.getInt("high"));
			distribution.put("veryhigh", dist.getInt("veryhigh"));
		} catch (Exception exc) {
			return null;
		}
		return distribution;
	}
}
