/*
 * Checks what launching RavenUtils wires up and what its lifecycle undoes. After setup() the
 * activity asks for landscape, shows a UnityPlayer as the first content child, and is both
 * UnityPlayer.currentActivity and RavenUtils.context; the security SDK and Facebook app events are
 * started and a connectivity receiver is registered, pause reaches the security SDK, and destroy
 * unregisters the receiver.
 */
package com.zalvovan.rav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RavenUtilsStartTest {

    @Test
    public void launchShowsUnityPlayerAndWiresSecurityNetworkAndAppEvents() {
        ActivityController<RavenUtils> controller = Robolectric.buildActivity(RavenUtils.class).setup();
        RavenUtils activity = controller.get();
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, RavenUtils.context);
        // get(0) requires the security init, with the package name, to be the first line logged
        // under "NmssSa", ahead of onResume.
        assertEquals("init com.zalvovan.ravenjp", Logs.of("NmssSa").get(0));
        assertTrue(Logs.of("NmssSa").contains("onResume"));
        assertTrue(Logs.of("AppEventsLogger").contains("activateApp YOUR_FACEBOOK_APP_ID"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));

        controller.pause();
        assertTrue(Logs.of("NmssSa").contains("onPause"));

        // Stop and destroy must unregister the connectivity receiver registered at launch.
        controller.stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));
    }
}
