package net.zalvovan.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.Map;

/**
 * Sets cookies for a domain in the WebView cookie store.
 */
public class CookieHelper {

    /**
     * Each entry becomes one "name=value" cookie for the domain; the store is flushed afterwards.
     */
    public static void setCookies(Context context, String domain, Map<String, String> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            cookieManager.setCookie(domain, cookie.getKey() + "=" + cookie.getValue());
        }

        cookieManager.flush();
    }
}
