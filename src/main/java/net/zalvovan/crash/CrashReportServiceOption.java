/*
 * Lists crash service choices with int codes; the 0x03 code of CRASH_SERVICE_ALL is the bitwise OR
 * of the NMCRASH and CRITTERCISM codes.
 */
package net.zalvovan.crash;

public enum CrashReportServiceOption {
	CRASH_SERVICE_NONE				(0x00),
	CRASH_SERVICE_NMCRASH			(0x01),
	CRASH_SERVICE_CRITTERCISM		(0x02),
	CRASH_SERVICE_ALL				(0x03),
	
	CRASH_SERVICE_PLATFORM			(0x63);
	
	private int value;

    private CrashReportServiceOption(int value){
    	this.value = value;
    }

    public int getValue(){
       return value;
    }
}
