/*
 * Wraps HTTP calls to a server whose base URL is given at construction. A JSON POST helper and a
 * GET helper build each URL from that base plus a relative endpoint path, send the saved session
 * cookie, and turn replies other than 200 into GoFlowException. Login posts nickname, password and
 * appId and stores the returned broker URL, while the POST helper keeps the first Set-Cookie of
 * each successful reply so later requests reuse the session. Credentials, cookie, broker URL and
 * login time are static, so every instance shares one session. The first constructed instance also
 * installs process-wide HTTPS defaults, so trust managers must be set before that.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class EventClient
{
    protected static final int CONNECTION_RESTART_TIMEOUT = 2000;
    /**
     * Twenty minutes in milliseconds (20*60*1000 = 1,200,000); loginUser skips the server call
     * while the last successful login is younger than this.
     */
    private static final long LOGIN_TIMEOUT = 20*60*1000;


    /**
     * Endpoint paths are relative; the request helpers append them to the server URL and insert a
     * slash when the base lacks one, so a base ending in api gives api/user/login.
     */
    protected static final String  LOGIN = "user/login";
    protected static final String LOGOUT = "user/logout";
    protected static final String REGISTER_USER = "user/registerUser";
    protected static final String UNREGISTER_USER = "user/unregisterUser";
    protected static final String RESET_USER_PASSWORD = "user/resetUserPassword";

    protected static final String ASSIGN_ADMIN = "event/assignAdmin";
    protected static final String ASSIGN_DEVELOPER = "event/assignDvlp";
    protected static final String ASSIGN_OWNER = "event/assignOwner";
    protected static final String ASSIGN_USER = "event/assignUser";
    protected static final String REGISTER_APP = "event/registerApp";
    protected static final String UNREGISTER_APP = "event/unregisterApp";
    protected static final String PUBLISHER_INIT = "event/publisherInit";
    protected static final String PUBLISHER_SEND = "event/publisherSend";
    protected static final String PUBLISHER_START = "event/publisherStart";
    protected static final String PUBLISHER_STOP = "event/publisherStop";
    protected static final String PUBLISHER_TERMINATE = "event/publisherTerminate";
    protected static final String SUBSCRIBER_INIT = "event/subscriberInit";
    protected static final String SUBSCRIBER_REGISTER = "event/subscriberRegister";
    protected static final String SUBSCRIBER_TERMINATE = "event/subscriberTerminate";
    protected static final String SUBSCRIBER_UNREGISTER = "event/subscriberUnregister";
    protected static final String TOPIC_EXCHANGE_TYPE = "topic";

	protected static int heartbeats = 10;

	/**
	 * Empty strings rather than null, so setUserCredentials can call equals on them before any
	 * login has happened.
	 */
	protected static String appId = "";
	protected static String user  = "";
	protected static String pwd   = "";
	
	/**
	 * Set from the result field of the login reply; stays null until a login succeeds.
	 */
	protected static String rmqServerUrl = null;
	/**
	 * First Set-Cookie value from the latest successful POST; sent as the Cookie header on every
	 * later GET and POST from any instance.
	 */
	protected static  String sessionCookie;
	protected Gson gson = new Gson();
	protected String goFlowServerUrl;
	
    static SSLContext sslContext;
    static TrustManager[] trustManagers;
    static HostnameVerifier nameVerifier;
    /**
     * Time of the last successful login in milliseconds, or 0 to force the next loginUser call to
     * reach the server.
     */
    public static long lastLogin;
	
	public EventClient( String goFlowServerUrl) throws GoFlowException{
		this.goFlowServerUrl = goFlowServerUrl;
		
		// Captured before the SSL setup below, so the verifier reinstalled as the default is the
		// platform's own unless it was already set.
		if (nameVerifier == null) {
			nameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		}
		
		// Runs only for the first instance in the process; later instances reuse this context, so
		// trust managers passed to setTrustManagers after that point are not used.
		if (sslContext == null) {
			try {
				// null trust managers fall back to the platform defaults unless set through setTrustManagers
				sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, trustManagers, new SecureRandom());
				// These defaults apply to every HttpsURLConnection opened afterwards in the
				// process, not only to this client's requests.
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
				HttpsURLConnection.setDefaultHostnameVerifier(nameVerifier);
			} catch (Exception e) {
				throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Unable to set HTTPS configuration");
			}
		}
	}

	/**
	 * Validates all three values, then returns early when they equal the stored ones; otherwise it
	 * stores them, clears lastLogin so the timeout check cannot skip, and logs in at once, so a
	 * failed login still leaves the new values stored.
	 */
	public synchronized void setUserCredentials(String appId, String user, String pwd) throws GoFlowException {

		if (appId == null || appId.equals("") || !validId(appId))
    		throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+appId);
    	if (user == null || user.equals("") || !validId(user))
    		throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user must contain 4-30 characters a-z A-Z 0-9 _ + : -)"+user);
		if (pwd == null || pwd.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd)");
		
		// Identical credentials are treated as already logged in, even if the earlier login has
		// since passed its timeout.
		if (EventClient.appId.equals(appId) && EventClient.user.equals(user)) {
			if (EventClient.pwd.equals(pwd))
				return;
		}

		EventClient.appId = appId;
		EventClient.user  = user;
		EventClient.pwd   = pwd;
		lastLogin = 0;
		loginUser(user, pwd, appId);
	}

	public synchronized String getClientId() {
		return user;
	}

	public synchronized String getAppId() {
		return appId;
	}
	
	public static void setHeartbeats(int heartbeats) { EventClient.heartbeats = heartbeats; }
	
	public void loginUser(String nickname, String password, String appId) throws GoFlowException {
		long t2 = System.currentTimeMillis();
			
		// Example: after a login at 1,000,000 ms, a call at 2,000,000 returns at once because
		// 1,000,000 + 1,200,000 = 2,200,000 is later; the arguments are then ignored. lastLogin
		// changes only after a non-null result, so a failed attempt is retried on the next call.
		if (lastLogin+LOGIN_TIMEOUT>t2)
			return;
		JsonObject jsonPost = new JsonObject();
		jsonPost.addProperty("nickname", nickname);
		jsonPost.addProperty("password", password);
		jsonPost.addProperty("appId", appId);
		
		String jsonResponse = sendJsonPostRequest(LOGIN,jsonPost.toString());
		
		if (jsonResponse==null){
			throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to login");
		}
		// parse the json response
		Map<String, String> jsonmap = gson.fromJson(jsonResponse, new TypeToken<Map<String,String>>(){}.getType());
		// The reply must be a flat JSON object whose values parse as strings; its result field
		// carries the broker URL.
		rmqServerUrl = jsonmap.get("result");
		if (rmqServerUrl == null)
			throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to login");
		lastLogin = t2;
	}

	/**
	 * Clears lastLogin only after the GET returns normally; if it throws, the next loginUser call
	 * may still be skipped.
	 */
	public void logoutUser() throws GoFlowException {
		sendGetRequest(LOGOUT,"");
		lastLogin = 0;
	}
	
	protected boolean validId(String userId) {
		// Accepts only letters, digits, underscore, plus, colon and hyphen; the pattern also
		// matches the empty string, which callers reject before calling.
		if (userId.matches("^[a-zA-Z0-9_+:\\-]*$")) {
			return true;
		}
		return false;
	}

	protected boolean validEmail(String email) {
		// Requires at least one listed character before the @ sign and more after it.
		if (email.matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+.[a-zA-Z0-9-.]+$")) {
			return true;
		}
		return false;
	}
	
    /**
     * getParms is appended verbatim after the path, so it must already carry its own ? and
     * encoding; pass an empty string for none.
     */
    protected String sendGetRequest(String path, String getParms) throws GoFlowException {
    	String url ;
    	if (goFlowServerUrl.endsWith("/"))
    		url = goFlowServerUrl+path+getParms;
    	else
    		// add the trailing slash
    		url = goFlowServerUrl+"/"+path+getParms;
    	HttpURLConnection con = null;
	
    	String resMessage="";

    	try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setDoInput(true);
                // Redirects are not followed, so a 3xx reply counts as a failure and raises with
                // its own status code.
                con.setInstanceFollowRedirects(false);
                con.setRequestMethod("GET");
                con.setRequestProperty( "Content-Type", "application/json");
                con.setRequestProperty("charset", "utf-8");
                if(sessionCookie!=null && !sessionCookie.equals(""))
                		con.setRequestProperty ( "Cookie", ""+sessionCookie );
                con.setUseCaches( false );
                con.connect();

                int resCode = con.getResponseCode();
                // Any status other than 200, including other 2xx codes, reads the error body and
                // throws it with the status as the code.
                if (resCode != HttpURLConnection.HTTP_OK) {
                   
                    BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getErrorStream()));
                    String inputLine="";
                    
                    while ((inputLine = in.readLine()) != null){
                    	resMessage+= inputLine;
                    }
                    in.close();
                    try {
                        con.disconnect();
                    }
                    catch (Exception ex) {
                    	
                    }
                    
                    throw new GoFlowException(resCode, resMessage);
                }
                else{
                	String disposition = con.getHeaderField("Content-Disposition");

                	// A Content-Disposition header containing = switches to file download: the
                	// text between the first and second = is taken as the name, getName keeps only
                	// its last path part, the body is written under java.io.tmpdir, and the name
                	// is returned instead of the body. Example: attachment; filename=report.csv
                	// gives report.csv.
                	if (disposition != null&&disposition.indexOf("=")!=-1){
	                	//WE HAVE TO DOWNLOAD TO THE NAME SPECIFIED, IN THE TEMPORARY FOLDER
	                	String filePath = new File(disposition.split("=")[1]).getName();
	                	resMessage = filePath;
	                	File downloadFile = new File(System.getProperty("java.io.tmpdir"), filePath);
	        			
	        			// opens input stream from the HTTP connection
	        			byte[] buffer = new byte[4096];
	        			InputStream inputStream = con.getInputStream();
	        			
	        			// opens an output stream to save into file
	        			FileOutputStream outputStream = new FileOutputStream(downloadFile);
	        			
	        			int bytesRead = -1;
	        			while ((bytesRead = inputStream.read(buffer)) != -1) {
	        				if(bytesRead>0)
		        				outputStream.write(buffer, 0, bytesRead);
	        			}
	        			
	        			outputStream.close();
                	}
                	else {
		                // readLine drops line breaks, so a multi-line body comes back joined into
		                // one line.
		                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
		                String inputLine = "";
		                while ((inputLine = rd.readLine()) != null) {
		                	resMessage += inputLine;
		                }
		                
		                rd.close();
                	}
                }
                
    	}
    	catch (GoFlowException ex){
    		// Rethrown unchanged so the status code from the error branch is not replaced by
    		// NETWORK_ERROR below.
    		throw ex;
    	}
    	catch (Exception ex){
    		throw new GoFlowException(GoFlowException.NETWORK_ERROR,"Network error when sending json get : "+ex.getMessage()+" with reason "+ex.getMessage());
    	}
         
    	finally {
    		try {
    			// con may be null if opening the connection failed; the resulting exception is
    			// swallowed here.
    			con.disconnect();
    		}
    		catch (Exception ex) {
    		
    		}
    	}
    	return resMessage;
    }

    /**
     * Sends the body as UTF-8 JSON and returns the reply text; on 200 it also updates the shared
     * session cookie before reading the body.
     */
    protected String sendJsonPostRequest(String path,String jsonRun) throws GoFlowException {
    	String inputLine="";
    	
    	
    	String url ;
    	if (goFlowServerUrl.endsWith("/"))
    		url = goFlowServerUrl+path;
    	else
    		// add the trailing slash
    		url = goFlowServerUrl+"/"+path;
    	HttpURLConnection con = null;
	
    	String resMessage="";
    	// stays -1 while the request could not be sent
    	int resCode = -1;
    	try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setDoOutput( true );
                con.setDoInput(true);
                con.setInstanceFollowRedirects(false);
                con.setRequestMethod("POST");
                con.setRequestProperty( "Content-Type", "application/json;charset=utf-8");
                con.setRequestProperty( "Accept", "application/json");
                // Length counts UTF-8 bytes, not characters: {"a":"é"} is 9 characters but 10
                // bytes.
                con.setRequestProperty( "Content-Length", "" + Integer.toString(jsonRun.getBytes("UTF-8").length));
                if(sessionCookie!=null && !sessionCookie.equals(""))
                		con.setRequestProperty ( "Cookie", ""+sessionCookie );
                con.setUseCaches( false );
                con.connect();

                DataOutputStream wr = new DataOutputStream( con.getOutputStream());
                wr.write(jsonRun.getBytes("UTF-8"));
                wr.flush();
                wr.close();
                
                resCode = con.getResponseCode();
                
                if (resCode == HttpURLConnection.HTTP_OK) {
                        //Get Headers
                        String cookie = getCookieFromHeaders(con);
                        // A reply without Set-Cookie keeps the earlier cookie instead of clearing
                        // it.
                        if (cookie!=null && !cookie.equals(""))
                        		sessionCookie = cookie;
                	
                		InputStream x;
                        x = con.getInputStream();
                       
                        
                        InputStreamReader is = new InputStreamReader(x);
                        BufferedReader in = new BufferedReader(is);
                        while ((inputLine = in.readLine()) != null){
                                resMessage+= inputLine;
                        }
                        in.close();
                        if (con != null) {
                        	try {
                        		con.disconnect();
                        		// Nulling con makes the disconnect in finally hit a null
                        		// reference, which its empty catch absorbs.
                        		con = null;
                        	}
                        	catch (Exception ex) {
                        		ex.printStackTrace();
                        	}
                        }
                }
                else
                {
                        InputStream x;
                        x = con.getErrorStream();
                        InputStreamReader is = new InputStreamReader(x);
                        BufferedReader in = new BufferedReader(is);

                        while ((inputLine = in.readLine()) != null)
                                resMessage+= inputLine;

                        in.close();
                        
                        if (con != null) {
                        	try {
                        		con.disconnect();
                        		con = null;
                        	}
                        	catch (Exception ex) {
                        		ex.printStackTrace();
                        	}
                        }
                        // Statuses 400, 401, 402, 403 and 405 all raise code 400; any other
                        // status, such as 404 or 500, keeps its own code.
                        switch (resCode) {
			                case 400:
			                    throw new GoFlowException(400,resMessage);
			                case 401:
			                    throw new GoFlowException(400, resMessage);
			                case 402:
			                    throw new GoFlowException(400, resMessage);
			                case 403:
			                    throw new GoFlowException(400, resMessage);
			                case 405:
			                    throw new GoFlowException(400, resMessage);
			                default:
			                    throw new GoFlowException(resCode, resMessage);
                        }
                }
 
    	}
    	catch (IOException ie){
    		GoFlowException respex;
    		// resCode tells whether the server answered: once a status was read, the IOException
    		// is reported with that status, otherwise as OTHER_ERROR.
    		if (resCode != -1){
    			String msg = ie.getMessage();
    			respex = new GoFlowException(resCode,msg);
            }
            else{
            	String msg = ie.getMessage();
            	respex = new GoFlowException(GoFlowException.OTHER_ERROR,msg);
             }
    		throw respex;
    	}
  
         
         
    	finally {
    		try {
    			con.disconnect();
    		}
    		catch (Exception ex) {
    		
    		}
    	}
    
    	
    	return resMessage;
 }
    
    /**
     * Scans headers by index and returns only the first Set-Cookie value, compared
     * case-sensitively; index 0 may have a null key for the status line, so the loop stops only at
     * a null or empty key after index 0.
     */
    private String getCookieFromHeaders(HttpURLConnection con) {
        int i=0;
        
    
        String sCook=null;
        
        while (true) {
        	String key = con.getHeaderFieldKey(i);
        	if (key != null && key.equals("Set-Cookie")) {
        		sCook = con.getHeaderField(i);
                return sCook;
                
            }
        	else if (i > 0 && (key == null || key.equals("")))
        		break;
            i++;
        }
        

       
        return null;
    }

	/**
	 * A null argument is ignored; must run before the first EventClient is constructed to take
	 * part in the SSL setup.
	 */
	public static void setTrustManagers(TrustManager[] trustManagers) {
		if (trustManagers != null)
			EventClient.trustManagers = trustManagers;
	}

}
