package net.zalvovan;

import com.zalvovan.rav.UnityPlayerActivity;

/**
 * The player activity that the game's activity extends.
 */
public class NMUnityPlayerActivity extends UnityPlayerActivity {
}
