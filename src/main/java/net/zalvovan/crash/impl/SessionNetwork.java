/*
 * Fetches key/value constants for a serviceCode and zone, choosing between two endpoints by the
 * stored country code. getGMC2 first passes any cached constants to the listener on the caller's
 * thread. It then always sends a request carrying the checksum of the cached text. The request
 * runs on a new thread, and parseResult turns the response into a map, saves the raw array text
 * and records geoLocation. The listener receives success, code 196610 or the HTTP status, and a
 * 502 is retried once.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.crash.utils.ALog;
import net.zalvovan.crash.utils.HttpConnector;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionNetwork {
    private static final String GMC2_GLOBAL = "https://mobileapi-global.example/v2/commonCs/getKey";
    
	private static final String GMC2 = "https://mobileapi-kr.example/v2/commonCs/getKey";

	/**
	 * Sent as localeCode on every request regardless of device settings.
	 */
	private static final String LOCALE = "ko_kr";

	public static final String SECURITY = "security";

	// channels
	public static final String CHANNEL_FACEBOOK = "1";
	public static final String CHANNEL_EMA = "0";
	public static final String CHANNEL_GOOGLE_PLUS = "5";
    
	/**
	 * Called on the request thread. resultData is null on every error result.
	 */
	public interface GetGMC2Listener {
		public void onGetGMC2(Result result, Map<String, String> resultData);
	}

	/**
	 * Returns null for an empty response, unparseable JSON, a resCode of 1 or 2 (a missing resCode
	 * counts as 1) or a missing or empty result array. The caller turns that null into error
	 * 196610. Storage changes only when the array has at least one element.
	 */
	private static Map<String, String> parseResult(Context context, String serviceCode, String zone,
			String response) {

		Map<String, String> constants = null;

		if (TextUtils.isEmpty(response)) {
			return constants;
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		// equals
		int resCode = jsonObject.optInt("resCode", 1);
		// As with 1, nothing is saved and null is returned, so the listener gets error 196610
		// while the stored constants stay untouched.
		if (2 == resCode) {
			ALog.d("ZalvovanS constants is equals. return saved data.");
			return constants;
		}

		// error
		if (1 == resCode) {
			ALog.d("NetmarblS constants server error. return saved data.");
			return constants;
		}

		constants = new HashMap<String, String>();
		// get json array
		JSONArray resultJsonArray = jsonObject.optJSONArray("result");

		// 9 is the length of "\"result\":". The saved text runs from there to the array's closing
		// bracket, so members that follow the array, such as geoLocation, are left out; without
		// an array it is empty.
		int startPos = response.indexOf("\"result\":") + 9;
		// Math.max keeps the end from falling before the start. If "\"result\":" is absent,
		// indexOf gives -1, so startPos is 8.
		int endPos = Math.max(startPos, response.lastIndexOf(']') + 1);
		String jsonArray = response.substring(startPos, endPos);

		// no data. error
		if (resultJsonArray == null || resultJsonArray.length() == 0) {
			return null;
		} else {
			for (int i = 0; i < resultJsonArray.length(); i++) {
				// Unlike loadConstants, a non-object element is skipped here rather than ending
				// the loop.
				JSONObject jsonResultObject = resultJsonArray.optJSONObject(i);
				if (jsonResultObject == null) {
					continue;
				}

				String key = jsonResultObject.optString("key", "");
				if (key.length() != 0) {
					String value = jsonResultObject.optString("value", "");

					constants.put(key, value);
				}
			}

			// This runs even if no entry had a key, so the map can be empty but non-null, and the
			// caller then reports success.
			SessionDataManager.saveConstants(context, serviceCode, zone, jsonArray);
			
			// Absent gives null and nothing is written. Present but empty is passed on, and
			// setCountryCode ignores it.
			String countryCode = jsonObject.optString("geoLocation", null);
			if (countryCode != null) {
			    SessionDataManager.setCountryCode(context, countryCode);
			}
		}

		return constants;
	}

	/**
	 * Runs the request on a new thread, so the listener is called there and never on the caller's
	 * thread. If the request throws, the listener gets an error result.
	 */
	private static void getGMC2ToServer(final Context context, final String serviceCode,
			final String zone, final String url, final Map<String, String> params,
			final GetGMC2Listener getGMC2Listener, final boolean retry) {

		ALog.d("Request gmc2 data.");

		Thread httpThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpConnector httpConnector = new HttpConnector(url);
					httpConnector.setConnectionTimeout(15000);
					httpConnector.setSoTimeout(20000);

					HttpResponse response = httpConnector.execute(params);
					String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");

					ALog.d("request zalvovanS constants callback " + response.toString()
							+ ", response : " + responseData);

					// Stays success unless parseResult returns null.
					Result result = new Result(0, "Success");

					// network success
					if (response.getStatusLine().getStatusCode() == 200) {
						Map<String, String> constants = parseResult(context, serviceCode, zone,
								responseData);

						if (constants == null) {
							result = new Result(196610,
									"No constants, Error is occured.");
						}

						// callback
						if (getGMC2Listener != null) {
							getGMC2Listener.onGetGMC2(result, constants);
						}
					} else if (response.getStatusLine().getStatusCode() == 502) {
						ALog.e("GMC2 error HTTP_STATUS_BAD_GATEWAY : Retry = "
								+ (retry ? "true" : "false") + "");

						// retry once on bad gateway
						if (retry) {
							// Passing false means at most two requests in total. The second one
							// starts on another new thread.
							getGMC2ToServer(context, serviceCode, zone, url, params, getGMC2Listener,
									false);
						} else {
							// callback Error
							if (getGMC2Listener != null) {
								getGMC2Listener.onGetGMC2(new Result(response.getStatusLine().getStatusCode(), "HTTP error"), null);
							}
						}
					} else {
						// callback Error
						if (getGMC2Listener != null) {
							getGMC2Listener.onGetGMC2(new Result(response.getStatusLine().getStatusCode(), "HTTP error"), null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// callback Error
					if (getGMC2Listener != null) {
						// The catch also covers anything the listener throws inside the try, in
						// which case the listener is called again with this error.
						getGMC2Listener.onGetGMC2(new Result(196610, e.toString()), null);
					}
				}
			}
		});
		httpThread.start();
	}

	/**
	 * The listener must be non-null when cached constants exist, because it is called directly at
	 * that point.
	 */
	public static void getGMC2(Context context, String serviceCode, String version, String gameCode,
			String zone, GetGMC2Listener getGMC2Listener) {

		ALog.d("Request zalvovanS constants");

		Map<String, String> savedConstants = SessionDataManager.loadConstants(context, serviceCode,
				zone);

		// With a non-empty cache, the listener gets it right away and is then cleared, so the
		// network reply only updates storage. With an empty cache, the listener gets the network
		// result.
		if (savedConstants.size() > 0) {
			Result result = new Result(0, "Success");
			getGMC2Listener.onGetGMC2(result, savedConstants);
			getGMC2Listener = null;
		}
		
		String countryCode = SessionDataManager.getCountryCode(context);
		
		// GMC2 is used when no country code is stored, as on first run before any geoLocation was
		// saved, or when the code is "KR". Any other code selects GMC2_GLOBAL.
		// Either address can be pointed elsewhere with a system property.
		String gmc2Url = System.getProperty("zalvovan.gmc2.global.url", GMC2_GLOBAL);
		
		if (TextUtils.isEmpty(countryCode)) {
		    gmc2Url = System.getProperty("zalvovan.gmc2.url", GMC2);
		} else if (countryCode.equalsIgnoreCase("KR")) {
		    gmc2Url = System.getProperty("zalvovan.gmc2.url", GMC2);
		}

		// Hashes the same stored text that loadConstants just parsed, so the server receives a
		// digest of exactly what is cached.
		String checksum = SessionDataManager.loadChecksum(context, serviceCode, zone);

		// set params
		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceCode", serviceCode);
		params.put("localeCode", LOCALE);
		params.put("version", version);
		params.put("zone", zone);
		// Only gameCode is dropped when null or empty. The other parameters are put even when
		// null.
		if (gameCode != null && gameCode.length() > 0) {
			params.put("gameCode", gameCode);
		}
		params.put("checksum", checksum);

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("params : ");
		stringBuffer.append(params.toString());
		stringBuffer.append("\nMethod : GET");
		stringBuffer.append("\nurl : ");
		stringBuffer.append(GMC2);
		ALog.d(stringBuffer.toString());

		// true allows the single retry on a 502 response.
		getGMC2ToServer(context, serviceCode, zone, gmc2Url, params, getGMC2Listener, true);
	}

}
