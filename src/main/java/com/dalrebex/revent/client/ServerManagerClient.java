/*
 * Builds GET query strings for a back end and returns each raw response as a string. The
 * constructor checks the app id and credentials and logs in; because a failed login throws, a
 * client object exists only after login succeeds. Each query method first instantiates the given
 * data class by reflection to get its class id and the CLASS_VERSION of its location and value
 * classes. It then validates the location id, appends the optional parameters and sends the query
 * through the inherited sendGetRequest. A null response or a request failure becomes a
 * GoFlowException.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowLocation;
import com.dalrebex.crowdsource.data.GoFlowValue;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

public class ServerManagerClient extends EventClient {

  /**
   * Creates a session to the back end server
   * 
   * @param baseUrl
   *          the server's back end base URL
   * @param appId
   *          a local namespace id for your app (4-30 characters a-z A-Z 0-9 _ + : -)
   * @param user
   *          : your dashboard user
   * @param pwd
   *          : your dashboard user password
   * @throws GoFlowException
   */
  public ServerManagerClient(String baseUrl, String appId, String user, String pwd) throws GoFlowException {
    // super must be the first statement, so the base URL is handed over before appId, user and pwd
    // are checked.
    super(baseUrl);
    // validId runs only on a non-null, non-empty appId; the message describes a 4-30 character
    // alphabet, but the rule applied is whatever validId enforces.
    if (appId == null || appId.equals("") || !validId(appId)) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
          + appId);
    }
    if (user == null || user.equals("")) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user): null or empty");
    }
    if (pwd == null || pwd.equals("")) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd): null or empty");
    }
    // The three values are stored before loginUser runs; if login then fails, the constructor
    // throws and no object reaches the caller.
    this.appId = appId;
    this.user = user;
    this.pwd = pwd;
    try {
      loginUser(user, pwd, appId);
    } catch (Exception e) {
      // Any failure from loginUser, checked or unchecked, is printed and replaced by LOGIN_ERROR,
      // so the cause's own message is not passed on.
      e.printStackTrace();
      throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to log in");
    }
  }
  
  /**
   * Queries event/getMonitoredData for one location and data type, with freshness sent as a number
   * of seconds.
   */
  public String getMonitoredData(String locationId, boolean isServerTS, int freshnessInSec, Class<?> observedData ) throws GoFlowException {
    String eventType = null;
    Integer locationVersion = null;
    Integer valueVersion = null;
    try {
      // The data class must be instantiable with a no-argument constructor; the instance serves
      // only to read its class id and to find its location and value classes.
      GoFlowData goFlowEvent = (GoFlowData) observedData.newInstance();
      eventType = goFlowEvent.getClassId();
      Class locationClass = goFlowEvent.locationClass();
      GoFlowLocation locationObj = (GoFlowLocation)locationClass.newInstance();
      // getField finds public fields only, inherited ones included; a missing CLASS_VERSION throws
      // NoSuchFieldException, which the second catch turns into OTHER_ERROR.
      locationVersion = (Integer) locationClass.getField("CLASS_VERSION").get(locationObj);
      Class valueClass = goFlowEvent.dataClass();
      GoFlowValue valueObj = (GoFlowValue)valueClass.newInstance();
      valueVersion = (Integer) valueClass.getField("CLASS_VERSION").get(locationObj);
    } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
      throw new GoFlowException(GoFlowException.OTHER_ERROR, e.getMessage());
    } catch (Exception e) {
      throw new GoFlowException(GoFlowException.OTHER_ERROR, e.getMessage());
    }

    // The location id is checked only after reflection, so a bad data class is reported before a
    // bad location id.
    if (locationId == null || locationId.equals("") || !validId(locationId)) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
          + locationId);
    }
    // At this point eventType is null only if getClassId returned null, since any reflection
    // failure has already thrown.
    if (eventType == null || eventType.equals("")) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (classId):" + eventType);
    }

    // freshness is clamped to the range [-1, 86400] seconds
    if (freshnessInSec < -1) {
      // Example: 100000 becomes 86400 and -5 becomes -1; in-range values such as 0 pass unchanged.
      freshnessInSec = -1;
    }
    if (freshnessInSec > 86400) {
      freshnessInSec = 86400;
    }
    // Values are concatenated as they are, without URL encoding. For locationId abcd, freshness
    // 60, type T and isServerTS true the query starts
    // ?freshness=60&locationId=abcd&dataType=T&isServerTS=true.
    String query = "?freshness=" + freshnessInSec + "&locationId=" + locationId + "&dataType=" + eventType + "&isServerTS=" + isServerTS;
    if (valueVersion != null) {
      query += "&valueVersion=" + valueVersion;
    }
    if (locationVersion != null) {
      query += "&locationVersion=" + locationVersion;
    }

    // Exceptions from sendGetRequest are not caught here and reach the caller as thrown; only a
    // null response is turned into OTHER_ERROR.
    String result = sendGetRequest("event/getMonitoredData", query);
    if (result == null)
      throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get monitored data for " + query );
    return result;
  }

  /**
   * Range variant: the start and end dates are sent as the caller's strings, with no parsing or
   * order check, and no freshness parameter is sent.
   */
  public String getMonitoredData(String locationId, boolean isServerTS, String startDate, String endDate, Class<?> observedData ) throws GoFlowException {
    if (startDate == null || startDate.equals("")) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (startDate):" + startDate);
    }
    if (endDate == null || endDate.equals("")) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (endDate):" + endDate);
    }

    if (locationId == null || locationId.equals("") || !validId(locationId)) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
          + locationId);
    }
    // observedData is checked before any use, so a null class yields INVALID_PARAMETERS rather
    // than a reflection error.
    if (observedData == null) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + observedData);
    }
    String eventType = null;
    Integer locationVersion = null;
    Integer valueVersion = null;
    // Exceptions are caught and dropped. Fields assigned before a failure keep their values and
    // the rest stay null, and a null version is simply left out of the query below.
    try {
      GoFlowData goFlowEvent = (GoFlowData) observedData.newInstance();
      eventType = goFlowEvent.getClassId();
      Class locationClass = goFlowEvent.locationClass();
      GoFlowLocation locationObj = (GoFlowLocation)locationClass.newInstance();
      locationVersion = (Integer) locationClass.getField("CLASS_VERSION").get(locationObj);
      Class valueClass = goFlowEvent.dataClass();
      GoFlowValue valueObj = (GoFlowValue)valueClass.newInstance();
      valueVersion = (Integer) valueClass.getField("CLASS_VERSION").get(locationObj);
    } catch (Exception e) {
    }

    // The dates come first in this query, followed by the location, the data type and the
    // timestamp flag.
    String query = "?startDate=" + startDate + "&endDate=" + endDate + "&locationId=" + locationId + "&dataType=" + eventType + "&isServerTS=" + isServerTS;
    if (valueVersion != null) {
      query += "&valueVersion=" + valueVersion;
    }
    if (locationVersion != null) {
      query += "&locationVersion=" + locationVersion;
    }
    // The null-response IOException is thrown inside the try so that it and any request failure
    // share one catch, which reports OTHER_ERROR with the full query.
    try {
      String result = sendGetRequest("event/getMonitoredData", query);
      if (result == null)
        throw new IOException("Unable to get monitored data for " + query);
      return result;
    } catch (Exception e) {
      throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get monitored data for " + query);
    }
  }


  /**
   * Sends a query to event/getCSDataDumpSyncUrl and returns the response string; freshness and
   * each date bound are optional and sent only when they carry a value.
   */
  public String getCSDataDumpSyncUrl(String locationId, boolean isServerTS, int freshnessInSec, long startDate, long endDate, Class<?> observedData )
      throws GoFlowException {
    if (locationId == null || locationId.equals("") || !validId(locationId)) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
          + locationId);
    }
    if (observedData == null) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + observedData);
    }
    
    String eventType = null;
    Integer locationVersion = null;
    Integer valueVersion = null;
    try {
      GoFlowData goFlowEvent = (GoFlowData) observedData.newInstance();
      eventType = goFlowEvent.getClassId();
      Class locationClass = goFlowEvent.locationClass();
      GoFlowLocation locationObj = (GoFlowLocation)locationClass.newInstance();
      locationVersion = (Integer) locationClass.getField("CLASS_VERSION").get(locationObj);
      Class valueClass = goFlowEvent.dataClass();
      GoFlowValue valueObj = (GoFlowValue)valueClass.newInstance();
      valueVersion = (Integer) valueClass.getField("CLASS_VERSION").get(locationObj);
    } catch (Exception e) {
    }
    
    String query = "?locationId=" + locationId + "&dataType=" + eventType;
    if (valueVersion != null) {
      query += "&valueVersion=" + valueVersion;
    }
    if (locationVersion != null) {
      query += "&locationVersion=" + locationVersion;
    }
    // Freshness is sent only when positive, so 0 or a negative value leaves it out; unlike
    // getMonitoredData, no upper clamp is applied.
    if (freshnessInSec > 0)
      query += "&freshness=" + freshnessInSec;
    // A negative date leaves that bound out: startDate -1 omits it, while 0 is still sent as
    // startDate=0.
    if (startDate >= 0)
      query += "&startDate=" + startDate;
    if (endDate >= 0)
      query += "&endDate=" + endDate;
    // isServerTS is always appended, and always after the optional parameters.
    query += "&isServerTS=" + isServerTS;

    try {
      String result = sendGetRequest("event/getCSDataDumpSyncUrl", query);
      if (result == null)
        throw new IOException("Unable to get data dump for " + query);
      return result;
    } catch (Exception e) {
      throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + query);
    }

  }

  /**
   * Builds exactly the same query as the long-date getCSDataDumpSyncUrl and differs from it only
   * in sending to event/getCSDataDumpAsyncUrl.
   */
  public String getCSDataDumpAsyncUrl(String locationId, boolean isServerTS, int freshnessInSec, long startDate, long endDate, Class<?> observedData )
      throws GoFlowException {
    if (locationId == null || locationId.equals("") || !validId(locationId)) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
          + locationId);
    }
    if (observedData == null) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + observedData);
    }

    String eventType = null;
    Integer locationVersion = null;
    Integer valueVersion = null;
    try {
      GoFlowData goFlowEvent = (GoFlowData) observedData.newInstance();
      eventType = goFlowEvent.getClassId();
      Class locationClass = goFlowEvent.locationClass();
      GoFlowLocation locationObj = (GoFlowLocation)locationClass.newInstance();
      locationVersion = (Integer) locationClass.getField("CLASS_VERSION").get(locationObj);
      Class valueClass = goFlowEvent.dataClass();
      GoFlowValue valueObj = (GoFlowValue)valueClass.newInstance();
      valueVersion = (Integer) valueClass.getField("CLASS_VERSION").get(locationObj);
    } catch (Exception e) {
    }

    String query = "?locationId=" + locationId + "&dataType=" + eventType;
    if (valueVersion != null) {
      query += "&valueVersion=" + valueVersion;
    }
    if (locationVersion != null) {
      query += "&locationVersion=" + locationVersion;
    }

    if (freshnessInSec > 0)
      query += "&freshness=" + freshnessInSec;
    if (startDate >= 0)
      query += "&startDate=" + startDate;
    if (endDate >= 0)
      query += "&endDate=" + endDate;
    query += "&isServerTS=" + isServerTS;

    try {
      String result = sendGetRequest("event/getCSDataDumpAsyncUrl", query);
      if (result == null)
        throw new IOException("Unable to get data dump for " + query);
      return result;
    } catch (Exception e) {
      throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + query);
    }
  }

  /**
   * String-date async variant. A date is sent whenever it is non-null, so an empty string still
   * produces startDate= with no value, and the text is sent without encoding.
   */
  public String getCSDataDumpAsyncUrl(String locationId, boolean isServerTS, int freshnessInSec, String startDate, String endDate, Class<?> observedData )
      throws GoFlowException {

    if (locationId == null || locationId.equals("") || !validId(locationId)) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
          + locationId);
    }
    if (observedData == null) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + observedData);
    }

    String eventType = null;
    Integer locationVersion = null;
    Integer valueVersion = null;
    try {
      GoFlowData goFlowEvent = (GoFlowData) observedData.newInstance();
      eventType = goFlowEvent.getClassId();
      Class locationClass = goFlowEvent.locationClass();
      GoFlowLocation locationObj = (GoFlowLocation)locationClass.newInstance();
      locationVersion = (Integer) locationClass.getField("CLASS_VERSION").get(locationObj);
      Class valueClass = goFlowEvent.dataClass();
      GoFlowValue valueObj = (GoFlowValue)valueClass.newInstance();
      valueVersion = (Integer) valueClass.getField("CLASS_VERSION").get(locationObj);
    } catch (Exception e) {
    }

    String query = "?locationId=" + locationId + "&dataType=" + eventType;
    if (valueVersion != null) {
      query += "&valueVersion=" + valueVersion;
    }
    if (locationVersion != null) {
      query += "&locationVersion=" + locationVersion;
    }

    if (freshnessInSec > 0)
      query += "&freshness=" + freshnessInSec;
    if (startDate != null)
      query += "&startDate=" + startDate;
    if (endDate != null)
      query += "&endDate=" + endDate;
    query += "&isServerTS=" + isServerTS;

    try {
      String result = sendGetRequest("event/getCSDataDumpAsyncUrl", query);
      if (result == null)
        throw new IOException("Unable to get data dump for " + query);
      return result;
    } catch (Exception e) {
      throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + query);
    }
  }

  /**
   * String-date sync variant. It builds the same query as the string-date async method and differs
   * only in the endpoint.
   */
  public String getCSDataDumpSyncUrl(String locationId, boolean isServerTS, int freshnessInSec, String startDate, String endDate, Class<?> observedData )
      throws GoFlowException {
    if (locationId == null || locationId.equals("") || !validId(locationId)) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
          + locationId);
    }
    if (observedData == null) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + observedData);
    }

    String eventType = null;
    Integer locationVersion = null;
    Integer valueVersion = null;
    try {
      GoFlowData goFlowEvent = (GoFlowData) observedData.newInstance();
      eventType = goFlowEvent.getClassId();
      Class locationClass = goFlowEvent.locationClass();
      GoFlowLocation locationObj = (GoFlowLocation)locationClass.newInstance();
      locationVersion = (Integer) locationClass.getField("CLASS_VERSION").get(locationObj);
      Class valueClass = goFlowEvent.dataClass();
      GoFlowValue valueObj = (GoFlowValue)valueClass.newInstance();
      valueVersion = (Integer) valueClass.getField("CLASS_VERSION").get(locationObj);
    } catch (Exception e) {
    }

    String query = "?locationId=" + locationId + "&dataType=" + eventType;

    if (valueVersion != null) {
      query += "&valueVersion=" + valueVersion;
    }
    if (locationVersion != null) {
      query += "&locationVersion=" + locationVersion;
    }
    
    if (freshnessInSec > 0)
      query += "&freshness=" + freshnessInSec;
    if (startDate != null)
      query += "&startDate=" + startDate;
    if (endDate != null)
      query += "&endDate=" + endDate;
    query += "&isServerTS=" + isServerTS;

    try {
      String result = sendGetRequest("event/getCSDataDumpSyncUrl", query);
      if (result == null)
        throw new IOException("Unable to get data dump for " + query);
      return result;
    } catch (Exception e) {
      throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + query);
    }
  }

  /**
   * This is a non-static inner class, so each instance is bound to an enclosing
   * ServerManagerClient; both fields are package-private. The filter method below takes FilterOp,
   * not this type.
   */
  public class FilterParam {
    String property;
    String value;
  }

  /**
   * Same query as the string-date sync variant, plus an optional filter list. A null vector sends
   * no filters parameter, while an empty vector sends the JSON array [] encoded as %5B%5D.
   */
  public String getCSDataDumpSyncUrl(String locationId, boolean isServerTS, int freshnessInSec, String startDate, String endDate, Vector<FilterOp> filters,
      Class<?> observedData ) throws GoFlowException {

    if (locationId == null || locationId.equals("") || !validId(locationId)) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
          + locationId);
    }
    if (observedData == null) {
      throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + observedData);
    }

    String eventType = null;
    Integer locationVersion = null;
    Integer valueVersion = null;
    try {
      GoFlowData goFlowEvent = (GoFlowData) observedData.newInstance();
      eventType = goFlowEvent.getClassId();
      Class locationClass = goFlowEvent.locationClass();
      GoFlowLocation locationObj = (GoFlowLocation)locationClass.newInstance();
      locationVersion = (Integer) locationClass.getField("CLASS_VERSION").get(locationObj);
      Class valueClass = goFlowEvent.dataClass();
      GoFlowValue valueObj = (GoFlowValue)valueClass.newInstance();
      valueVersion = (Integer) valueClass.getField("CLASS_VERSION").get(locationObj);
    } catch (Exception e) {
    }

    String query = "?locationId=" + locationId + "&dataType=" + eventType;

    if (valueVersion != null) {
      query += "&valueVersion=" + valueVersion;
    }
    if (locationVersion != null) {
      query += "&locationVersion=" + locationVersion;
    }
    
    if (freshnessInSec > 0)
      query += "&freshness=" + freshnessInSec;
    if (startDate != null)
      query += "&startDate=" + startDate;
    if (endDate != null)
      query += "&endDate=" + endDate;
    query += "&isServerTS=" + isServerTS;

    if (filters != null) {
      // Gson writes the FilterOp fields into the JSON as they are. The JSON is URL encoded as UTF-8
      // before it is placed in the query.
      String filtersJson = new GsonBuilder().create().toJson(filters);
      if (filtersJson != null) {
        try {
          // URLEncoder uses form encoding, where a space becomes '+', so replacing '+' sends
          // spaces as %20. A literal '+' in the JSON is already encoded as %2B and is not touched.
          // Example: [{"v":"a b"}] becomes %5B%7B%22v%22%3A%22a%20b%22%7D%5D.
          query += "&filters=" + URLEncoder.encode(filtersJson, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
          throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to encode filters for " + query);
        }
      }
    }

    try {
      // Filters are appended after isServerTS, so they are the last parameter in the query sent.
      String result = sendGetRequest("event/getCSDataDumpSyncUrl", query);
      if (result == null)
        throw new IOException("Unable to get data dump for " + query);
      return result;
    } catch (Exception e) {
      throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + query);
    }

  }

}
