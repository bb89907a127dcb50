/*
 * Mirrors the vp_visitor_id cookie of the app's origin between the WebView CookieManager and
 * private SharedPreferences, so the id survives losing cookies. restoreBeforeWebView reconciles
 * the two stores, persist copies the live cookie into the preferences and flushes, and
 * readSavedVisitorId supplies the cookie for SessionDiagnostics' upload. Every value passes
 * through validVisitorId, so only ids of 32 lowercase hex chars are stored or returned.
 */
package uk.co.vallemex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * Keeps the visitor id cookie of the WebView shell in shared preferences.
 */
final class WebViewPersistence {
    private static final String TAG = "ValleMexPersist";
    static final String COOKIE_ORIGIN = "https://app.example";
    static final String VISITOR_COOKIE = "vp_visitor_id";
    static final String PREFS = "vp_webview_persist";
    static final String KEY_VISITOR_ID = "vp_visitor_id";

    private WebViewPersistence() {
    }

    /** Restores the saved visitor cookie, or saves the current one when they differ. */
    static void restoreBeforeWebView(Context context) {
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            String saved = readSavedVisitorId(context);
            // With no saved id there is nothing to restore, and a live cookie is not copied here;
            // persist does that.
            if (saved.isEmpty()) {
                return;
            }
            String current = cookieValue(cm.getCookie(COOKIE_ORIGIN), VISITOR_COOKIE);
            if (current.equals(saved)) {
                return;
            }
            // A live cookie that differs from the saved one wins and replaces the stored copy.
            if (!current.isEmpty()) {
                saveVisitorId(context, current);
                return;
            }
            // Reached only when the jar has no valid visitor cookie: it is re-created for one year
            // (31536000 s) and flushed to disk.
            cm.setCookie(COOKIE_ORIGIN, VISITOR_COOKIE + "=" + saved
                    + "; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=31536000");
            flush();
        } catch (Exception e) {
            Log.w(TAG, "restore cookies", e);
        }
    }

    static void attach(WebView webView) {
        if (webView == null) {
            return;
        }
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Third-party cookies are refused for this WebView while first-party ones stay
            // accepted.
            cm.setAcceptThirdPartyCookies(webView, false);
        } catch (Exception e) {
            Log.w(TAG, "attach cookie manager", e);
        }
    }

    static void persist(Context context) {
        try {
            String id = cookieValue(CookieManager.getInstance().getCookie(COOKIE_ORIGIN), VISITOR_COOKIE);
            if (!id.isEmpty()) {
                saveVisitorId(context, id);
            }
            flush();
        } catch (Exception e) {
            Log.w(TAG, "persist cookies", e);
        }
    }

    static void flush() {
        try {
            CookieManager.getInstance().flush();
        } catch (Exception e) {
            Log.w(TAG, "flush cookies", e);
        }
    }

    static String readSavedVisitorId(Context context) {
        try {
            return validVisitorId(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_VISITOR_ID, ""));
        } catch (Exception e) {
            return "";
        }
    }

    static void saveVisitorId(Context context, String id) {
        String valid = validVisitorId(id);
        if (valid.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_VISITOR_ID, valid);
        // commit writes synchronously, so the id is on disk when the call returns.
        editor.commit();
    }

    static String cookieValue(String cookieHeader, String name) {
        if (cookieHeader == null || name == null || name.isEmpty()) {
            return "";
        }
        String prefix = name + "=";
        for (String raw : cookieHeader.split(";")) {
            String item = raw.trim();
            if (!item.startsWith(prefix)) {
                continue;
            }
            // Only the first cookie with this name is used; an invalid value returns "" instead of
            // searching further.
            return validVisitorId(item.substring(prefix.length()).trim());
        }
        return "";
    }

    static String validVisitorId(String id) {
        if (id == null) {
            return "";
        }
        // Example: 32 hex chars in mixed case are lowercased and accepted, while 31 chars or a "g"
        // give "".
        String v = id.trim().toLowerCase();
        return v.length() == 32 && v.matches("[a-f0-9]{32}") ? v : "";
    }
}
