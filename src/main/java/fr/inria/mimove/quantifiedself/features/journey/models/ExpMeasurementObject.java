/*
 * Holds one experiment measurement: its id, start time, upload status, AQI value, attached sensor
 * readings, average volume and a localization value kept as a String. It only stores and returns
 * values, with no checks.
 */
package fr.inria.mimove.quantifiedself.features.journey.models;

import fr.inria.mimove.quantifiedself.commons.sensing.models.SensorInfo;

public class ExpMeasurementObject {
	long id;
	String startTime;
	String upload_status;
	float aqiValue;
	SensorInfo[] sensors;
	float volumeAverage;
	String localized;

	public float getVolumeAverage() {
		return volumeAverage;
	}
	public void setVolumeAverage(float volumeAverage) {
		this.volumeAverage = volumeAverage;
	}
	/**
	 * Returns the stored String as set by setLocalized; it can be null.
	 */
	public String isLocalized() {
		return localized;
	}
	public void setLocalized(String isLocalized) {
		this.localized = isLocalized;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getUpload_status() {
		return upload_status;
	}
	public void setUpload_status(String upload_status) {
		this.upload_status = upload_status;
	}
	public float getAqiValue() {
		return aqiValue;
	}
	public void setAqiValue(float aqiValue) {
		this.aqiValue = aqiValue;
	}
	public SensorInfo[] getSensors() {
		return sensors;
	}
	/**
	 * Stores the array reference as given; null is accepted.
	 */
	public void setSensors(SensorInfo[] sensors) {
		this.sensors = sensors;
	}

}
