package net.zalvovan.crash.impl;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReporter;
import net.zalvovan.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server for each test and points the constants addresses at it. The crash
 * reporter is one per process, so each test gets a zone of its own (and so an empty constants
 * cache), and the settings a test changes are put back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CrashTestBase {
    private static final String DEAD_URL = "http://127.0.0.1:1/v2/commonCs/getKey";

    protected Context context;
    protected StandInServer server;
    protected String marker;

    @Before
    public void setUpCrashReporter() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CrashReporter.getConfiguration(context).setZone("zone" + System.nanoTime());
    }

    @After
    public void restoreCrashReporter() {
        if (server != null) {
            server.stop();
        }
        System.setProperty("zalvovan.gmc2.url", DEAD_URL);
        System.setProperty("zalvovan.gmc2.global.url", DEAD_URL);
        CrashReportConfiguration conf = CrashReporter.getConfiguration(context);
        conf.setDefaultCrashReportFilter();
        conf.setLastCrashReportPopup(false);
        conf.setNDKSupport(true);
        CrashReporterImpl.setUnityPlugin(false);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * A server whose constants are the given API and a marker of this test.
     */
    protected void startServer(String api) throws Exception {
        marker = "test" + System.nanoTime();
        Map<String, String> constants = new LinkedHashMap<String, String>();
        constants.put("API", api);
        constants.put("marker", marker);
        server = new StandInServer(constants, "KR");
        System.setProperty("zalvovan.gmc2.url", server.url("/kr/v2/commonCs/getKey"));
        System.setProperty("zalvovan.gmc2.global.url", server.url("/global/v2/commonCs/getKey"));
    }

    /**
     * Starts the reporter as a game does and waits until this server's constants are in use.
     */
    protected void start() throws Exception {
        CrashReporter.initialize(context, "game1", "crit-app");
        awaitConstants();
    }

    protected void awaitConstants() throws Exception {
        await(() -> marker.equals(CrashReporterImpl.getInstance().getConst("marker", "")));
        // lets the send worker of the start finish, so that it doesn't send a report made next too
        Thread.sleep(300);
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
