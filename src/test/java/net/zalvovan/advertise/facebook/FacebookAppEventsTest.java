/*
 * Checks that activateApp passes the given app id through to the app events service, seen as the
 * single line "activateApp <id>" logged under the AppEventsLogger tag.
 */
package net.zalvovan.advertise.facebook;

import static org.junit.Assert.assertEquals;

import com.zalvovan.rav.Logs;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookAppEventsTest {

    @Test
    public void activateAppReachesTheServiceWithItsId() {
        FacebookAppEvents.activateApp(RuntimeEnvironment.getApplication(), "1234567890");
        assertEquals(Arrays.asList("activateApp 1234567890"), Logs.of("AppEventsLogger"));
    }
}
