/*
 * Holds the SDK's game configuration and fills it from up to three sources: an XML resource
 * bundled with the app or a JSON object given by the caller, and then an optional XML file on
 * external storage whose values override the first source. Both XML sources go through loadXml,
 * which walks pull-parser events and writes straight into the fields. checkConfiguration then
 * decides whether the required values are present. initialize marks the object initialized only
 * when the first source succeeds, so a failed call can be retried, while after a success later
 * calls return at once. The service map is cleared at the start of each parse, so entries added
 * before initialization do not survive it.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A class that contains configuration information.
 */
class Configuration {

	/** Default HTTP timeout value */
	public static final int DEFAULT_HTTP_TIMEOUT = 15;

	/** Default max count of gamelog item stored at once */
	public static final int DEFAULT_MAXGAMELOGDATACOUNT = 50;

	/** Default send game log data value */
	public static final int DEFAULT_SENDGAMELOGDATAINTERVALMIN = 1;

	private static final String TAG = "Zalvovan.Configuration";

	private String			gameCode;
	private String			signType;
	private String			zone;
	private String			locale;
	private String			market;
	private String			appVersion;
	private String			sdkVersion;
	/**
	 * Stored in milliseconds although every source gives seconds; for example the default of 15
	 * becomes 15000.
	 */
	private int				httpTimeOutMillis	= DEFAULT_HTTP_TIMEOUT * 1000;
	private int				maxGameLogDataCount	= DEFAULT_MAXGAMELOGDATACOUNT;
	private int				sendGameLogDataIntervalMin = DEFAULT_SENDGAMELOGDATAINTERVALMIN;
	private boolean			isLogging			= false;
	private boolean			isUseHeartBeat		= true;
	/**
	 * Maps each service name to its version string; loadXml and initWithJson clear it before
	 * refilling it, and checkConfiguration requires it to be non-empty for the old XML format.
	 */
	private Map<String, String> service			= new HashMap<String, String>(); 
	/**
	 * Set only after the first source succeeds; while it is false, each initialize call reparses
	 * every source.
	 */
	private boolean			isInit				= false;
	
	/**
	 * Reports only the identity and logging fields; timeouts, counts, heartbeat and services are
	 * left out.
	 */
	public String toString() {
		return "Configuration{" +
				"gameCode=" + gameCode +
				", signType=" + signType +
				", zone=" + zone +
				", locale=" + locale +
				", market=" + market +
				", isLogging=" + (isLogging ? "true" : "false") +
				"}";
	}

	Map<String, String> getService() {
		return service;
	}

	String getLocale() {
		return locale;
	}
	
	String getZone() {
		return zone;
	}

	String getGameCode() {
		return gameCode;
	}

	String getAppVersion() {
		return appVersion;
	}

	String getMarket() {
		return market;
	}

	String getSignType() {
		return signType;
	}
	
	boolean getIsLogging() {
		return isLogging;
	}

	int getMaxGameLogDataCount() {
		return maxGameLogDataCount;
	}

	void setMaxGameLogDataCount(int count) {
		maxGameLogDataCount = count;
	}

	int getSendGameLogDataIntervalMin() {
		return sendGameLogDataIntervalMin;
	}

	void setSendGameLogDataIntervalMin(int minute) {
		sendGameLogDataIntervalMin = minute;
	}

	int getHttpTimeOutMillis() {
		return httpTimeOutMillis;
	}

	/**
	 * Converts seconds to the stored milliseconds, so 30 is kept as 30000.
	 */
	void setHttpTimeOutSec(int second) {
		httpTimeOutMillis = second * 1000;
	}

	boolean isUseHeartBeat() {
		return isUseHeartBeat;
	}

	void setIsUseHeartBeat(boolean isUse) {
		isUseHeartBeat = isUse;
	}

	/**
	 * Reads versionName of the running package; if the package lookup fails, the stack trace is
	 * printed and appVersion becomes null.
	 */
	public void loadAppVersion(Context context) {
        String appVersion = null;
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.appVersion = appVersion;
    }
	
	/**
	 * Initialize configuration information.
	 */
	int initialize(Context context) {
		// Starts as OK so that a call made after a successful initialization returns OK without
		// touching any source.
		int res = RESULT_OK;
		
		if (!isInit) {
			res = initWithXml(context);
			// Runs after the resource so that values from the external file overwrite it, and its
			// outcome never changes res. Because loadXml clears the service map, an existing file
			// replaces every service read from the resource.
			initWithFile(context);

			if (res == RESULT_OK) {
				isInit = true;
			}

			// Runs on every uninitialized call, whether or not parsing succeeded.
			loadAppVersion(context);
		}
		
		return res;
	}

	int initialize(Context context, JSONObject configuration) {
		int res = RESULT_OK;

		if (!isInit) {
			// The JSON object takes the place of the bundled XML resource; the external file still
			// overrides it afterwards.
			res = initWithJson(configuration);
			initWithFile(context);

			if (res == RESULT_OK) {
				isInit = true;
			}

			loadAppVersion(context);
		}

		return res;
	}

	/**
	 * setSDKVersion.
	 * @param version of sdk.
	 */
	public void setSDKVersionInfo(String version) {
		// Adds or replaces one service entry under a fixed key. Initialization clears the map, so
		// this must be called after initialize for the entry to remain.
		service.put("netmarbles", version);
	}
	
	private int initWithXml(Context context) {
		boolean isNewVersion = true;
		// Looks up the new-style resource name first and falls back to the old one. getIdentifier
		// returns 0 when a name is absent, and isNewVersion records which name was found so that
		// the matching validation applies.
		int resourceId = context.getResources().getIdentifier("netmarbleconfiguration", "xml", context.getPackageName());
		if (resourceId == 0) {
			resourceId = context.getResources().getIdentifier("configuration", "xml", context.getPackageName());
			isNewVersion = false;
		}

		return initWithXml(context, resourceId, isNewVersion);
	}
	
	private int initWithXml(Context context, int resourceId, boolean isNewVersion) {
		int res = RESULT_ERROR;

		// Zero means neither resource name was found, so the result stays RESULT_ERROR.
		if (resourceId == 0) {
			Log.e(TAG, "configuration.xml file not found.");
		} else {
			// get resource file (configuration.xml)
			XmlResourceParser xmlParser = context.getResources().getXml(resourceId);
			
			// A false return from the required-field check and any parse exception both lead to
			// RESULT_ERROR; a non-numeric value in a numeric tag is one such exception. The parser
			// is closed in every case.
			try {
				// parse XML
				boolean isLoaded = loadXml(xmlParser, isNewVersion);
				
				if (!isLoaded) {
					Log.e(TAG, "configuration.xml is wrong xml format.");
				} else {
					res = RESULT_OK;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "configuration.xml is wrong xml format.");
			} finally {
				xmlParser.close();
			}
		}

		return res;
	}

	private int initWithJson(JSONObject configuration) {
		try {
			// Cleared first so the result reflects only this object's service array.
			service.clear();
			JSONArray serviceArrayJson = configuration.optJSONArray("service");
			if (serviceArrayJson != null)
			{
				for (int i=0; i<serviceArrayJson.length(); ++i)
				{
					// getJSONObject and getString throw when an entry is not an object or lacks
					// name or version, which makes the whole call return RESULT_ERROR and keeps
					// the entries read so far.
					JSONObject serviceJson = serviceArrayJson.getJSONObject(i);

					String name = serviceJson.getString("name");
					String version = serviceJson.getString("version");
					service.put(name, version);
				}
			}
			// optString gives an empty string for a missing key, so these fields are never null on
			// this path, and no checkConfiguration runs for JSON input.
			locale = configuration.optString("locale");

			zone   = configuration.optString("zone");
			gameCode  = configuration.optString("gameCode");
			market = configuration.optString("market");
			isLogging = configuration.optBoolean("log");
			signType = configuration.optString("sign");
			// Missing keys fall back to the class defaults; a missing httpTimeOutSec yields 15 *
			// 1000 = 15000 ms.
			httpTimeOutMillis = configuration.optInt("httpTimeOutSec", DEFAULT_HTTP_TIMEOUT) * 1000;
			maxGameLogDataCount = configuration.optInt("maxGameLogDataCount", DEFAULT_MAXGAMELOGDATACOUNT);
			sendGameLogDataIntervalMin = configuration.optInt("sendGameLogDataIntervalMin", DEFAULT_SENDGAMELOGDATAINTERVALMIN);
			isUseHeartBeat	= configuration.optBoolean("useHeartBeat", true);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "configuration is wrong json format.");
			return RESULT_ERROR;
		}

		return RESULT_OK;
	}

	private void initWithFile(Context context){
		String packageName = context.getPackageName();
		// Takes the package name from its last dot onward, dot included: a package a.b.game gives
		// the folder name .game under the Zalvovan directory on external storage.
		int index = packageName.lastIndexOf(".");
		String packageSubName = packageName.substring(index);

		String dirName = Environment.getExternalStorageDirectory() + "/Zalvovan/"
				+ packageSubName;
		File folder = new File(dirName);
		folder.mkdirs();

		// When external storage is not mounted, no override file is read.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return; // SD CARD is not available
		}

		// The new-format hidden file wins; the old-format file is read only when the new one does
		// not exist.
		String newFileName = dirName + "/.netmarbleconfiguration.xml";
		File newFile = new File(newFileName);
		if(newFile.exists()){
			try {
				InputStream is = new FileInputStream(newFile);
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = br.readLine();
				StringBuilder data = new StringBuilder();
				while(line != null) {
					// Lines are trimmed and joined without separators, so indentation between tags
					// does not reach loadXml as text, which it would otherwise assign to the tag
					// name it saw last.
					data.append(line.trim());
					line = br.readLine();
				}
				br.close();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xmlParser = factory.newPullParser();

				xmlParser.setInput(new StringReader(data.toString()));

				// The result of the required-field check is ignored here. Fields are written as
				// they are parsed, so a file that fails partway still leaves the values read
				// before the failure applied.
				loadXml(xmlParser, true);
			}catch (Exception e){
				e.printStackTrace();
			}
		} else {
			String fileName = dirName + "/.configuration.xml";
			File file = new File(fileName);

			if(file.exists()){
				try {
					InputStream is = new FileInputStream(file);
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line = br.readLine();
					StringBuilder data = new StringBuilder();
					while(line != null) {
						data.append(line.trim());
						line = br.readLine();
					}
					br.close();

					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xmlParser = factory.newPullParser();

					xmlParser.setInput(new StringReader(data.toString()));

					loadXml(xmlParser, false);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Parses flat configuration tags by remembering the name of the last start or end tag and
	 * assigning each text event to the field with that name, compared case-insensitively. Text
	 * inside a service element goes to the pending name and version instead, and the pair is
	 * stored when the service element closes. Numeric tags throw NumberFormatException on
	 * non-numeric text.
	 */
	private boolean loadXml(XmlPullParser xmlParser, boolean isNewVersion) throws Exception {
		int eventType		= 0;
		String nodeName		= null;
		boolean isService	= false;
		String serviceName	= null;
		String version		= null;

		// Cleared before the null check, so even a null parser empties the services.
		service.clear();
		
		if(xmlParser == null) {
			return false;
		}

		try {
			eventType = xmlParser.getEventType();
			
        	while(eventType != XmlPullParser.END_DOCUMENT) {
        		if(eventType == XmlPullParser.START_TAG) {
        			nodeName = xmlParser.getName();
        			
        			if(nodeName.equalsIgnoreCase("service")){
        				isService = true;
        			}
        		}
        		else if(eventType == XmlPullParser.TEXT) {
        			// Inside a service element only name and version are captured as service data;
        			// any other tag there falls through to the general branches below.
        			if(isService && nodeName.equalsIgnoreCase("name")){
        				serviceName = xmlParser.getText();
        			} else if(isService && nodeName.equalsIgnoreCase("version")){
            			version = xmlParser.getText();
        			} else if(nodeName.equalsIgnoreCase("locale")) {
        				locale = xmlParser.getText();
        			} else if(nodeName.equalsIgnoreCase("gameCode")) {
        				gameCode = xmlParser.getText();
        			} else if(nodeName.equalsIgnoreCase("zone")) {
        				zone = xmlParser.getText();
        			} else if(nodeName.equalsIgnoreCase("market")) {
        				market = xmlParser.getText();
        			} else if(nodeName.equalsIgnoreCase("log")) {
        				isLogging = Boolean.parseBoolean(xmlParser.getText());
        			} else if(nodeName.equalsIgnoreCase("sign")) {
        				signType = xmlParser.getText();
        			} else if(nodeName.equalsIgnoreCase("httpTimeOutSec")) {
        				httpTimeOutMillis = Integer.parseInt(xmlParser.getText()) * 1000;
        			} else if(nodeName.equalsIgnoreCase("maxGameLogDataCount")) {
        				maxGameLogDataCount = Integer.parseInt(xmlParser.getText());
        			} else if(nodeName.equalsIgnoreCase("sendGameLogDataIntervalMin")) {
        				sendGameLogDataIntervalMin = Integer.parseInt(xmlParser.getText());
        			} else if(nodeName.equalsIgnoreCase("useHeartBeat")) {
        				isUseHeartBeat = Boolean.parseBoolean(xmlParser.getText());
        			}
        		} else if(eventType == XmlPullParser.END_TAG) {
        			nodeName = xmlParser.getName();
        			
        			// An element missing its name or version is dropped, and the pending values
        			// are reset either way so they do not carry into the next service.
        			if(nodeName.equalsIgnoreCase("service")){
        				if(serviceName != null && version != null) {
        					service.put(serviceName, version);
        				}
        				
        				isService	= false;
        				serviceName	= null;
        				version		= null;
        			}
        		}
        		
        		eventType = xmlParser.next();
        	}
        	
        	return checkConfiguration(isNewVersion);
			
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * zone, gameCode and market are required for both formats. The old format also needs sign,
	 * locale and at least one service. The new format needs nothing more, but once those three are
	 * present its locale is replaced with a fixed value whatever the XML said.
	 */
	private boolean checkConfiguration(boolean isNewVersion) {
		boolean result = false;
		
		if(zone != null && gameCode != null && market != null) {
			if(!isNewVersion) {
				if(signType != null && locale != null && service != null && !service.isEmpty()) {
					result = true;
				}
			} else {
				locale = "ko_kr";
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Return codes of initialize; callers compare the result against RESULT_OK.
	 */
	private final static int RESULT_OK = 0;
	private final static int RESULT_ERROR = 196610;
}
