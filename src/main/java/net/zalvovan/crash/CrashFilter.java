/*
 * Enumerates the fields a crash report can include, each tied to a distinct single-bit mask so
 * masks can be OR-ed into one int filter, e.g. REPORT_ID | STACK_TRACE gives 0x10001.
 */
package net.zalvovan.crash;

public enum CrashFilter {
	REPORT_ID(0x0001),
	PACKAGE_NAME(0x0002),
	APP_VERSION_NAME(0x0004),
	APP_VERSION_CODE(0x0008),
	ANDROID_VERSION(0x0010),
	PHONE_MODEL(0x0020),
	BUILD(0x0040),
	BRAND(0x0080),
	PRODUCT(0x0100),
	DISPLAY(0x0200),
	DEVICE_ID(0x0400),
	TOTAL_MEM_SIZE(0x0800),
	FREE_MEM_SIZE(0x1000),
	DUMPSYS_MEMINFO(0x2000),
	DEVICE_FEATURES(0x4000),
	CRASH_DATE(0x8000),
	STACK_TRACE(0x10000),
	LOGCAT_LOG(0x20000),
	FILE_PATH(0x40000),
	BREADCRUMB(0x80000);
	
	private int value;

    private CrashFilter(int value){
    	this.value = value;
    }

    public int getValue(){
       return value;
    }
}
