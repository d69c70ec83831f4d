package com.zalvovan.rav;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import net.zalvovan.permission.unity.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: does the Unity engine's part. It launches RavenUtils as Android would and
 * calls what a game script calls, printing each return value and each UnitySendMessage.
 * Run with: mvn -q test -Dtest=RavenExample
 */
@RunWith(RobolectricTestRunner.class)
public class RavenExample {

    @Test
    public void run() {
        RavenUtils raven = Robolectric.buildActivity(RavenUtils.class).setup().get();

        raven.TestFunc("hello");
        System.out.println("getNetworkState() = " + raven.getNetworkState());

        // A permission request; Android's answer (camera granted) comes back through RavenUtils.
        new Permission("PermissionHandler").requestPermissions("{\"key\":7,\"permissions\":[\"android.permission.CAMERA\"]}");
        int requestCode = shadowOf(raven).getLastRequestedPermission().requestCode;
        raven.onRequestPermissionsResult(requestCode, new String[] { "android.permission.CAMERA" },
                new int[] { PackageManager.PERMISSION_GRANTED });

        for (String message : Logs.of("Unity")) {
            System.out.println("UnitySendMessage " + message);
        }
    }
}
