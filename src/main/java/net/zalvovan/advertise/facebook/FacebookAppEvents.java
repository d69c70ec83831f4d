/*
 * Forwards app activation to the Facebook SDK's AppEventsLogger, passing the caller's context and
 * app ID unchanged.
 */
package net.zalvovan.advertise.facebook;

import android.content.Context;

import com.facebook.AppEventsLogger;

public class FacebookAppEvents {
	
	public static void activateApp(Context context, String appId) {
		
		AppEventsLogger.activateApp(context, appId);
	}
}
