/*
 * Default sender that posts one crash report to a server as JSON. It derives a short exception
 * name from the stack trace and reads the report URL from CrashReporterImpl. Device, memory, disk
 * and breadcrumb fields are copied from the report map into a JSON object, which HttpConnector
 * sends; the response's "success" flag is the result. Reports without a stack trace, or with no
 * URL configured, return true without sending, so CrashReportSendWorker deletes them as sent.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.Map;

import net.zalvovan.crash.CrashFilter;
import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReportSender;
import net.zalvovan.crash.CrashReporter;
import net.zalvovan.crash.utils.ALog;
import net.zalvovan.crash.utils.HttpConnector;

import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
* Crash report를 전송 하는 Default 구현 객체
* HttpConnector를 이용하여 Json 포맷으로 서버에 전달
*  
*/

public class CrashReportSenderImpl
	implements CrashReportSender
{
	
	@Override
	public Boolean
	onSendCrashReportData(Context context, Map<String, Object> crashReportData) 
	{
		Boolean isSuccess = true;
		
		// ------------------------------------
		// Crash Name Assignment: 
		//	Exception Name + ":\n" + Reason 
		//  The max length of crash name is 255. 
		// ------------------------------------
		String stackTrace = (String)crashReportData.get(CrashFilter.STACK_TRACE.name());
		// The name is the first line of the trace plus, where found, the next line as a reason,
		// joined by ":\n" and cut to 255 characters. For example,
		// "java.lang.IllegalStateException: bad\n\tat a.B.c(B.java:1)\n..." gives
		// "java.lang.IllegalStateException: bad:\nat a.B.c(B.java:1)".
		String crashName;
		if (stackTrace != null)
		{
			int idx = stackTrace.indexOf('\n');
			if (idx != -1) {
				crashName = stackTrace.substring(0, idx);
								
				// For a fatal-exception wrapper the name comes from the "Caused by: " line
				// instead, and idx moves to the newline ending that line so the reason is the line
				// after it. With no "Caused by: " the first line is kept, and a "Caused by: " line
				// that ends the trace gives "Unknown Exception".
				if (crashName.startsWith("java.lang.Error: FATAL EXCEPTION"))
				{
					// the crash name will be found with "Caused by: " string.
					idx = stackTrace.indexOf("Caused by: ");
					if (idx != -1)
					{
						idx += "Caused by: ".length();
						crashName = stackTrace.substring(idx);
						
						int newline = crashName.indexOf('\n');
						if (newline != -1) {
							crashName = crashName.substring(0, newline);							
							idx += newline;
						}
						else {
							crashName = "Unknown Exception";
						}						
					}					
				}
				else if(crashName.startsWith("Native Crash Reason :")) 
				{
					// Native crash names keep only the first line, because idx -1 suppresses the
					// reason.
					idx = -1;
				}
				
				crashName = crashName.trim();
				
				String addReason = "";
				if (-1 != idx) {
					// the reason follows the exception name on the next line.
					String trimmedStr = stackTrace.substring(idx + 1);
					
					int newline = trimmedStr.indexOf('\n');
					if (newline != -1) {
						// A reason line with no newline after it is not appended.
						addReason = trimmedStr.substring(0, newline).trim();
					}
				}

				
				crashName = crashName.trim();
				if (addReason.length() > 0) {
					crashName += ":\n" + addReason;
				}
			}
			else {
				crashName = "Unknown Exception";
			}

			// For example, a 300-character name keeps its first 255 characters.
			if (crashName.length() > 255) {
				crashName = crashName.substring(0, 255);
			} 
		}
		else {
			return true;
		}
		

		CrashReporterImpl crashReporterImpl = CrashReporterImpl.getInstance();
		
		String url = crashReporterImpl.getConst("report_url", "http://crash-report.example/app/report");
		
		// A null or empty URL counts as success, so the report is not retried.
		if (url == null || url.length() == 0) {
		    return true;
		}
		
		ALog.d("report to url = " + url );
		HttpConnector httpConnector = new HttpConnector(url);
		httpConnector.addHeader("Content-Type", "application/json");

		JSONObject jsonObject = new JSONObject();
		
		try {			
			// User Nick 
			CrashReportConfiguration crashReportConfiguration = CrashReporter.getConfiguration(context);
			final String userNick = crashReportConfiguration.getUsername();
						
			String version = (String) crashReportData.get(CrashFilter.APP_VERSION_NAME.name());
			String crashSDKVer = CrashReporterImpl.getInstance().getVersion();
			String crashType = (String) crashReportData.get("type");
			String cpuType = CrashReportNDKSupport.getCPUType();
			
			if (crashType == null) {
				// A report without a type is sent as an unchecked Java exception.
				crashType = CrashType.convertCode(CrashType.JAVA_UNCHECKED);
			}
			
			JSONObject jsonObjUserInfo = new JSONObject();		
			
			final String appId = crashReporterImpl.getCrashAppId();
			// appId and gameCode are added only when non-empty.
			if (appId != null && appId.length() > 0) {
				jsonObject.put("appId", appId);
			}
			
			final String gameCode = crashReporterImpl.getGameCode();
			if (gameCode != null && gameCode.length() > 0) {
				jsonObject.put("gameCode", gameCode);
			}
			
			jsonObject.put("osType", "android");
			jsonObject.put("userKey", userNick);
			jsonObject.put("version", version);
			jsonObject.put("SDKVer", crashSDKVer);
			jsonObject.put("type", crashType);
			jsonObject.put("cpuType", cpuType);
			
			jsonObject.put("exceptionName", crashName);
			jsonObject.put("exceptionDetail", (String)crashReportData.get(CrashFilter.STACK_TRACE.name()));
						
			String phoneModel = (String) crashReportData.get(CrashFilter.PHONE_MODEL.name());
			jsonObjUserInfo.put("device", phoneModel);

			String androidVersion =  (String) crashReportData.get(CrashFilter.ANDROID_VERSION.name()); 
			jsonObjUserInfo.put("os", androidVersion);
			
			// geo : Current Geo Code of the System.
			String geoCode = SessionDataManager.getCountryCode(context);				
			jsonObjUserInfo.put("geo", geoCode);
			
			jsonObject.put("userInfo", jsonObjUserInfo);
			
			String product = (String) crashReportData.get(CrashFilter.PRODUCT.name());
			jsonObject.put("product", product);
			
			// Carrier - only when available.
			String carrier = (String) crashReportData.get("carrier");
			if (carrier != null && carrier.length() > 0) {
				jsonObject.put("carrier", carrier);
			}
			
			String locale = (String) crashReportData.get("locale");
			jsonObject.put("locale", locale);
			
			String memFree = (String) crashReportData.get(CrashFilter.FREE_MEM_SIZE.name());
			jsonObject.put("memfree", memFree);
			
			String totalMem = (String) crashReportData.get(CrashFilter.TOTAL_MEM_SIZE.name());
			jsonObject.put("memtotal", totalMem);
						
			String diskTotal = (String) crashReportData.get("disktotal");
			jsonObject.put("disktotal", diskTotal);
			
			String diskFree = (String) crashReportData.get("diskfree");
			jsonObject.put("diskfree", diskFree);
			
			String sdTotalSize = (String) crashReportData.get("sdtotal");
			jsonObject.put("sdtotal", sdTotalSize);
			
			String sdFreeSize = (String) crashReportData.get("sdfree");
			jsonObject.put("sdfree", sdFreeSize);
			
			String batteryInfo = (String) crashReportData.get("battery");
			jsonObject.put("battery", batteryInfo);
			
			String orientation= (String) crashReportData.get("orientation");
			jsonObject.put("orientation", orientation);
			
			String bcData = (String)crashReportData.get("breadcrumb");
			// The breadcrumb text must parse as a JSON array. Any exception while building or
			// sending, a failed parse included, makes the result false, and the report stays on
			// disk.
			JSONArray breadcrumbs = new JSONArray(bcData);
			jsonObject.put("breadcrumb", breadcrumbs);
			
	            String resultString = EntityUtils.toString(httpConnector.execute(jsonObject).getEntity(), "UTF-8");
	            
				ALog.d("report response " + resultString);
	            
	            JSONObject resultObj = new JSONObject(resultString);
	                        
	            // A response without a boolean "success" field counts as failure.
	            isSuccess = resultObj.optBoolean("success", false);
		} 
		catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}

		return isSuccess;
	}
}
