/*
 * Keeps a best-known device location through one process-wide instance wrapping Android's
 * LocationManager. Construction fails with NoSuchMethodException unless the app holds fine or
 * coarse location permission. startService registers one listener with every enabled provider and
 * seeds currentBestLocation from their last-known fixes. After that, the listener replaces the
 * stored fix whenever isBetterLocation prefers a new one, until stopService unregisters it.
 * getBestLastKnownLocation polls last-known fixes separately and falls back to a synthetic fix.
 */
package com.dalrebex.platform;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class LocationManagerHelper {
private static String Tag = "LocationManagerHelper";

	/**
	 * Passed to requestLocationUpdates as the minimum interval in milliseconds and the minimum
	 * distance in metres. The accuracy value is only stored in minAccuracy.
	 */
	private static final int LOC_MIN_TIME = 10;
	private static final int LOC_MIN_DIST = 300;
	private static final int LOC_MIN_ACCUR = 50;
	
	private Context context;
	private boolean isActive = false;
	
	private LocationManager mLocationManager;
	private Location currentBestLocation;
	
	private int minAccuracy;
	private int minTime;
	private int minDistance;
	
	/**
	 * The first context passed to getSingleton is kept, and later contexts are ignored.
	 */
	static LocationManagerHelper singleton;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static LocationManagerHelper getSingleton(Context context) throws NoSuchMethodException{
	    if (singleton == null) {
	    	singleton =  new LocationManagerHelper(context);
	    }
	    return singleton;
	}
	
	private LocationManagerHelper (Context context) throws NoSuchMethodException {
		this.context = context;
		
		//Check Permissions and throw exception back to the caller. 
		if (!(new PlatformInfo(this.context).hasPermission("android.permission.ACCESS_FINE_LOCATION")) && 
				!(new PlatformInfo(this.context).hasPermission("android.permission.ACCESS_COARSE_LOCATION"))){
			throw new NoSuchMethodException ("ActivityRecognition requires permission android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION in application's manifest");
		}
		
		mLocationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);		
	}
	
	public String getBestProvider (Criteria criteria, boolean enabledOnly){
		return mLocationManager.getBestProvider(criteria, enabledOnly);
	}
	
	public Location getBestLastKnownLocation(){
		Location bestResult = null;
		for (String provider : getProviders()) {
		    Location location = mLocationManager.getLastKnownLocation(provider);
		    // The first provider's fix is taken whatever its age, because bestResult is still
		    // null. Later providers replace it only when isBetterLocation prefers them.
		    if (isBetterLocation (location, bestResult) || (bestResult == null)) {
		        bestResult = location;
		    }
		}
		
		// No last known location found?
		if (bestResult == null){
			// With no last-known fix anywhere, the result is a made-up fix at latitude 0,
			// longitude 0 with 1000 m accuracy, so the method never returns null.
			bestResult = new Location("GPS");
			bestResult.setLatitude(0);
			bestResult.setLongitude(0);
			bestResult.setAccuracy(1000);
		}
		return bestResult;
	}
	
	/**
     * Stop listening for location updates.
     */
	public void stopService(){
		// Unregisters the listener, leaving currentBestLocation as it was.
		mLocationManager.removeUpdates(listener);
		isActive = false;
	}
	
	public void startService(){
		// This resets minTime, minDistance and minAccuracy to the LOC_ constants, overriding any
		// values set through the setters.
		findBestLocation (LOC_MIN_TIME, LOC_MIN_DIST, LOC_MIN_ACCUR);
		isActive = true;
	}
	public boolean isActive(){
		return isActive;
	}
	
	
	public int getMinAccuracy() {
		return minAccuracy;
	}

	/**
	 * The setters only change stored values and don't re-register the listener with providers.
	 */
	public void setMinAccuracy(int minAccuracy) {
		this.minAccuracy = minAccuracy;
	}

	public int getMinTime() {
		return minTime;
	}

	public void setMinTime(int minTime) {
		this.minTime = minTime;
	}

	public int getMinDistance() {
		return minDistance;
	}

	public void setMinDistance(int minDistance) {
		this.minDistance = minDistance;
	}

	private void findBestLocation (int minTime, int minDistance, int minAccuracy) {
		this.minTime = minTime;
		this.minDistance = minDistance; 
		this.minAccuracy = minAccuracy;
		
		// Clearing earlier registrations first means a repeated startService starts fresh.
		mLocationManager.removeUpdates(listener);
		for (String provider : getProviders()) {
		    mLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
		    Location lastKnownLocation = mLocationManager.getLastKnownLocation (provider);
		    // When there is no current best, a last-known fix is accepted only if it is under 30
		    // seconds old.
		    if (isBetterLocation(lastKnownLocation, currentBestLocation)){
		    	currentBestLocation = lastKnownLocation;
		    }
		}
	}
	
	private List<String> getProviders () {
		// Only providers that are currently enabled are returned.
		return mLocationManager.getProviders(true);
	}
	
	/**
	 * Example: the current fix is at 0 s with 20 m accuracy, and a new fix from the same provider
	 * is at 10 s with 100 m. The new fix is not 30 s newer, and it is 80 m less accurate but
	 * within 200 m and newer, so it wins. From another provider it would lose.
	 */
	private boolean isBetterLocation (Location newLocation, Location currentBestLocation){
		if (newLocation == null) {
		      // A missing location is never better
		      return false;
		    }
		    
		 	// No current best location yet: only accept a recent fix
		    if (currentBestLocation == null) {
				 //if fresher than 30 seconds use it
		    	 long timeDelta = System.currentTimeMillis() - newLocation.getTime();
		    	// Compares the wall clock with the fix's own time, so device clock skew affects
		    	// whether a fix counts as fresh.
		    	if (timeDelta < (30*1000))
		    		return true;
		    	else
		    		return false;
			 }

		    // Check whether the new location fix is newer or older
		    long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		    // A 30-second gap in either direction decides the case before accuracy is looked at.
		    boolean isSignificantlyNewer = timeDelta > (30*1000);
		    boolean isSignificantlyOlder = timeDelta < -(30*1000);
		    boolean isNewer = timeDelta > 0;
		    
		    // If it's been more than thirty seconds since the current location, use 
		    // the new location
		    if (isSignificantlyNewer) {
		      return true;
		      // If the new location is more than thirty seconds older, it must be worse
		    } else if (isSignificantlyOlder) {
		      return false;
		    }
		    
		    // Check whether the new location fix is more or less accurate
		    int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation
		        .getAccuracy());
		    boolean isLessAccurate = accuracyDelta > 0;
		    boolean isMoreAccurate = accuracyDelta < 0;
		    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		    
		    // Check if the old and new location are from the same provider
		    boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
		        currentBestLocation.getProvider());
		    
		    // Determine location quality using a combination of timeliness and
		    // accuracy
		    if (isMoreAccurate) {
		      return true;
		    } else if (isNewer && !isLessAccurate) {
		      return true;
		    } else if (isNewer && !isSignificantlyLessAccurate
		        && isFromSameProvider) {
		      return true;
		    }
		    
		    return false;
	}
	
	/**
	 * Checks whether two providers are the same
	 */
	private boolean isSameProvider(String provider1, String provider2) {
	  // Two null provider names count as the same provider.
	  if (provider1 == null) {
	    return provider2 == null;
	  }
	  return provider1.equals(provider2);
	}
	
    /**
     * Only onLocationChanged changes state, updating currentBestLocation. The other callbacks just
     * log.
     */
    private LocationListener listener = new LocationListener(){
            @Override
            public void onLocationChanged(Location location) {
                    Log.d(Tag, "Location changed to: " + location.getLatitude() + ", " + location.getLongitude());
                    if(isBetterLocation(location, currentBestLocation)){
                            currentBestLocation = location;
                    }
            }
            @Override
            public void onProviderDisabled(String provider) {
                    Log.d(Tag, "Provider: " + provider.toString() + " disabled");
            }
            @Override
            public void onProviderEnabled(String provider) {
                    Log.d(Tag, "Provider: " + provider.toString() + " enabled");
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.d(Tag, "Location status changed provider:" + provider + " status:" + status);
            }
    };
    
}
