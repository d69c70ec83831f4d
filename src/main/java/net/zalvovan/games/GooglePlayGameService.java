/*
 * Wraps Google Play Games leaderboard and achievement calls in static methods that return true
 * when the calls finish and false when any exception is caught. Each method gets the client from
 * GooglePlus.getGoogleAPIClient on every call and keeps no state of its own. The show methods open
 * a Games screen with startActivityForResult on the given activity. The other methods only send
 * data. Each body sits in a do-while(false) block, so a break in the catch skips the line that
 * sets the result to true.
 */
package net.zalvovan.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import net.zalvovan.GooglePlus;

public class GooglePlayGameService {

    /**
     * These request codes go to startActivityForResult for the leaderboard and achievement
     * screens, and they differ by one.
     */
    private static final int REQUEST_LEADERBOARD = 0x09999000 + 0;
    private static final int REQUEST_ACHIEVEMENT = 0x09999000 + 1;

    /**
     * Returns true only when three things hold: the client reports it is connected, a current
     * player is returned, and building the all-leaderboards intent does not throw.
     */
    public static boolean isAuthenticated(Activity activity) {
        boolean result = false;

        do {
            GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
            try {
                // Any exception from these calls is caught below and leaves the result false. That
                // includes the one thrown when the client is null.
                if (googleApiClient.isConnected()) {
                    Player currentPlayer = Games.Players.getCurrentPlayer(googleApiClient);
                    if (null != currentPlayer) {
                        // The returned intent is discarded. Only whether this call throws matters,
                        // because a throw jumps to the catch and skips result = true.
                        Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient);
                        result = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            break;
        } while (false);

        return result;
    }

    public static boolean showAllLeaderboards(Activity activity) {
        boolean result = false;

        do {
            try {
                GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
                Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient);
                // The screen's outcome comes back to the activity's onActivityResult with
                // REQUEST_LEADERBOARD. A true result means only that the launch was requested.
                activity.startActivityForResult(intent, REQUEST_LEADERBOARD);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            result = true;
        } while (false);

        return result;
    }

    public static boolean showLeaderboard(Activity activity, String leaderboardId) {
        boolean result = false;

        do {
            try {
                GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
                Intent intent = Games.Leaderboards.getLeaderboardIntent(googleApiClient, leaderboardId);
                activity.startActivityForResult(intent, REQUEST_LEADERBOARD);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            result = true;
        } while (false);

        return result;
    }

    public static boolean submitScore(String leaderboardId, long score) {
        boolean result = false;

        do {
            try {
                GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
                // True here means submitScore returned without throwing. The call does not wait
                // for the server, so it says nothing about whether the score was accepted.
                Games.Leaderboards.submitScore(googleApiClient, leaderboardId, score);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            result = true;
        } while (false);

        return result;
    }

    public static boolean showAchievements(Activity activity) {
        boolean result = false;

        do {
            try {
                GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
                Intent intent = Games.Achievements.getAchievementsIntent(googleApiClient);
                activity.startActivityForResult(intent, REQUEST_ACHIEVEMENT);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            result = true;
        } while (false);

        return result;
    }

    public static boolean unlockAchievement(String achievementId) {
        boolean result = false;

        do {
            try {
                GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
                Games.Achievements.unlock(googleApiClient, achievementId);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            result = true;
        } while (false);

        return result;
    }

    public static boolean setStepsOfAchievement(String achievementId, int step, int maxSteps) {
        boolean result = false;

        do {
            try {
                GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
                // This sets the achievement's step count to the given value rather than adding to
                // it, so passing 3 twice still leaves it at 3.
                Games.Achievements.setSteps(googleApiClient, achievementId, step);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            result = true;
        } while (false);

        return result;
    }
}
