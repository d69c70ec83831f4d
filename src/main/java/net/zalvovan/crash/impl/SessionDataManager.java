/*
 * Keeps session values in one private SharedPreferences file that is shared through a static
 * handle, which createPreference opens on the first call from any method. Server constants for
 * each serviceCode and zone pair are stored as raw JSON array text. loadConstants parses that text
 * into a map, and loadChecksum hashes the same text. The string setters ignore a null Context and
 * remove their key when given an empty value. The getters return null when the Context is null or
 * nothing is stored. Every write uses commit, so it reaches storage before the call returns.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionDataManager {
    public static final String KEY_PLAYER_ID = "ZalvovanS.PlayerID";
    public static final String KEY_CHANNEL_ID = "ZalvovanS.ChannelID";
    public static final String KEY_CHANNEL_TOKEN = "ZalvovanS.ChannelToken";
    public static final String KEY_TRACKING_ID = "ZalvovanS.TrackingID";
    public static final String KEY_COUNTRYCODE = "ZalvovanS.CountryCode";
    public static final String KEY_LATENCY_LOG = "ZalvovanS.LatencyLog";
    public static final String KEY_GMC2_TIME = "ZalvovanS.GMC2Time";
    public static final String KEY_DEVICEKEY = "ZalvovanS.DeviceKey";
    public static final String KEY_LANGUAGE = "ZalvovanS.Language";
    public static final String KEY_DEFAULT_LANGUAGE = "ZalvovanS.DefaultLanguage";
    public static final String KEY_EMA_PERSISTENT_TOKEN = "ZalvovanS.EveryZalvovan.persistentToken";
	public static final String KEY_LATENCY_LOG_PERCENT = "ZalvovanS.LatencyLogPercent";
	
    public static final String SETTING_FILENAME = "ZalvovanS.Auth";
    /**
     * Set once and then reused by every method, so only the first Context passed to
     * createPreference opens the file.
     */
    private static SharedPreferences preference;

    /**
     * Every accessor calls this first, so callers need no separate setup step before reading or
     * writing.
     */
    public static void createPreference(Context context) {
        if (preference == null) {
            preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * The key is serviceCode and zone joined with no separator, so "S1" with "real" reads
     * "S1real". Returns "" when nothing is stored.
     */
    private static String loadConstantsJSONString(Context context, String serviceCode, String zone) {
        createPreference(context);
        return preference.getString(serviceCode + zone, "");
    }

    /**
     * Reads an array of objects that each have "key" and "value". Entries with a missing or empty
     * key are skipped, a missing value becomes "", and a later duplicate key overwrites an earlier
     * one. The result is never null. Unparseable text yields whatever entries were read before the
     * exception.
     */
    public static Map<String, String> loadConstants(Context context, String serviceCode, String zone) {
        createPreference(context);

        Map<String, String> constantsData = new HashMap<String, String>();
        String strJsonOfConstants = loadConstantsJSONString(context, serviceCode, zone);
        if (!TextUtils.isEmpty(strJsonOfConstants)) {
            try {
                JSONArray jsonArrayOfConstants = new JSONArray(strJsonOfConstants);
                for (int i = 0; i < jsonArrayOfConstants.length(); i++) {
                    // getJSONObject throws on an element that is not an object, and that ends the
                    // whole loop through the catch below.
                    JSONObject jsonResultObject = jsonArrayOfConstants.getJSONObject(i);
                    String key = jsonResultObject.optString("key", "");
                    if (key.length() != 0) {
                        String value = jsonResultObject.optString("value", "");
                        constantsData.put(key, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return constantsData;
    }

    /**
     * The text is stored verbatim with no validation. loadConstants later parses it and
     * loadChecksum later hashes it.
     */
    public static void saveConstants(Context context, String serviceCode, String zone,
                                     String constantsData) {
        createPreference(context);

        SharedPreferences.Editor editor = preference.edit();
        editor.putString(serviceCode + zone, constantsData);
        editor.commit();
    }

    /**
     * Hashes the UTF-8 bytes of data plus a fixed suffix with SHA-256 and gives 64 lowercase hex
     * characters, or null if either exception is caught.
     */
    private static String makeChecksum(String data) {
        String result = null;
        String input = data + "CheckSumGenerate";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(input.getBytes("UTF-8"));

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with any
                // leading zero. Byte 0x0A gives 10+256=266, then "10a", then "0a". Byte -1 gives
                // 255+256=511, then "1ff", then "ff".
                sb.append(Integer.toString((digest[i] & 0xFF) + 0x100, 16).substring(1));
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With nothing stored, only the suffix is hashed, so the checksum is the same for every
     * serviceCode and zone that has no data yet.
     */
    public static String loadChecksum(Context context, String serviceCode, String zone) {
        String dataForCheck = loadConstantsJSONString(context, serviceCode, zone);
        return makeChecksum(dataForCheck);
    }
    
    /**
     * An empty code is ignored rather than removed, so an empty geoLocation never clears a stored
     * country.
     */
    public static void setCountryCode(Context context, String countryCode) {
        if (context != null && !TextUtils.isEmpty(countryCode)) {
            createPreference(context);
            
            SharedPreferences.Editor editor = preference.edit();
            editor.putString(KEY_COUNTRYCODE, countryCode);
            editor.commit();
        }
    }
    
    /**
     * SessionNetwork picks its endpoint from this value, and null or empty selects the Korean one.
     */
    public static String getCountryCode(Context context) {
        String countryCode = null;
        if (context != null) {
            createPreference(context);
            countryCode = preference.getString(KEY_COUNTRYCODE, null);
        }
        return countryCode;
    }
    
    public static void saveLatencyLog(Context context, String latencyLog) {
        if (context != null) {
            createPreference(context);
            
            SharedPreferences.Editor editor = preference.edit();
            
            // Removing instead of storing "" makes getLatencyLog return null after a clear. The
            // language, default-language and token setters below follow the same rule.
            if (TextUtils.isEmpty(latencyLog)) {
                editor.remove(KEY_LATENCY_LOG);
            } else {
                editor.putString(KEY_LATENCY_LOG, latencyLog);
            }
            
            editor.commit();
        }
    }
    
    public static String getLatencyLog(Context context) {
        String latencyLog = null;
        if (context != null) {
            createPreference(context);
            latencyLog = preference.getString(KEY_LATENCY_LOG, null);
        }
        return latencyLog;
    }
    
    public static void setLanguage(Context context, String language) {
        if (context != null) {
            createPreference(context);

            SharedPreferences.Editor editor = preference.edit();
            
            if (TextUtils.isEmpty(language)) {
                editor.remove(KEY_LANGUAGE);
            } else {
                editor.putString(KEY_LANGUAGE, language);
            }
            
            editor.commit();
        }
    }
    
    public static String getLanguage(Context context) {
        String language = null;
        if (context != null) {
            createPreference(context);
            language = preference.getString(KEY_LANGUAGE, null);
        }
        return language;
    }
    
    public static void setDefaultLanguage(Context context, String defaultLanguage) {
        if (context != null) {
            createPreference(context);

            SharedPreferences.Editor editor = preference.edit();
            
            if (TextUtils.isEmpty(defaultLanguage)) {
                editor.remove(KEY_DEFAULT_LANGUAGE);
            } else {
                editor.putString(KEY_DEFAULT_LANGUAGE, defaultLanguage);
            }
            
            editor.commit();
        }
    }
    
    public static String getDefaultLanguage(Context context) {
        String language = null;
        if (context != null) {
            createPreference(context);
            language = preference.getString(KEY_DEFAULT_LANGUAGE, null);
        }
        return language;
    }

    public static void setPersistentToken(Context context, String persistentToken) {
        if (context != null) {
            createPreference(context);
            
            SharedPreferences.Editor editor = preference.edit();
            
            if (TextUtils.isEmpty(persistentToken)) {
                editor.remove(KEY_EMA_PERSISTENT_TOKEN);
            } else {
                editor.putString(KEY_EMA_PERSISTENT_TOKEN, persistentToken);
            }
            
            editor.commit();
        }
    }

    public static String getPersistentToken(Context context) {
        String persistentToken = null;
        if (context != null) {
            createPreference(context);
            persistentToken = preference.getString(KEY_EMA_PERSISTENT_TOKEN, null);
        }
        return persistentToken;
    }
    
	/**
	 * The value is stored as given with no range check, so 150 or -5 is saved unchanged.
	 */
	public static void setLatencyLogPercent(Context context, int percent) {
	    if (context != null) {
	        createPreference(context);

	        SharedPreferences.Editor editor = preference.edit();

	        editor.putInt(KEY_LATENCY_LOG_PERCENT, percent);

	        editor.commit();
	    }
	}
}
