/*
 * Immutable degree pair: both values are fixed at construction and never checked, so out-of-range
 * values are kept.
 */
package fr.inria.mimove.quantifiedself.commons.models;

/**
 * An immutable latitude/longitude pair in degrees.
 */
public class LatLon {
	private final double latitude;
	private final double longitude;

	public LatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
