/*
 * Checks the Unity permission bridge. Its queries answer from the device's permission state, and a
 * request given as JSON with a script key and a permission list is passed to the activity. The
 * activity's result comes back to the game object as a JSON message logged under the Unity tag.
 * The last test covers how ListenerManager hands out listener keys around reserved ones, and each
 * test starts a fresh RavenUtils activity and a Permission bound to the PermissionHandler object.
 */
package net.zalvovan.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.zalvovan.rav.Logs;
import com.zalvovan.rav.RavenUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    private RavenUtils raven;
    private net.zalvovan.permission.unity.Permission permission;

    @Before
    public void launch() {
        raven = Robolectric.buildActivity(RavenUtils.class).setup().get();
        permission = new net.zalvovan.permission.unity.Permission("PermissionHandler");
    }

    /**
     * Parses the last message sent to Unity; it must be an OnGetResult call on PermissionHandler,
     * with the JSON after the prefix.
     */
    private JSONObject lastResult() throws Exception {
        String prefix = "PermissionHandler.OnGetResult: ";
        String message = Logs.of("Unity").get(Logs.of("Unity").size() - 1);
        assertTrue(message, message.startsWith(prefix));
        return new JSONObject(message.substring(prefix.length()));
    }

    @Test
    public void checksAnswerFromTheDevice() {
        // needsToAskPermission is true here, and with nothing granted both checks are false.
        assertTrue(permission.needsToAskPermission());
        assertFalse(permission.isPermissionGranted(CAMERA));
        assertFalse(permission.shouldShowRequestPermissionRationale(CAMERA));

        // Granting on the application and setting the rationale flag on the package manager both
        // change the answers, so the bridge reads the current state.
        shadowOf(raven.getApplication()).grantPermissions(CAMERA);
        shadowOf(raven.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(permission.isPermissionGranted(CAMERA));
        assertTrue(permission.shouldShowRequestPermissionRationale(CAMERA));
    }

    @Test
    public void requestResultReachesTheGameObjectWithTheScriptKey() throws Exception {
        // Key 7 is the script's own number, carried unchanged into the result.
        permission.requestPermissions("{\"key\":7,\"permissions\":[\"" + CAMERA + "\",\"" + AUDIO + "\"]}");
        ShadowActivity.PermissionsRequest request = shadowOf(raven).getLastRequestedPermission();
        assertArrayEquals(new String[] { CAMERA, AUDIO }, request.requestedPermissions);

        // The result is matched by the request code the request used; grant and denial come back
        // per permission, in the requested order.
        raven.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        JSONObject result = lastResult();
        assertEquals(7, result.getInt("key"));
        // Result 0 for an answered request; an empty answer gives 1 in the next test.
        assertEquals(0, result.getInt("result"));
        JSONArray infos = result.getJSONArray("permissionInfo");
        assertEquals(2, infos.length());
        assertEquals(CAMERA, infos.getJSONObject(0).getString("permission"));
        assertTrue(infos.getJSONObject(0).getBoolean("isGranted"));
        assertEquals(AUDIO, infos.getJSONObject(1).getString("permission"));
        assertFalse(infos.getJSONObject(1).getBoolean("isGranted"));
    }

    @Test
    public void emptyResultIsCancelAndUnknownCodeReachesNoOne() throws Exception {
        permission.requestPermissions("{\"key\":3,\"permissions\":[\"" + AUDIO + "\"]}");
        int requestCode = shadowOf(raven).getLastRequestedPermission().requestCode;

        // Empty arrays, as when the request is cancelled, still reach the script with its key 3
        // and result 1.
        raven.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        JSONObject result = lastResult();
        assertEquals(3, result.getInt("key"));
        assertEquals(1, result.getInt("result"));
        assertEquals(0, result.getJSONArray("permissionInfo").length());

        int sent = Logs.of("Unity").size();
        // A code that was never issued sends nothing to Unity.
        raven.onRequestPermissionsResult(requestCode + 1000, new String[] { AUDIO },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(sent, Logs.of("Unity").size());
    }

    @Test
    public void listenerKeysCountUpAndSkipReservedKeys() {
        ListenerManager manager = new ListenerManager();
        // Keys 1 and 3 are reserved, so the first two listeners get 2 and 4; after initialize the
        // skip list is gone and counting restarts at 1.
        manager.AddSkipKey(1);
        manager.AddSkipKey(3);
        // A null listener is accepted and still takes a key.
        assertEquals(2, manager.AddListener(null));
        assertEquals(4, manager.AddListener(null));
        manager.initialize();
        assertEquals(1, manager.AddListener(null));
    }
}
