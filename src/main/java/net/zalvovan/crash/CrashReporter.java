/*
 * Provides a static entry point that routes crash reporting to two back ends: the
 * CrashReporterImpl singleton and the Crittercism SDK. initializeEx is the setup step: it stores
 * the context, probes whether the Crittercism classes load, and starts the singleton, whose
 * callback reads the "API" const to pick which back end handles native crashes before starting
 * Crittercism. Most later calls check canNMCrash or canCrittercism, plus the import flag, and
 * forward only to the enabled back ends, falling back to false, 0 or no action otherwise.
 */
package net.zalvovan.crash;

import android.content.Context;
import android.location.Location;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

import java.io.IOException;
import java.util.Map;

import net.zalvovan.crash.impl.CrashReportBreadcrumb;
import net.zalvovan.crash.impl.CrashReporterImpl;
import net.zalvovan.crash.impl.CrashType;
import net.zalvovan.crash.impl.Result;
import net.zalvovan.crash.utils.ALog;

import org.json.JSONObject;

public class CrashReporter {
	/**
	 * Log tag that initializeEx installs on ALog before anything else is logged.
	 */
	public static final String TAG = "nmscrash";
	
	/**
	 * Callback that initializeEx hands to CrashReporterImpl.initialize; it receives the outcome
	 * and a map of named consts, and here acts only when result.isSuccess() is true.
	 */
	public interface GetGMC2Listener {
		public abstract void onGetGMC2(Result result, Map<String,String> constsMap);
	}
	
	/**
	 * Set only by initializeEx when given a non-null context; setUsername skips the NMCrash path
	 * while it is still null.
	 */
	private static Context _context;
	/**
	 * Either supplied by the overload that takes a CrittercismConfig or created lazily in
	 * checkCrittercismImported; initializeEx snapshots it into the callback, so reassigning it
	 * after initialization does not reach Crittercism.initialize.
	 */
	private static CrittercismConfig _crittercismConfig;

	public static String getVersion() {
		return CrashReporterImpl.getInstance().getVersion();
	}
	
	/**
	 * Senders registered here are held in the singleton's sender collection;
	 * removeCrashReportSender takes the same instance back out.
	 */
	public static void addCrashReportSender(CrashReportSender crashReportSender) {
		CrashReporterImpl.getInstance().getCrashReportSenders().add(crashReportSender);
	}
	
	public static void removeCrashReportSender(CrashReportSender crashReportSender) {
		CrashReporterImpl.getInstance().getCrashReportSenders().remove(crashReportSender);
	}
	
	public static CrashReportConfiguration getConfiguration(Context context) {
		return CrashReporterImpl.getInstance().getConfiguration(context);
	}
	
	/**
	 * Reads the "API" const, defaulting to "-1"; a non-numeric value such as "abc" makes parseInt
	 * throw and the method returns -1, which matches none of the cases its callers test.
	 */
	public static int checkAPI() {
		String api = CrashReporterImpl.getInstance().getConst("API", "-1");
		int apiResult = -1;
		
		try {
			apiResult = Integer.parseInt(api);
		} catch (Exception e) {
		}
		
		return apiResult;
	}

	/**
	 * Creating a CrittercismConfig raises NoClassDefFoundError when the Crittercism classes are
	 * not on the classpath, so that construction doubles as the import probe, and the resulting
	 * flag gates every direct Crittercism call below. When a config was already supplied, nothing
	 * is constructed and the flag is set to true.
	 */
	private static void checkCrittercismImported() {
		// Crittercism 항목 초기화
		try {
			if(_crittercismConfig == null) {
				_crittercismConfig = new CrittercismConfig();
			}
			CrashReporterImpl.setCrittercismImported(true);
			ALog.i("Crittercism SDK Imported");
		} catch(NoClassDefFoundError e) {
			CrashReporterImpl.setCrittercismImported(false);
			ALog.i("Crittercism SDK Not Imported");
		}
	}
	
	/**
	 * The overloads that take no service option select CRASH_SERVICE_PLATFORM with no URL before
	 * delegating; none of the overloads passes a serviceVersion, so the default version string is
	 * used.
	 */
	public static void initialize(Context context, String gameCode, String crittercismAppId) {
		CrashReporterImpl.getInstance().setCrashReportServiceOption(CrashReportServiceOption.CRASH_SERVICE_PLATFORM, null);
		initializeEx(context, null, gameCode, null, crittercismAppId);
	}
	
	public static void initialize(Context context, String gameCode, String nmCrashAppId, String crittercismAppId) {
		CrashReporterImpl.getInstance().setCrashReportServiceOption(CrashReportServiceOption.CRASH_SERVICE_PLATFORM, null);
		initializeEx(context, null, gameCode, nmCrashAppId, crittercismAppId);
	}
	
	/**
	 * Storing the caller's config before initializeEx lets checkCrittercismImported reuse it
	 * instead of building a default one, and the callback's NDK settings are then applied to this
	 * config.
	 */
	public static void initialize(Context context, String gameCode, String crittercismAppId, CrittercismConfig crittercismConfig) {
		CrashReporterImpl.getInstance().setCrashReportServiceOption(CrashReportServiceOption.CRASH_SERVICE_PLATFORM, null);
		_crittercismConfig = crittercismConfig;
		initializeEx(context, null, gameCode, null, crittercismAppId);
	}
	
	/**
	 * Lets the caller pick the service option and URL instead of the platform default.
	 */
	public static void initialize(Context context, String gameCode, String crittercismAppId, CrashReportServiceOption crashReportServiceOption, String nmCrashUrl) {
		CrashReporterImpl.getInstance().setCrashReportServiceOption(crashReportServiceOption, nmCrashUrl);
		initializeEx(context, null, gameCode, null, crittercismAppId);
	}

	public static void initializeEx(final Context context, String serviceVersion, String gameCode, String nmCrashAppId, final String crittercismAppId) {
		// Logging is configured before the null check so the error below is emitted with this tag
		// and level.
		ALog.setTag(TAG);
		ALog.setLevel(ALog.Level.D);
		ALog.setFileLogging(false);

		// A null context logs and returns without touching _context or starting either back end.
		if (context==null) {
			ALog.e("CrashReporter.initialize() called: " + ", context is null");
			return;
		} 

		ALog.i("CrashReporterImpl.initialize() called: ");

		_context = context;

		String version = serviceVersion;

		// A null or empty serviceVersion falls back to the fixed default passed to the singleton.
		if (version == null || version.length() == 0) {
			version = "Android_v1.0.0";
		}
	
		// Runs before the snapshot on the next line so that a lazily created config is the one the
		// callback captures.
		checkCrittercismImported();
		
		final CrittercismConfig crittercismConfig = _crittercismConfig;
	
		CrashReporterImpl.getInstance().initialize(context, "crashReport", version, gameCode, nmCrashAppId, new GetGMC2Listener() {
			@Override
			public void onGetGMC2(Result result, Map<String, String> constsMap) {
				// Nothing happens here unless the const fetch succeeded and a non-empty
				// Crittercism app ID was given; both the NDK routing and Crittercism.initialize
				// sit inside this check.
				if(result.isSuccess()) {
					if(crittercismAppId != null && crittercismAppId.length() > 0) {
						// The "API" const decides whether NMCrash or Crittercism handles NDK crashes
						int apiResult = checkAPI();
						
						// API 1 or 3 routes native crashes to NMCrash and turns off Crittercism
						// NDK reporting; 0, 2 or 4 do the reverse, and any other value, including
						// the -1 fallback, leaves both settings as they are. Under the Unity
						// plugin neither branch changes anything.
						if(apiResult == 1 || apiResult == 3) {
							if(CrashReporterImpl.isUnityPlugin()) {
								ALog.i("NMCrash NDK Disabled!");
							} else {
								CrashReportConfiguration crashConf = CrashReporter.getConfiguration(context);
								crashConf.setNDKSupport(true);
								// The config is changed before Crittercism.initialize below
								// receives it, so the NDK choice is already in it at startup.
								if(crittercismConfig != null) {
									crittercismConfig.setNdkCrashReportingEnabled(false);
								}

								ALog.i("NMCrash NDK Enabled!");
							}
						}
						if(apiResult == 0 || apiResult == 2 || apiResult == 4) {
							if(CrashReporterImpl.isUnityPlugin()) {
								ALog.i("Crittercism NDK Disabled!");
							} else {
								CrashReportConfiguration crashConf = CrashReporter.getConfiguration(context);
								crashConf.setNDKSupport(false);
								if(crittercismConfig != null) {
									crittercismConfig.setNdkCrashReportingEnabled(true);
								}

								ALog.i("Crittercism NDK Enabled!");
							}
						}

						boolean canCrittercism = CrashReporterImpl.canCrittercism();

						// Crittercism starts only if the service option allows it and its classes
						// loaded.
						if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
							ALog.i("Crittercism.initialize() called: apiResult = " + apiResult);
							Crittercism.initialize(context, crittercismAppId, crittercismConfig);
						}
					}
				}
			}
		});
	}

	/**
	 * Sends the name to each enabled back end; the NMCrash side also needs a stored context, so
	 * before a successful initializeEx only Crittercism can receive it.
	 */
	public static void setUsername(String userName) {
		boolean canNMCrash = CrashReporterImpl.canNMCrash();
		
		if(_context != null && canNMCrash) {
			CrashReportConfiguration conf = getConfiguration(_context);
			conf.setUsername(userName);
		}

		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			Crittercism.setUsername(userName);
		}
	}		

	/**
	 * NMCrash answers when enabled; otherwise Crittercism is asked only when the API const is
	 * exactly 2 and its SDK loaded, and every other case reports false.
	 */
	public static boolean didCrashOnLastLoad() {
		boolean canNMCrash = CrashReporterImpl.canNMCrash();
		
		if(canNMCrash) {
			return CrashReporterImpl.getInstance().didCrashOnLastLoad();
		} else {
			int apiResult = checkAPI();

			if(apiResult == 2 && CrashReporterImpl.isCrittercismImported()) {
				return Crittercism.didCrashOnLastLoad();
			}
		}

		return false;
	}

	/**
	 * Synchronized on the class, as leaveBreadcrumb is, so these two calls never interleave; the
	 * exception goes to NMCrash as a JAVA_CHECKED crash on the current thread and to Crittercism,
	 * each only if enabled.
	 */
	public synchronized static void logHandledException(Throwable e) {
		boolean canNMCrash = CrashReporterImpl.canNMCrash();
		
		if(canNMCrash) {
			CrashReporterImpl.getInstance().handleException(Thread.currentThread(), e, CrashType.JAVA_CHECKED, true, false);
		}

		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			Crittercism.logHandledException(e);
		}
	}
		
	/**
	 * Returns false only when the NMCrash write throws IOException, and then Crittercism is
	 * skipped; otherwise returns true even when neither back end is enabled. The context is used
	 * only by the NMCrash path.
	 */
	public synchronized static Boolean leaveBreadcrumb(Context context, String breadcrumb) {
		boolean canNMCrash = CrashReporterImpl.canNMCrash();
		
		if(canNMCrash) {
			try {
				CrashReportBreadcrumb.leaveBreadcrumb(context, breadcrumb);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			Crittercism.leaveBreadcrumb(breadcrumb);
		}
		
		return true;
	}

	/**
	 * This and the remaining methods are Crittercism-only: each forwards when Crittercism is
	 * enabled and loaded, and otherwise does nothing or returns a neutral value.
	 */
	public static void setMetadata(JSONObject metadata) {
		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			Crittercism.setMetadata(metadata);
		}
	}

	/**
	 * Reports false, meaning not opted out, when Crittercism cannot be used.
	 */
	public static boolean getOptOutStatus() {
		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			return Crittercism.getOptOutStatus();
		}
	
		return false;
	}

	public static void setOptOutStatus(boolean optOutStatus) {
		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			Crittercism.setOptOutStatus(optOutStatus);
		}
	}

	/**
	 * Transaction calls pass the name straight through; with Crittercism unavailable they have no
	 * effect and raise no error.
	 */
	public static void beginTransaction(String name) {
		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			Crittercism.beginTransaction(name);
		}
	}
	
	public static void endTransaction(String name) {
		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			Crittercism.endTransaction(name);
		}
	}

	public static void failTransaction(String name) {
		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			Crittercism.failTransaction(name);
		}
	}

	/**
	 * Returns 0 when Crittercism is unavailable, which cannot be told apart from a stored value of
	 * 0.
	 */
	public static int getTransactionValue(String name) {
		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			return Crittercism.getTransactionValue(name);
		}

		return 0;
	}

	public static void setTransactionValue(String name, int value) {
		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			Crittercism.setTransactionValue(name, value);
		}
	}

	/**
	 * Location updates reach only Crittercism; the NMCrash side never receives them.
	 */
	public static void updateLocation(Location curLocation) {
		boolean canCrittercism = CrashReporterImpl.canCrittercism();

		if(canCrittercism && CrashReporterImpl.isCrittercismImported()) {
			Crittercism.updateLocation(curLocation);
		}
	}
}
