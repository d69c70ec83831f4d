/*
 * Checks which breadcrumb sessions a crash report carries. Five runs each leave one breadcrumb,
 * with runs started through both CrashReportUnityPlugin and CrashReporter; the last run then adds
 * a long multibyte breadcrumb and logs a handled exception, whose report the server receives.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class BreadcrumbTest extends CrashTestBase {

    @Test
    public void reportCarriesThisRunAndTheLatestThreeEarlierRuns() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        startServer("4");
        start();
        assertTrue(CrashReporter.leaveBreadcrumb(context, "run1"));
        // Runs 2 and 4 start through the Unity plugin and runs 3 and 5 through CrashReporter
        // directly, so the expected result covers both start paths.
        for (int run = 2; run <= 5; run++) {
            // A session is named by the time of its start; the next run starts a second later.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            if (run % 2 == 0) {
                CrashReportUnityPlugin.initialize(context, "1.0", "game1", null, "crit-app");
                CrashReportUnityPlugin.leaveBreadcrumb("run" + run);
            } else {
                CrashReporter.initialize(context, "game1", "crit-app");
                CrashReporter.leaveBreadcrumb(context, "run" + run);
            }
        }
        // Its UTF-8 bytes in the breadcrumb file cross the 8192-byte read boundary within a character.
        String korean = "가".repeat(3000);
        // Three thousand characters of three UTF-8 bytes each make 9000 bytes, and the breadcrumb
        // must come back whole.
        CrashReporter.leaveBreadcrumb(context, korean);
        // Logging the exception sends the report, and "crash" becomes the last breadcrumb of the
        // current session.
        CrashReporter.logHandledException(new RuntimeException("with breadcrumbs"));

        JSONArray sessions = server.takeReport(10).getJSONArray("breadcrumb");
        List<List<String>> contents = new ArrayList<List<String>>();
        for (int i = 0; i < sessions.length(); i++) {
            JSONArray breadcrumbs = sessions.getJSONObject(i).getJSONArray("breadcrumbs");
            List<String> session = new ArrayList<String>();
            for (int j = 0; j < breadcrumbs.length(); j++) {
                session.add(breadcrumbs.getJSONObject(j).getString("content"));
            }
            contents.add(session);
        }
        // run1 is dropped: the report keeps the current run5 with its long breadcrumb and the
        // crash entry, plus only the three latest earlier runs, oldest first.
        assertEquals(Arrays.asList(Arrays.asList("run2"), Arrays.asList("run3"), Arrays.asList("run4"),
                Arrays.asList("run5", korean, "crash")), contents);
    }
}
