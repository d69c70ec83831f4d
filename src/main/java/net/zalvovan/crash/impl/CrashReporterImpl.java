/*
 * Central crash engine kept as one lazily created instance. initialize loads the configuration,
 * prepares storage and breadcrumbs, installs a single sender, asks SessionNetwork for GMC2
 * settings and then processes crash files left in /dump_last. On a successful GMC2 result the
 * callback stores the server constants, optionally installs native crash support, takes over the
 * default uncaught-exception handler and starts a send pass. The capture paths shown, whether a
 * Java uncaught exception, the native listener, the Unity plugin or a leftover native dump, end in
 * handleException, which saves the report under /dump_current and /dump_last and may start
 * CrashReportSendWorker. Whether anything happens depends on CrashReporter.checkAPI, as
 * interpreted by canNMCrash and canCrittercism.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.crash.CrashConst;
import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReportSender;
import net.zalvovan.crash.CrashReportServiceOption;
import net.zalvovan.crash.CrashReporter;
import net.zalvovan.crash.utils.ALog;
import net.zalvovan.crash.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporterImpl implements Thread.UncaughtExceptionHandler, CrashReportNDKSupport.CrashReportNDKListener {

    public static final String VERSION = "1.0.0";

    private static Context context = null;
    /**
     * Set by the Unity plugin before initialization; when true, the GMC2 callback skips installing
     * the native crash library.
     */
    private static Boolean isUnityPlugin = false;
    /**
     * Stays false unless setCrittercismImported is called; the Unity plugin checks it before any
     * Crittercism call.
     */
    private static Boolean isCrittercismImported = false;

    /**
     * volatile because uncaught exceptions can arrive on several threads; the first thread to see
     * false does the full report, and later ones only schedule process exit.
     */
    private static volatile boolean isUncaughted = false;
    private static volatile boolean isStopping = false;

    public String nmCrashAppId;
    public String gameCode;
    public CrashReportServiceOption crashReportServiceOption;
    public String reportUrlByAPI;
    public CrashReportConfiguration config;

    private Boolean didCrashOnLastLoad = false;
    /**
     * Server constants from a successful GMC2 call replace this map; getConst falls back to it for
     * keys it does not compute itself.
     */
    private Map<String,String> consts = new HashMap<String,String>();

    private Thread crashThread;
    private Throwable crashThrowable;
    /**
     * Handler that was installed before this one, saved so uncaughtException can still pass the
     * crash on to it.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private final List<CrashReportSender> reportSenders = new ArrayList<CrashReportSender>();

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, and
     * class initialization makes this thread-safe without locking.
     */
    private static class InstanceHolder {
        static final CrashReporterImpl instance = new CrashReporterImpl();
    }

    public static CrashReporterImpl getInstance() {
        return InstanceHolder.instance;
    }

    public String getVersion() {
        return VERSION;
    }

    public String getCrashAppId() {
        return nmCrashAppId;
    }

    public String getGameCode() {
        return gameCode;
    }

    /**
     * API and report_url are answered from the service option instead of the map. For key "api" in
     * any case, CRASH_SERVICE_ALL gives "3" and CRASH_SERVICE_NMCRASH gives "1". report_url
     * returns reportUrlByAPI only when the option is not CRASH_SERVICE_PLATFORM and the URL is
     * non-empty. Any key that misses these branches, including API under the platform option or
     * report_url with an empty URL, is looked up in consts, and defaultValue is returned when it
     * is absent there too.
     */
    public String getConst(String key, String defaultValue) {

        String retValue = defaultValue;

        if ("API".equalsIgnoreCase(key) && crashReportServiceOption == CrashReportServiceOption.CRASH_SERVICE_NONE) {
            retValue = "-1";
        }
        else if ("API".equalsIgnoreCase(key) && crashReportServiceOption == CrashReportServiceOption.CRASH_SERVICE_NMCRASH) {
            retValue = "1";
        }
        else if ("API".equalsIgnoreCase(key) && crashReportServiceOption == CrashReportServiceOption.CRASH_SERVICE_CRITTERCISM) {
            retValue = "2";
        }
        else if ("API".equalsIgnoreCase(key) && crashReportServiceOption == CrashReportServiceOption.CRASH_SERVICE_ALL) {
            retValue = "3";
        }
        else if ("report_url".equalsIgnoreCase(key) && crashReportServiceOption != CrashReportServiceOption.CRASH_SERVICE_PLATFORM
                && reportUrlByAPI != null && reportUrlByAPI.length() > 0) {
            retValue = reportUrlByAPI;
        }
        else {
            String str = consts.get(key);
            if (str != null) {
                retValue = str;
            }
        }

        return retValue;
    }


    public CrashReportServiceOption getCrashReportServiceOption() {
        return crashReportServiceOption;
    }

    public void setCrashReportServiceOption(CrashReportServiceOption crashReportServiceOption, String reportUrlByAPI) {
        this.crashReportServiceOption = crashReportServiceOption;
        this.reportUrlByAPI = reportUrlByAPI;
    }

    /**
     * Values follow the mapping logged in initialize: 0 means all services, 3 and 4 mean all plus
     * an NDK variant, and 1 means NMCrash only, so 2 and -1 disable NMCrash. canCrittercism below
     * mirrors this, with 2 in place of 1.
     */
    public static boolean canNMCrash() {
        int checkedValue = CrashReporter.checkAPI();
        return checkedValue == 0 || checkedValue == 1 || checkedValue == 3
                || checkedValue == 4;
    }

    public static boolean canCrittercism() {
        int checkedValue = CrashReporter.checkAPI();
        return checkedValue == 0 || checkedValue == 2 || checkedValue == 3
                || checkedValue == 4;
    }

    public static boolean isUnityPlugin() {
        return isUnityPlugin;
    }

    public static void setUnityPlugin(boolean isUnityPlugin) {
        CrashReporterImpl.isUnityPlugin = isUnityPlugin;
    }

    public static Boolean isCrittercismImported() {
        return isCrittercismImported;
    }

    public static void setCrittercismImported(Boolean isCrittercismImported) {
        CrashReporterImpl.isCrittercismImported = isCrittercismImported;
    }

    public List<CrashReportSender> getCrashReportSenders() {
        return reportSenders;
    }

    public Thread.UncaughtExceptionHandler getDefaultUncaughtExceptionHandler() {
        return defaultExceptionHandler;
    }

    /**
     * Creates the configuration on the first call using the given context and returns the same
     * object afterwards; contexts passed on later calls are ignored.
     */
    public CrashReportConfiguration getConfiguration(Context context) {
        if (this.config == null) {
            CrashReportConfigurationImpl impl = new CrashReportConfigurationImpl();
            impl.createConfiguration(context);
            this.config = impl;
        }

        return this.config;
    }

    /**
     * Steps run in order: cache the ids and context, read zone and logging, let Configuration
     * override them, create the crash directories and breadcrumbs, reset the senders, request
     * GMC2, then handle leftovers from the last run. Later calls reset the sender list but reuse
     * the existing configuration.
     */
    public void initialize(final Context context,
                           String nmCrashService,
                           String nmCrashServiceVersion,
                           String gameCode,
                           String nmCrashAppId,
                           final CrashReporter.GetGMC2Listener listener) {

        CrashReporterImpl.context = context;
        this.nmCrashAppId = nmCrashAppId;
        this.gameCode = gameCode;

        CrashReportConfiguration conf = getConfiguration(context);
        String zone = conf.getZone();
        boolean withLog = conf.isLogging();

        Log.i(CrashReporter.TAG, "Crash Report SDK Version : " + getVersion());
        Log.i(CrashReporter.TAG, "Crash Report Service : " + nmCrashService +
                ", Service Version : " + nmCrashServiceVersion + ", Zone : " + zone);

        Configuration config = new Configuration();

        // The zone and logging flag from the stored configuration are passed to Configuration as
        // JSON; a put failure is only printed, which leaves the object partly filled.
        JSONObject text = new JSONObject();
        try {
            text.put("zone", zone);
            text.put("log", withLog);
        } catch(JSONException e){
            e.printStackTrace();
        }

        int nRet = config.initialize(context, text);
        // Only a return of 0 lets Configuration's zone and logging replace the stored values; the
        // possibly updated zone is what getGMC2 receives.
        if (nRet == 0) {
            zone = config.getZone();
            conf.setZone(zone);
            conf.setLogging(config.getIsLogging());
        }

        CrashReportPersister.makeDirs(context);
        CrashReportBreadcrumb.initialize(context);

        // Cleared first so repeated initialize calls do not pile up senders; after the add below,
        // the list holds one CrashReportSenderImpl.
        reportSenders.clear();

        CrashReportSenderImpl reportSender = new CrashReportSenderImpl();
        reportSenders.add(reportSender);

        SessionNetwork.getGMC2(context, nmCrashService, nmCrashServiceVersion, gameCode, zone, new SessionNetwork.GetGMC2Listener() {

            @Override
            public void onGetGMC2(Result result, Map<String, String> consts) {
                ALog.i("SessionNetwork.GetGMC2Listener.onGetGMC2() Called : " + result.toString());

                if (result.isSuccess()) {
                    // Constants are replaced only on success, so a failed call keeps whatever map
                    // was there before; the listener still receives the map from the result either
                    // way.
                    CrashReporterImpl.this.consts = consts;

                }

                if (listener != null) {
                    listener.onGetGMC2(result, consts);
                }

                if (result.isSuccess()) {
                    int checkValue = CrashReporter.checkAPI();
                    ALog.i("Crash Report API Selected : " + checkValue);
                    ALog.i("(-1 : Not Use, 0 : All, 1 : NMCrash Only, 2 : Crittercism Only, 3 : All and NMCrash NDK, 4 : All and Crittercism NDK)");

                    // The native library is loaded only for non-Unity apps with API value 1 or 3,
                    // and this object becomes its listener only when installation succeeded.
                    if (!CrashReporterImpl.isUnityPlugin && (checkValue == 1 || checkValue == 3)) {
                        boolean isNDKInstall = CrashReportNDKSupport.getInstance().installAndLoadCrashReportNDK(context);
                        if (isNDKInstall) {
                            CrashReportNDKSupport.getInstance().addCrashReportNDKListener(CrashReporterImpl.this);
                        }
                    }
                    else {
                        ALog.i("NMCrash NDK Report Skip...");
                    }

                    boolean canNMCrash = CrashReporterImpl.canNMCrash();
                    if (canNMCrash) {
                        // The previous default handler is saved before it is replaced so it can
                        // still be called; when NMCrash is off, the existing handler stays
                        // untouched.
                        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                        Thread.setDefaultUncaughtExceptionHandler(CrashReporterImpl.this);
                    }
                    else {
                        ALog.i("Thread.setDefaultUncaughtExceptionHandler Skip...");
                    }

                    // Starts a send pass with isFinishApp false, so the app keeps running
                    // afterwards.
                    startCrashReport(false);

                    ALog.i("CrashReporterImpl.initialize() Success!, result = " + result.toString());
                }
                else {
                    ALog.i("CrashReporterImpl.initialize() Fail!, result = " + result.toString());
                }

            }
        });
        // Handle the crash left over from the previous run
        notifyLastCrashReport();

    }

    /**
     * Runs on every initialize: any file in /dump_last sets didCrashOnLastLoad, a native stack
     * trace there is turned into an NDK report, and the stored lastCrash.stacktrace is then shown
     * in a dialog or deleted.
     */
    private void notifyLastCrashReport() {
        // Check for previous crash
        String[] files = CrashReportPersister.getCrashReportFiles(context, "/dump_last");
        Arrays.sort(files);

        if (files == null || files.length == 0) {
            return;
        }

        didCrashOnLastLoad = true;
        for(String reportFileName : files) {
            if (reportFileName.equalsIgnoreCase("native.stacktrace")) {
                // Native crash
                File nativeStackTraceFile = new File(context.getFilesDir(), "/nmscrash/" + "/dump_last/" + reportFileName);

                String stackTraceText = FileUtils.loadFile(nativeStackTraceFile);
                if (stackTraceText == null) {
                    break;
                }

                String [] contents = stackTraceText.split("\n");
                // Example: a first line of "Native Crash Reason : SIGSEGV" becomes "SIGSEGV"
                // because the 22-character prefix is cut off; any other first line is used
                // trimmed, and the "Segmentation fault" default applies only when split yields no
                // lines.
                String firstline = "Segmentation fault";
                if (contents != null && contents.length > 0) {

                    if (contents[0].startsWith("Native Crash Reason : ")) {
                        firstline = contents[0].substring(22).trim();
                    }
                    else {
                        firstline = contents[0].trim();
                    }
                }

                // Native frames are not available as Java frames, so the report carries one
                // synthetic frame whose file name is the dump path.
                StackTraceElement [] stackTrace = {new StackTraceElement("JNI", "", nativeStackTraceFile.getPath(), 0)};
                Throwable crashException = new Throwable(firstline);
                crashException.setStackTrace(stackTrace);

                // isSync true starts sending immediately; handleException also writes
                // lastCrash.stacktrace into /dump_last, and the loop stops after the first native
                // file.
                handleException(Thread.currentThread(), crashException, CrashType.NDK, true, false);
                break;
            }
        }

        // Search for caught crashes in /dump_last only
        files = CrashReportPersister.getCrashReportFiles(context, "/dump_last");
        // The directory is listed again because the native branch above may have just added
        // lastCrash.stacktrace; only that file name is acted on below.
        Arrays.sort(files);

        if (files == null || files.length == 0) {
            return;
        }

        for(String reportFileName : files) {
            if (!reportFileName.equalsIgnoreCase("lastCrash.stacktrace")) {
                continue;
            }

            // With the popup enabled, the file is kept and only its name is passed to
            // CrashReportDialog.
            if (config.isLastCrashReportPopup()) {
                ALog.d("Creating Crash Report Dialog for " + reportFileName);
                final Intent dialogIntent = new Intent(context, CrashReportDialog.class);

                dialogIntent.putExtra(CrashConst.EXTRA_REPORT_FILE_NAME, reportFileName);
                // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an
                // Activity.
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialogIntent);
            }
            else {
                ALog.d("Crash Report Dialog for " + reportFileName + " Skip...");

                // 보고하지 않고, 파일 삭제
                CrashReportPersister.deleteFile(context, "/dump_last", reportFileName);
            }
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        ALog.d("CrashReporterImpl.uncaughtException() Called: ");

        // Only the first uncaught exception is reported; it goes to handleException with isSync
        // true and isFinish false, so sending starts but does not by itself end the process.
        if (!isUncaughted) {
            isUncaughted = true;

            handleException(t, e, CrashType.JAVA_UNCHECKED, true, false);

            // The previous handler runs next; if it returns, the 10-second thread below ends the
            // process, which gives the send worker time to run.
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(t,e);
            }

            Thread thread = new Thread() {
                public void run() {
                    try {
                        sleep(10000);
                    } catch (InterruptedException e) {
                    }
                    finishApplication();
                }
            };
            thread.start();

        } else {
            if (isStopping) {
                isStopping = true;
            }
            else {
                // A repeated uncaught exception is not reported again; the process is ended after
                // one second.
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        finishApplication();
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * Returns false without saving when NMCrash is disabled. Otherwise the report is built and
     * saved, and true is returned only when a send pass was started: either isSync is true, or
     * isFinish is true and the configuration asks for immediate reporting. Example:
     * onNativeCrashReport passes false and false, so the report is saved and false is returned.
     */
    public boolean handleException(Thread thread, Throwable e, CrashType crashType, Boolean isSync, Boolean isFinish) {

        boolean canNMCrash = canNMCrash();
        ALog.d("CrashReporterImpl.handleException() Called: canNMCrash = " + canNMCrash);

        if (!canNMCrash) {
            ALog.d("CrashReporterImpl.handleException() Skip...");
            return false;
        }

        if (e != null) {
            ALog.e("caught a " + e.getClass().getSimpleName() + " for " + context.getPackageName(), e);
        }

        ALog.d("Building report");
        // Kept so finishApplication can log the throwable that caused the exit.
        crashThread = thread;
        crashThrowable = e;

        try {
            CrashReportBreadcrumb.leaveBreadcrumb(context, "crash");
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }

        Map<String, Object> crashReport = new HashMap<String, Object>();
        CrashReportCollector.collectCrashReport(context, crashReport, crashType, e);

        String typeCode = CrashType.convertCode(crashType);
        crashReport.put("type", typeCode);

        String reportFileName = CrashReportPersister.generateReportFileName();
        try {
            // Written twice: a uniquely named copy goes in /dump_current and a fixed-name copy
            // goes in /dump_last, where notifyLastCrashReport looks for it on the next start. A
            // write failure is printed and handling continues.
            CrashReportPersister.saveCrashReportToFile(context, crashReport, "/dump_current", reportFileName);
            CrashReportPersister.saveCrashReportToFile(context, crashReport, "/dump_last", "lastCrash.stacktrace");

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (isSync || (isFinish && config.isCrashReportImmediately())) {
            startCrashReport(isFinish);
            return true;
        }

        return false;
    }

    public boolean didCrashOnLastLoad() {
        return didCrashOnLastLoad;
    }

    /**
     * Starts CrashReportSendWorker and a second thread that polls it every 100 ms until it ends,
     * then kills the process when isFinishApp is true; this lets the caller return immediately.
     * Does nothing when NMCrash is disabled.
     */
    private void startCrashReport(Boolean isFinishApp) {

        ALog.d("CrashReporterImpl.startCrashReport(isFinishApp " + isFinishApp + ") Called");
        if (!canNMCrash()) {
            ALog.d("CrashReporterImpl.startCrashReport(isFinishApp " +  isFinishApp + ") is Skip...");
        } else {
            final CrashReportSendWorker sendWorker = new CrashReportSendWorker(context);
            sendWorker.start();

            Thread worker = new Thread() {
                public void run() {
                    ALog.d("Waiting for Crash Report Send Worker...");
                    while (sendWorker != null && sendWorker.isAlive()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            ALog.e("Error : ", e);
                        }
                    }

                    ALog.d("Crash Report Send Worker ended. Kill Application ? " + isFinishApp);

                    if (isFinishApp) {
                        finishApplication();
                    }
                }
            };
            worker.start();
        }
    }

    private void finishApplication() {
        if (context != null && crashThrowable != null) {
            ALog.e(context.getPackageName() +  " fatal error : " + crashThrowable.getMessage(), crashThrowable);
        }

        // Terminates the whole process, not just the crashing thread; every exit path in this
        // class ends here.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    @Override
    public void onNativeCrashReport(String crashReason, Throwable t, int threadID) {
        ALog.d("CrashReportNDKListener.CrashReportNDKSupport.CrashReportNDKListener#onNativeCrashReport()");
        // Native crashes from the NDK listener are saved with isSync false and isFinish false, so
        // nothing is sent until a later send pass.
        handleException(Thread.currentThread(), t, CrashType.NDK, false, false);
    }
}
