/*
 * Exposes the games wrapper to Unity as static methods that take no activity argument. The calls
 * that open a screen get UnityPlayer.currentActivity, and every return value is passed back
 * unchanged.
 */
package net.zalvovan.games.unity;

import com.unity3d.player.UnityPlayer;

public class GooglePlayGameService {

    /**
     * Unity reads this boolean directly, so false is the only failure signal it gets. The core
     * class also prints the stack trace.
     */
    public static boolean isAuthenticated() {
        return net.zalvovan.games.GooglePlayGameService.isAuthenticated(UnityPlayer.currentActivity);
    }

    public static boolean showAllLeaderboards() {
        return net.zalvovan.games.GooglePlayGameService.showAllLeaderboards(UnityPlayer.currentActivity);
    }

    public static boolean showLeaderboard(String leaderboardId) {
        return net.zalvovan.games.GooglePlayGameService.showLeaderboard(UnityPlayer.currentActivity, leaderboardId);
    }

    /**
     * Score and achievement updates need no activity, so they forward only their own arguments.
     */
    public static boolean submitScore(String leaderboardId, long score) {
        return net.zalvovan.games.GooglePlayGameService.submitScore(leaderboardId, score);
    }

    public static boolean showAchievements() {
        return net.zalvovan.games.GooglePlayGameService.showAchievements(UnityPlayer.currentActivity);
    }

    public static boolean unlockAchievement(String achievementId) {
        return net.zalvovan.games.GooglePlayGameService.unlockAchievement(achievementId);
    }

    public static boolean setStepsOfAchievement(String achievementId, int step, int maxSteps) {
        return net.zalvovan.games.GooglePlayGameService.setStepsOfAchievement(achievementId, step, maxSteps);
    }
}
