/*
 * Installs and registers native crash handling for the app. installAndLoadCrashReportNDK is the
 * entry point and does nothing unless the configuration enables NDK support. When it does,
 * checkAndInstallNDKLib copies the native libraries from the assets into the app's files directory
 * when their version files differ. The copied library is then loaded with System.load, and
 * RegisterForNativeCrash is given the data directory and the path of the library named by
 * BT_SO_FILE_NAME. One shared instance holds the result flags and the listener list, and because
 * installation clears that list, listeners must be added after it runs.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReporter;
import net.zalvovan.crash.utils.ALog;
import net.zalvovan.crash.utils.FileUtils;

public class CrashReportNDKSupport {
	public static final String SO_ASSET_SOURCE_DIR = "libs/armeabi/";
	public static final String SO_LIB_TARGET_DIR = "/nmscrash/lib/";
	
	public static final String NMSCRASH_SO_FILE_NAME = "libnmscrash.so";
	public static final String NMSCRASH_VER_FILE_NAME = "libnmscrash.txt";
	public static final String BT_SO_FILE_NAME = "libcorkscrew.so";	
	public static final String BT_VER_FILE_NAME = "libcorkscrew.txt";
	public static final String NMSCRASH_DATA_DIR = "/nmscrash";
    
	public interface CrashReportNDKListener {
		public void onNativeCrashReport(String reason, Throwable throwable, int threadID);
	}
	
	/**
	 * isNdkInstalled is set by installAndLoadCrashReportNDK. isInstalledBTLib is set by
	 * checkAndInstallNDKLib when the bundled copy from the assets is used instead of the system
	 * library.
	 */
	public Boolean isNdkInstalled = false;
	public Boolean isInstalledBTLib = false;
	
	public List< CrashReportNDKListener > listeners = new ArrayList< CrashReportNDKListener >();
		
	public void addCrashReportNDKListener(final CrashReportNDKListener crashReportNDKListener) {
		listeners.add(crashReportNDKListener);
	}
	
	public void removeCrashReportNDKListener(final CrashReportNDKListener crashReportNDKListener) {
		listeners.remove(crashReportNDKListener);
	}

	/**
	 * Builds a Throwable whose message is the reason and whose stack trace is the given frames,
	 * then calls each listener in the order they were added.
	 */
	private void onNativeCrashReport(String reason, StackTraceElement[] stacks, int threadID) {
		ALog.e("onNativeCrashReport Called - reason : " + reason);
		
		Throwable throwable = new Throwable(reason);
		throwable.setStackTrace(stacks);
		
		for (final CrashReportNDKListener listener : listeners) {
			listener.onNativeCrashReport(reason, throwable, threadID);
		}
	}	
	
	/**
	 * The holder class is initialized on the first getInstance call, so the JVM's class
	 * initialization rules create the instance lazily and only once.
	 */
	private static class CrashReportNDKSupportHolder {
		static final CrashReportNDKSupport instance = new CrashReportNDKSupport();
	}
	
	public static CrashReportNDKSupport getInstance() {
		return CrashReportNDKSupportHolder.instance;
	}
	
	public Boolean installAndLoadCrashReportNDK(final Context context) {		
		// Any listener added before this call is dropped.
		this.listeners.clear();

		CrashReportConfiguration configuration = CrashReporter.getConfiguration(context);
		
		if (!configuration.isNDKSupport())
		{	
			ALog.i("NDK Support Skip...");
			// Returning true here leaves isNdkInstalled false; the true result only means there
			// was nothing to do.
			return true;
		}
				
		Boolean isNdkInstalled = checkAndInstallNDKLib(context);		
		
		if (isNdkInstalled) {
			try {
			        String nmscrashNDKLib = context.getFilesDir()+ SO_LIB_TARGET_DIR + NMSCRASH_SO_FILE_NAME;
			    // System.load takes an absolute path, for example <files
			    // dir>/nmscrash/lib/libnmscrash.so. A load error turns the result false and skips
			    // registration.
			    System.load(nmscrashNDKLib);
			} catch (UnsatisfiedLinkError e) {
				isNdkInstalled = false;
			} catch (Exception e) {
				isNdkInstalled = false;
			} 			
		}
		
		if (isNdkInstalled) {
		    // The bare file name is passed when the system library loaded; the absolute path of
		    // the copy is passed when the bundled one was installed.
		    String nativeBTLibPath = BT_SO_FILE_NAME;
		    if (isInstalledBTLib) {
		        nativeBTLibPath = context.getFilesDir() + SO_LIB_TARGET_DIR + BT_SO_FILE_NAME;
		    }
		    // This native method is resolved from the library loaded above, so it is only called
		    // after that load succeeded.
		    isNdkInstalled = RegisterForNativeCrash(context.getFilesDir()+NMSCRASH_DATA_DIR, nativeBTLibPath);
		    
		    if (!isNdkInstalled)
		        ALog.e("Could not register for native crash library was not called in JNI context");
		}
		
		this.isNdkInstalled = isNdkInstalled;
		
		if (!this.isNdkInstalled) {
			ALog.e("Native Crash Report Library Install Fail!");
		}
				
		return this.isNdkInstalled;
	}
	
	/**
	 * Returns true when the main native library is in place and, if the library named corkscrew
	 * cannot be loaded from the system, the bundled copy is in place too. Any failed copy returns
	 * false.
	 */
	private Boolean checkAndInstallNDKLib(final Context context) {
	    
	    // The version text file decides whether to copy again. The .txt is copied only after the
	    // .so copy succeeded, so a failed copy is tried again on the next start.
	    boolean isInstalledNMSCrash = FileUtils.compareFileFromAssets(context, SO_ASSET_SOURCE_DIR + NMSCRASH_VER_FILE_NAME, SO_LIB_TARGET_DIR + NMSCRASH_VER_FILE_NAME);
	    if (isInstalledNMSCrash)
	    {
	        ALog.i("Native Crash Report Library Install Skip...");
	    }
	    else
	    {
            ALog.i("Copy Native Library..., Source : " + SO_ASSET_SOURCE_DIR + NMSCRASH_SO_FILE_NAME);
	        isInstalledNMSCrash =  FileUtils.copyFileFromAssets(context, SO_ASSET_SOURCE_DIR + NMSCRASH_SO_FILE_NAME, SO_LIB_TARGET_DIR + NMSCRASH_SO_FILE_NAME);
	        if (isInstalledNMSCrash) {
	            FileUtils.copyFileFromAssets(context, SO_ASSET_SOURCE_DIR + NMSCRASH_VER_FILE_NAME, SO_LIB_TARGET_DIR + NMSCRASH_VER_FILE_NAME);
	            ALog.i("Native Crash Report Library Install Success!");
	        }
	    }
	    
        if (!isInstalledNMSCrash)
        {
            ALog.i("Native Crash Report Library Install Fail!");
            return false;
        }
			
		// The bundled BT library is installed only when the built-in one cannot be loaded.
		boolean needsBundledBTLib = false;
				
		try {
			// If the system copy loads, no bundled copy is needed.
			System.loadLibrary("corkscrew");
		} catch (UnsatisfiedLinkError e) {
			needsBundledBTLib = true;
		}
		
		if (needsBundledBTLib) {
			boolean compareResultBTLib = FileUtils.compareFileFromAssets(context, SO_ASSET_SOURCE_DIR + BT_VER_FILE_NAME, SO_LIB_TARGET_DIR + BT_VER_FILE_NAME);
			// Starts true so that a matching version file counts as already installed.
			boolean isInstalledBTLibCopy = true; 
			if (compareResultBTLib) {
				ALog.i("Native BT Library Install Skip...");
			} else {
				isInstalledBTLibCopy = FileUtils.copyFileFromAssets(context, SO_ASSET_SOURCE_DIR + BT_SO_FILE_NAME, SO_LIB_TARGET_DIR + BT_SO_FILE_NAME);
				
				if (isInstalledBTLibCopy) {
					FileUtils.copyFileFromAssets(context, SO_ASSET_SOURCE_DIR + BT_VER_FILE_NAME, SO_LIB_TARGET_DIR + BT_VER_FILE_NAME);
					ALog.i("Native BT Library Install Success!");
				}
			}
			
			if (isInstalledBTLibCopy) {
			    this.isInstalledBTLib = true;
			}
			else {
				ALog.i("Native BT Library Install Fail!");
				// Returning false also stops installAndLoadCrashReportNDK from loading the main
				// library.
				return false;
			}
		}
		
		ALog.i("Native Library All Ready!");
		return true;
	}
	
	private native boolean RegisterForNativeCrash(String path, String libPath);
	private native void UnregisterForNativeCrash();

	/**
	 * Maps the os.arch property to an ABI name by substring, checked in this order. "armv7l" gives
	 * "armeabi-v7a", "i686" gives "x86", a value containing "mips" gives "mips", and anything else
	 * stays "armeabi".
	 */
	public static String getCPUType() {
		String cpuType = "armeabi";
		
		String cpuArch = System.getProperty("os.arch");
		
		if (cpuArch.contains("v7")) {
			cpuType += "-v7a";
		}
		else if (cpuArch.contains("86")) {
			cpuType = "x86";
		}
		else if (cpuArch.contains("mips")) {
			cpuType = "mips";
		}		
		
		return cpuType;
	}
}
