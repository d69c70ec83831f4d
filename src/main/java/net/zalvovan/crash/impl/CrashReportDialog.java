/*
 * Shows the stack trace of one saved crash report in an alert dialog and then closes. onCreate
 * reads the report file name from the intent. buildCustomView then loads that report from the
 * "/dump_last" store, puts at most 2048 characters of its stack trace in a scrollable text view
 * and deletes the file. The dialog is built only when that view exists, and pressing its button or
 * dismissing it in any other way finishes the activity.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;

import net.zalvovan.crash.CrashConst;
import net.zalvovan.crash.CrashFilter;
import net.zalvovan.crash.utils.ALog;

/*
* User를 위한 Crash Report Dialog를 Implements 한다.
* 사용을 원하는 User는 Manifests에서 activity 태그를 등록해야한다.
* 
* EXT_ 입력 값
* REPORT_FILE_NAME : (String) 다이얼로그에서 보여줄 최신 Report File 명 
* 
*/
public class  CrashReportDialog 
	extends Activity 
	implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener 
{
	private String reportFileName;
	private AlertDialog alertDialog;
	
    
	@Override
	protected void
	onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		
		reportFileName = intent.getStringExtra(CrashConst.EXTRA_REPORT_FILE_NAME);
		ALog.d("Opening CrashReportDialog for " + reportFileName);
		
		// Without a file name there is no report to load, so the activity ends without showing
		// anything.
		if (reportFileName == null) {
			finish();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		int title = CrashConst.DEFAULT_RES_VALUE;
		if (title != CrashConst.DEFAULT_RES_VALUE) {
			builder.setTitle(title);
		}
		
		int icon = CrashConst.DEFAULT_DIALOG_ICON;
		if (icon != CrashConst.DEFAULT_RES_VALUE) {
			builder.setIcon(icon);
		}

		// A null view means loading failed and buildCustomView has already called finish(), so no
		// dialog is built.
		View crashReportSendView = buildCustomView(savedInstanceState);

		if (crashReportSendView != null) {
			builder.setView(crashReportSendView);

			builder.setPositiveButton(getText(CrashConst.DEFAULT_DIALOG_POSITIVE_BUTTON_TEXT), this);
			cancelNotification();

			alertDialog = builder.create();
			// A touch outside does not close the dialog; every way of closing it reaches
			// onDismiss, which finishes the activity.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setOnDismissListener(this);
			alertDialog.show();
		}
	}
	
	/**
	 * Empty hook, called just before the dialog is created; a subclass can override it.
	 */
	protected void cancelNotification() { 
     }


	private View buildCustomView(Bundle savedInstanceState) 
	{
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(10, 10, 10, 10);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		root.setFocusable(true);
		root.setFocusableInTouchMode(true);
		
		
		// Create message part (always visible)
        // Add ScrollView
        ScrollView scroll = new ScrollView(this);
        // Weight 1.0 lets the scroll view take the vertical space left in the root layout.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
        
        LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(innerLayout);
        
        // ------------------------------------
        // Add the message for a stack trace.
        //   We only use the first 2048 characters.
        // ------------------------------------
        TextView text = new TextView(this);
        
        try
        {
            Map<String, Object> crashReportData = CrashReportPersister.loadCrashReportFromFile(this, "/dump_last", reportFileName);
        	String stacktrace = (String) crashReportData.get(CrashFilter.STACK_TRACE.name());
        	
        	// For example, a 5000-character trace is cut to its first 2048 characters.
        	if (stacktrace.length() > 2048) {
        		stacktrace = stacktrace.substring(0, 2048);
        	}
        	text.setText("* Last Crash Report *\n" + stacktrace);
        	        	
        	// The file is deleted as soon as its text is read, so a saved report is shown once and
        	// then removed.
        	CrashReportPersister.deleteFile(this, "/dump_last", reportFileName);
        } catch (IOException e) {
        	e.printStackTrace();
        	finish();
        	return null;
        }
                
        innerLayout.addView(text);

		return root;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) 
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		// A dialog still showing when its activity is destroyed leaks its window, so it is
		// dismissed first.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		finish();
	}
}
