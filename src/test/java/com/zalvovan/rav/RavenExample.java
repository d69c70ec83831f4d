package com.zalvovan.rav;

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

        for (String message : Logs.of("Unity")) {
            System.out.println("UnitySendMessage " + message);
        }
    }
}
