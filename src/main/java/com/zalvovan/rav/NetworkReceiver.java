package com.zalvovan.rav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by RavenUtils for the connectivity broadcast; each broadcast has the running
 * RavenUtils report the network state to Unity if it changed.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (RavenUtils.context instanceof RavenUtils) {
            ((RavenUtils) RavenUtils.context).updateNetworkState();
        }
    }
}
