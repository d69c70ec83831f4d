/*
 * Covers what starting the reporter does: fetching constants from the key address chosen by
 * country code, caching them per zone and sending a checksum on the next start, picking the API
 * level, report address and uncaught handler from the service option, sending reports left on
 * disk, and keeping on working when the key request fails. The tests drive the public
 * CrashReporter calls and read the results through the CrashReporterImpl singleton,
 * SessionDataManager and the server's record of key requests.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.crash.CrashReportServiceOption;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONObject;
import org.junit.Test;

public class CrashReporterStartTest extends CrashTestBase {

    @Test
    public void constantsAreFetchedCachedAndKeptByChecksum() throws Exception {
        startServer("4");
        start();
        // keyRequests holds the parameters of each key request the server got, in order, together
        // with its path.
        Map<String, String> first = server.keyRequests.poll(10, TimeUnit.SECONDS);
        assertEquals("crashReport", first.get("serviceCode"));
        assertEquals("game1", first.get("gameCode"));
        // The API constant the server sends, 4, becomes the level checkAPI returns.
        assertEquals(4, CrashReporter.checkAPI());
        assertEquals(server.url("/report"), CrashReporterImpl.getInstance().getConst("report_url", ""));
        String zone = CrashReporter.getConfiguration(context).getZone();
        // Constants are cached under the service code and the zone; CrashTestBase gives each test
        // a new zone, so this cache began empty.
        Map<String, String> cached = SessionDataManager.loadConstants(context, "crashReport", zone);
        assertEquals("4", cached.get("API"));

        // The second start sends the checksum of the cached constants, and the server's answer
        // must leave the cache as it was.
        CrashReporter.initialize(context, "game1", "crit-app");
        Map<String, String> second = server.keyRequests.poll(10, TimeUnit.SECONDS);
        assertEquals(server.checksum(), second.get("checksum"));
        // Gives the answer time to be handled before the cache is compared.
        Thread.sleep(300);
        assertEquals(cached, SessionDataManager.loadConstants(context, "crashReport", zone));
    }

    @Test
    public void countryCodeChoosesTheAddress() throws Exception {
        startServer("4");
        SessionDataManager.setCountryCode(context, "KR");
        start();
        // KR uses the /kr address; US below uses the /global one.
        assertEquals("/kr/v2/commonCs/getKey", server.keyRequests.poll(10, TimeUnit.SECONDS).get("path"));

        SessionDataManager.setCountryCode(context, "US");
        CrashReporter.initialize(context, "game1", "crit-app");
        assertEquals("/global/v2/commonCs/getKey", server.keyRequests.poll(10, TimeUnit.SECONDS).get("path"));
    }

    @Test
    public void explicitOptionSetsApiAndReportUrlAndTheUncaughtHandler() throws Exception {
        startServer("4");
        // An explicit option overrides the server's API 4: Crittercism gives 2, and the given
        // address becomes report_url.
        CrashReporter.initialize(context, "game1", "crit-app", CrashReportServiceOption.CRASH_SERVICE_CRITTERCISM, "http://127.0.0.1:9/custom");
        awaitConstants();
        assertEquals(2, CrashReporter.checkAPI());
        assertEquals("http://127.0.0.1:9/custom", CrashReporterImpl.getInstance().getConst("report_url", ""));
        // Of the three options here, only NMCRASH makes the reporter the default uncaught handler.
        assertNotSame(CrashReporterImpl.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        CrashReporter.initialize(context, "game1", "crit-app", CrashReportServiceOption.CRASH_SERVICE_NONE, null);
        // CRASH_SERVICE_NONE reads back as -1 and NMCRASH as 1.
        assertEquals(-1, CrashReporter.checkAPI());
        assertNotSame(CrashReporterImpl.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        CrashReporter.initialize(context, "game1", "crit-app", CrashReportServiceOption.CRASH_SERVICE_NMCRASH, null);
        assertEquals(1, CrashReporter.checkAPI());
        assertSame(CrashReporterImpl.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void reportsLeftFromBeforeAreSent() throws Exception {
        startServer("4");
        CrashReportPersister.makeDirs(context);
        Map<String, Object> report = new HashMap<String, Object>();
        // A saved report in the map form the reporter persists: stack trace, type and an empty
        // breadcrumb list.
        report.put("STACK_TRACE", "java.lang.Exception: left over\n\tat Game.run(Game.java:1)\n");
        report.put("type", "2");
        report.put("breadcrumb", "[]");
        CrashReportPersister.saveCrashReportToFile(context, report, "/dump_current", "1.stacktrace");

        start();
        JSONObject sent = server.takeReport(10);
        // The stored stack trace must arrive unchanged as exceptionDetail, and the file is removed
        // afterwards.
        assertEquals("java.lang.Exception: left over\n\tat Game.run(Game.java:1)\n", sent.getString("exceptionDetail"));
        await(() -> CrashReportPersister.getCrashReportFiles(context, "/dump_current").length == 0);
    }

    @Test
    public void serverErrorLeavesTheReporterWorking() throws Exception {
        startServer("4");
        // The key request gets HTTP 500; the start must report failure, and the calls after it
        // must still return without throwing.
        server.setGetKeyStatus(500);
        assertFalse(initializeForResult().isSuccess());
        CrashReporter.checkAPI();
        CrashReporter.didCrashOnLastLoad();

        // Nothing listens on port 1, so the request itself fails.
        System.setProperty("zalvovan.gmc2.url", "http://127.0.0.1:1/v2/commonCs/getKey");
        // Both addresses are set because the country code picks one of the two.
        System.setProperty("zalvovan.gmc2.global.url", "http://127.0.0.1:1/v2/commonCs/getKey");
        assertFalse(initializeForResult().isSuccess());
    }

    /**
     * Starts the reporter through the internal initialize with the PLATFORM option and waits up to
     * ten seconds for the callback; the one-element array lets the lambda hand the result back.
     */
    private Result initializeForResult() throws Exception {
        final Result[] result = new Result[1];
        final CountDownLatch answered = new CountDownLatch(1);
        CrashReporterImpl.getInstance().setCrashReportServiceOption(CrashReportServiceOption.CRASH_SERVICE_PLATFORM, null);
        CrashReporterImpl.getInstance().initialize(context, "crashReport", "Android_v1.0.0", "game1", null,
                (res, consts) -> { result[0] = res; answered.countDown(); });

        // Fails the test if the callback never runs, instead of returning null.
        assertTrue("no result", answered.await(10, TimeUnit.SECONDS));
        return result[0];
    }
}
