/*
 * Bridges the permission singleton to a Unity scene object. Requests arrive from Unity as JSON
 * strings. Each result goes back as JSON through UnitySendMessage to the OnGetResult method of the
 * named object.
 */
package net.zalvovan.permission.unity;

import com.unity3d.player.UnityPlayer;

import net.zalvovan.permission.Listeners;
import net.zalvovan.permission.Parameters;

public class Permission {

    /**
     * Name of the Unity GameObject that receives every result message.
     */
    private String gameObject = null;

    public Permission(String gameObject) {
        this.gameObject = gameObject;
    }

    public boolean needsToAskPermission() {
        return net.zalvovan.permission.Permission.getInstance().needsToAskPermission();
    }

    public boolean isPermissionGranted(String permission) {
        return net.zalvovan.permission.Permission.getInstance().isPermissionGranted(UnityPlayer.currentActivity, permission);
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return net.zalvovan.permission.Permission.getInstance().shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission);
    }

    public void requestPermissions(String requestPermissionsJson) {
        Parameters.RequestPermissions requestPermissions = new Parameters.RequestPermissions();
        requestPermissions.fromJsonString(requestPermissionsJson);

        // The listener captures the key parsed from Unity's JSON. The singleton's request code is
        // a separate number and is not sent back.
        Listeners.OnPermissionListener listener = getListener(requestPermissions.key);
        requestPermissions.listener = listener;

        net.zalvovan.permission.Permission.getInstance().requestPermissions(UnityPlayer.currentActivity, requestPermissions);
    }

    private Listeners.OnPermissionListener getListener(int key) {
        Listeners.OnPermissionListener listener = new Listeners.OnPermissionListener() {
            public void onGetResult(Parameters.OnGetResult parameter) {
                // Writing the captured key before serialising lets the Unity side match this
                // result to its own request.
                parameter.key = key;
                Permission.this.onGetResult(parameter);
            }
        };

        return listener;
    }

    private void onGetResult(Parameters.OnGetResult parameter) {
        UnityPlayer.UnitySendMessage(gameObject, "OnGetResult", parameter.toJsonObject().toString());
    }
}
