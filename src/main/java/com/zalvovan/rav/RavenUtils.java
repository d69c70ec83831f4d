package com.zalvovan.rav;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.NMUnityPlayerActivity;
import net.zalvovan.Session;
import net.zalvovan.permission.Permission;
import net.zalvovan.util.CookieHelper;
import net.zalvovan.util.Utils;

import nmss.app.NmssSa;

/**
 * Hosts the player activity, passes lifecycle events to NmssSa, and offers helpers that either
 * return values or reply through UnitySendMessage.
 */
public class RavenUtils extends NMUnityPlayerActivity {
    private static final String VERSION = "1.0.0";
    private static final String ReceiverObjectName = "SDKInterface";
    
    private NetworkReceiver receiver;
    
    private static final String NONE = "none";
    private final static String MOBILE = "mobile";
    private final static String WIFI = "wifi";
    private final static String REAL = "real";
    
    /**
     * This is static, so every instance shares it; it holds the last state that was sent or set as
     * the baseline.
     */
    private static String networkState = NONE;
    /**
     * Every log line in this class uses this tag.
     */
    private static String TAG = "CustomExitView";
    public static Context context;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkReceiver();
        registerReceiver(receiver, filter);
        
        // Set screen orientation to landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // initialize NmssSa SDK
        NmssSa nmssSa = NmssSa.getInstObj();
        // This runs before the static context is set, and before any run or getCertValue call uses
        // the same instance.
        nmssSa.init(this, null);
        
        // Methods that read this static field instead of this need onCreate to have run first,
        // because until then it is null.
        context = this;
    }

    @Override
    protected void onPause() {
        NmssSa.getInstObj().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        NmssSa.getInstObj().onResume();
        super.onResume();
        
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }

    /**
     * The security run starts before the certificate value is requested.
     */
    public void InitializeSecurity(String _userid, String _certStr)
    {
        RunSecurity(_userid);
        GetCertValue(_certStr);
    }
    
    public void RunSecurity(String _userid)
    {
        NmssSa.getInstObj().run(_userid);
    }

    /**
     * Assist. API for Unity
     */
    public void GetCertValue(String _certnum)
    {
        String res = NmssSa.getInstObj().getCertValue(_certnum);
        // The reply goes to "ZalvovanS_Handler", not to ReceiverObjectName.
        UnityPlayer.UnitySendMessage("ZalvovanS_Handler", "SendCertValue", res);
    }
    
    /**
     * This returns the same value as GetCertValue directly instead of sending a message.
     */
    public String GetStringCertValue(String _certnum)
    {
        return NmssSa.getInstObj().getCertValue(_certnum);
    }
    
    public void DetectAppFalsification()
    {
        NmssSa.getInstObj().sendLogApkIntgError();
    }
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if(receiver != null){
            unregisterReceiver(receiver);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // This resets the baseline without sending a message, so updateNetworkState reports only
        // changes after this point.
        networkState = getNetworkState();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        Permission.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    public void initialize(){
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The new receiver replaces the one from onCreate, so onDestroy unregisters it.
        unregisterReceiver(receiver);
        receiver = new NetworkReceiver();
        registerReceiver(receiver, filter);
    }
    
    public void TestFunc(String arg){
        UnityPlayer.UnitySendMessage(ReceiverObjectName, "OnMessageReceived", arg + " (from android.)");
    }
    
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
    
    /**
     * OnNetworkStateChanged goes out only when the state differs from the stored one; a repeated
     * "wifi" sends nothing.
     */
    public void updateNetworkState(){
        String updateNetworkState = getNetworkState();
        if(!updateNetworkState.equals(networkState)){
            networkState = updateNetworkState;
            UnityPlayer.UnitySendMessage(ReceiverObjectName, "OnNetworkStateChanged", networkState);
        }
    }
    
    public String getNetworkState() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return getNetworkStateLollipopOrAfter();
        else
            return getNetworkStateBeforeLollipop();
    }
    
    @TargetApi(21)
    public String getNetworkStateLollipopOrAfter(){
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network means "none"; an active network of any type other than wifi or mobile
        // also ends as "none".
        if (networkInfo == null)
            return NONE;
        
        if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected())
            return WIFI;
        else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected())
            return MOBILE;
        
        return NONE;
    }
    
    public String getNetworkStateBeforeLollipop(){
    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	// Connecting counts as online here, but the checks below need isConnected, so a
    	// connecting-only link still yields "none". Wifi is checked before mobile whatever the
    	// active network is; a device without a wifi or mobile radio has no info for that type.
    	boolean isConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
    	
    	if(!isConnected)
    		return NONE;
    	
    	NetworkInfo nwInfo;
    	
    	nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if(nwInfo != null && nwInfo.isConnected())
    		return WIFI;
    	
    	nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	if(nwInfo != null && nwInfo.isConnected())
            return MOBILE;
    	
    	return NONE;
    }
    
    
    public boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * The result is a byte count as a decimal string, for example 4096-byte blocks × 1000000 free
     * = "4096000000". It is Long.MAX_VALUE if the block queries throw.
     */
    public String getAvailableStorage() {
        String result;
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            result = String.valueOf(this.getAvailableStorageJellybeanMr2OrAfter());
        else
            result = String.valueOf(getAvailableStorageBeforeJellybeanMr2());
        
        Log.i(TAG, "getAvailableStorage : " + result);
        return result;
    }
    
    @TargetApi(18)
    public long getAvailableStorageJellybeanMr2OrAfter(){
        long result = Long.MAX_VALUE;
        File path = Environment.getDataDirectory();
        // Only the block queries are guarded; an exception from the StatFs constructor reaches the
        // caller.
        StatFs stat = new StatFs(path.getPath());
        try{
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            
            result = blockSize * availableBlocks;
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return result;
    }
    
    public long getAvailableStorageBeforeJellybeanMr2(){
        long result = Long.MAX_VALUE;
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        try{
            // The int results are widened into long locals before multiplying, so 4096 × 1000000
            // does not overflow int.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            
            result = availableBlocks * blockSize;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Always returns REAL.
     */
    public String getServerType(){
        return REAL;
    }
    
    /**
     * Falls back to VERSION when the package is not found.
     */
    public String getVersion() {
        PackageInfo packageInfo;
        String ver = VERSION; 
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        
        return ver;
    }
    
    /**
     * Falls back to 0 when the package is not found.
     */
    public int getVersionCode() {
        PackageInfo packageInfo;
        int code = 0; 
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            code = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        
        return code;
    }
    
    public String getOSVersion(){
        // The API level as text, for example "21".
        return String.valueOf(Build.VERSION.SDK_INT);
    }
    
    public String getBundleIdentifier(){
        return this.getPackageName();
    }
    
    /**
     * This returns false without trying the URL when the identifier package is not installed;
     * otherwise it returns the result of openUrl(url).
     */
    public boolean openUrl(String identifier, String url){
        PackageManager packageManager = context.getPackageManager();
        boolean result = true;
        
        try{
            packageManager.getPackageInfo(identifier, PackageManager.GET_ACTIVITIES);
            result = openUrl(url);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
            result = false;
        }
        
        return result;
    }
    
    public boolean openUrl(String url){
        boolean result = true;
        
        try{
            // Clearing the component and selector and adding BROWSABLE limits the parsed intent to
            // activities that accept browsable links, rather than a component named in the URI.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                intent.setSelector(null);
            // Only a malformed URI yields false; if no activity handles the intent, startActivity
            // throws to the caller.
            context.startActivity(intent);
        }catch(URISyntaxException e){
            e.printStackTrace();
            result = false;
        }
        
        return result;
    }
    
    public static String toastMessage;
    public void showMessage(final String message)
    {
        // The runnable shows its own message, so back-to-back calls each show theirs.
        toastMessage = message;
        runOnUiThread(new Runnable() {            
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
    
    public void showExitView(final String title, final String message, final String yesString, final String noString){
        Log.i(TAG, "showExitView : " + title + " / " + message + " / " + yesString + " / " + noString);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton(yesString,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Only the positive button ends the app; cancel and the negative
                                // button just close the dialog.
                                Exit();
                            }
                        });
                alertDialogBuilder.setNegativeButton(noString,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }
    
    /**
     * Opens the home screen, waits 300 ms off the UI thread so the sleep does not block it, then
     * kills the process.
     */
    public void Exit(){
        Log.i(TAG, "Exit");
        
        Thread thread = new Thread(new Runnable() {
             @Override
             public void run() {
                 Intent intent = new Intent(Intent.ACTION_MAIN);
                 intent.addCategory(Intent.CATEGORY_HOME);
                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 startActivity(intent);
                 
                 try {
                     Thread.sleep(300);
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                 }
                 
                 // Killing the process skips onDestroy, so the receiver is never unregistered on
                 // this path.
                 android.os.Process.killProcess(android.os.Process.myPid());
             }
        });
        thread.start();
    }
    
    public void detectedHack(){
        NmssSa.getInstObj().detectApkIntgError(false, false);
    }
    
    public void setCookies(){
        Session session = Session.getInstance();

        Map<String, String> cookies = new HashMap<String, String>();
        // These values come straight from Session, unchecked.
        cookies.put("playerId", session.getPlayerID());
        cookies.put("gameToken", session.getGameToken());

        // The same cookies are set for the bare host and for the dot-prefixed domain.
        CookieHelper.setCookies(this, "game.example", cookies);
        CookieHelper.setCookies(this, ".game.example", cookies);
    }
    
    public String getAndriodId(){
        return Utils.getAndroidID(context);
    }
    
    
    public String getCopyBufferString() {
        String result = "";
        
        ClipboardManager clipboard = (ClipboardManager)
                        UnityPlayer.currentActivity.getSystemService(CLIPBOARD_SERVICE);
        // getPrimaryClip returns null when the clipboard is empty, and only the first item is
        // read; both cases give "".
        ClipData clip = clipboard.getPrimaryClip();
        
        if (clip != null && clip.getItemCount() > 0) {
            ClipData.Item item = clip.getItemAt(0);
            // Non-text clips (e.g. a URI or intent) carry no text.
            CharSequence text = item.getText();
            result = text != null ? text.toString() : "";
        }
        return result;
    }

    public void setCopyBufferString(String value) {
        ClipboardManager clipboard = (ClipboardManager)
                        UnityPlayer.currentActivity.getSystemService(CLIPBOARD_SERVICE);
        // The clip has no label; only the text is stored.
        ClipData clip = ClipData.newPlainText(null, value);
        clipboard.setPrimaryClip(clip);
    }
    
    /*vibrate*/
    public void vibrate() {
        // The default length is 500 ms.
        vibrate(500);
    }

    public void vibrate(long milliseconds) {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }
    
    /**
     * Returns 0 for unmatched languages, otherwise 1 ko, 2 ja, 3 en, 4 th, 5 zh with country TW,
     * 6 zh with country CN, 7 tr, 8 ar. The first match wins.
     */
    public int getDeviceLanguage() {
        int language = 0;

        Locale systemLocale = context.getResources().getConfiguration().locale;
        String deviceLocale = systemLocale.getLanguage() + "_" + systemLocale.getCountry();
        
        if(deviceLocale.startsWith("ko"))
            language = 1;
        else if(deviceLocale.startsWith("ja"))
            language = 2;
        else if(deviceLocale.startsWith("en"))
            language = 3;
        else if(deviceLocale.startsWith("th"))
            language = 4;
        else if(deviceLocale.startsWith("zh") && deviceLocale.toLowerCase(Locale.ENGLISH).endsWith("tw"))
            language = 5;
        else if(deviceLocale.startsWith("zh") && deviceLocale.toLowerCase(Locale.ENGLISH).endsWith("cn"))
            language = 6;
        else if(deviceLocale.startsWith("tr"))
            language = 7;
        else if(deviceLocale.startsWith("ar"))
            language = 8;

        return language;
    }
}
