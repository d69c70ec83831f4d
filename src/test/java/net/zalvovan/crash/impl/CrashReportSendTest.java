/*
 * Follows reports from the public logging calls to the server as JSON: handled Java exceptions,
 * Unity exceptions passed as parallel arrays of frames, and reports that a failing sender leaves
 * on disk. The tests read back the fields the server receives, such as the type code, ids, user
 * info, breadcrumbs and the trimmed exception name. Each test starts the server first, then
 * initializes the reporter and waits for its constants before logging, so the start's own send
 * worker does not pick up the new report.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zalvovan.crash.CrashReportSender;
import net.zalvovan.crash.CrashReportServiceOption;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONObject;
import org.junit.Test;

public class CrashReportSendTest extends CrashTestBase {
    /**
     * Frames for the Unity calls, given as four parallel arrays; index 0 of each makes the first
     * frame Game.Update(Game.cs:12).
     */
    private static final String[] CLASSES = { "Game", "Loop" };
    private static final String[] METHODS = { "Update", "Run" };
    private static final String[] FILES = { "Game.cs", "Loop.cs" };
    private static final int[] LINES = { 12, 40 };

    @Test
    public void handledExceptionReachesTheServerAsJson() throws Exception {
        startServer("4");
        CrashReporter.initialize(context, "game1", "nm-app", "crit-app");
        awaitConstants();
        CrashReporter.setUsername("hero");
        // The report's breadcrumb list is expected to hold this entry next to one containing
        // "crash".
        assertTrue(CrashReporter.leaveBreadcrumb(context, "shop opened"));

        CrashReporter.logHandledException(new IllegalStateException("bad state"));
        JSONObject report = server.takeReport(10);
        // Type 2 is what a handled Java exception is sent as; in these tests Unity crashes come as
        // 4, Unity handled exceptions as 5 and uncaught Java crashes as 1.
        assertEquals("2", report.getString("type"));
        assertEquals("nm-app", report.getString("appId"));
        assertEquals("game1", report.getString("gameCode"));
        assertEquals("hero", report.getString("userKey"));
        assertEquals("1.0.0", report.getString("version"));
        // The name is the first line of the trace, a colon, a line break and the top frame, which
        // here is a frame of this test class.
        assertTrue(report.getString("exceptionName"), report.getString("exceptionName")
                .startsWith("java.lang.IllegalStateException: bad state:\nat net.zalvovan.crash.impl.CrashReportSendTest."));
        assertTrue(report.getString("exceptionDetail").startsWith("java.lang.IllegalStateException: bad state\n"));
        JSONObject userInfo = report.getJSONObject("userInfo");
        assertEquals(Build.MODEL, userInfo.getString("device"));
        assertEquals(Build.VERSION.RELEASE, userInfo.getString("os"));
        assertEquals("KR", userInfo.getString("geo"));
        String breadcrumb = report.getJSONArray("breadcrumb").toString();
        assertTrue(breadcrumb, breadcrumb.contains("shop opened") && breadcrumb.contains("crash"));

        // An Error whose message marks a main-thread crash is expected to be reported under its
        // cause, so the name starts with the NullPointerException.
        CrashReporter.logHandledException(new Error("FATAL EXCEPTION: main", new NullPointerException("no player")));
        assertTrue(server.takeReport(10).getString("exceptionName").startsWith("java.lang.NullPointerException: no player:\n"));
    }

    @Test
    public void unityExceptionsReachTheServerWithTheirTypes() throws Exception {
        startServer("4");
        CrashReportUnityPlugin.initialize(context, "1.0", "game1", "nm-app", "crit-app");
        awaitConstants();

        CrashReportUnityPlugin._logCrashException("UnityException", "boom", CLASSES, METHODS, FILES, LINES);
        JSONObject report = server.takeReport(10);
        assertEquals("4", report.getString("type"));
        // Only the top frame goes into exceptionName; the full frame list is in exceptionDetail.
        assertEquals("UnityException: boom:\nat Game.Update(Game.cs:12)", report.getString("exceptionName"));
        assertTrue(report.getString("exceptionDetail").contains("at Loop.Run(Loop.cs:40)"));

        // One line number for two frames: the arrays no longer match in length, and the test
        // expects nothing to be sent.
        CrashReportUnityPlugin._logCrashException("UnityException", "boom", CLASSES, METHODS, FILES, new int[] { 12 });
        assertNull(server.takeReport(1));

        // The overload that takes a Java throwable still reports with the Unity crash type 4.
        CrashReportUnityPlugin._logCrashException(new IllegalArgumentException("from java"));
        report = server.takeReport(10);
        assertEquals("4", report.getString("type"));
        assertTrue(report.getString("exceptionName").startsWith("java.lang.IllegalArgumentException: from java:\n"));

        // "E: " (3) + 240 m's + ":\n" (2) + "at C.m(f:1)" (11) makes 256 characters, so the name
        // must come back cut to exactly 255.
        char[] message = new char[240];
        Arrays.fill(message, 'm');
        CrashReportUnityPlugin._logHandledException("E", new String(message), new String[] { "C" }, new String[] { "m" },
                new String[] { "f" }, new int[] { 1 });
        report = server.takeReport(10);
        assertEquals("5", report.getString("type"));
        assertEquals(255, report.getString("exceptionName").length());
    }

    @Test
    public void failedSendIsKeptAndSentAtTheNextStart() throws Exception {
        startServer("4");
        // The report address points at port 1, where nothing listens, so posting there fails as
        // well.
        CrashReporter.initialize(context, "game1", "crit-app", CrashReportServiceOption.CRASH_SERVICE_NMCRASH, "http://127.0.0.1:1/report");
        awaitConstants();
        final List<Map<String, Object>> received = new CopyOnWriteArrayList<Map<String, Object>>();
        // A sender that records each report map and returns false, which the test expects to count
        // as a failed send.
        CrashReportSender sender = (ctx, report) -> {
            received.add(report);
            return false;
        };
        CrashReporter.addCrashReportSender(sender);

        CrashReporter.logHandledException(new RuntimeException("kept"));
        await(() -> !received.isEmpty());
        assertTrue(((String) received.get(0).get("STACK_TRACE")).startsWith("java.lang.RuntimeException: kept"));
        // After removal the next report must not reach this sender; the sleep lets a send already
        // under way finish before the count is taken.
        CrashReporter.removeCrashReportSender(sender);
        Thread.sleep(500);
        int calls = received.size();
        CrashReporter.logHandledException(new RuntimeException("kept too"));
        Thread.sleep(1000);
        assertEquals(calls, received.size());
        // Both reports, kept after failing, wait as two files in the current dump folder.
        assertEquals(2, CrashReportPersister.getCrashReportFiles(context, "/dump_current").length);

        // Restarting with the server's real report address is expected to send the kept files and
        // empty the folder.
        CrashReporter.initialize(context, "game1", "crit-app", CrashReportServiceOption.CRASH_SERVICE_NMCRASH, server.url("/report"));
        await(() -> CrashReportPersister.getCrashReportFiles(context, "/dump_current").length == 0);
        Set<String> names = new HashSet<String>();
        // Drains every report the server received, waiting one second each time, and keeps the
        // first line of each name; the set absorbs a report sent twice.
        for (JSONObject report; (report = server.takeReport(1)) != null; ) {
            names.add(report.getString("exceptionName").split("\n")[0]);
        }
        assertEquals(new HashSet<String>(Arrays.asList("java.lang.RuntimeException: kept:", "java.lang.RuntimeException: kept too:")), names);
    }
}
