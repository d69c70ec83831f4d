/*
 * Callback that receives a context and one report's data map and returns a Boolean result;
 * instances are registered through CrashReporter.addCrashReportSender.
 */
package net.zalvovan.crash;

import android.content.Context;

import java.util.Map;

public interface CrashReportSender {
	public abstract Boolean onSendCrashReportData(Context context, Map<String,Object> reportDataMap);
}
