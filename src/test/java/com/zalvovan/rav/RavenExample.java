package com.zalvovan.rav;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.util.Collections;

import net.zalvovan.crash.impl.CrashReportUnityPlugin;
import net.zalvovan.crash.impl.CrashReporterImpl;
import net.zalvovan.permission.unity.Permission;
import net.zalvovan.server.StandInServer;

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
    public void run() throws Exception {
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

        // The crash reporter against the stand-in constants and report server.
        StandInServer server = new StandInServer(Collections.singletonMap("API", "4"), "KR");
        System.setProperty("zalvovan.gmc2.url", server.url("/v2/commonCs/getKey"));
        CrashReportUnityPlugin.initialize(raven, "1.0", "game1", "nm-app", "");
        while (!server.url("/report").equals(CrashReporterImpl.getInstance().getConst("report_url", ""))) {
            Thread.sleep(20);
        }
        Thread.sleep(300); // the start's own send worker finishes first
        CrashReportUnityPlugin.leaveBreadcrumb("stage 1 cleared");
        CrashReportUnityPlugin._logHandledException("NullReferenceException", "Object reference not set",
                new String[] { "Player" }, new String[] { "Jump" }, new String[] { "Player.cs" }, new int[] { 42 });
        System.out.println("report received: " + server.takeReport(10).toString(2));
    }
}
