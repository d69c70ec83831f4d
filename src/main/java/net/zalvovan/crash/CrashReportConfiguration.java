/*
 * Declares paired getters and setters for crash report settings: the field filter int, logging,
 * immediate reporting, username, zone, last-report popup and NDK support. CrashReporter obtains an
 * instance from CrashReporterImpl and sets the username and NDK flag through it.
 */
package net.zalvovan.crash;

public interface CrashReportConfiguration {
	public abstract int getCrashReportFilter();
	public abstract void setCrashReportFilter(int filter);
	public abstract void setDefaultCrashReportFilter();
		
	public abstract boolean isLogging();
	public abstract void setLogging(boolean isLogging);
	
	public abstract boolean isCrashReportImmediately();
	public abstract void setCrashReportImmediately(boolean isCrashReportImmediately);

	public abstract String getUsername();
	public abstract void setUsername(String username);

	public abstract String getZone();
	public abstract void setZone(String zone);

	public abstract boolean isLastCrashReportPopup();
	public abstract void setLastCrashReportPopup(boolean isLastCrashReportPopup);
	
	public abstract boolean isNDKSupport();
	public abstract void setNDKSupport(boolean isNDKSupport);
}
