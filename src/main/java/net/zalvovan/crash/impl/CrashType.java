/*
 * Lists the crash kinds a report can have; each constant carries its own name as a string, and
 * convertCode maps them to the codes "1" to "5" that handleException stores under the report's
 * "type" key.
 */
package net.zalvovan.crash.impl;

public enum CrashType {
    JAVA_UNCHECKED("JAVA_UNCHECKED"),
    JAVA_CHECKED("JAVA_CHECKED"),
    NDK("NDK"),
    UNITY_UNCHECKED("UNITY_UNCHECKED"),
    UNITY_CHECKED("UNITY_CHECKED");

    private String type;
    CrashType(String type) {
        this.type = type;
    }
    public String getType() {
        return this.type;
    }
    /**
     * Codes follow declaration order; a null argument yields an empty string rather than throwing.
     */
    public static String convertCode(CrashType crashType) {

        return crashType == JAVA_UNCHECKED? "1" :
                crashType == JAVA_CHECKED? "2" :
                        crashType == NDK? "3" :
                                crashType == UNITY_UNCHECKED? "4" :
                                        crashType == UNITY_CHECKED? "5"  :
                                                "";
    }
}
