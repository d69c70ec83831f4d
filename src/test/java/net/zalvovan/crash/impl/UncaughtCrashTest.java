package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Runs in a JVM of its own: the uncaught handler ends the process 10 s after the crash.
 */
public class UncaughtCrashTest extends CrashTestBase {

    @Test
    public void uncaughtExceptionIsReportedAsType1() throws Exception {
        startServer("4");
        start();

        Thread game = new Thread(() -> {
            throw new IllegalArgumentException("uncaught boom");
        });
        game.start();
        game.join();

        JSONObject report = server.takeReport(5);
        assertEquals("1", report.getString("type"));
        assertTrue(report.getString("exceptionName").startsWith("java.lang.IllegalArgumentException: uncaught boom:\n"));
    }
}
