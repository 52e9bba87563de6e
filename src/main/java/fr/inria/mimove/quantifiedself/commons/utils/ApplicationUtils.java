/*
 * Static helpers for an Android app. They keep a noise-measurement bias in the default
 * SharedPreferences, send HTTP GET requests to a fixed server, and map settings, states and levels
 * to localized text or dialogs. Reads go through getCurrentBias, which fills in a missing source.
 * When the stored value came from the network and is more than a day old, it starts a background
 * download through updateNetworkBiasAsync, at most once an hour. That download is written back by
 * setCurrentBiasByNetwork. A user or calibration value replaces the source, after which neither
 * initDefaultBias nor getCurrentBias starts network refreshes. The bias methods share the static
 * lastNetworkBiasCheck throttle and the class lock.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.dalrebex.platform.PlatformInfo;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.aqinfo.helpers.CityNamesManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.helpers.HRMapManager;
import fr.inria.mimove.quantifiedself.commons.exceptions.RequestException;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.Noise;
import fr.inria.mimove.quantifiedself.features.routes.controlers.RoutingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationUtils {

    private static final String Tag = "ApplicationUtils";
    /**
     * Created on the first getBiasLocalCalibration call that needs measurements, from that
     * caller's context, and reused by every later call.
     */
    private static XmlUtils xmlUtils;

    public static final String POLLUTANT_CODE_NO2 = "no2";
    public static final String POLLUTANT_CODE_AQI = "aqi";

    /**
     * Base passed to sendGetRequest by downloadDefaultBias; a "/" and the method path are appended
     * to it there.
     */
    public static final String SERVER_URL = "https://io.ambiciti.mobi";
    public static final String SERVER_URL_NOSSL = "http://io.ambiciti.mobi";

    /**
     * Method paths relative to the server base, passed as the method argument of sendGetRequest.
     */
    public static final String GET_AQINFO = "aq/getAQInfo";
    public static final String GET_AQINFOS= "aq/getAQInfos";
    public static final String GET_AQ_ROUTES = "aq/getAQRoutes";
    public static final String GET_CITY_LIST = "aq/getCityList";
    public static final String GET_CITY_NAMES_LIST = "aq/getCityNamesList";
    public static final String GET_AREA_LIST = "aq/getAreaList";
    public static final String GET_TILE = "aq/getTile";
    public static final String GET_TILE_LIST = "aq/getTileList";

    public static final String EXIST_HASHTAG = "user/existHashtag";
    public static final String CREATE_HASHTAG = "user/createHashtag";

    /**
     * Preference keys for the bias state. Every value is stored as a string, including the float
     * bias and the set time in milliseconds.
     */
    public static final String BIAS_LAST_USER_VALUE = "valueUser";
    public static final String BIAS_LAST_CALIBRATION_VALUE = "valueCalibratrion";
    public static final String BIAS_SOURCE_KEY = "biasSource";
    public static final String BIAS_VALUE_KEY = "bias";
    public static final String BIAS_SETTIME_KEY = "biasSetTime";
    /**
     * Values written under BIAS_SOURCE_KEY by the three setters. The refresh logic treats only the
     * network source as replaceable.
     */
    public static final String BIAS_SOURCE_NETWORK = "network";
    public static final String BIAS_SOURCE_USER = "user";
    public static final String BIAS_SOURCE_CALIBRATION = "calibration";

    /**
     * Returns "Unknown" only when the package manager cannot find this app's own package;
     * otherwise returns whatever versionName the package info holds.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "Unknown";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return versionName;
        }
    }

    /**
     * Milliseconds of the last started network download, shared by initDefaultBias and
     * getCurrentBias. It starts at 0, so the first stale check in a process always downloads;
     * later ones wait an hour even if the stored bias stays stale.
     */
    private static long lastNetworkBiasCheck = 0;
    /**
     * Schedules a network refresh unless a user or calibration bias is stored. Every exception is
     * swallowed, so callers never see a failure here.
     */
    public static synchronized void initDefaultBias(final Context context){
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String biasStr = prefs.getString(BIAS_VALUE_KEY, null);
            String biasSource = prefs.getString(BIAS_SOURCE_KEY, null);
            String biasSetTime = prefs.getString(BIAS_SETTIME_KEY, null);

            // A value set by the user or by calibration is never replaced by the network.
            if (biasStr != null && biasSource != null && !biasSource.equals(BIAS_SOURCE_NETWORK)){
                Log.d(Tag, "bias already set, not by network");
                return;
            }

            // A value stored without a source is adopted as a network value, which also stamps the
            // set time with now. The local biasSetTime read above is still the old value, so the
            // age check below uses that.
            if (biasStr != null && biasSource == null){
                setCurrentBiasByNetwork(context, biasStr);
            }

            // A missing or non-numeric set time makes parseLong throw, leaving 0, which always
            // counts as older than a day.
            long biasSetTm = 0;
            try{
                long st = Long.parseLong(biasSetTime);
                biasSetTm = st;
            }
            catch (Exception ex){}

            long now = System.currentTimeMillis();

            // Example: set at T, now T+25h and last check two hours ago, so a download starts. If
            // the last check was thirty minutes ago, nothing happens until the hour has passed.
            if (now - biasSetTm > DateUtils.LENGTH_DAY){//re-set bias when older than a day
                if (now - lastNetworkBiasCheck > DateUtils.LENGTH_HOUR){
                    lastNetworkBiasCheck = now;
                    updateNetworkBiasAsync(context);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns the stored bias parsed as a float, or 0.0f when none is stored or it does not parse;
     * in both of those cases it first calls initDefaultBias to schedule a download. A download
     * started here only updates the preferences later, never this return value.
     */
    public static synchronized float getCurrentBias(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String biasStr = prefs.getString(BIAS_VALUE_KEY, null);
        String biasSource = prefs.getString(BIAS_SOURCE_KEY, null);
        String biasSetTime = prefs.getString(BIAS_SETTIME_KEY, null);
        float defaultBiasStr = 0.0f;
        float ret = defaultBiasStr;

        if (biasStr == null){
            initDefaultBias(context);
            return ret;
        }
        else
        {
            try{
                ret = Float.valueOf(biasStr);
            }
            catch(NumberFormatException ex){
                initDefaultBias(context);
                return ret;
            }
        }

        // A value with no source is labelled by exact float comparison with the local calibration.
        // Example: stored "2.3" with a local result of 2.3 becomes calibration; with 2.4, or with
        // no local data (IOException), it becomes network.
        if (biasSource == null){
            try {
                float currLocalBias = getBiasLocalCalibration(context);
                if (currLocalBias == ret){
                    //assume set by local calibration
                    setCurrentBiasByCalibration(context, ret);
                }
                else{
                    //in doubt set by network
                    setCurrentBiasByNetwork(context, ret);
                }
            } catch (IOException e) {
                //assume set by network
                setCurrentBiasByNetwork(context, ret);
            }
        }
        else {
            // Same one-day age and one-hour throttle as in initDefaultBias, applied only to
            // network-sourced values.
            if (BIAS_SOURCE_NETWORK.equals(biasSource)){
                //if last was set by network, check for probable updates once a day
                long biasSetTm = Long.parseLong(biasSetTime);

                long now = System.currentTimeMillis();

                if (now - biasSetTm > DateUtils.LENGTH_DAY){//re-set bias when older than a day
                    if (now - lastNetworkBiasCheck > DateUtils.LENGTH_HOUR){
                        lastNetworkBiasCheck = now;
                        updateNetworkBiasAsync(context);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Raw string saved by the calibration setter; null if it never wrote one.
     */
    public static String getLastCalibrationValue(final Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String biasStr = prefs.getString(BIAS_LAST_CALIBRATION_VALUE, null);
        return biasStr;
    }

    /**
     * Raw string saved by the user setter; null if it never wrote one.
     */
    public static String getLastUserValue(final Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String biasStr = prefs.getString(BIAS_LAST_USER_VALUE, null);
        return biasStr;
    }

    /**
     * Returns the stored source string, or "" when none is stored.
     */
    public static String getCurrentBiasMode(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String source = prefs.getString(BIAS_SOURCE_KEY, null);
        if (source == null)
            return "";
        return source;
    }

    /**
     * Formats with string concatenation, so 2.5f becomes "2.5", then delegates.
     */
    public static void setCurrentBiasByCalibration(final Context context, float biasStr){
        setCurrentBiasByCalibration(context, "" + biasStr);
    }

    /**
     * Non-numeric input is ignored silently. The write happens only when the string differs from
     * the stored value, and the comparison is textual, so "2.5" and "2.50" count as different.
     * Calibrating to the exact stored string leaves its source and set time untouched; for
     * example, a network "2.5" stays network.
     */
    public static synchronized void setCurrentBiasByCalibration(final Context context, String biasStr) {
        try{
            Float.valueOf(biasStr);
        }
        catch(NumberFormatException ex){
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String currentBiasStr = prefs.getString(BIAS_VALUE_KEY, null);
        if (currentBiasStr == null || !currentBiasStr.equals(biasStr)) {
            editor.putString(BIAS_LAST_CALIBRATION_VALUE, biasStr);
            editor.putString(BIAS_VALUE_KEY, biasStr);
            editor.putString(BIAS_SOURCE_KEY, BIAS_SOURCE_CALIBRATION);
            editor.putString(BIAS_SETTIME_KEY, "" + System.currentTimeMillis());
            // commit writes synchronously, so a getCurrentBias call right after this sees the new
            // value.
            editor.commit();
        }
    }

    public static void setCurrentBiasByNetwork(final Context context, float biasValue){
        setCurrentBiasByNetwork(context, "" + biasValue);
    }

    /**
     * Always writes, unlike the calibration setter, and keeps no last value. The new set time
     * restarts the one-day age used by the refresh checks.
     */
    public static synchronized void setCurrentBiasByNetwork(final Context context, String biasStr) {
        try{
            Float.valueOf(biasStr);
        }
        catch(NumberFormatException ex){
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BIAS_VALUE_KEY, biasStr);
        editor.putString(BIAS_SOURCE_KEY, BIAS_SOURCE_NETWORK);
        editor.putString(BIAS_SETTIME_KEY, "" + System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Also saves the string as the last user value, so getLastUserValue can return it after a
     * later network or calibration change.
     */
    public static synchronized void setCurrentBiasByUser(final Context context, String biasStr) {
        try{
            Float.valueOf(biasStr);
        }
        catch(NumberFormatException ex){
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BIAS_LAST_USER_VALUE, biasStr);
        editor.putString(BIAS_VALUE_KEY, biasStr);
        editor.putString(BIAS_SOURCE_KEY, BIAS_SOURCE_USER);
        editor.putString(BIAS_SETTIME_KEY, "" + System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Downloads off the main thread. On an I/O or request error the task yields null and the
     * preferences are left alone. On success, onPostExecute stores the "" + float string on the
     * main thread; that string always passes the setter's numeric check.
     */
    private static void updateNetworkBiasAsync(final Context taskcontext){
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    return "" + downloadDefaultBias(taskcontext);
                } catch (IOException e) {
                    Log.d(Tag, "Unable to get network bias - " + e.getMessage());
                } catch (RequestException e) {
                    Log.d(Tag, "Unable to get network bias - " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(String returnStr) {
                if (returnStr != null) {
                    ApplicationUtils.setCurrentBiasByNetwork(taskcontext, returnStr);
                }
            }
        }.execute();
    }

    /**
     * GETs device/getBias with the device maker, model and UID, and expects JSON carrying a
     * "result" field. A numeric result is returned; a non-numeric one throws RequestException. A
     * body that is not JSON, or has no "result" key, yields 0.0f.
     */
    public static float downloadDefaultBias(Context context) throws IOException, RequestException {
        PlatformInfo pf = new PlatformInfo(context);
        // Values are concatenated unencoded; the URI rebuild in sendGetRequest quotes characters
        // such as spaces.
        String parameters = "?deviceMaker=" + pf.getDeviceMaker() +
                "&deviceModel=" + pf.getDeviceModel() +
                "&deviceId=" + pf.getDeviceUID().toString();

        String response = "";
        try {
            response = sendGetRequest(SERVER_URL, "device/getBias", parameters, null);
            Log.d(Tag, "Default bias result is " + response);
        } catch (IOException e) {
            // check if error in JSON response
            try {
                // The message is the server's error body, because sendGetRequest carries it as the
                // IOException message through both throws.
                JSONObject jresponse = new JSONObject(e.getMessage());
                String biasResponse = jresponse.getString("result");
                if (biasResponse != null && biasResponse.equals(""))
                {
                    // Only the JSONException is caught around this, so the RequestException
                    // reaches the caller.
                    throw new RequestException("Unable to fetch network value for bias");
                }
            } catch (JSONException jsonex) {
                // cannot get error from response
            }
            // Any other error body, JSON or not, surfaces as an IOException with the same message.
            throw new IOException(e.getMessage(), e);
        }
        // parsing response
        JSONObject jresponse = null;
        // Example: {"result":"1.8"} returns 1.8f, {"result":"abc"} throws RequestException, and a
        // plain "OK" body returns 0.0f.
        try {
            // first parsing into JSON
            jresponse = new JSONObject(response);
            // getting result
            String biasResponse = jresponse.getString("result");
            // then as a float
            try {
                float defaultBias = Float.parseFloat(biasResponse);
                return defaultBias;
            } catch (Exception ex) {
                throw new RequestException("Unable to fetch network value for bias");
            }
        } catch (JSONException jsonex) {
            // response is not the expected JSON
            return 0.0f;
        }
    }

    /**
     * The target is url + "/" + method + parameters, so parameters must be empty or start with
     * "?". On 200 it returns the body, or the file name for a named attachment. Any other code
     * throws an IOException whose message is the error body. Every failure, including a malformed
     * URL, is rethrown as an IOException with the original as cause.
     */
    public static String sendGetRequest(String url, String method, String parameters, String cookie) throws IOException {
        URL urlRq = null;
        HttpURLConnection urlConnection = null;
        String returnStr = "";

        String baseUrl = url + "/" + method + parameters;

        try {
            // fix url not to contain spaces
            urlRq = new URL(baseUrl);
            // The multi-argument URI constructor quotes characters illegal in each component, so a
            // query value "a b" is sent as "a%20b".
            URI uri = new URI (urlRq.getProtocol(), urlRq.getUserInfo(),
                    urlRq.getHost(), urlRq.getPort(),
                    urlRq.getPath(), urlRq.getQuery(), urlRq.getRef());
            urlRq = uri.toURL();


            urlConnection = (HttpURLConnection) urlRq.openConnection();
            urlConnection.setDoInput(true);
            // Redirects are not followed; a 3xx response takes the non-OK branch below.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("GET");

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");
            if (cookie != null && !cookie.equals("")) {
                urlConnection.setRequestProperty("Cookie", "" + cookie);
            }
            urlConnection.setUseCaches (false);

            urlConnection.connect();

            // Only 200 counts as success; every other code, including other 2xx codes, takes the
            // error branch.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){

                String contentDisposition = urlConnection.getHeaderField("Content-Disposition");

                // When Content-Disposition gives a name, the body is written to a file under that
                // name in the temporary folder (the app's cache on Android) instead of being
                // returned. Only the last path element of the text after the first "=" is kept.
                if (contentDisposition != null && contentDisposition.indexOf("=") != -1)
                {
                    // split("=")[1] is the text between the first and second "=". Example:
                    // "attachment; filename=tiles/x.png" gives "x.png", and "a=b=c" gives "b".
                    // Quotes around the name are kept as part of it.
                    String fileName = new File(contentDisposition.split("=")[1]).getName();
                    // These names would resolve to the temporary folder itself or its parent, not
                    // to a file inside it.
                    if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                        throw new IOException("Invalid file name in response");
                    }
                    // A file already there under the same name is overwritten.
                    File f = new File(System.getProperty("java.io.tmpdir"), fileName);

                    byte[] buffer = new byte[64000];

                    InputStream is = urlConnection.getInputStream();

                    OutputStream fout = new FileOutputStream(f);
                    int n;
                    // Copies the stream in 64000-byte chunks until read returns -1.
                    while ((n = is.read(buffer)) != -1)
                    {
                        if (n > 0)
                            fout.write(buffer, 0, n);
                    }

                    fout.close ();
                    return fileName;

                }

                // readLine drops line terminators, so a multi-line body comes back joined with no
                // separators; bytes are decoded with the platform default charset.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String strLine = null;
                while ((strLine = br.readLine()) != null) {
                    returnStr = returnStr + strLine;
                }
                br.close();
            }
            else{// error response: its body becomes the exception message
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                String strLine = null;
                while ((strLine = br.readLine()) != null) {
                    returnStr = returnStr + strLine;
                }
                br.close();
                // Thrown inside the try, so the catch below wraps it again with the same message.
                throw new IOException(returnStr);
            }

        } catch (Exception e) {
            // Keeps the message, which downloadDefaultBias parses as the server's error body.
            throw new IOException(e.getMessage(), e);
        }
        return returnStr;
    }



    /**
     * Rewrites stored identifiers such as "sleep_start_2" into clock strings such as "23:00"; any
     * other stored value is left as is. The keys fall back to "0" and "8", which match no
     * identifier, so missing keys are not written. Identifiers 3 and 5 map to the same hour. One
     * editor is reused, so a later apply also carries the earlier change.
     */
    public static void fixSavedSleepingHours(Context context){

        Log.d(Tag, "fix saved sleeping hours");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String sleeStart = prefs.getString("SleepStart", "0");
        String sleeEnd = prefs.getString("SleepEnd", "8");

        if ("sleep_start_1".equals(sleeStart)){
            editor.putString("SleepStart", "22:00");
            editor.apply();
        }

        if ("sleep_start_2".equals(sleeStart)){
            editor.putString("SleepStart", "23:00");
            editor.apply();
        }

        if ("sleep_start_3".equals(sleeStart) || "sleep_start_5".equals(sleeStart)){
            editor.putString("SleepStart", "00:00");
            editor.apply();
        }

        if ("sleep_start_4".equals(sleeStart)){
            editor.putString("SleepStart", "01:00");
            editor.apply();
        }


        if ("sleep_end_1".equals(sleeEnd)){
            editor.putString("SleepEnd", "06:00");
            editor.apply();
        }

        if ("sleep_end_2".equals(sleeEnd)){
            editor.putString("SleepEnd", "07:00");
            editor.apply();
        }

        if ("sleep_end_3".equals(sleeEnd) || "sleep_end_5".equals(sleeEnd)){
            editor.putString("SleepEnd", "08:00");
            editor.apply();
        }

        if ("sleep_end_4".equals(sleeEnd)){
            editor.putString("SleepEnd", "09:00");
            editor.apply();
        }

    }


    /**
     * Prefers the saved last calibration value when it parses as a float. Otherwise it averages
     * microphone-minus-reference differences over the stored measurements and passes the result
     * through NumberUtils.round with 1. It throws IOException when there are no measurements. A
     * value whose first token is not numeric throws NumberFormatException.
     */
    public static float getBiasLocalCalibration(Context context) throws IOException{


        try {
            // A null saved value makes parseFloat throw NullPointerException, which the generic
            // catch absorbs along with format errors.
            float lastCalibrationValue = Float.parseFloat(ApplicationUtils.getLastCalibrationValue(context));
            return lastCalibrationValue;
        }
        catch (Exception ex){}

        if (xmlUtils == null) {
            xmlUtils = new XmlUtils(context);
        }


        ArrayList<HashMap<String, String>> measurements = xmlUtils.getMeasurements();

        if (measurements.size() == 0)
            throw new IOException("No local calibration data");

        float diff = 0;

        if (measurements != null && measurements.size() > 0) {
            float avgRef= 0;
            float avgMic = 0;
            float avgDiff = 0;
            for (HashMap<String, String> m : measurements) {
                // Only the first space-separated token is parsed, so "60 dB" reads as 60.
                float valMicS =  Float.valueOf(m.get("noise").split(" ")[0]);
                float valRefS =  Float.valueOf(m.get("reference").split(" ")[0]);
                avgMic+=valMicS;
                avgRef+=valRefS;
            }
            // The difference of sums divided by the count equals the mean of the per-pair
            // differences. Example: pairs 60/58 and 70/67 give (130 - 125) / 2 = 2.5.
            avgDiff = avgMic - avgRef;
            avgDiff/=measurements.size();
            avgDiff = NumberUtils.round(avgDiff, 1);
            diff = avgDiff;
        }

        return diff;
    }


    /**
     * Matches exact, case-sensitive English labels to localized strings; any other text, including
     * null, returns "".
     */
    public static String getActivityNameToDisplay(Context context, String text){

        if ("Unknown".equals(text)) {
            return context.getResources().getString(R.string.unkown);
        } else if ("In Vehicle".equals(text)) {
            return context.getResources().getString(R.string.in_vehicle);
        } else if ("On Bicycle".equals(text)) {
            return context.getResources().getString(R.string.on_bicycle);
        } else if ("On Foot".equals(text)) {
            return context.getResources().getString(R.string.on_foot);
        } else if ("Still".equals(text)) {
            return context.getResources().getString(R.string.still);
        } else if ("Tilting".equals(text)) {
            return context.getResources().getString(R.string.tilting);
        } else if ("Running".equals(text)) {
            return context.getResources().getString(R.string.running);
        } else if ("Walking".equals(text)) {
            return context.getResources().getString(R.string.walking);
        }


        return "";

    }

    /**
     * Returns the index of the first element equal to s, or -1 if none. A null s yields -1, while
     * a null element in a throws NullPointerException.
     */
    public static int getIndexOf(String s, String[] a){
        for (int i=0; i<a.length; i++){
            if (a[i].equals(s))
                return i;
        }
        return -1;
    }

    /**
     * From KitKat on, true only for the high-accuracy and sensors-only modes; false for other
     * modes or when the setting is missing. On older versions, true when the allowed-provider list
     * contains the GPS provider name.
     */
    public static boolean isHighAccuracyLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;

        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return locationProviders.contains(LocationManager.GPS_PROVIDER);
        }
    }



    /**
     * Reports whether the active network is connected or connecting; it does not test that any
     * server is reachable. No active network gives false.
     */
    public static boolean isConnectedToInternet(Context applicationContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }


    /**
     * Static synchronized methods share the class lock, so this initialization also blocks
     * concurrent bias reads and writes until it returns.
     */
    public static synchronized  void initCityList(Context context){
        RoutingManager.getInstance().init(context);
    }


    public synchronized static void initAreasList(){
        HRMapManager.getInstance().init();
    }

    public synchronized static void initCityNamesList(){
        CityNamesManager.getInstance().init();
    }


    /**
     * Looks the argument up as a permission group. Only a name the system knows as a group, with a
     * label, leads to the non-cancelable dialog; an unknown name is logged and nothing is shown.
     * The label is checked but not shown in the message.
     */
    public static void showPermissionSettingsDialog(final Context context, String permission){
        Log.d(Tag,"showPermissionSettingsDialog");
        CharSequence groupLabelToRequest = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        boolean requestPermission = false;

        try {
            PermissionGroupInfo pgi = context.getPackageManager().getPermissionGroupInfo(permission, 0);
            groupLabelToRequest = pgi.loadLabel(context.getPackageManager());
            if (groupLabelToRequest != null) {
                requestPermission = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (requestPermission){

            builder.setMessage(R.string.dialog_permission_settings_message)
                    .setCancelable(false);

            builder.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // open the app's details screen in system settings
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The "package" scheme with this app's package name selects its own details
                    // page.
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(intent);
                }
            })
                    .setNegativeButton(R.string.cancel, null);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Classification is delegated to Noise.getNoiseType; any result other than the four named
     * types falls through to the quiet string.
     */
    public static String getNoiseStringFromLevel(Context context, double level, Constants.AVERAGE_TYPE type){

        Constants.NOISE_TYPE noiseType = Noise.getNoiseType(level, type);

        if (noiseType == Constants.NOISE_TYPE.EXTREME)
            return context.getResources().getString(R.string.extreme);
        if (noiseType == Constants.NOISE_TYPE.VERY_LOUD)
            return context.getResources().getString(R.string.very_loud);
        if (noiseType == Constants.NOISE_TYPE.LOUD)
            return context.getResources().getString(R.string.loud);
        if (noiseType == Constants.NOISE_TYPE.NORMAL)
            return context.getResources().getString(R.string.normal);
        return context.getResources().getString(R.string.quiet);
    }


    /**
     * Uses half-open ranges, so a level exactly equal to AQI_THRESHOLD_2 is moderate. NaN fails
     * every comparison and ends in very high.
     */
    public static String getAirStringFromLevel(Context context, float level){
        if (level < Constants.AQI_THRESHOLD_1){
            return context.getResources().getString(R.string.very_low_pollution);
        } else if (level >= Constants.AQI_THRESHOLD_1 && level < Constants.AQI_THRESHOLD_2){
            return context.getResources().getString(R.string.low_pollution);
        } else if (level >= Constants.AQI_THRESHOLD_2 && level < Constants.AQI_THRESHOLD_3){
            return context.getResources().getString(R.string.moderate_pollution);
        } else if (level >= Constants.AQI_THRESHOLD_3 && level < Constants.AQI_THRESHOLD_4){
            return context.getResources().getString(R.string.high_pollution);
        }
        return context.getResources().getString(R.string.very_high_pollution);
    }


    /**
     * An empty path shows an error dialog instead. Otherwise the file's absolute path is
     * registered in external MediaStore images as a JPEG, and the returned content URI is shared
     * through a chooser. The share text is the journey label followed by the route title.
     */
    public static void openShareImageDialog(Context context, String  shareImagePath, String routeTitle){

        File imageFile = new File(shareImagePath);
        Uri screenshotUri;

        if (shareImagePath.equals("")){
            DialogUtils.showOkDialogWithText(context,context.getString(R.string.shareMapViewFailed));
        }
        else{

            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
            screenshotUri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);



            // Launch sharing dialog for image
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.journey_id) + " " + routeTitle);
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.sharing)));
        }
    }



 }
