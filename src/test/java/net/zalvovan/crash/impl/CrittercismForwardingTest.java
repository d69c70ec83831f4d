/*
 * Checks which public CrashReporter calls are forwarded to Crittercism, as seen in the lines
 * logged under the Crittercism tag. With the Crittercism option every call in forwardEverything is
 * expected there, and the transaction value and opt-out status read back. After restarting with
 * NMCRASH none of them are forwarded and the getters return defaults. Two more tests cover NDK
 * support being left to Crittercism under API 4 and where didCrashOnLastLoad takes its answer
 * from.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.crittercism.app.CrittercismConfig;
import com.zalvovan.rav.Logs;

import java.util.Arrays;
import java.util.List;

import net.zalvovan.crash.CrashReportServiceOption;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONObject;
import org.junit.Test;

public class CrittercismForwardingTest extends CrashTestBase {

    /**
     * Makes one call of each forwarded kind; the expected log lines below follow the same order,
     * though only their presence is checked.
     */
    private void forwardEverything() throws Exception {
        CrashReporter.setUsername("hero");
        CrashReporter.setMetadata(new JSONObject().put("level", 3));
        CrashReporter.leaveBreadcrumb(context, "boss fight");
        CrashReporter.logHandledException(new IllegalStateException("handled"));
        CrashReporter.beginTransaction("purchase");
        CrashReporter.setTransactionValue("purchase", 5);
        CrashReporter.endTransaction("purchase");
        CrashReporter.failTransaction("login");
        CrashReporter.setOptOutStatus(true);
        Location location = new Location("gps");
        location.setLatitude(37.5);
        location.setLongitude(127.0);
        // Expected to be logged as latitude,longitude: 37.5,127.0.
        CrashReporter.updateLocation(location);
    }

    @Test
    public void callsReachCrittercismOnlyWhereTheApiAllowsIt() throws Exception {
        startServer("4");
        CrashReporter.initialize(context, "game1", "crit-app", CrashReportServiceOption.CRASH_SERVICE_CRITTERCISM, null);
        awaitConstants();
        forwardEverything();
        assertEquals(5, CrashReporter.getTransactionValue("purchase"));
        assertTrue(CrashReporter.getOptOutStatus());
        List<String> lines = Logs.of("Crittercism");
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("initialize crit-app ndk=true", "setUsername hero",
                "setMetadata {\"level\":3}", "leaveBreadcrumb boss fight",
                "logHandledException java.lang.IllegalStateException: handled", "beginTransaction purchase",
                "setTransactionValue purchase 5", "endTransaction purchase", "failTransaction login",
                "setOptOutStatus true", "updateLocation 37.5,127.0")));

        // The count lets the test show that no new Crittercism lines appear after switching to
        // NMCRASH.
        int forwarded = Logs.of("Crittercism").size();
        CrashReporter.initialize(context, "game1", "crit-app", CrashReportServiceOption.CRASH_SERVICE_NMCRASH, server.url("/report"));
        forwardEverything();
        // Without Crittercism the transaction value reads 0 and opt-out false, although both were
        // just set.
        assertEquals(0, CrashReporter.getTransactionValue("purchase"));
        assertFalse(CrashReporter.getOptOutStatus());
        assertEquals(forwarded, Logs.of("Crittercism").size());
    }

    @Test
    public void apiFourHandsNativeCrashesToCrittercism() throws Exception {
        startServer("4");
        // Starting with a CrittercismConfig while the server says API 4 turns on Crittercism's NDK
        // handling and turns the reporter's own NDK support off.
        CrashReporter.initialize(context, "game1", "crit-app", new CrittercismConfig());
        awaitConstants();
        assertTrue(Logs.of("Crittercism").contains("initialize crit-app ndk=true"));
        assertFalse(CrashReporter.getConfiguration(context).isNDKSupport());
    }

    @Test
    public void lastLoadCrashComesFromCrittercismOnlyWithApiTwo() throws Exception {
        startServer("4");
        CrashReporter.initialize(context, "game1", "crit-app", CrashReportServiceOption.CRASH_SERVICE_CRITTERCISM, null);
        awaitConstants();
        // A Unity crash in this run, so that the next start sees a crash from the last load.
        CrashReportUnityPlugin._logCrashException("UnityException", "boom", new String[] { "Game" },
                new String[] { "Update" }, new String[] { "Game.cs" }, new int[] { 1 });

        CrashReporter.initialize(context, "game1", "crit-app", CrashReportServiceOption.CRASH_SERVICE_CRITTERCISM, null);
        // With the Crittercism option (API 2) the answer is true; with NONE it is false for the
        // same crash.
        assertTrue(CrashReporter.didCrashOnLastLoad());
        CrashReporter.initialize(context, "game1", "crit-app", CrashReportServiceOption.CRASH_SERVICE_NONE, null);
        assertFalse(CrashReporter.didCrashOnLastLoad());
    }
}
