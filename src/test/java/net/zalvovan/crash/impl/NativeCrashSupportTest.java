/*
 * Checks the native crash library under API 1. The start copies four library files into
 * nmscrash/lib, marks NDK support installed and registers the reporter as its listener, and a
 * second start leaves the files untouched. With NDK support off nothing is copied.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.zalvovan.crash.CrashReporter;

import org.junit.Test;

public class NativeCrashSupportTest extends CrashTestBase {
    private static final String[] LIB_FILES = { "libnmscrash.so", "libnmscrash.txt", "libcorkscrew.so", "libcorkscrew.txt" };

    @Test
    public void apiOneInstallsLoadsAndRegistersTheNativeLibrary() throws Exception {
        startServer("1");
        start();
        CrashReportNDKSupport ndk = CrashReportNDKSupport.getInstance();
        await(() -> ndk.isNdkInstalled);
        assertTrue(ndk.listeners.contains(CrashReporterImpl.getInstance()));
        File libDir = new File(context.getFilesDir(), "nmscrash/lib");
        for (String name : LIB_FILES) {
            assertTrue(name, new File(libDir, name).isFile());
            // Backdates each file so the second start can be shown not to rewrite it: its time
            // must still be 1000000.
            new File(libDir, name).setLastModified(1000000);
        }

        CrashReporter.initialize(context, "game1", "crit-app");
        assertTrue(ndk.isNdkInstalled);
        for (String name : LIB_FILES) {
            assertEquals(name, 1000000, new File(libDir, name).lastModified());
        }
    }

    @Test
    public void nothingIsInstalledWithNdkSupportOff() throws Exception {
        startServer("1");
        CrashReporter.getConfiguration(context).setNDKSupport(false);
        CrashReporter.initialize(context, "game1", null);
        awaitConstants();
        // The lib folder must not even be created.
        assertFalse(new File(context.getFilesDir(), "nmscrash/lib").exists());
    }
}
