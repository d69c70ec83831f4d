/*
 * Stores crash-report settings in a private SharedPreferences file. createConfiguration must be
 * called before any getter or setter, since each of them reads or edits the preferences it opens.
 * Each setter commits synchronously, and the getters supply defaults for unset keys: zone dev,
 * user name anonymous and filter -1, with NDK support and immediate reporting on and logging and
 * the last-crash popup off.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.crittercism.app.Crittercism;

import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.utils.ALog;

/**
 * A class that contains configuration information.
 */
public class CrashReportConfigurationImpl implements CrashReportConfiguration {
	public static final String KEY_CRASH_ZONE = "CrashReport.Zone";
	public static final String KEY_CRASH_USERNAME = "CrashReport.UserName";
	public static final String KEY_LOGGING = "CrashReport.Logging";
	public static final String KEY_CRASH_FILTER = "CrashReport.CrashFilter";
	public static final String KEY_NDK_SUPPORT = "CrashReport.NDKSupport";
	public static final String KEY_LAST_CRASH_POPUP = "CrashReport.LastCrashPopup";
	public static final String KEY_REPORT_IMMEDIATELY = "CrashReport.Immediately";
	
	public static final String SETTING_FILENAME = "ZalvovanS.CrashReport";
	
	/**
	 * Opened once by createConfiguration and null until then.
	 */
	private SharedPreferences preference;
	
	/**
	 * Cached copy of the filter, refreshed on every getCrashReportFilter call.
	 */
	private int crashReportFilter = -1;
	
	public SharedPreferences createConfiguration(Context context) {
		// Later calls return the preferences opened first, whatever context they pass.
		if (preference == null) {
			preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
		
		return preference;
	}

	public String getZone() {
		return preference.getString(KEY_CRASH_ZONE, "dev");
	}

	public void setZone(String zone) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_CRASH_ZONE, zone);
		editor.commit();
	}
	
	public boolean isLogging() {
		return preference.getBoolean(KEY_LOGGING, false);
	}

	public void setLogging(boolean isLogging) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(KEY_LOGGING, isLogging);
		editor.commit();

		// Besides persisting the flag, this also switches ALog output at once.
		ALog.setEnableLogging(isLogging);
	}
	
	public int getCrashReportFilter(){
		// Reads the stored value each time and refreshes the cached field; -1 comes back when
		// nothing is stored, the same value setDefaultCrashReportFilter writes.
		this.crashReportFilter = preference.getInt(KEY_CRASH_FILTER, -1);
		return this.crashReportFilter;
	}

	public void setCrashReportFilter(int filter){
		this.crashReportFilter = filter;
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(KEY_CRASH_FILTER, filter);
		editor.commit();
	}

	public void setDefaultCrashReportFilter(){
		setCrashReportFilter(-1);
	}

	public String getUsername()
	{
		return preference.getString(KEY_CRASH_USERNAME, "anonymous");
	}

	public void setUsername(String userName) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_CRASH_USERNAME, userName);
		editor.commit();

		// The name is always saved locally, but it is forwarded to the Crittercism SDK only when
		// CrashReporterImpl allows it and reports the SDK as present.
		boolean canCrittercism = CrashReporterImpl.canCrittercism();
		if(canCrittercism && CrashReporterImpl.isCrittercismImported()){
			Crittercism.setUsername(userName);
		}
	}
	
	public boolean isNDKSupport(){
		
        return preference.getBoolean(KEY_NDK_SUPPORT, true);
	}
	
	public void setNDKSupport(boolean isNDKSupport) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(KEY_NDK_SUPPORT, isNDKSupport);
		editor.commit();
	}
	
	public boolean isLastCrashReportPopup(){
		return preference.getBoolean(KEY_LAST_CRASH_POPUP, false);
	}
	
	public void setLastCrashReportPopup(boolean isLastCrashReportPopup) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(KEY_LAST_CRASH_POPUP, isLastCrashReportPopup);
		editor.commit();
	}
	
	public boolean isCrashReportImmediately(){
		return preference.getBoolean(KEY_REPORT_IMMEDIATELY, true);
	}
	
	public void setCrashReportImmediately(boolean isCrashReportImmediately) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(KEY_REPORT_IMMEDIATELY, isCrashReportImmediately);
		editor.commit();
	}
}
