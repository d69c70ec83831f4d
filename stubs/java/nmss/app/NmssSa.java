package nmss.app;

import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;

/**
 * Stand-in for the security SDK (not available here). It keeps what it is given and logs each
 * call under the tag "NmssSa". getCertValue is a digest of its inputs, not a real certificate.
 */
public class NmssSa {
    private static final String TAG = "NmssSa";
    private static final NmssSa instance = new NmssSa();

    private Context context;
    private String userId;

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Context context, Object option) {
        this.context = context;
        Log.i(TAG, "init " + context.getPackageName());
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void run(String userId) {
        this.userId = userId;
        Log.i(TAG, "run " + userId);
    }

    /**
     * SHA-256 hex of the package, the running user and the given number.
     */
    public String getCertValue(String certNumber) {
        try {
            String input = context.getPackageName() + ":" + userId + ":" + certNumber;
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendLogApkIntgError() {
        Log.i(TAG, "sendLogApkIntgError");
    }

    public void detectApkIntgError(boolean isSendLog, boolean isExit) {
        Log.i(TAG, "detectApkIntgError " + isSendLog + " " + isExit);
    }
}
