package com.google.android.gms.common.api;

/**
 * Stand-in for the Google Play services client (the sign-in service is not available here): it is
 * connected once a sign-in calls connect.
 */
public class GoogleApiClient {
    private boolean connected = false;

    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }
}
