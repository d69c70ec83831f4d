/*
 * Collects shared constants for crash reporting: a zero resource default, the Android framework
 * alert icon and OK/cancel labels for dialogs, a notification ID, and the key name of an extra.
 */
package net.zalvovan.crash;

public class CrashConst {
	public static final int DEFAULT_RES_VALUE = 0;

	public static final int DEFAULT_DIALOG_ICON = android.R.drawable.ic_dialog_alert; 
	public static final int DEFAULT_DIALOG_POSITIVE_BUTTON_TEXT = android.R.string.ok;
	public static final int DEFAULT_DIALOG_NEGATIVE_BUTTON_TEXT = android.R.string.cancel;
	
	public static final int NOTIF_CRASH_ID = 666;

	public static final String EXTRA_REPORT_FILE_NAME = "EXT_REPORT_FILE_NAME";
}
