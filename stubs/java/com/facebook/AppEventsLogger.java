package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook app events service (not available here): an activation is logged
 * under the tag "AppEventsLogger" as "activateApp <app id>".
 */
public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
        Log.i("AppEventsLogger", "activateApp " + applicationId);
    }
}
