/*
 * Talks to a remote service over HTTP to check whether a hashtag exists and to create one, reading
 * a "result" field from each JSON reply as a boolean. The check goes through a static GET helper.
 * That helper returns the response body with line breaks removed, or, when the server sends a
 * Content-Disposition header containing '=', saves the body as a temporary file and returns its
 * name. Creation goes through a JSON POST helper that sends and refreshes a session cookie kept in
 * a static field, so the cookie set by one successful POST is reused by later POSTs from any
 * instance. Network failures and non-200 statuses reach callers as IOException.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class ExperimentUtils {
	/**
	 * Shared by all instances. sendJsonPostRequest stores the first non-empty Set-Cookie value
	 * from a 200 reply here and sends it back as the Cookie header on later POSTs; GET requests
	 * ignore it and take their cookie as an argument.
	 */
	protected static String sessionCookie = null;

	private Gson gson = new Gson();
	private final static String Tag = "ExperimentUtils";

	/**
	 * Returns true only when the reply's "result" string reads "true" in any letter case: "TRUE"
	 * gives true, while "no" gives false. A reply that is not a JSON object, lacks "result", or is
	 * a downloaded file name instead of a body becomes an IOException.
	 */
	public Boolean doesHashtagExist(String hashtag) throws IOException {
		// The hashtag is percent-encoded so that characters such as '#' and '&' stay part of
		// the value.
		String getUri = "?hashtag=" + URLEncoder.encode(hashtag, "UTF-8").replace("+", "%20");
		String responseText = null;
		try {
			responseText = sendGetRequest("https://api.server.example",
					"user/existHashtag", getUri, null);
			Log.d(Tag, "hashtag test result is " + responseText);

		} catch (IOException e) {
			throw new IOException("Unable to connect to server " + e.getMessage());
		}
		// A parse error or a missing key lands in the outer catch, which rewraps it as an
		// IOException carrying the cause's message.
		try {
			JSONObject jo = new JSONObject(responseText);
			String result = jo.getString("result");
			try {
				Boolean ret = Boolean.parseBoolean(result);
				return ret;
			} catch (Exception e) {
				throw new IOException("Unable to fetch value " + e.getMessage());
			}
		} catch (Exception je) {
			throw new IOException("Unable to fetch value " + je.getMessage());
		}
	}

	/**
	 * Creates a new hashtag
	 * 
	 * @throws IOException
	 **/

	public boolean createNewExperimentHashtag(String hashtag) throws IOException {
		// toString serialises this as a one-field JSON object, escaping the value as JSON
		// requires.
		JsonObject request = new JsonObject();

		request.addProperty("hashtag", hashtag);

		// Either returns the body of a 200 reply or throws; a successful call may also replace the
		// shared session cookie.
		String result = sendJsonPostRequest("https://api.server.example",
				"user/createHashtag", request.toString());

		if (result != null) {
			// The reply is read as a flat map of strings. A missing "result" key yields null,
			// which parseBoolean turns into false.
			java.lang.reflect.Type type = new TypeToken<Map<String, String>>() {
			}.getType();
			Map<String, String> jsonMap = gson.fromJson(result, type);
			String value = jsonMap.get("result");
			try {
				Boolean ret = Boolean.parseBoolean(value);
				return ret;
			} catch (Exception e) {
				throw new IOException("Unable to process value " + e.getMessage());
			}
		} else
			throw new IOException("Unable to login");

	}

	/**
	 * Joins the pieces as baseUrl + "/" + methodUrl + args, so args must already start with '?'
	 * and be encoded; "user/existHashtag" with "?hashtag=a%20b" gives
	 * .../user/existHashtag?hashtag=a%20b. On a 200 reply it returns the body with line breaks
	 * dropped ("a\nb" becomes "ab") or the saved file name. Any other status, and any exception on
	 * the way, ends in an IOException whose cause is the original error.
	 */
	private static String sendGetRequest(final String baseUrl,
			final String methodUrl, String args, final String cookie)
			throws IOException {

		String content = "";
		String url = baseUrl + "/" + methodUrl + args;
		try {
			URL url2 = new URL(url);
			// Splitting the URL and rebuilding it with the multi-argument URI constructor quotes
			// illegal characters in the path before connecting; the query is kept as the caller
			// encoded it.
			HttpURLConnection conn = (HttpURLConnection) new URL(new URI(url2.getProtocol(),
					url2.getUserInfo(),
					url2.getHost(),
					url2.getPort(),
					url2.getPath(),
					null,
					null).toString()
					+ (url2.getQuery() != null ? "?" + url2.getQuery() : "")
					+ (url2.getRef() != null ? "#" + url2.getRef() : "")).openConnection();
			conn.setDoInput(true);
			// Redirects are not followed, so a 3xx status goes to the error branch.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("charset", "utf-8");
			// A null or empty cookie sends no Cookie header.
			if (cookie != null && !cookie.equals(""))
				conn.setRequestProperty("Cookie", "" + cookie);

			conn.setUseCaches(false);
			conn.connect();
			int responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				// A Content-Disposition value containing '=' switches to download mode: the body
				// goes to a file and the method returns the file name instead of the body.
				String fileName = conn.getHeaderField("Content-Disposition");
				if (fileName != null && fileName.indexOf("=") != -1) {
					// Only the text after the first '=' is kept, and getName drops any directory
					// part. The file is written in the temporary folder (the app's cache on Android).
					fileName = new File(fileName.split("=")[1]).getName();
					// For "attachment; filename=report.csv" the split gives "report.csv". A name
					// that reduces to nothing, "." or ".." is refused, so the file lands directly
					// in the temporary folder.
					if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
						throw new IOException("Invalid file name in response");
					}

					// An existing file with the same name is overwritten.
					File baseDir = new File(System.getProperty("java.io.tmpdir"), fileName);
					byte[] buffer = new byte[4096];
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(baseDir);
					int dl = 0;
					while ((dl = is.read(buffer)) != -1) {
						if (dl > 0) {
							fos.write(buffer, 0, dl);
						}
					}
					fos.close();
					return fileName;
				} else {
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

					String line;
					while ((line = reader.readLine()) != null) {
						content += line;
					}
					reader.close();
				}
			} else {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				String line;
				while ((line = reader.readLine()) != null) {
					content += line;
				}
				reader.close();
				// Thrown inside the try, so the catch below wraps it, with its status code and
				// body, in the generic IOException.
				throw new GoFlowException(responseCode, content);
			}
		} catch (Exception e) {
			// Catches every exception, checked or runtime, so callers of this helper only ever see
			// IOException.
			throw new IOException("Network error when sending json get : ", e);
		}
		return content;
	}

	/**
	 * Walks header indexes from 0 and returns the value of the first header named exactly
	 * "Set-Cookie", or null. Index 0 may have no key (the status line in common implementations),
	 * so a null or empty key ends the walk only from index 1 on.
	 */
	private String getCookieFromHeaders(HttpURLConnection connection) {
		for (int i = 0;; i++) {
			String mapKey = connection.getHeaderFieldKey(i);
			if (mapKey != null && mapKey.equals("Set-Cookie")) {
				return connection.getHeaderField(i);
			}
			if (i > 0 && (mapKey == null || mapKey.equals("")))
				break;
		}
		return null;
	}

	/**
	 * Posts body as UTF-8 JSON to urlBase joined to urlPath, adding a '/' only when urlBase lacks
	 * a trailing one: "h/" with "p" and "h" with "p" both give "h/p". Returns the concatenated
	 * lines of a 200 reply; any other outcome throws IOException.
	 */
	protected String sendJsonPostRequest(String urlBase, String urlPath,
			String body) throws IOException {
		String response = "";
		String path;
		if (urlBase.endsWith("/"))
			path = urlBase + urlPath;
		else
			path = urlBase + "/" + urlPath;
		HttpURLConnection connection = null;

		// Stays -1 until a status has been read, which marks failures that happened before any
		// response.
		int code = -1;
		IOException fail;
		try {
			connection = (HttpURLConnection) new URL(path).openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			// Content-Length counts the UTF-8 bytes of the body, which are the bytes written below.
			connection.setRequestProperty("Content-Length", ""
					+ Integer.toString(body.getBytes("UTF-8").length));
			// Attaches the cookie saved by an earlier successful POST.
			if (sessionCookie != null && !sessionCookie.equals(""))
				connection.setRequestProperty("Cookie", "" + sessionCookie);

			connection.setUseCaches(false);
			connection.connect();

			// The body is written after connect and before getResponseCode, which sends the
			// request and waits for the status.
			OutputStream stream = connection.getOutputStream();

			DataOutputStream data = new DataOutputStream(stream);
			data.write(body.getBytes("UTF-8"));
			data.flush();
			data.close();

			code = connection.getResponseCode();

			if (code == HttpURLConnection.HTTP_OK) {
				// Only a 200 reply updates the cookie; an absent or empty Set-Cookie keeps the
				// previous one.
				String cookie = getCookieFromHeaders(connection);
				if (cookie != null && !cookie.equals("")) {
					sessionCookie = cookie;
				}
				InputStream in = connection.getInputStream();
				InputStreamReader reader = new InputStreamReader(in);
				BufferedReader breader = new BufferedReader(reader);
				String line;
				while ((line = breader.readLine()) != null) {
					response += line;
				}
				breader.close();
				return response;
			} else {
				// For non-200 statuses the body comes from the error stream, which can be null
				// when the server sent none, hence the empty stream.
				InputStream in = connection.getErrorStream();
				if (in == null)
					in = new ByteArrayInputStream(new byte[0]);
				InputStreamReader reader = new InputStreamReader(in);
				BufferedReader breader = new BufferedReader(reader);
				String line;
				while ((line = breader.readLine()) != null) {
					response += line;
				}
				breader.close();

				// Statuses 400, 401, 402, 403 and 405 give "Invalid http parameters"; any other
				// status, such as 404 or 500, gives "Other http error". The body read above is in
				// neither message.
				switch (code) {
				case HttpURLConnection.HTTP_BAD_REQUEST: // Error 400: Bad request
				case HttpURLConnection.HTTP_UNAUTHORIZED: // Error 401: Unauthorized
				case HttpURLConnection.HTTP_PAYMENT_REQUIRED: // Error 402: Payment required
				case HttpURLConnection.HTTP_FORBIDDEN: // Error 403: Forbidden
				case HttpURLConnection.HTTP_BAD_METHOD: // Error 405: Method not allowed
					fail = new IOException("Invalid http parameters");
					break;
				default:
					fail = new IOException("Other http error");
				}
				if (connection != null) {
					try {
						connection.disconnect();
					}
					catch (Exception e) {
					}
					connection = null;
				}
				// This throw is caught just below, so the caller receives a new IOException with
				// the same message once the finally block has run.
				throw fail;
			}
		} catch (IOException e) {
			if (code == -1)
				fail = new IOException(e.getMessage());
			else
				fail = new IOException(e.getMessage());
		} finally {
			// Runs on every exit. The error branch has already nulled the connection, so it is not
			// disconnected twice.
			if (connection != null) {
				try {
					connection.disconnect();
				}
				catch (Exception e) {
				}
			}
		}

		// Reached only through the IOException catch, since the try either returns or throws.
		throw fail;
	}
}
