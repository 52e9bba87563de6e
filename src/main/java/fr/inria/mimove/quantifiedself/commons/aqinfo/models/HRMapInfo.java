/*
 * Data model for the area list that HRMapManager fills with Gson from JSON: a timestamp and an
 * array of areas. Each area has an id, a centre, two corner points, names keyed by language, a
 * pollutant table and a transparency value. Gson matches these field names to the JSON keys, so
 * renaming a field breaks parsing. HRLatLng stores coordinates as doubles and builds a Maps LatLng
 * on request; the print methods write the contents to standard output.
 */
package fr.inria.mimove.quantifiedself.commons.aqinfo.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.Hashtable;

public class HRMapInfo {

    public static class HRAreaInfo {
        private String area = "";
        /**
         * Null unless set or parsed; print reads center, names and pollutant, so all three must be
         * present before it is called.
         */
        private HRLatLng center = null;
        /**
         * Corners of the area's box, used by HRMapManager for containment and overlap tests.
         */
        private HRLatLng top_left = null;
        private HRLatLng bottom_right = null;
        /**
         * Keyed by language code; HRMapManager reads the "fr" or "en" entry.
         */
        private Hashtable<String, String> names = null;
        private Hashtable<String, String> pollutant = null;
        private float transparency = 0f;

        public void print() {
            System.out.println("area=" + area + " center=" + center.getLat() + " "
                    + center.getLng() + " names=" + names.toString() + " pollutant="
                    + pollutant.toString());
        }

        public String getArea() {
            return area;
        }

        public void setArea(String area) {
            this.area = area;
        }

        public HRLatLng getCenter() {
            return center;
        }

        public void setCenter(HRLatLng center) {
            this.center = center;
        }

        public Hashtable<String, String> getNames() {
            return names;
        }

        public void setNames(Hashtable<String, String> names) {
            this.names = names;
        }

        public Hashtable<String, String> getPollutant() {
            return pollutant;
        }

        public void setPollutant(Hashtable<String, String> pollutant) {
            this.pollutant = pollutant;
        }

        public float getTransparency() {
            return transparency;
        }

        public void setTransparency(float transparency) {
            this.transparency = transparency;
        }

        public HRLatLng getTop_left() {
            return top_left;
        }

        public void setTop_left(HRLatLng top_left) {
            this.top_left = top_left;
        }

        public HRLatLng getBottom_right() {
            return bottom_right;
        }

        public void setBottom_right(HRLatLng bottom_right) {
            this.bottom_right = bottom_right;
        }
    }

    public static class HRLatLng {
        double lat = 0.0;
        double lng = 0.0;

        /**
         * No-argument constructor lets Gson create an instance and then fill lat and lng.
         */
        public HRLatLng() {

        }

        public HRLatLng(double l, double lg) {
            this.lat = l;
            this.lng = lg;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        /**
         * Builds a new LatLng on each call.
         */
        public LatLng getLatLng() {
            return new LatLng(lat, lng);
        }
    }

    private long timestamp = 0L;

    /**
     * Starts as an empty array, so loops over getAreas on a new instance run zero times.
     */
    HRAreaInfo areas[] = new HRAreaInfo[0];

    public HRAreaInfo[] getAreas() {
        return areas;
    }

    public void setAreas(HRAreaInfo[] areas) {
        this.areas = areas;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void print() {
        System.out.println("ts : " + this.timestamp);
        // Concatenating an array prints its type and hash, not its elements; the loop below prints
        // each area.
        System.out.println("areas : " + this.areas);
        if (areas != null) {
            for (HRAreaInfo ai : areas) {
                ai.print();
            }
        }

    }
}
