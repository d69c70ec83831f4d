package net.zalvovan;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Google sign-in module (not part of this project): it holds the one shared
 * client, which a sign-in connects.
 */
public class GooglePlus {
    private static final GoogleApiClient googleApiClient = new GoogleApiClient();

    public static GoogleApiClient getGoogleAPIClient() {
        return googleApiClient;
    }
}
