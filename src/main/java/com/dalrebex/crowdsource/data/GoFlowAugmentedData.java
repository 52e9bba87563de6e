/*
 * Extends the base record with optional readings from the device's proximity sensor and location
 * service. The static enable and disable methods start and stop shared helper services bound to
 * the manager's context, so they affect every instance at once. The add methods copy the current
 * readings into fields only while a helper reports itself active, and they raise flags recording
 * which groups were filled. Both location methods write provider and accuracy, so whichever runs
 * last supplies those two values. Activity data and network type are set only through setters.
 */
package com.dalrebex.crowdsource.data;

import android.location.Location;

import com.dalrebex.crowdsource.core.GoFlowManager;
import com.dalrebex.platform.LocationManagerHelper;
import com.dalrebex.platform.ProximitySensorHelper;

public abstract class GoFlowAugmentedData<L extends GoFlowLocation, V extends GoFlowValue> extends GoFlowData<L, V> {

	private boolean proximityEnabled = false;
	private boolean proximityActivated = false;
	/**
	 * Stays -1 until addProximity copies a reading from an active sensor.
	 */
	private int proximityAccuracy = -1;

	private boolean activityEnabled = false;
	private String currentActivity = "";
	/**
	 * The activity fields keep their defaults ("" and 0) unless set through setters, because no
	 * add method fills them.
	 */
	private int accuracyActivity = 0;

	private boolean locationEnabled = false;
	private boolean positionEnabled = false;
	private boolean movementEnabled = false;
	/**
	 * Shared by addLocation and addMovement; the later call overwrites both provider and accuracy.
	 */
	private String provider = "";
	private String providerNetworktType = "";
	private float accuracy;

	// Position
	private double latitude;
	private double longitude;
	private double altitude;

	// Movement
	private float speed;
	private float bearing;


	// ///
	// ENABLERS
	// ///

	public static void enableProximity() throws NoSuchMethodException {
		// Starts the proximity helper that addProximity reads; because the helper is obtained
		// through a static getter, every instance sees the same service.
		ProximitySensorHelper.getSingleton(GoFlowManager.getSingleton().getContext()).startService();
	}

	public static void disableProximity() throws NoSuchMethodException {
		ProximitySensorHelper.getSingleton(GoFlowManager.getSingleton().getContext()).stopService();
	}

	public static void enableLocation() throws NoSuchMethodException {
		// Starts the single location helper that both addLocation and addMovement read from.
		LocationManagerHelper.getSingleton(GoFlowManager.getSingleton().getContext()).startService();
	}

	public static void disableLocation() throws NoSuchMethodException {
		LocationManagerHelper.getSingleton(GoFlowManager.getSingleton().getContext()).stopService();
	}



	// ///
	// ADD INFORMATION (to send)
	// ///

	public void addProximity() throws NoSuchMethodException {
		// When the helper is inactive, nothing is written, so all three proximity fields keep
		// their previous values; no method resets them.
		ProximitySensorHelper proximity = ProximitySensorHelper.getSingleton(GoFlowManager.getSingleton().getContext());

		if (proximity.isActive()) {

			proximityEnabled = true;
			proximityActivated = proximity.isProximityActivated();
			proximityAccuracy = proximity.getProximityAccuracy();
		}
	}

	public void addLocation() throws NoSuchMethodException {
		LocationManagerHelper location = LocationManagerHelper.getSingleton(GoFlowManager.getSingleton().getContext());

		if (location.isActive()) {

			locationEnabled = true;
			// Sets location and position together; movementEnabled is left to addMovement.
			positionEnabled = true;

			// One snapshot of the best last known fix supplies the provider, accuracy and all
			// three coordinates, so they describe the same reading.
			Location myPosition = location.getBestLastKnownLocation();

			provider = myPosition.getProvider();
			accuracy = myPosition.getAccuracy();
			latitude = myPosition.getLatitude();
			longitude = myPosition.getLongitude();
			altitude = myPosition.getAltitude();
		}
	}

	public void addMovement() throws NoSuchMethodException {
		LocationManagerHelper location = LocationManagerHelper.getSingleton(GoFlowManager.getSingleton().getContext());

		if (location.isActive()) {

			Location myPosition = location.getBestLastKnownLocation();

			// A fix without speed writes nothing, not even the flags. For example, a fix that has
			// coordinates but no speed leaves movementEnabled false and speed and bearing at 0.
			if (myPosition.hasSpeed()) {

				// Sets the location and movement flags; positionEnabled is left to addLocation.
				locationEnabled = true;
				movementEnabled = true;

				provider = myPosition.getProvider();
				accuracy = myPosition.getAccuracy();
				speed = myPosition.getSpeed();
				bearing = myPosition.getBearing();
			}
		}
	}

	// ///
	// GETTER GoFlowAugmentedData
	// ///

	public boolean isProximityEnabled() {
		return proximityEnabled;
	}

	public boolean isProximityActivated() {
		return proximityActivated;
	}

	public int getProximityAccuracy() {
		// -1 means no proximity reading has been captured.
		return proximityAccuracy;
	}

	public boolean isActivityEnabled() {
		return activityEnabled;
	}

	public String getCurrentActivity() {
		return currentActivity;
	}

	public int getAccuracyActivity() {
		return accuracyActivity;
	}

	public boolean isLocationEnabled() {
		return locationEnabled;
	}

	public boolean isPositionEnabled() {
		return positionEnabled;
	}

	public boolean isMovementEnabled() {
		return movementEnabled;
	}

	/**
	 * Holds the provider from whichever of addLocation or addMovement ran last; it is "" if
	 * neither captured anything.
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * Only a setter fills this field; otherwise it stays "".
	 */
	public String getProviderNetworktType() {
		return providerNetworktType;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getSpeed() {
		return speed;
	}

	public float getBearing() {
		return bearing;
	}

	// ///
	// SETTER GoFlowAugmentedData
	// ///

	public void setProximityEnabled(boolean proximityEnabled) {
		// The setters write fields directly and are not checked against the flags, so a caller can
		// mark a group enabled without supplying its data.
		this.proximityEnabled = proximityEnabled;
	}

	public void setProximityActivated(boolean proximityActivated) {
		this.proximityActivated = proximityActivated;
	}

	public void setProximityAccuracy(int proximityAccuracy) {
		this.proximityAccuracy = proximityAccuracy;
	}

	public void setActivityEnabled(boolean activityEnabled) {
		this.activityEnabled = activityEnabled;
	}

	public void setCurrentActivity(String currentActivity) {
		this.currentActivity = currentActivity;
	}

	public void setAccuracyActivity(int accuracyActivity) {
		this.accuracyActivity = accuracyActivity;
	}

	public void setLocationEnabled(boolean locationEnabled) {
		this.locationEnabled = locationEnabled;
	}

	public void setPositionEnabled(boolean positionEnabled) {
		this.positionEnabled = positionEnabled;
	}

	public void setMovementEnabled(boolean movementEnabled) {
		this.movementEnabled = movementEnabled;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setProviderNetworktType(String providerNetworktType) {
		this.providerNetworktType = providerNetworktType;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}
}
