/*
 * Checks three settings of the crash reporter configuration: the logging switch that gates ALog
 * output, the HTTP timeout that is stored in milliseconds whether it comes from JSON or from a
 * setter, and the report filter mask that drops single fields or a whole report. Each test uses
 * the context and server that CrashTestBase provides.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvovan.rav.Logs;

import java.util.Arrays;

import net.zalvovan.crash.CrashFilter;
import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReporter;
import net.zalvovan.crash.utils.ALog;

import org.json.JSONObject;
import org.junit.Test;

public class CrashConfigurationTest extends CrashTestBase {

    @Test
    public void loggingSettingSwitchesTheLog() {
        CrashReportConfiguration conf = CrashReporter.getConfiguration(context);
        ALog.setTag(CrashReporter.TAG);
        conf.setLogging(true);
        // Logged while logging is on, so it is the only line the log is expected to hold for this
        // tag.
        ALog.i("on");
        conf.setLogging(false);
        // Logged at error level after logging is off; the assertion below expects even an
        // error-level line to be dropped.
        ALog.e("off");
        assertFalse(conf.isLogging());
        assertEquals(Arrays.asList("on"), Logs.of(CrashReporter.TAG));
    }

    @Test
    public void httpTimeoutIsKeptInMillisecondsWhereverItIsSet() throws Exception {
        Configuration fromJson = new Configuration();
        fromJson.initialize(context, new JSONObject().put("httpTimeOutSec", 20));
        Configuration fromSetter = new Configuration();
        fromSetter.setHttpTimeOutSec(20);
        // Twenty seconds from either source must read back as 20 * 1000 = 20000 ms.
        assertEquals(20000, fromJson.getHttpTimeOutMillis());
        assertEquals(20000, fromSetter.getHttpTimeOutMillis());
    }

    @Test
    public void filterMaskLeavesOutFieldsWhoseBitsAreOff() throws Exception {
        startServer("4");
        start();
        // With only the STACK_TRACE bit set, the report keeps its exception detail but loses
        // version, product, free memory, device and breadcrumbs.
        CrashReporter.getConfiguration(context).setCrashReportFilter(CrashFilter.STACK_TRACE.getValue());

        CrashReporter.logHandledException(new RuntimeException("filtered"));
        JSONObject report = server.takeReport(10);
        assertTrue(report.getString("exceptionDetail").startsWith("java.lang.RuntimeException: filtered"));
        assertFalse(report.has("version"));
        assertFalse(report.has("product"));
        assertFalse(report.has("memfree"));
        assertFalse(report.getJSONObject("userInfo").has("device"));
        assertEquals(0, report.getJSONArray("breadcrumb").length());

        // A mask with the breadcrumb bit but not the stack trace bit: the test expects no report
        // at all, neither a saved file nor a request.
        CrashReporter.getConfiguration(context).setCrashReportFilter(CrashFilter.BREADCRUMB.getValue());
        CrashReporter.logHandledException(new RuntimeException("no trace"));
        // Gives the send path time to write or post before checking that nothing arrived.
        Thread.sleep(500);
        assertEquals(0, CrashReportPersister.getCrashReportFiles(context, "/dump_current").length);
        assertEquals(null, server.takeReport(1));
    }
}
