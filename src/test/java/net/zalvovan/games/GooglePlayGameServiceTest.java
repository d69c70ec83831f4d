/*
 * Checks that the Unity-facing Google Play Games calls do nothing and return false until the
 * Google API client is connected. Once it is connected, they start the leaderboard and achievement
 * screens for a result, or send scores and achievement progress. RavenUtils is set up as the
 * activity those screens start from, and the calls that reach the Games API show up as lines
 * logged under the Games tag.
 */
package net.zalvovan.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.Games;
import com.zalvovan.rav.Logs;
import com.zalvovan.rav.RavenUtils;

import java.util.Arrays;

import net.zalvovan.GooglePlus;
import net.zalvovan.games.unity.GooglePlayGameService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGameServiceTest {

    @Test
    public void gamesCallsNeedASignedInClient() {
        RavenUtils raven = Robolectric.buildActivity(RavenUtils.class).setup().get();
        ShadowActivity shadow = shadowOf(raven);

        // Before connecting, every call returns false, starts no activity and logs nothing.
        assertFalse(GooglePlayGameService.isAuthenticated());
        assertFalse(GooglePlayGameService.showAllLeaderboards());
        assertFalse(GooglePlayGameService.submitScore("board", 10));
        assertFalse(GooglePlayGameService.unlockAchievement("first-win"));
        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(Logs.of("Games").isEmpty());

        // Once the shared client connects, isAuthenticated turns true.
        GooglePlus.getGoogleAPIClient().connect();
        assertTrue(GooglePlayGameService.isAuthenticated());

        assertTrue(GooglePlayGameService.showAllLeaderboards());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Games.ACTION_SHOW_LEADERBOARDS, started.intent.getAction());
        // Leaderboard screens use request code 0x09999000 and the achievements screen 0x09999001.
        assertEquals(0x09999000, started.requestCode);

        assertTrue(GooglePlayGameService.showLeaderboard("board"));
        started = shadow.getNextStartedActivityForResult();
        assertEquals("board", started.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
        assertEquals(0x09999000, started.requestCode);

        assertTrue(GooglePlayGameService.showAchievements());
        started = shadow.getNextStartedActivityForResult();
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, started.intent.getAction());
        assertEquals(0x09999001, started.requestCode);

        assertTrue(GooglePlayGameService.submitScore("board", 1500));
        assertTrue(GooglePlayGameService.unlockAchievement("first-win"));
        assertTrue(GooglePlayGameService.setStepsOfAchievement("collector", 3, 10));
        // setSteps is logged with the step count 3 only; the total of 10 does not appear.
        assertEquals(Arrays.asList("submitScore board 1500", "unlock first-win", "setSteps collector 3"),
                Logs.of("Games"));
    }
}
