/*
 * Geographic helpers. They cover sphere math on PointF pairs (destination point, haversine
 * distance, circle test), a bounding-box test, and a spherical Mercator projection with its
 * inverse. Geocoder lookups run only when isConnected reports an active network, and the city and
 * area lookups combine the geocoder with the HRMapManager singleton in opposite orders. One lookup
 * fetches web geocoding JSON through ApplicationUtils, and captureMapView saves a map snapshot as
 * a JPEG and passes its path to the share dialog. The projection reads latfac and lonfac, both set
 * to the equatorial radius.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.aqinfo.helpers.HRMapManager;
import fr.inria.mimove.quantifiedself.commons.models.LatLon;
import fr.inria.mimove.quantifiedself.features.routes.models.City;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class GeoUtils {

    /**
     * Latitude limits used by normalizeLatitude, and the longitude span and half-span used by
     * wrapLongitude.
     */
    public static final double SOUTH_POLE = -90.0;
    public static final double NORTH_POLE = 90.0;
    public static final double LON_RANGE = 360.0;
    public static final double DATELINE = 180.0;

    /**
     * Used in the Mercator formulas of forward and inverse.
     */
    public static final transient double HALF_PI_D = Math.PI / 2.0;
    public static final transient double wgs84_earthEquatorialRadiusMeters_D = 6378137.0;
    private static final String Tag = "GeoUtils";

    /**
     * Destination point on a sphere of radius 6371 km. x is read as latitude and y as longitude,
     * both in degrees; range is in metres and bearing in degrees clockwise from north. From (0,0)
     * with range 111195 m and bearing 90, the angular distance is 1°, giving (0, 1).
     */
    public static PointF calculateDerivedPosition(PointF point,
            double range, double bearing)
    {
        double EarthRadius = 6371000; // m
        double latA = Math.toRadians(point.x);
        double lonA = Math.toRadians(point.y);
        double angularDistance = range / EarthRadius;
        double trueCourse = Math.toRadians(bearing);

        double lat = Math.asin(
                Math.sin(latA) * Math.cos(angularDistance) +
                        Math.cos(latA) * Math.sin(angularDistance)
                        * Math.cos(trueCourse));

        double dlon = Math.atan2(
                Math.sin(trueCourse) * Math.sin(angularDistance)
                        * Math.cos(latA),
                Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat));

        // Adding π, taking the remainder modulo 2π and subtracting π wraps the longitude. For
        // lonA+dlon = 3.5 rad: 3.5+π = 6.64, the remainder is 0.36, and minus π gives -2.78 rad.
        double lon = ((lonA + dlon + Math.PI) % (Math.PI * 2)) - Math.PI;
        lat = Math.toDegrees(lat);
        lon = Math.toDegrees(lon);
        return new PointF((float) lat, (float) lon);
    }

    /**
     * Distance is in metres from getDistanceBetweenTwoPoints; a point exactly on the radius counts
     * as inside.
     */
    public static boolean pointIsInCircle(
            PointF circleCenter, PointF point, double circleRadius)
    {
        double distance = getDistanceBetweenTwoPoints(circleCenter, point);
        return distance <= circleRadius;
    }

    /**
     * Haversine great-circle distance in metres, with x as latitude and y as longitude. φ1 and λ1
     * are the latitude and longitude differences, φ2 and φ3 the two latitudes. (0,0) to (0,1)
     * gives a = sin²(0.5°) and c = 1° = 0.017453 rad, so 6371000·c ≈ 111195 m.
     */
    public static double getDistanceBetweenTwoPoints(PointF point1,
            PointF point2)
    {
        final double R = 6371000; // metres
        double φ1 = Math.toRadians(point2.x - point1.x);
        double λ1 = Math.toRadians(point2.y - point1.y);
        double φ2 = Math.toRadians(point1.x);
        double φ3 = Math.toRadians(point2.x);

        double a = Math.sin(φ1 / 2) * Math.sin(φ1 / 2)
                + Math.sin(λ1 / 2) * Math.sin(λ1 / 2) * Math.cos(φ2)
                * Math.cos(φ3);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    public static JSONObject getGoogleAddress(Context context,
            double currentLat, double currentLng) {
        // getting address from google api based on the given location
        JSONObject jsonObj = null;
        // Uses the doubles' default string form: 48.85 and 2.35 give
        // "?language=en&latlng=48.85,2.35". Any exception from the request or the JSON parse is
        // printed, and null is returned.
        String getUri = "?language=en&latlng=" + currentLat + "," + currentLng;
        try {

            String responseText = null;
            responseText = ApplicationUtils.sendGetRequest(
                    "https://maps.googleapis.com",
                    "maps/api/geocode/json", getUri, null);
            JSONObject jo = new JSONObject(responseText);
            jsonObj = jo;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Returns the first geocoder match, or null when offline, when nothing matches, or on
     * IOException. Other geocoder exceptions, such as IllegalArgumentException for out-of-range
     * coordinates, reach the caller.
     */
    public static Address getAndroidGmapddress(Context context,
            double currentLat, double currentLng) {
        try {
            if (!isConnected(context))
                return null;

            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(currentLat,
                    currentLng, 1);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            } else {
                return null;
            }
        } catch (IOException e) {

        }

        return null;
    }

    /**
     * Tries the geocoder's locality first and consults HRMapManager only when that gave null.
     */
    public static String getCurrentCityName(Context context,
            double currentLat, double currentLng) {
        String city = null;
        try {
            if (isConnected(context)) {
                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                List<Address> addresses = gcd.getFromLocation(currentLat,
                        currentLng, 1);
                if (addresses != null && addresses.size() > 0) {
                    city = addresses.get(0).getLocality();
                    Log.d(Tag, "city=" + city);
                }
            }
        } catch (IOException e) {

        }
        // When the geocoder gives no locality, fails or is offline, falls back to the known map
        // areas.
        if (city == null) {
            HRMapManager hrMapManager = HRMapManager.getInstance();
            city = hrMapManager.getMatchingCityName(currentLat, currentLng);
        }

        return city;
    }

    /**
     * The HRMapManager area id wins, and the geocoder's locality is returned only when no area
     * matches. The result may therefore be either kind of string, or null.
     */
    public static String getAreaId(Context context,
            double currentLat, double currentLng) {
        String city = null;
        // check the known map areas first, then fall back to the geocoder
        HRMapManager hrMapManager = HRMapManager.getInstance();
        city = hrMapManager.getMatchingAreaId(currentLat, currentLng);
        if (city == null) {
            try {
                if (isConnected(context) && city == null) {
                    Geocoder gcd = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses = gcd.getFromLocation(
                            currentLat,
                            currentLng, 1);
                    if (addresses != null && addresses.size() > 0) {
                        city = addresses.get(0).getLocality();
                        Log.d(Tag, "city=" + city);
                    }
                }
            } catch (IOException e) {

            }
        }
        return city;
    }

    /**
     * Asks for up to five matches and converts the first into a LatLon. Returns null when offline
     * or when the geocoder gives a null list; any exception inside is printed and leaves the
     * result null.
     */
    public static LatLon getLocationFromAddress(Context context,
            String strAddress) {
        try {
            if (!isConnected(context))
                return null;

            Geocoder coder = new Geocoder(context);
            List<Address> address;
            LatLon p1 = null;
            try {
                address = coder.getFromLocationName(strAddress, 5);
                if (address == null) {
                    return null;
                }
                Address location = address.get(0);
                if (location != null) {
                    location.getLatitude();
                    location.getLongitude();
                    p1 = new LatLon(
                            location.getLatitude(),
                            location.getLongitude());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return p1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Joins every address line of the first match, each followed by a newline, so two lines give
     * "L0\nL1\n". getMaxAddressLineIndex is -1 when there are no lines, which yields "". Being
     * offline or any exception also yields "".
     */
    public static String getCompleteAddressString(LatLon latLon,
            Context context) {
        String strAdd = "";
        try {
            if (!isConnected(context))
                return "";

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(
                    latLon.getLatitude(), latLon.getLongitude(), 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                for (int i = 0; i <= returnedAddress
                        .getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(
                            returnedAddress.getAddressLine(i)).append(
                            "\n");
                }
                strAdd = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(Tag, "address=" + strAdd);
        return strAdd;
    }

    /**
     * Only an exact "San Francisco" maps to "SF"; every other value, null included, is returned
     * unchanged.
     */
    public static String getCityCode(String city) {
        String cityCode = city;

        if ("San Francisco".equals(city))
            cityCode = "SF";

        return cityCode;
    }

    /**
     * boundsNW supplies the upper latitude and lower longitude, boundsES the lower latitude and
     * upper longitude, and all four edges are inclusive. A point can match only when the NW
     * longitude is not greater than the ES one.
     */
    public static boolean isInBoundingBox(LatLng mLatLng,
            City.LatLngPoint boundsNW,
            City.LatLngPoint boundsES)
    {
        boolean ns = mLatLng.latitude >= boundsES.getLat()
                && mLatLng.latitude <= boundsNW.getLat();
        boolean ew = mLatLng.longitude >= boundsNW.getLng()
                && mLatLng.longitude <= boundsES.getLng();
        return ns && ew;
    }

    /**
     * True only with an active network that reports itself connected; every geocoder call in this
     * class is gated on it.
     */
    private final static boolean isConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Requests an asynchronous snapshot: the method returns at once, and the callback later writes
     * the image and opens the share dialog.
     */
    public static void captureMapView(final GoogleMap mMap, final Context context, final String shareIntentText)
	{
		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

            // Holds the saved path. It stays "" when writing fails, and the share dialog still
            // opens with the empty path.
            private String filePath = "";

			@Override
			public void onSnapshotReady(Bitmap snapshot) {
                try {
                    // define the location for your stored file
                    File filesDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + context.getString(R.string.app_name));
                    boolean exist = filesDir.exists();
                    // Returning early here, or when the file already exists, skips the share
                    // dialog entirely.
                    if(!exist){
                        boolean dirCreated = filesDir.mkdirs();

                        if(!dirCreated){
                            return;}
                    }

                    // The millisecond timestamp makes names unique per millisecond; createNewFile
                    // returns false if the name is already taken.
                    File file = new File(filesDir,
                            "MapView_" + System.currentTimeMillis() + ".jpg");
                    boolean fileCreated = file.createNewFile();
                    if(!fileCreated){return;}

                    OutputStream os = new FileOutputStream(file);
                    // JPEG at quality 90 out of 100.
                    snapshot.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    os.flush();
                    os.close();

                    filePath = file.getAbsolutePath();
                } catch (FileNotFoundException e) {
                    Log.d("ImageCapture", "FileNotFoundException");
                    Log.d("ImageCapture", e.getMessage());
                    filePath = "";
                } catch (IOException e) {
                    Log.d("ImageCapture", "IOException");
                    Log.d("ImageCapture", e.getMessage());
                    filePath = "";
                }

                ApplicationUtils.openShareImageDialog(context, filePath, shareIntentText);
			}
		};
		mMap.snapshot(callback);
	}

	/**
	 * Formats the first match as its first address line, a newline, then locality and country
	 * joined by ", ", as in "L0\nCity, Country". Returns "" when offline or on any exception.
	 */
	public static String getAddressForPhotoReport(LatLon latLon, Context context) {
		String strAdd = "";
		try {
			if (!isConnected(context))
				return "";

			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(latLon.getLatitude(), latLon.getLongitude(), 1);
			if (addresses != null) {
				Address returnedAddress = addresses.get(0);
				strAdd = returnedAddress.getAddressLine(0) + "\n" + returnedAddress.getLocality() + ", " + returnedAddress.getCountryName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(Tag, "address=" + strAdd);
		return strAdd;
	}

	/**
	 * Both scales equal the equatorial radius, so forward's x and y are metres on a sphere of that
	 * radius.
	 */
	private static double latfac = wgs84_earthEquatorialRadiusMeters_D;
	private static double lonfac = wgs84_earthEquatorialRadiusMeters_D;

	/**
	 * Clamps latitude and wraps longitude, then projects: x = longitude in radians times the
	 * radius, y = R·ln(tan((lat + π/2)/2)). The result is [x, y], the reverse of the argument
	 * order. (0, 180) gives x = π·6378137 ≈ 20037508 m and y = 0.
	 */
	public static double[] forward(double aLatitude, double aLongitude) {
		aLatitude = normalizeLatitude(aLatitude);
		aLongitude = wrapLongitude(aLongitude);
		double[] locs = new double[2];
		double lat = Math.toRadians(aLatitude);
		locs[0] = Math.toRadians(aLongitude) * lonfac;
		locs[1] = latfac * Math.log(Math.tan((lat + HALF_PI_D) / 2));
		return locs;
	}

	/**
	 * Reverses forward with latitude = 2·atan(exp(y/R)) − π/2 and longitude = x/R, then clamps and
	 * wraps in degrees. Returns [latitude, longitude]. Float inputs and outputs keep roughly seven
	 * significant digits.
	 */
	public static float[] inverse(float x, float y) {
		float[] latlng = new float[2];
		double latitude = 2 * Math.atan(Math.exp(y / latfac)) - HALF_PI_D;
		double longitude = x / lonfac;
		latlng[0] = (float) normalizeLatitude(Math.toDegrees(latitude));
		latlng[1] = (float) wrapLongitude(Math.toDegrees(longitude));
		return latlng;
	}

	/**
	 * Clamps to [-90, 90]; values inside the range pass through unchanged.
	 */
	private static double normalizeLatitude(double aLatitude) {
		double rval = aLatitude;
		if (rval > NORTH_POLE) {
			rval = NORTH_POLE;
		}
		else if (rval < SOUTH_POLE) {
			rval = SOUTH_POLE;
		}

		return rval;
	}

	/**
	 * Only values outside [-180, 180] change. 190 gives tmp = 370 % 360 = 10, so the result is
	 * -170. -190 gives tmp = -10 % 360 = -10, since Java keeps the dividend's sign, so the result
	 * is 180 - 10 = 170.
	 */
	private static double wrapLongitude(double aLongitude) {
		double rval = aLongitude;
		if (rval < -DATELINE || rval > DATELINE) {
			double tmp = (rval + DATELINE) % LON_RANGE;
			if (tmp < 0.0) {
				rval = DATELINE + tmp;
			}
			else {
				rval = -DATELINE + tmp;
			}
		}
		return rval;
	}

}
