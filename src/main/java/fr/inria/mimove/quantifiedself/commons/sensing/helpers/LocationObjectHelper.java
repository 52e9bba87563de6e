/*
 * Copies the fields of an Android Location into the app's LocationObject model.
 */
package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.location.Location;

import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;

/**
 * Convert standard location to Location Object.
 *
 */

public class LocationObjectHelper {

    /**
     * Returns null for null input. Satellite count and network type are read from extras only when
     * extras exist; under Bundle rules a missing key gives 0 for the satellite count and null for
     * the network type.
     */
    public static LocationObject convertToLocationObject ( Location l ) {
        if ( l == null )
            return null ;
        LocationObject lo = new LocationObject();
        lo.setProvider(l.getProvider());
        lo.setLatitude(l.getLatitude());
        lo.setLongitude(l.getLongitude());
        lo.setAccuracy(l.getAccuracy());
        lo.setAltitude(l.getAltitude());
        lo.setHasBearing(l.hasBearing());
        lo.setHasSpeed(l.hasSpeed());
        lo.setBearing(l.getBearing());
        lo.setSpeed(l.getSpeed());
        lo.setTime(l.getTime());
        if ( l.getExtras() != null ) {
            lo.setSatellites(l.getExtras().getInt("satellites"));
            lo.setNetwork_type(l.getExtras().getString("networkLocationType"));
        }
        return lo;
    }

}
