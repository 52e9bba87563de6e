package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * Process-wide location tracker. GPS and network updates are reference-counted by start() and
 * stop(), and improved fixes go to registered listeners.
 */
public class LocationManagerHelper {
	
	private static final String Tag = "LocationManagerHelper";
	public static final String PROVIDER_GPS = "gps";
	public static final String PROVIDER_NETW = "network";
	public static final int MIN_ACCURACY_M = 1000;
        /**
         * In seconds. A fix this recent is passed to listeners even if it is less accurate than
         * MIN_ACCURACY_M.
         */
        public static final int MIN_FRESHNESS_SEC = 60 ; // Consider location freshness
	
	/**
	 * Listeners events.
	 *
	 */
	public interface BetterLocationListener extends EventListener {
		/**
		 * Fired when a better location is available.
		 * @param l the location
		 */
		void onBetterLocation (Location l );
	}
	
	// Live info
	static LocationManagerHelper singleton;
	static int clients;
	
	// Active providers
	private LocationManager mLocationManager;

	private boolean active;
	private Location currentBestLocation;
    private Context appContext ;
	
	private List<BetterLocationListener > listenerList = new ArrayList<BetterLocationListener >();
	
	private LocationManagerHelper (  Context appContext ) {
		this.appContext = appContext;
		mLocationManager = (LocationManager) this.appContext.getSystemService(Context.LOCATION_SERVICE);
		if ( mLocationManager == null ) {
			Log.e(Tag, "Cannot get LocationManager" );
		}
	}
	
	public static LocationManagerHelper getInstance( Context ctx ) {
		if ( singleton == null )
			singleton = new LocationManagerHelper ( ctx.getApplicationContext() );
		return singleton;
	}
	
	/**
	 * Only the first client registers for updates, with a 0 ms interval and a 5 m minimum
	 * distance. Later calls just raise the count.
	 */
	public void start() {
		synchronized(this) {
			clients++;
			Log.d(Tag, "locmgr start client="+clients );
			if ( clients == 1 ) {
				List<String> providers = getProviders();
				for ( String prov : providers ) {
					if (( prov.equals(LocationManager.GPS_PROVIDER))||( prov.equals(LocationManager.NETWORK_PROVIDER))) {
						mLocationManager.requestLocationUpdates(prov, 0, 5, listener);
						Location retrievedLocation = mLocationManager.getLastKnownLocation(prov);
						if((( isBetterLocation(retrievedLocation)))) {
							currentBestLocation = retrievedLocation ;
							onBetterLocation(currentBestLocation );
						}
					}
				}
			}
			active = true;
		}
	}

	public synchronized void stop() {
		clients--;
		// Keeps the count from going below zero when stop() is called more often than start().
		if ( clients == -1 )
			clients = 0 ;
		Log.d(Tag, "locmgr stop client="+clients );
		if ( clients == 0 ) {
			mLocationManager.removeUpdates(listener);
			active = false;
		}
	}
	
	/**
	 * Falls back to the last known fixes of all enabled providers. Listeners are notified even if
	 * nothing new was found.
	 */
	public void findBestLocation() {
		if ( currentBestLocation  == null ) {
			List<String> providers = getProviders();
			for ( String prov : providers ) {
				Location retrievedLocation = mLocationManager.getLastKnownLocation(prov);
				if(((isBetterLocation(retrievedLocation)))) {
					currentBestLocation = retrievedLocation ;
				}
			}
		}
		onBetterLocation(currentBestLocation );
		active = true;
	}
	
	/**
	 * Never returns null. Without any fix it returns a placeholder at 0,0 with 1000 m accuracy and
	 * time 0.
	 */
	public Location getBestLastKnownLocation() {
		if ( currentBestLocation == null ) {
			// No location yet, return dummy location
			currentBestLocation = new Location("no_loc");
			currentBestLocation.setLatitude(0.0);
			currentBestLocation.setLongitude(0.0);
			currentBestLocation.setAccuracy(MIN_ACCURACY_M);
			currentBestLocation.setTime(0);
		}

		Location networkLocation = null;
		Location gpsLocation = null;
		try {
			gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			gpsLocation = null;

		}
		try {
			networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			networkLocation = null;
		}
		try {
			if (networkLocation != null) {
				if (isBetterLocation(networkLocation) ) {
					currentBestLocation = networkLocation;
				}
			}

			if (gpsLocation != null) {
				// Checked after the network fix, so GPS takes precedence when both qualify.
				if (isBetterLocation(gpsLocation) ) {
					currentBestLocation = gpsLocation;
				}
			}
		} catch (Exception e) {
		}
		return currentBestLocation ;
	}
	
	// Add a listener
	public void addBetterLocationListener (BetterLocationListener l) {
		if ( !listenerList.contains(l))
			listenerList.add(l);
	}
	
	// Location listener
	private LocationListener listener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
			Log.d(Tag,"Location status changed");
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Log.d(Tag, "Provider: "+ provider + " enabled");
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Log.d(Tag, "Provider: " + provider + " disabled");
			
		}
		
		@Override
		public void onLocationChanged(Location location) {
			if ( isBetterLocation(location) ) {
				currentBestLocation = location;
                onBetterLocation(currentBestLocation);
             }
		};

	};
	
	// Return available providers
	private List<String> getProviders () {
		return mLocationManager.getProviders(true);
	}
	
	/** Determines whether one Location reading is better than the current Location fix
	  * @param newLoc  The new Location that you want to evaluate
	  */
	private boolean isBetterLocation(Location newLoc ) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		} else {
			return isBetterLocation(currentBestLocation, newLoc, appContext );
		}
	}

	/**
	 * Rejects fixes older than 5 minutes, or older than the current fix. A fix at least 10 s newer
	 * always wins; otherwise it must be at least as accurate.
	 */
	private boolean isBetterLocation(Location currLoc, Location newLoc , Context ctx ) {
		if (newLoc == null ) 
			return false;
		
		long ageNewLoc = ageMeasureSeconds(newLoc);
		if ( ageNewLoc > 60*5 ) { // return false if older than 5 min
			return false;
		}
		long ageCurrentLoc = ageMeasureSeconds(currLoc);
		if ( ageCurrentLoc < ageNewLoc ) // return false if older
			return false ;
		
		int timeDiff = (int)(ageCurrentLoc - ageNewLoc);
		
		// If the current location is at least 10 seconds older, use the new location
		if (timeDiff >= 10 ) { // time difference in seconds
			return true;
		}
		 // else use the new location unless it is less accurate
		else if ( !( currLoc.getAccuracy() < newLoc.getAccuracy()))  
			return true;
			
		return false;
	}

	private void onBetterLocation(Location newLocation) {
		if ( newLocation == null)
			return ;

		long age = ageMeasureSeconds(currentBestLocation);
		// Checks currentBestLocation rather than newLocation; callers pass the same object.
		// Listeners are called if accuracy is 1000 m or better, or the fix is at most 60 s old.
		if((currentBestLocation.getAccuracy() <= MIN_ACCURACY_M) || (age <= MIN_FRESHNESS_SEC )) {
			for ( BetterLocationListener l : listenerList ) {
				l.onBetterLocation(newLocation);
			}
		}
	}

	/**
	 * Truncates toward zero; for example, 59,999 ms gives 59 s.
	 */
	public int ageMeasureSeconds(Location l ){
		long ageMs = age( l );
		int ageS = (int) ( ageMs / 1000 ) ;
		return ageS ;
	}

	/**
	 * Returns the age of the provided Location in milliseconds. If the API
	 * version is 17 or greater, the elapsedRealtimeNanos field in the Location
	 * object is used. Otherwise, the current time minus the time field in the
	 * location object is used.
	 * @param newLocation Location object whose age will be returned.
	 * @return The age of the provided Location in milliseconds.
	 */
	public long age (Location newLocation) {
		long age_ms = 0;
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			age_ms = age_ms_api_17(newLocation);
		} else {
			age_ms = age_ms_api_pre_17(newLocation);
		}
		return age_ms;
	}

	/**
	 * Returns the age of the provided Location in milliseconds. Note that the
	 * getElapsedRealtimeNanos is available only on API 17 and beyond.
	 * @param newLocation Location object whose age will be returned.
	 * @return The age of the provided Location in milliseconds.
	 */
	@TargetApi(17)
	private long age_ms_api_17 (Location newLocation) {
		// Uses boot-relative time, so changes to the wall clock do not affect it. Dividing
		// nanoseconds by 1,000,000 gives milliseconds.
		long age_ms = (SystemClock.elapsedRealtimeNanos() -
				newLocation.getElapsedRealtimeNanos()) / 1000000;
		return  age_ms;
	}

	private long age_ms_api_pre_17 (Location newLocation) {
		long age_ms = System.currentTimeMillis() - newLocation.getTime();
		return age_ms;
	}

	
}
