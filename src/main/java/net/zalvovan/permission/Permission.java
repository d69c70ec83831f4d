/*
 * Runs Android runtime permission checks and requests for an activity, and routes each answer to
 * the listener that started it. requestPermissions registers the listener in a ListenerManager and
 * uses the returned key as the platform request code. onRequestPermissionsResult must then receive
 * the platform's callback arguments. It looks the listener up by that code and passes it an
 * OnGetResult. One shared instance is reached through getInstance.
 */
package net.zalvovan.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class Permission {

    private ListenerManager listenerManager;

    /**
     * The JVM initialises the holder class, and builds the instance, once, on the first
     * getInstance call.
     */
    private static class InstanceHolder {
        static final Permission instance = new Permission();
    }

    public static Permission getInstance() {
        return Permission.InstanceHolder.instance;
    }

    public Permission() {
        listenerManager = new ListenerManager();
        initialize();
    }

    public void initialize() {
        listenerManager.initialize();
    }

    // 동적 권한 체크 여부 (Android 6.0 (API level 23) == Android.VERSION_CODES.M)
    public boolean needsToAskPermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    // 권한 체크
    public boolean isPermissionGranted(Activity activity, String permission) {
        boolean result = false;
        do {
            String logTag = "Zalvovan Permission";
            result = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;

            Log.v(logTag, "isPermissionGranted > permission: "  + permission);
            Log.v(logTag, "isPermissionGranted > result : " + result);
            break;
        } while (false);

        return result;
    }

    // 권한 체크 활용도 - 한번 권한이 거절되었던 전적이 있는지의 결과 리턴.
    public boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        boolean result = false;
        do {
            String logTag = "Zalvovan Permission";
            result = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

            Log.v(logTag, "shouldShowRequestPermissionRationale > permission: "  + permission);
            Log.v(logTag, "shouldShowRequestPermissionRationale > result : " + result);
            break;
        } while (false);

        return result;
    }

    // 권한 요청
    public void requestPermissions(Activity activity, Parameters.RequestPermissions requestPermission) {
        do {
            String logTag = "Zalvovan Permission";

            // The listener is registered first, so its key exists before the platform can call
            // back with it as the request code.
            int key = listenerManager.AddListener(requestPermission.listener);
            ActivityCompat.requestPermissions(activity, requestPermission.permissions, key);

            // The logged JSON holds the caller's key from the request, not the request code just
            // used.
            String jsonString = requestPermission.toJsonObject().toString();
            Log.v(logTag, "requestPermissions : " + jsonString);

            break;
        } while (false);
    }

    // 권한 요청 결과 리스너
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        do {
            String logTag = "Zalvovan Permission";

            int key = requestCode;
            // An unknown request code yields a no-op listener, so results for requests not started
            // here are only logged.
            Listeners.OnPermissionListener listener = listenerManager.getListener(key);

            Parameters.OnGetResult onGetResult;
            do {
                int lengthOfPermissions = permissions.length;
                int lengthOfGrantResults = grantResults.length;
                // Entries are paired only up to the shorter array. When either array is empty, the
                // result is RESULT_CANCEL with no permissionInfo.
                int length = Math.min(lengthOfPermissions, lengthOfGrantResults);

                if (0 == length) {
                    onGetResult = new Parameters.OnGetResult(Parameters.OnGetResult.RESULT_CANCEL);
                    break;
                }

                onGetResult = new Parameters.OnGetResult(Parameters.OnGetResult.RESULT_GET);
                onGetResult.permissionInfo = new Parameters.PermissionInfo[length];
                for (int i = 0; i < length; i++) {
                    // Example: permissions [CAMERA, RECORD_AUDIO] with grantResults [0, -1] give
                    // isGranted true and then false, since PERMISSION_GRANTED is 0 and
                    // PERMISSION_DENIED is -1.
                    Parameters.PermissionInfo permissionInfo = new Parameters.PermissionInfo(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    onGetResult.permissionInfo[i] = permissionInfo;
                }
            } while (false);

            String json = onGetResult.toJsonObject().toString();
            Log.v(logTag, "onRequestPermissionsResult : " + json);

            listener.onGetResult(onGetResult);

            break;
        } while (false);
    }

}
