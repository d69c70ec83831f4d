/*
 * Records short text breadcrumbs as one JSON file each under the app's files directory and groups
 * them by run for a crash report. leaveBreadcrumb writes into bc_current, naming each file from
 * the static session id and a running sequence. initialize moves the previous run's files into
 * bc_last, trims bc_last to the three newest sessions and starts a new session; it must run before
 * leaveBreadcrumb so that file names carry a session id. getBreadcrumb and deleteAllBreadcrumb
 * first move the current files as well, so they also cover the running session.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.format.Time;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.zalvovan.crash.utils.ALog;
import net.zalvovan.crash.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportBreadcrumb {
	/**
	 * Decimal millisecond timestamp of the run, shared by every breadcrumb file name until the
	 * next initialize.
	 */
	private static String sessionId;
	/**
	 * Next sequence number within the session, reset to 0 by initialize.
	 */
	private static int sequence = 0;

	public static String sessionId() {
		return sessionId;
	}

	public static int getSequence() {
		return sequence;
	}

	public static void initialize(Context context) {
		// Order matters: the previous run's files are moved first, so the cleanup sees them and
		// the new session starts with an empty current directory.
		moveLastBreadcrumb(context);
		cleanLastBreadcrumb(context);
		sessionId = generateSessionId();
		sequence = 0;
		ALog.d("initialize Breadcrumb, " + "sessionId = " + sessionId);
	}

	private static String generateSessionId() {
		Time now = new Time();

		now.setToNow();
		// Local time in milliseconds, returned as a decimal string, so two sessions started in the
		// same millisecond share an id.
		long timestamp = now.toMillis(false);
		
		return String.valueOf(timestamp);
	}

	/**
	 * Synchronized so that concurrent callers never get the same sequence number. Each call saves
	 * a JSON object with the text under content and the local time under now; if building the
	 * object fails, the partial object is still saved.
	 */
	public synchronized static void leaveBreadcrumb(Context context, String breadcrumb) throws IOException {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.putOpt("content", breadcrumb);
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
			String curTime = dateFormat.format(Calendar.getInstance().getTime());
			jsonObject.putOpt("now", curTime);
			ALog.d("leaveBreadcrumb = " + jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The sequence is zero-padded, so a session's file names sort in the order they were left.
		String fileName = String.format(Locale.US, "%s.%06d.bc", sessionId, sequence++);
		// For example, session 12345 with sequence 7 gives bc_current/12345.000007.bc; the
		// sequence advances even if the save fails.
		File saveFile  = new File(context.getFilesDir(), "/nmscrash//bc_current/" + fileName);
		FileUtils.saveFile(saveFile, jsonObject);
	}

	private static void moveLastBreadcrumb(Context context) {
		// Get a list of crash report files
		File dir = new File(context.getFilesDir(), "/nmscrash//bc_current");

		if (!dir.exists()) {
			ALog.w("Application files directory does not exist! The application may not be "
				+ "installed correctly. Please try reinstalling.");
		}

		ALog.d("Looking for files in " + dir.getAbsolutePath());

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".bc");
			}
		};

		String[] result = dir.list(filter);
		
		// Move to last directory
		for (String item : result) {
			File fromFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + item);
			File toFile = new File(context.getFilesDir(), "/nmscrash//bc_last/" + item);

			// The result of renameTo is not checked, so a file that cannot be moved stays in
			// bc_current.
			fromFile.renameTo(toFile);
		}
	}

	private static void cleanLastBreadcrumb(Context context) {
		// Get a list of crash report files
		File dir = new File(context.getFilesDir(), "/nmscrash//bc_last");

		if (!dir.exists()) {
			ALog.w("Application files directory does not exist! The application may not be "
				+ "installed correctly. Please try reinstalling.");
		}

		ALog.d("Looking for files in " + dir.getAbsolutePath());

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".bc");
			}
		};

		String[] result = dir.list(filter);
		// Sorting keeps each session's files together and orders the sessions by their id as text.
		Arrays.sort(result);
		
		// Find all session id
		List<String> sessionIds = new ArrayList<String>();
		String sessionId = "";
		
		for (String item : result) {
			sessionId = getSessionId(item);
			
			if (!sessionIds.contains(sessionId)) {
				sessionIds.add(sessionId);
			}
		}

		// Delete all session id except for the latest three.
		for (int i = sessionIds.size() - 4; i >= 0; i--) {
			// Indices 0 through size-4 are deleted: with five sessions i runs 1 then 0, keeping
			// indices 2, 3 and 4, and with three or fewer sessions the loop does not run.
			sessionId = sessionIds.get(i);

			for (String item : result) {
				String itemSessionId = getSessionId(item);

				if (sessionId.equals(itemSessionId)) {
					File delFile = new File(context.getFilesDir(), "/nmscrash//bc_last/" + item);

					if (delFile.exists()) {
						delFile.delete();
					}
				}
			}
		}
	}

	public static String getBreadcrumb(Context context) throws FileNotFoundException {
		// Moving first makes the running session's breadcrumbs part of the result.
		moveLastBreadcrumb(context);

		// Get a list of crash report files
		File dir = new File(context.getFilesDir(), "/nmscrash//bc_last");

		if (!dir.exists()) {
			ALog.w("Application files directory does not exist! The application may not be "
				+ "installed correctly. Please try reinstalling.");
		}

		ALog.d("Looking for files in " + dir.getAbsolutePath());

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".bc");
			}
		};

		String[] result = dir.list(filter);
		// Sorted so that each session's entries appear in sequence order within its breadcrumbs
		// array.
		Arrays.sort(result);
		
		// Compose Json Array
		JSONArray arrBreadcrumb = new JSONArray();

		for (String item : result) {
			File breadcrumbFile = new File(context.getFilesDir(), "/nmscrash//bc_last/" + item);
			String contents = FileUtils.loadFile(breadcrumbFile);

			// Empty or unreadable files are skipped, and a file whose contents are not valid JSON
			// is skipped by the catch below.
			if (contents != null && contents.length() != 0) {
				try {
					boolean isFound = false;
					String sessionId = getSessionId(item);
					
					// Compose breadcrumb json
					for (int i=0 ; i<arrBreadcrumb.length() ; i++) {
						// Linear search for the session's existing entry. The output is an array
						// of objects, each holding a sessionId and a breadcrumbs array.
						JSONObject jsonObject = arrBreadcrumb.getJSONObject(i);
						String foundSessionId = jsonObject.getString("sessionId");
						
						if (sessionId.equals(foundSessionId)) {
							JSONArray breadcrumbs = jsonObject.getJSONArray("breadcrumbs");
							JSONObject newObject = new JSONObject(contents);
							breadcrumbs.put(newObject);
							isFound = true;
							break;
						}
					}
					
					// New session id
					if (!isFound) {
						JSONArray newArray = new JSONArray();
						JSONObject newObject = new JSONObject(contents);
						newArray.put(newObject);
						
						JSONObject sessionObject = new JSONObject();
						sessionObject.put("sessionId",  sessionId);
						sessionObject.put("breadcrumbs",  newArray);
						arrBreadcrumb.put(sessionObject);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		return arrBreadcrumb.toString();
	}

	/**
	 * Deletes every breadcrumb, the running session's included, since current files are moved
	 * first. The sequence is not reset, so later breadcrumbs continue the numbering.
	 */
	public static void deleteAllBreadcrumb(Context context) {
		moveLastBreadcrumb(context);

		// Get a list of crash report files
		File dir = new File(context.getFilesDir(), "/nmscrash//bc_last");
		
		if (!dir.exists()) {
			ALog.w("Application files directory does not exist! The application may not be "
				+ "installed correctly. Please try reinstalling.");
		}

		ALog.d("Looking for files in " + dir.getAbsolutePath());

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".bc");
			}
		};

		String[] result = dir.list(filter);
		
		for (String item : result) {
			File delFile = new File(context.getFilesDir(), "/nmscrash//bc_last/" + item);

			if (delFile.exists()) {
				delFile.delete();
			}
		}
	}

	/**
	 * Drops the last two dot-separated parts, so 12345.000007.bc gives 12345; a name with fewer
	 * than two dots gives null.
	 */
	private static String getSessionId(String breadcrumbFileName) {

		String sessionId = null;
		int lastIndex = breadcrumbFileName.lastIndexOf('.');
		
		if (lastIndex != -1)
		{
			String withoutExtension = breadcrumbFileName.substring(0, lastIndex);
			lastIndex = withoutExtension.lastIndexOf('.');
			
			if (lastIndex != -1)
			{
				sessionId = withoutExtension.substring(0, lastIndex);
			}
		}

		return sessionId;
	}
}
