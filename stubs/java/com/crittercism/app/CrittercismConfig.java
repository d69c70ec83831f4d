package com.crittercism.app;

/**
 * Stand-in for the Crittercism client's configuration (the service is not available here): keeps
 * the NDK crash reporting flag.
 */
public class CrittercismConfig {
    private boolean ndkCrashReportingEnabled = false;

    public void setNdkCrashReportingEnabled(boolean enabled) {
        ndkCrashReportingEnabled = enabled;
    }

    boolean isNdkCrashReportingEnabled() {
        return ndkCrashReportingEnabled;
    }
}
