/*
 * Exposes static entry points that a Unity game calls to drive the crash reporter. initialize must
 * run first: it sets logging, turns off NDK support, marks the reporter as a Unity plugin and
 * stores the context that leaveBreadcrumb later passes on. Most of the other methods log their
 * call and delegate straight to CrashReporter. The underscore methods take Unity-side exceptions,
 * either as a Throwable or rebuilt from parallel stack arrays into a ThrowableUnity, and hand them
 * to CrashReporterImpl.handleException when checkAPI allows NMCrash. The array overloads also
 * forward the raw arrays to Crittercism when it is enabled and imported, and most failures inside
 * these methods are caught and dropped.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.location.Location;

import com.crittercism.app.Crittercism;

import java.lang.reflect.Array;

import net.zalvovan.crash.CrashReporter;
import net.zalvovan.crash.utils.ALog;

import org.json.JSONObject;

public class CrashReportUnityPlugin {

    /**
     * Context kept from initialize; it stays null until initialize runs, and leaveBreadcrumb
     * passes it on as is.
     */
    private static Context _context;

	/**
	 * Order matters: NDK support is switched off in the configuration and the Unity flag is set
	 * before initializeEx, because CrashReporterImpl reads that flag when the GMC2 result arrives
	 * and skips the native library install when it is set. synchronized keeps two concurrent calls
	 * from interleaving these steps.
	 */
	public static synchronized void initialize(Context context, String nmCrashServiceVersion, String gameCode, String nmCrashAppID, String crittercismAppId) {
        ALog.setTag(CrashReporter.TAG);
        ALog.setLevel(ALog.Level.D);
        ALog.setFileLogging(false);
        ALog.i("CrashReportUnityPlugin.initialize(context, nmCrashServiceVersion, gameCode, nmCrashAppID, crittercismAppId) called: "
                + nmCrashServiceVersion + " " + gameCode + " " + nmCrashAppID + " " + crittercismAppId);
        _context = context;
        CrashReporter.getConfiguration(context).setNDKSupport(false);
        CrashReporterImpl.setUnityPlugin(true);
        CrashReporter.initializeEx(_context, nmCrashServiceVersion, gameCode, nmCrashAppID, crittercismAppId);
    }

    public static boolean getOptOutStatus() {
        ALog.i("CrashReportUnityPlugin.getOptOutStatus called: ");
        return CrashReporter.getOptOutStatus();
    }

    public static void setOptOutStatus(boolean optOutStatus) {
        ALog.i("CrashReportUnityPlugin.setOptOutStatus called: " + optOutStatus);
        CrashReporter.setOptOutStatus(optOutStatus);
    }

    public static void setMetadata(JSONObject metadata) {
        // metadata must be non-null, since its toString is called for the log line before
        // delegating, so a null throws here.
        ALog.i("CrashReportUnityPlugin.setMetadata called: " + metadata.toString());
        CrashReporter.setMetadata(metadata);
    }

    public static void setUsername(String username) {
        ALog.i("CrashReportUnityPlugin.setUsername called: " + username);
        CrashReporter.setUsername(username);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        ALog.i("CrashReportUnityPlugin.leaveBreadcrumb called: " + breadcrumb);
        // Uses the context saved by initialize rather than taking one from the caller.
        CrashReporter.leaveBreadcrumb(_context, breadcrumb);
    }

    public static void logHandledException(Throwable exception) {
        ALog.i("CrashReportUnityPlugin.logHandledException(throwable) called: ");
        CrashReporter.logHandledException(exception);
    }

    public static void beginTransaction(String name) {
        ALog.i("CrashReportUnityPlugin.beginTransaction called: " + name);
        CrashReporter.beginTransaction(name);
    }

    public static void endTransaction(String name) {
        ALog.i("CrashReportUnityPlugin.endTransaction called: " + name);
        CrashReporter.endTransaction(name);
    }

    public static void failTransaction(String name) {
        ALog.i("CrashReportUnityPlugin.failTransaction called: " + name);
        CrashReporter.failTransaction(name);
    }

    public static int getTransactionValue(String name) {
        ALog.i("CrashReportUnityPlugin.getTransactionValue called: " + name);
        return CrashReporter.getTransactionValue(name);
    }

    public static void setTransactionValue(String name, int value) {
        ALog.i("CrashReportUnityPlugin.getTransactionValue called: " + name + " " + value);
        CrashReporter.setTransactionValue(name, value);
    }

    public static void updateLocation(Location location) {
        ALog.i("CrashReportUnityPlugin.updateLocation called: " + location);
        CrashReporter.updateLocation(location);
    }

    public static int checkAPI() {
        ALog.i("CrashReportUnityPlugin.checkAPI called: ");
        return CrashReporter.checkAPI();
    }

    /**
     * Reports a ready-made Throwable as UNITY_UNCHECKED with isSync true, so handleException
     * starts sending at once; unlike the array overloads it does not call Crittercism. A null
     * throwable throws on getMessage and is dropped by the catch below.
     */
    public static void _logCrashException(Throwable throwable) {
        try {
            ALog.i("CrashReportUnityPlugin._logCrashException(throwable) called with throwable: " + throwable.getMessage());

            boolean canNMCrash = CrashReporterImpl.canNMCrash();
            if (canNMCrash) {
                CrashReporterImpl.getInstance().handleException(Thread.currentThread(), throwable, CrashType.UNITY_UNCHECKED, true, false);
            }
        } catch (ThreadDeath e) {
            // ThreadDeath is rethrown so a stopped thread still dies; every other error from
            // reporting is discarded.
            throw e;
        } catch (Throwable th) {
        }
    }

    /**
     * Rebuilds a Unity crash from a name, a message and four parallel arrays with one entry per
     * stack frame, and reports it to each enabled service. Nothing is reported when any argument
     * is null or the arrays differ in length; for example, three class names with two line numbers
     * is rejected.
     */
    public static void _logCrashException(
            String exceptionName,
            String exceptionMessage,
            String[] classStackElems, String[] methodStackElems, String[] fileStackElems, int[] lineNumberStackElems) {
        try {
            ALog.i("CrashReportUnityPlugin._logCrashException(String, String, String[], String[], String[], int[]) called: "
                   + exceptionName + " " + exceptionMessage);

            if ((exceptionName == null) || (exceptionMessage == null)
                    || (classStackElems == null) || (methodStackElems == null)
                    || (fileStackElems == null) || (lineNumberStackElems == null)) {
                ALog.i("Unable to handle application crash. Missing parameters");
                return;
            }

            if (!checkArray(new Object[] { classStackElems, methodStackElems, fileStackElems, lineNumberStackElems })) {
                ALog.i("Unable to handle application crash. Missing stack elements");
                return;
            }

            boolean canNMCrash = CrashReporterImpl.canNMCrash();
            if (canNMCrash) {
                // NMCrash gets a ThrowableUnity built from the arrays, while Crittercism below
                // receives the raw arrays; each service is checked on its own, so both can run.
                Throwable th = new ThrowableUnity(exceptionName,
                        exceptionMessage, classStackElems,
                        methodStackElems, fileStackElems,
                        lineNumberStackElems);
                CrashReporterImpl.getInstance().handleException(Thread.currentThread(), th, CrashType.UNITY_UNCHECKED, true, false);
            }

            boolean canCrittercism = CrashReporterImpl.canCrittercism();
            // Crittercism is called only when checkAPI allows it and isCrittercismImported has
            // been set, so the service being enabled is not enough on its own.
            if (canCrittercism && CrashReporterImpl.isCrittercismImported()) {
                Crittercism._logCrashException(exceptionName, exceptionMessage, classStackElems, methodStackElems, fileStackElems, lineNumberStackElems);
            }
        } catch (Throwable th) {
        }
    }

    public static void _logHandledException(String name,
                                            String message,
                                            String[] classStackElems,
                                            String[] methodStackElems,
                                            String[] fileStackElems,
                                            int[] lineNumberStackElems) {
        try {
            ALog.i("CrashReportUnityPlugin._logHandledException(name, msg, classes, methods, files, lines) called: " + name);
            // Only the name, the message and the class array are null-checked, and no length check
            // is made; the remaining arrays go to ThrowableUnity and Crittercism as given, and the
            // report type is UNITY_CHECKED.
            if ((name == null) || (message == null) || (classStackElems == null)) {
                ALog.i("Calling logHandledException with null parameter(s). Nothing will be report");
                return;
            }

            boolean canNMCrash = CrashReporterImpl.canNMCrash();
            if (canNMCrash) {
                Throwable t = new ThrowableUnity(name, message, classStackElems, methodStackElems, fileStackElems, lineNumberStackElems);
                CrashReporterImpl.getInstance().handleException(Thread.currentThread(), t, CrashType.UNITY_CHECKED, true, false);
            }

            boolean canCrittercism = CrashReporterImpl.canCrittercism();
            if (canCrittercism && CrashReporterImpl.isCrittercismImported()) {
                Crittercism._logHandledException(name, message, classStackElems, methodStackElems, fileStackElems, lineNumberStackElems);
            }
        } catch (ThreadDeath e) {
            throw e;
        } catch (Throwable th) {
        }
    }

    /**
     * Uses reflection so String[] and int[] can be compared in one loop; returns true only when
     * every element is a non-null array of the first one's length. Example: lengths 4,4,4,4 pass
     * and 4,4,3,4 fails at index 2; all-empty arrays pass, and an empty outer array fails.
     */
    private static boolean checkArray(Object[] arrays) {
        if (arrays.length <= 0 || arrays[0] == null) {
            return false;
        }

        int arrayLength = Array.getLength(arrays[0]);
        for (int i=1; i<arrays.length; i++) {
            if ((arrays[i] == null) || (Array.getLength(arrays[i]) != arrayLength)) {
                return false;
            }
        }

        return true;
    }

}
