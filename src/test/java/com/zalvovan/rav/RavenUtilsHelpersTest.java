/*
 * Robolectric tests of the helpers a game script calls on RavenUtils. Each test starts from a
 * fresh activity launched in launch(), changes device state through Robolectric shadows, calls the
 * helper, and checks return values, started intents, toasts, dialogs or the messages sent to
 * Unity, which are read back from the "Unity" log tag. Broadcasts, toasts and dialogs only show up
 * once the main looper is idled, so tests idle it before asserting.
 */
package com.zalvovan.rav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.zalvovan.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RavenUtilsHelpersTest {
    /**
     * Kept alongside the activity so tests can drive that same instance through pause, stop,
     * restart and destroy.
     */
    private ActivityController<RavenUtils> controller;
    private RavenUtils raven;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so onStart has already run
        // and taken its network baseline before any test body.
        controller = Robolectric.buildActivity(RavenUtils.class).setup();
        raven = controller.get();
    }

    /**
     * A negative type clears the active network to null; any other type installs a network of that
     * type with the given state, so wifi can be CONNECTING while its detailed state still says
     * connected.
     */
    private void setNetwork(int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) raven.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, state);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * The receiver runs on the main looper, so the broadcast is only delivered once the looper is
     * idled; asserting before that would see no message.
     */
    private void broadcastConnectivity() {
        raven.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each entry reads "Object.Method: message", for example "SDKInterface.OnNetworkStateChanged:
     * wifi".
     */
    private static List<String> unity() {
        return Logs.of("Unity");
    }

    @Test
    public void networkStateReachesUnityOnlyWhenItChanges() {
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertTrue(raven.isOnline());
        assertEquals("wifi", raven.getNetworkState());
        setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        assertEquals("mobile", raven.getNetworkState());
        // A connecting wifi network still counts as online, yet its state reads "none", so
        // isOnline and getNetworkState judge the network differently.
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING);
        assertTrue(raven.isOnline());
        assertEquals("none", raven.getNetworkState());
        // A device without a mobile radio has no mobile network info.
        shadowOf((ConnectivityManager) raven.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no mobile network info at all, the pre-Lollipop path answers "none".
        assertEquals("none", raven.getNetworkStateBeforeLollipop());
        // Type -1 leaves no active network, so the device is offline.
        setNetwork(-1, null);
        assertFalse(raven.isOnline());
        assertEquals("none", raven.getNetworkState());

        // onStart took "mobile" as the baseline without sending it.
        assertTrue(unity().isEmpty());
        // Three broadcasts give two messages: "none" differs from the "mobile" baseline, "wifi"
        // differs from "none", and the third finds "wifi" again and sends nothing.
        broadcastConnectivity();
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        broadcastConnectivity();
        broadcastConnectivity();
        assertEquals(Arrays.asList("SDKInterface.OnNetworkStateChanged: none",
                "SDKInterface.OnNetworkStateChanged: wifi"), unity());

        setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        // Going back to mobile before the restart sends nothing, because the restarted onStart
        // takes the new state as its baseline; the count stays at two.
        controller.pause().stop().restart().start();
        assertEquals(2, unity().size());

        // Even after initialize() runs on the live activity, destroying it must leave no
        // connectivity receiver registered.
        raven.initialize();
        controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void securityCallsReachTheSecuritySdk() {
        raven.InitializeSecurity("player-7", "1234");
        String certValue = raven.GetStringCertValue("1234");
        raven.DetectAppFalsification();
        raven.detectedHack();

        // containsAll checks only that these lines were logged under "NmssSa", not their order or
        // what else was logged.
        assertTrue(Logs.of("NmssSa").containsAll(Arrays.asList("run player-7", "sendLogApkIntgError",
                "detectApkIntgError false false")));
        // The cert value is also the only message sent to Unity, with the same text the call
        // returned.
        assertEquals(Arrays.asList("ZalvovanS_Handler.SendCertValue: " + certValue), unity());
        // The value depends on the key, so "5678" must give a different string than "1234".
        assertFalse(certValue.equals(raven.GetStringCertValue("5678")));
    }

    @Test
    public void deviceInfoComesFromTheDevice() {
        Settings.Secure.putString(raven.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The data directory gets 2,000,000 blocks with 1,000,000 free and 1,000,000 available; at
        // ShadowStatFs's 4096-byte blocks the available space is 1,000,000 × 4096 = 4,096,000,000
        // bytes, the string checked below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000000, 1000000, 1000000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        assertEquals("1.0.0", raven.getVersion());
        assertEquals(1, raven.getVersionCode());
        assertEquals("35", raven.getOSVersion());
        assertEquals("com.zalvovan.ravenjp", raven.getBundleIdentifier());
        assertEquals("a1b2c3", raven.getAndriodId());
        assertTrue(raven.isMounted());
        assertEquals("4096000000", raven.getAvailableStorage());
        assertEquals("real", raven.getServerType());
        // A removed card makes isMounted false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(raven.isMounted());
    }

    @Test
    public void deviceLanguageCodes() {
        // Parallel arrays: Korean 1, Japanese 2, US English 3, Thai 4, Taiwan Chinese 5, China
        // Chinese 6, Turkish 7, Arabic 8, and German 0; the two Chinese locales differ only by
        // region.
        Locale[] locales = { Locale.KOREA, Locale.JAPAN, Locale.US, new Locale("th", "TH"), Locale.TAIWAN,
                Locale.CHINA, new Locale("tr", "TR"), new Locale("ar", "EG"), Locale.GERMANY };
        int[] codes = { 1, 2, 3, 4, 5, 6, 7, 8, 0 };
        for (int i = 0; i < locales.length; i++) {
            // A copy of the configuration with only the locale changed is pushed into the
            // resources so getDeviceLanguage sees it; the locale name is the assertion message,
            // naming the entry that failed.
            Configuration config = new Configuration(raven.getResources().getConfiguration());
            config.setLocale(locales[i]);
            raven.getResources().updateConfiguration(config, raven.getResources().getDisplayMetrics());
            assertEquals(locales[i].toString(), codes[i], raven.getDeviceLanguage());
        }
    }

    @Test
    public void openUrlStartsOnlyBrowsableLinks() throws Exception {
        // A plain web link is started as a browsable intent with no explicit component.
        assertTrue(raven.openUrl("http://game.example/event"));
        Intent started = shadowOf(raven).getNextStartedActivity();
        assertEquals("http://game.example/event", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());

        // An intent: URI naming a component is still started, but with its component removed.
        assertTrue(raven.openUrl("intent:#Intent;component=com.other/.Secret;S.k=v;end"));
        assertNull(shadowOf(raven).getNextStartedActivity().getComponent());

        // This intent: URI is refused: false is returned and nothing is started.
        assertFalse(raven.openUrl("intent:#Intent;action=a"));
        assertNull(shadowOf(raven).getNextStartedActivity());

        // With a target package the call fails until that package is installed, then starts the
        // link with the given data.
        assertFalse(raven.openUrl("com.other.app", "http://game.example/"));
        assertNull(shadowOf(raven).getNextStartedActivity());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(raven.getPackageManager()).installPackage(other);
        assertTrue(raven.openUrl("com.other.app", "http://game.example/"));
        assertEquals("http://game.example/", shadowOf(raven).getNextStartedActivity().getDataString());
    }

    @Test
    public void messagesFromAnotherThreadEachShowTheirOwnText() throws Exception {
        // Both messages come from a thread other than main; after join, idling the main looper
        // runs the posted toasts before counting.
        Thread unityThread = new Thread(() -> {
            raven.showMessage("first");
            raven.showMessage("second");
        });
        unityThread.start();
        unityThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        // Two toasts with both texts show that each call keeps its own text, although both are
        // shown only after the thread has finished.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("first"));
        assertTrue(ShadowToast.showedToast("second"));
    }

    /**
     * The dialog only appears once the main looper is idled, so idle runs before taking the latest
     * dialog Robolectric recorded.
     */
    private AlertDialog showExitView() {
        raven.showExitView("Quit", "Leave the game?", "Yes", "No");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void exitViewPositiveButtonGoesHomeNegativeOnlyCloses() throws Exception {
        AlertDialog dialog = showExitView();
        assertTrue(dialog.isShowing());
        assertEquals("Quit", shadowOf(dialog).getTitle());
        assertEquals("Leave the game?", shadowOf(dialog).getMessage());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The half-second wait gives any delayed start time to happen, so null here means the
        // negative button starts nothing.
        Thread.sleep(500);
        assertNull(shadowOf(raven).getNextStartedActivity());

        dialog = showExitView();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent home = null;
        // The home intent may arrive after the click returns, so it is polled up to 50 times at 20
        // ms, about one second.
        for (int i = 0; i < 50 && home == null; i++) {
            Thread.sleep(20);
            home = shadowOf(raven).getNextStartedActivity();
        }
        assertNotNull(home);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void cookiesCarrySessionForBothDomains() {
        // setCookies takes the player id and token from Session, so the session is signed in
        // first.
        Session.getInstance().signIn("p-42", "token-9");
        raven.setCookies();

        // Both the bare host and its dot-prefixed form must carry both cookies; the cookie string
        // is the assertion message, so a failure shows what was stored.
        for (String domain : new String[] { "game.example", ".game.example" }) {
            String cookies = CookieManager.getInstance().getCookie(domain);
            assertTrue(cookies, cookies.contains("playerId=p-42"));
            assertTrue(cookies, cookies.contains("gameToken=token-9"));
        }
    }

    @Test
    public void clipboardRoundTripsAndStartsEmpty() {
        // An empty clipboard reads as the empty string, not null.
        assertEquals("", raven.getCopyBufferString());
        raven.setCopyBufferString("coupon-123");
        assertEquals("coupon-123", raven.getCopyBufferString());
    }

    @Test
    public void vibrateUsesDefaultOrGivenLength() {
        Vibrator vibrator = (Vibrator) raven.getSystemService(Context.VIBRATOR_SERVICE);
        raven.vibrate();
        // With no argument the vibration lasts 500 ms; with one it lasts that many milliseconds.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        raven.vibrate(120);
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void testFuncEchoesToUnity() {
        raven.TestFunc("ping");
        // TestFunc echoes its text to Unity with " (from android.)" appended.
        assertEquals(Arrays.asList("SDKInterface.OnMessageReceived: ping (from android.)"), unity());
    }
}
