/*
 * Sends a JSON body to a server endpoint and parses the reply as a JSONObject, on top of the
 * pvolley JsonObjectRequest. The constructor picks the retry policy, tag, priority and caching
 * from the URL prefix. The send path then calls getHeaders, getBody and getBodyContentType, and
 * the reply goes through parseNetworkResponse to the listeners. Access token, app key and UDID are
 * static, shared by every request and read when headers are built, so they must be set before
 * requests go out.
 */
package com.talsanix.client.comm;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.ClientContext;
import com.talsanix.library.pvolley.DefaultRetryPolicy;
import com.talsanix.library.pvolley.NetworkResponse;
import com.talsanix.library.pvolley.ParseError;
import com.talsanix.library.pvolley.Request;
import com.talsanix.library.pvolley.Response;
import com.talsanix.library.pvolley.VolleyError;
import com.talsanix.library.pvolley.toolbox.HttpHeaderParser;
import com.talsanix.library.pvolley.toolbox.JsonObjectRequest;
import com.talsanix.utils.JsonStreamWriter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacerObjectRequest
		extends JsonObjectRequest {

	// -- statics
	public enum COMM_TAG {
		/**
		 * One tag per URL group, chosen in the constructor; each request carries exactly one.
		 */
		CREATE, USER_MGMT, MONITOR, UI_GET_DATA, UI_SET_DATA
	}
	private static String ACCESS_TOKEN = null;
	private static String APPKEY = null;
	private static String UDID = null;
	/**
	 * Process-wide counter, so the first request built gets id 1; the id and the UUID only appear
	 * in log lines, to pair a request with its response.
	 */
	private static AtomicInteger ID_GENERATOR = new AtomicInteger();

	// -- fields
	private final JSONObject mJsonObject;
	private Request.Priority mPriority = Request.Priority.LOW;
	private int mRequestId;
	private String mRequestUuid;

	// - - ctor
	public PlacerObjectRequest(int method, String url, JSONObject jsonRequest, final BackgroundCallbacks bgCallbacks) {

		// Wraps the callbacks in listeners that re-post each outcome to a handler from
		// ClientContext. onSuccess and onError then run on that handler's thread, not on the
		// thread that delivers the response.
		this(method, url, jsonRequest,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						PlacerLogger.d("PlacerObjectRequest: Response.Listener: onResponse: response - " + response);
						Handler bgThreadHandler = ClientContext.getHandler("placer-bg-net-success");
						bgThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								PlacerLogger.d("PlacerObjectRequest: Response.Listener: onResponse: new thread");
								bgCallbacks.onSuccess(response);

								// - autoquit for bg threads
								if (Looper.myLooper() != null && Looper.getMainLooper() != Looper.myLooper()) {
									Looper.myLooper().quit();
								}
							}
						});
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError fError) {
						PlacerLogger.d("PlacerObjectRequest: Response.ErrorListener: onErrorResponse: error - " + fError);
						Handler bgThreadHandler = ClientContext.getHandler("placer-bg-net-onerr");
						bgThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								PlacerLogger.d("PlacerObjectRequest: Response.ErrorListener: onErrorResponse: new thread, fError - " + fError);
								bgCallbacks.onError(fError);

								// - autoquit for bg threads
								if (Looper.myLooper() != null && Looper.getMainLooper() != Looper.myLooper()) {
									Looper.myLooper().quit();
								}
							}
						});
					}
				});
	}

	public PlacerObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

		super(method, url, jsonRequest, listener, errorListener);
		this.mJsonObject = jsonRequest;

		// - set the request parameters and priority
		if(url.startsWith(Endpoints.USER_CREATE)){

			_setRetryPolicy(30000, 3, 2.0F);
			setTag(COMM_TAG.CREATE);
			mPriority = Request.Priority.IMMEDIATE;
			setShouldCache(false);
		}
		else if(url.startsWith(Endpoints.USER_LOGIN)){

			_setRetryPolicy(30000, 3, 3.0F);
			setTag(COMM_TAG.USER_MGMT);
			mPriority = Request.Priority.HIGH;
			setShouldCache(false);
		}
		else if(url.startsWith(Endpoints.MONITOR_REPORT)){

			_setRetryPolicy(30000, 1, 1.0F);
			setTag(COMM_TAG.MONITOR);
			mPriority = Request.Priority.LOW;
			setShouldCache(false);
		}
		else if(url.startsWith(Endpoints.PLACES_GET) || url.startsWith(Endpoints.EVENTS_GET)) {

			_setRetryPolicy(60000, 1, 1.0F);
			setTag(COMM_TAG.UI_GET_DATA);
			mPriority = Request.Priority.NORMAL;
			setShouldCache(true);
		}
		else{

			_setRetryPolicy(60000, 3, 3.0F);
			setTag(COMM_TAG.UI_SET_DATA);
			mPriority = Request.Priority.NORMAL;
			setShouldCache(false);
		}

		mRequestId = ID_GENERATOR.incrementAndGet();
		mRequestUuid = UUID.randomUUID().toString();

		PlacerLogger.d("Request (" + mRequestId + " / " + mRequestUuid + "): " + url);
	}

	/**
	 * The arguments are the initial timeout in milliseconds, the retry count and the backoff
	 * multiplier, passed straight to DefaultRetryPolicy.
	 */
	private void _setRetryPolicy(int timeout, int maxRetries, float backOffMultiplier) {

		DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(timeout, maxRetries, backOffMultiplier);

		setRetryPolicy(defaultRetryPolicy);
	}

	// - compress utility
	private static byte[] compress(JSONObject dataToCompress) throws IOException {

		// Writes the JSON through a GZIPOutputStream over a buffered byte-array stream and returns
		// the bytes collected there; getBody uses it for every non-null body.
		byte[] compressedData;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);
		GZIPOutputStream gzipOS = new GZIPOutputStream(bos);

		JsonStreamWriter.writeJson(gzipOS, dataToCompress);

		compressedData = baos.toByteArray();

		baos.close();

		return compressedData;
	}

	/**
	 * Appends each entry as key=value followed by "&", in the map's iteration order. Only values
	 * are URL-encoded as UTF-8; keys go in as given. Example: base "b" with {q: "a b"} gives
	 * "b?q=a+b&". A null or empty map returns the base unchanged.
	 */
	public static String constructURL(String base, Map<String, String> queryParams) {

		StringBuilder sb = new StringBuilder(base);

		if (queryParams != null && queryParams.size() > 0) {

			sb.append("?");

			for (Map.Entry<String, String> entry : queryParams.entrySet()) {

				String key = entry.getKey();
				String value = entry.getValue();

				// - key
				sb.append(key);
				sb.append("=");

				// - value
				try {
					sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// The key and "=" are already appended, so on failure the parameter is left
					// with an empty value.
					PlacerLogger.e("PlacerObjectRequest: constructURL: exception - " + e.getMessage() + ", value - " + entry.getValue());
				}
				sb.append("&");
			}
		}

		return sb.toString();
	}

	/**
	 * True only when a non-empty token has been set, which is the same test getHeaders uses before
	 * adding the token.
	 */
	public static boolean hasAccessToken() {
		return !TextUtils.isEmpty(ACCESS_TOKEN);
	}

	public static void setAccessToken(String val) {
		PlacerLogger.d("PlacerObjectRequest: setAccessToken: has value - " + !TextUtils.isEmpty(val));
		ACCESS_TOKEN = val;
	}

	public static void setAppkey(String val) {
		// Null becomes "", which getHeaders treats like unset and leaves the header out; setUdid
		// does the same.
		APPKEY = val != null ? val : "";
	}

	public static void setUdid(String val) {
		UDID = val != null ? val : "";
	}

	/**
	 * True only when there is a body, the URL is a monitor report and the body's JSON text is over
	 * 200 characters. A 201-character monitor body qualifies; a 200-character one does not.
	 */
	private boolean shouldUseGZip() {

		// - not for null body
		if (mJsonObject == null) {
			return false;
		}

		// - only for monitor
		if (!getUrl().startsWith(Endpoints.MONITOR_REPORT)) {
			return false;
		}

		// - only if body length is larger than some threshold
		if (mJsonObject.toString().length() > 200) {
			return true;
		}

		return false;
	}

	// - the body is always sent gzip-compressed
	@Override
	public byte[] getBody() {

		byte[] retVal = null;
		if (mJsonObject == null) {
			return retVal;
		}

		if (PlacerLogger.isOn()) {
			PlacerLogger.d("Request (" + mRequestId + " / " + mRequestUuid + ", url= " + getUrl() + "): " + mJsonObject.toString());
		}

		// On an IOException the error is logged and null is returned, the same result as having no
		// body.
		try {
			retVal = compress(mJsonObject);
		} catch (IOException e) {
			PlacerLogger.e("PlacerObjectRequest: getBody: exception - " + e.getMessage());
		}

		return retVal;
	}

	@Override
	public String getBodyContentType() {
		// Fixed type naming the gzip-compressed JSON that getBody produces.
		return "application/json-gzip";
	}

	@Override
	public Map<String, String> getHeaders() {

		// A new map is built on every call, so changes to the token, app key or UDID take effect
		// on the next send of any request.
		Map<String, String> headers = new HashMap<String, String>();
		String info = " " + ClientContext.getAppName() + "/" + ClientContext.getAppVersion();

		headers.put("User-Agent", System.getProperties().getProperty("http.agent") + " PlacerAndroidSDK/2.7.11.1");
		headers.put("Accept", "application/json");

		if (!TextUtils.isEmpty(ACCESS_TOKEN)) {
			headers.put("access_token", ACCESS_TOKEN);
		}

		if (!TextUtils.isEmpty(info)) {
			headers.put("P-APPINFO", info);
		}

		if (!TextUtils.isEmpty(APPKEY)) {
			headers.put("P-APPKEY", APPKEY);
		}

		if (!TextUtils.isEmpty(UDID)) {
			headers.put("P-UDID", UDID);
		}

		// Monitor reports are sent without the Keep-Alive header; every other endpoint asks to
		// keep the connection open.
		if (!getUrl().startsWith(Endpoints.MONITOR_REPORT)) {
			headers.put("Connection", "Keep-Alive");
		}

		return headers;
	}

	@Override
	public Request.Priority getPriority() {
		return mPriority;
	}

	@Override
	public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

		JSONObject retObj = null;
		Response<JSONObject> ret = null;

		try {
			// The charset comes from the response headers, with utf-8 used when none is given.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

			PlacerLogger.d("Response ( " + mRequestId + " / " + mRequestUuid + "): code - " + response.statusCode + ", data - " + jsonString);

			retObj = new JSONObject(jsonString);
			// Cache headers from the response are attached, so requests built with caching on can
			// be stored.
			ret = Response.success(retObj, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Decoding failures and JSON parse failures both become a ParseError, which goes to
			// the error listener instead of being thrown.
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}

		return ret;
	}
}
