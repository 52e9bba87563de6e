/*
 * Mutable holder copying the fields of a location fix. Only provider, latitude, longitude and
 * accuracy can be read back here; the remaining fields have setters only.
 */
package fr.inria.mimove.quantifiedself.commons.sensing.models;

/**
 * Plain copy of an android Location, stored and sent as JSON inside a Measurement.
 */
public class LocationObject {
	private String provider;
	private double latitude;
	private double longitude;
	private float accuracy;
	private double altitude;
	/**
	 * These flags are set independently of bearing and speed, and nothing here keeps them
	 * consistent with those values.
	 */
	private boolean hasBearing;
	private boolean hasSpeed;
	private float bearing;
	private float speed;
	/**
	 * Stored as given; no unit or clock is enforced.
	 */
	private long time;
	private int satellites;
	private String network_type;

	/**
	 * Leaves every field at its Java default: null strings, zero numbers and false flags.
	 */
	public LocationObject() {
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setHasBearing(boolean hasBearing) {
		this.hasBearing = hasBearing;
	}

	public void setHasSpeed(boolean hasSpeed) {
		this.hasSpeed = hasSpeed;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setSatellites(int satellites) {
		this.satellites = satellites;
	}

	public void setNetwork_type(String network_type) {
		this.network_type = network_type;
	}
}
