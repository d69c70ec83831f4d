package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.zalvovan.crash.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash reports on disk: JSON text files under getFilesDir()/nmscrash/<dir>, where dir is one of
 * "/dump_current" (reports still to send) and "/dump_last" (the last crash, read on the next run).
 */
public class CrashReportPersister {
	private static final String ROOT_DIR = "/nmscrash/";
	private static final String REPORT_EXTENSION = ".stacktrace";
	private static final String[] DIRS = { "/dump_current", "/dump_last", "/bc_current", "/bc_last" };

	private static long lastReportTime = 0;

	private static File getFile(Context context, String dir, String fileName) {
		return new File(context.getFilesDir(), ROOT_DIR + dir + "/" + fileName);
	}

	public static void makeDirs(Context context) {
		for (String dir : DIRS) {
			new File(context.getFilesDir(), ROOT_DIR + dir).mkdirs();
		}
	}

	/**
	 * Names of the report files in dir; an empty array when there are none.
	 */
	public static String[] getCrashReportFiles(Context context, String dir) {
		String[] files = new File(context.getFilesDir(), ROOT_DIR + dir).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(REPORT_EXTENSION);
			}
		});

		return files != null ? files : new String[0];
	}

	/**
	 * A name made from the time in milliseconds, moved on by one where two reports fall in the same
	 * millisecond, so names are unique and sort in time order.
	 */
	public static synchronized String generateReportFileName() {
		lastReportTime = Math.max(System.currentTimeMillis(), lastReportTime + 1);
		return lastReportTime + REPORT_EXTENSION;
	}

	public static void saveCrashReportToFile(Context context, Map<String, Object> crashReport, String dir, String fileName) throws IOException {
		File file = getFile(context, dir, fileName);
		if (!FileUtils.saveFile(file, new JSONObject(crashReport))) {
			throw new IOException("Could not write crash report " + file);
		}
	}

	public static Map<String, Object> loadCrashReportFromFile(Context context, String dir, String fileName) throws IOException {
		File file = getFile(context, dir, fileName);
		String contents = FileUtils.loadFile(file);
		if (contents == null) {
			throw new IOException("No crash report " + file);
		}

		Map<String, Object> crashReport = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(contents);
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				crashReport.put(key, jsonObject.getString(key));
			}
		} catch (JSONException e) {
			throw new IOException("Could not read crash report " + file, e);
		}

		return crashReport;
	}

	public static boolean deleteFile(Context context, String dir, String fileName) {
		return getFile(context, dir, fileName).delete();
	}
}
