/*
 * Holds air-quality data for one place: city, experiment id, two UTC times, a day, coordinates and
 * a list of measurements. Each measurement has a pollutant code from the constants defined here,
 * an array of concentrations and a data source name. Measurements are made with newMeasurement and
 * appended with addPollutants.
 */
package fr.inria.mimove.quantifiedself.commons.aqinfo.models;

import java.util.Date;
import java.util.Vector;

public class AQLocation {

	/**
	 * Zero is the value named as invalid, so a reading of exactly 0 cannot be told apart from it.
	 */
	public static final float INVALID_AQI = 0f;

	/**
	 * Values stored in AQMeasurement.polutantCode; a new measurement holds -1, which matches none
	 * of them.
	 */
	public static final int POLLUTANT_CODE_IQA = 0;
	public static final int POLLUTANT_CODE_NO2 = 1;
	public static final int POLLUTANT_CODE_PM25 = 2;
	public static final int POLLUTANT_CODE_PM10 = 3;
	public static final int POLLUTANT_CODE_CO2 = 4;
	public static final int POLLUTANT_CODE_O3 = 5;

	private String city = "";

	private String experiementId = "";
	private long utcTime = 0;
	private long utcDownloadTime = 0;

	private Date day;

	private float lat = 0;
	private float lng = 0;

	/**
	 * Vector methods are synchronized, so single adds, clears and array copies from different
	 * threads do not interleave.
	 */
	private Vector<AQMeasurement> pollutants = new Vector<AQMeasurement>();

	public static class AQMeasurement {
		private int polutantCode = -1;
		/**
		 * Starts as an empty array rather than null, so callers can read its length without a null
		 * check.
		 */
		private float[] hourlyConcentration = new float[0];
		private String datasource = "";

		public int getPolutantCode() {
			return polutantCode;
		}

		public void setPolutantCode(int polutantCode) {
			this.polutantCode = polutantCode;
		}

		public float[] getHourlyConcentration() {
			return hourlyConcentration;
		}

		public void setHourlyConcentration(float[] hourlyConcentration) {
			this.hourlyConcentration = hourlyConcentration;
		}

		public String getDatasource() {
			return datasource;
		}

		public void setDatasource(String datasource) {
			this.datasource = datasource;
		}
	};

	public float getLat() {
		return lat;
	}

	public void setLat(float l) {
		this.lat = l;
	}

	public float getLng() {
		return lng;
	}

	public void setLng(float l) {
		this.lng = l;
	}

	/**
	 * Returns a new array each call; later adds or clears do not change it, but the measurement
	 * objects are shared.
	 */
	public AQMeasurement[] getPollutants() {
		return pollutants.toArray(new AQMeasurement[0]);
	}

	public void addPollutants(AQMeasurement m) {
		pollutants.add(m);
	}

	public void clearPollutants() {
		pollutants.clear();
	}

	public static AQMeasurement newMeasurement() {
		AQMeasurement m = new AQMeasurement();
		return m;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public long getUtcDownloadTime() {
		return utcDownloadTime;
	}

	public void setUtcDownloadTime(long utcDownloadTime) {
		this.utcDownloadTime = utcDownloadTime;
	}

	public String getExperiementId() {
		return experiementId;
	}

	public void setExperiementId(String experiementId) {
		this.experiementId = experiementId;
	}

	public long getUtcTime() {
		return utcTime;
	}

	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}

	public Date getDay() {
		return day;
	}

	public void setDay(Date day) {
		this.day = day;
	}

}
