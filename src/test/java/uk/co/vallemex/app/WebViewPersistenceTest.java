/*
 * Tests WebViewPersistence's visitor-id rules and which side wins between the live cookie and the
 * saved copy, using Robolectric's CookieManager and the app's prefs.
 */
package uk.co.vallemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewPersistenceTest {
    private static final String ID = "0123456789abcdef0123456789abcdef";

    @Test
    public void visitorIdRules() {
        // Valid ids are trimmed and lower-cased. 31 digits, a non-hex character and null all give
        // "".
        assertEquals(ID, WebViewPersistence.validVisitorId(" " + ID.toUpperCase() + " "));
        assertEquals("", WebViewPersistence.validVisitorId(ID.substring(1)));
        assertEquals("", WebViewPersistence.validVisitorId(ID.substring(1) + "g"));
        assertEquals("", WebViewPersistence.validVisitorId(null));
        assertEquals(ID, WebViewPersistence.cookieValue("a=1; vp_visitor_id=" + ID + "; b=2", "vp_visitor_id"));
        // When the first cookie with this name holds an invalid value, the result is "" even
        // though a valid one follows. A name that only ends in vp_visitor_id does not match.
        assertEquals("", WebViewPersistence.cookieValue("vp_visitor_id=bad; vp_visitor_id=" + ID, "vp_visitor_id"));
        assertEquals("", WebViewPersistence.cookieValue("x_vp_visitor_id=" + ID, "vp_visitor_id"));
    }

    @Test
    public void liveCookieWinsOverSavedCopy() {
        Context context = RuntimeEnvironment.getApplication();
        String live = "fedcba9876543210fedcba9876543210";
        WebViewPersistence.saveVisitorId(context, ID);
        CookieManager.getInstance().setCookie(WebViewPersistence.COOKIE_ORIGIN, "vp_visitor_id=" + live);
        // When the cookie store already holds a valid id, restoring keeps it and overwrites the
        // saved copy, instead of writing the saved id into the cookie.
        WebViewPersistence.restoreBeforeWebView(context);
        assertEquals(live, WebViewPersistence.readSavedVisitorId(context));
        assertFalse(CookieManager.getInstance().getCookie(WebViewPersistence.COOKIE_ORIGIN).contains(ID));
    }
}
