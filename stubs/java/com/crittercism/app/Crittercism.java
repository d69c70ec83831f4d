package com.crittercism.app;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Crittercism crash service client (the service is not available here). It keeps
 * in memory what it is given and logs each call under the tag "Crittercism". A crash logged before
 * initialize counts as a crash on the last load.
 */
public class Crittercism {
    private static final String TAG = "Crittercism";

    private static String appId;
    private static boolean ndkCrashReportingEnabled;
    private static String username;
    private static JSONObject metadata = new JSONObject();
    private static final List<String> breadcrumbs = new ArrayList<String>();
    private static final List<String> exceptions = new ArrayList<String>();
    private static boolean optOut = false;
    private static final Map<String, String> transactions = new HashMap<String, String>();
    private static final Map<String, Integer> transactionValues = new HashMap<String, Integer>();
    private static Location location;
    private static boolean crashed = false;
    private static boolean crashedOnLastLoad = false;

    private static void log(String text) {
        Log.i(TAG, text);
    }

    public static synchronized void initialize(Context context, String appId, CrittercismConfig config) {
        Crittercism.appId = appId;
        ndkCrashReportingEnabled = config != null && config.isNdkCrashReportingEnabled();
        crashedOnLastLoad = crashed;
        crashed = false;
        log("initialize " + appId + " ndk=" + ndkCrashReportingEnabled);
    }

    public static synchronized void setUsername(String username) {
        Crittercism.username = username;
        log("setUsername " + username);
    }

    public static synchronized boolean didCrashOnLastLoad() {
        return crashedOnLastLoad;
    }

    public static synchronized void logHandledException(Throwable throwable) {
        exceptions.add(throwable.toString());
        log("logHandledException " + throwable);
    }

    public static synchronized void leaveBreadcrumb(String breadcrumb) {
        breadcrumbs.add(breadcrumb);
        log("leaveBreadcrumb " + breadcrumb);
    }

    public static synchronized void setMetadata(JSONObject metadata) {
        Crittercism.metadata = metadata;
        log("setMetadata " + metadata);
    }

    public static synchronized boolean getOptOutStatus() {
        return optOut;
    }

    public static synchronized void setOptOutStatus(boolean optOutStatus) {
        optOut = optOutStatus;
        log("setOptOutStatus " + optOutStatus);
    }

    public static synchronized void beginTransaction(String name) {
        transactions.put(name, "begun");
        log("beginTransaction " + name);
    }

    public static synchronized void endTransaction(String name) {
        transactions.put(name, "ended");
        log("endTransaction " + name);
    }

    public static synchronized void failTransaction(String name) {
        transactions.put(name, "failed");
        log("failTransaction " + name);
    }

    public static synchronized int getTransactionValue(String name) {
        Integer value = transactionValues.get(name);
        return value != null ? value : -1;
    }

    public static synchronized void setTransactionValue(String name, int value) {
        transactionValues.put(name, value);
        log("setTransactionValue " + name + " " + value);
    }

    public static synchronized void updateLocation(Location curLocation) {
        location = curLocation;
        log("updateLocation " + curLocation.getLatitude() + "," + curLocation.getLongitude());
    }

    public static synchronized void _logCrashException(String name, String message, String[] classes, String[] methods, String[] files, int[] lines) {
        crashed = true;
        exceptions.add(name + ": " + message);
        log("_logCrashException " + name + ": " + message + " " + Arrays.toString(classes));
    }

    public static synchronized void _logHandledException(String name, String message, String[] classes, String[] methods, String[] files, int[] lines) {
        exceptions.add(name + ": " + message);
        log("_logHandledException " + name + ": " + message + " " + Arrays.toString(classes));
    }
}
