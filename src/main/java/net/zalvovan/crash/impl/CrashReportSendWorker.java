/*
 * Background thread that sends the crash reports saved under "/dump_current". It lists and sorts
 * the file names, loads each report and offers it to every sender registered with
 * CrashReporterImpl. A file is deleted only when at least one sender returns true; files that fail
 * to load or to send stay on disk for a later run.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.zalvovan.crash.CrashReportSender;
import net.zalvovan.crash.utils.ALog;

/*
* Disk 상의 디렉터리 내에 저장된 Crash Report 를 자동으로 리포트하는 Thread 클래스
* Disk 내의 Crash Report Data 조회 후 Application에서 등록한 Sender 객체를 사용하여 Send 시도한다.
*/

public class CrashReportSendWorker
	extends Thread 
{
	private final Context context;

	public CrashReportSendWorker(Context context)
	{
		this.context = context;
	}

	@Override
	public void run()
	{
		ALog.d("start - CrashReportSendWorker.run");
		int nReportSentCount = 0;
		
		String[] errorReportFilesToSend = CrashReportPersister.getCrashReportFiles(context, "/dump_current");
        // Sorting by name makes the send order repeatable between runs.
        Arrays.sort(errorReportFilesToSend);
        
        for (String reportFile : errorReportFilesToSend) 
		{
        	ALog.i("Sending Crash Report file : " + reportFile);
        	
        	Map<String, Object> crashReportData;
        	
        	try
        	{
        		crashReportData = CrashReportPersister.loadCrashReportFromFile(context, "/dump_current", reportFile);
        	} 
        	catch (IOException e)
        	{
        		e.printStackTrace();
        		// An unreadable file is skipped and left in place.
        		continue;
        	}
        	
        	boolean isSent = false;
        	
        	List< CrashReportSender > crashReportSenderList= CrashReporterImpl.getInstance().getCrashReportSenders();
        	// Every sender is called even after an earlier one succeeded, so each sender gets
        	// every report.
        	for (CrashReportSender crashReportSender : crashReportSenderList)
        	{
        		Boolean succ = crashReportSender.onSendCrashReportData(context, crashReportData);
        		if (succ)
        			isSent = true;
        	}
        	
        	if (isSent) {
        		ALog.i(reportFile + " file Send Success!\n");
        		nReportSentCount++;
        		
        		CrashReportPersister.deleteFile(context, "/dump_current", reportFile);
        	} else {
        		ALog.i(reportFile + " file Send Fail!\n");
        	}
        }
        
        ALog.i("Sent File Count : " + nReportSentCount);
        ALog.d("finish - CrashReportSendWorker.run()");
	}
}
