package net.zalvovan.crash.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.crash.CrashFilter;
import net.zalvovan.crash.CrashReporter;
import net.zalvovan.crash.utils.FileUtils;

/**
 * Fills a crash report with the fields that CrashReportSenderImpl and CrashReportDialog read, all
 * as String values. A field named after a CrashFilter is left out when its bit is off in the
 * configured filter mask.
 */
public class CrashReportCollector {

	public static void collectCrashReport(Context context, Map<String, Object> crashReport, CrashType crashType, Throwable throwable) {
		int filter = CrashReporter.getConfiguration(context).getCrashReportFilter();

		if (isOn(filter, CrashFilter.STACK_TRACE)) {
			crashReport.put(CrashFilter.STACK_TRACE.name(), getStackTrace(crashType, throwable));
		}
		if (isOn(filter, CrashFilter.APP_VERSION_NAME)) {
			String versionName = "";
			try {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			crashReport.put(CrashFilter.APP_VERSION_NAME.name(), versionName);
		}
		if (isOn(filter, CrashFilter.PHONE_MODEL)) {
			crashReport.put(CrashFilter.PHONE_MODEL.name(), Build.MODEL);
		}
		if (isOn(filter, CrashFilter.ANDROID_VERSION)) {
			crashReport.put(CrashFilter.ANDROID_VERSION.name(), Build.VERSION.RELEASE);
		}
		if (isOn(filter, CrashFilter.PRODUCT)) {
			crashReport.put(CrashFilter.PRODUCT.name(), Build.PRODUCT);
		}

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		if (isOn(filter, CrashFilter.FREE_MEM_SIZE)) {
			crashReport.put(CrashFilter.FREE_MEM_SIZE.name(), String.valueOf(memoryInfo.availMem));
		}
		if (isOn(filter, CrashFilter.TOTAL_MEM_SIZE)) {
			crashReport.put(CrashFilter.TOTAL_MEM_SIZE.name(), String.valueOf(memoryInfo.totalMem));
		}

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		crashReport.put("carrier", telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "");
		crashReport.put("locale", Locale.getDefault().toString());

		StatFs data = new StatFs(Environment.getDataDirectory().getPath());
		crashReport.put("disktotal", String.valueOf(data.getTotalBytes()));
		crashReport.put("diskfree", String.valueOf(data.getAvailableBytes()));

		String sdTotal = "0";
		String sdFree = "0";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			StatFs sd = new StatFs(Environment.getExternalStorageDirectory().getPath());
			sdTotal = String.valueOf(sd.getTotalBytes());
			sdFree = String.valueOf(sd.getAvailableBytes());
		}
		crashReport.put("sdtotal", sdTotal);
		crashReport.put("sdfree", sdFree);

		// The sticky battery broadcast gives the charge in percent; without one it is unknown.
		String battery = "";
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryStatus != null) {
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (level >= 0 && scale > 0) {
				battery = String.valueOf(level * 100 / scale);
			}
		}
		crashReport.put("battery", battery);

		int orientation = context.getResources().getConfiguration().orientation;
		crashReport.put("orientation", orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? "landscape"
				: orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT ? "portrait" : "undefined");

		// The sender parses this as a JSON array, so it is always one.
		String breadcrumb = "[]";
		if (isOn(filter, CrashFilter.BREADCRUMB)) {
			try {
				breadcrumb = CrashReportBreadcrumb.getBreadcrumb(context);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		crashReport.put("breadcrumb", breadcrumb);
	}

	private static boolean isOn(int filter, CrashFilter crashFilter) {
		return (filter & crashFilter.getValue()) != 0;
	}

	/**
	 * The throwable's full trace. For an NDK crash whose first frame names a file that exists (the
	 * last run's native.stacktrace), it is that file's text, and the file is deleted so that one
	 * native crash is reported once.
	 */
	private static String getStackTrace(CrashType crashType, Throwable throwable) {
		if (throwable == null) {
			return "";
		}

		StackTraceElement[] frames = throwable.getStackTrace();
		if (crashType == CrashType.NDK && frames.length > 0 && frames[0].getFileName() != null) {
			File nativeStackTraceFile = new File(frames[0].getFileName());
			String text = FileUtils.loadFile(nativeStackTraceFile);
			if (text != null) {
				nativeStackTraceFile.delete();
				return text;
			}
		}

		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
