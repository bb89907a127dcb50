/*
 * Robolectric tests drive MainActivity through real starts. They check the launch URL and the
 * visitor cookie round trip, a crash reported on the next start to a local HTTP receiver, and the
 * player session kept through the JS bridge. The tests share app SharedPreferences, CookieManager
 * and the lifecycle file. URL.setURLStreamHandlerFactory is also JVM-wide and can be set only once
 * per JVM.
 */
package uk.co.vallemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Two different 32-hex-digit ids, so the assertions can tell the saved copy from a live
     * cookie.
     */
    private static final String SAVED_ID = "0123456789abcdef0123456789abcdef";
    private static final String LIVE_ID = "fedcba9876543210fedcba9876543210";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            context.getSharedPreferences(WebViewPersistence.PREFS, Context.MODE_PRIVATE);

    /**
     * Relies on onCreate making the WebView the content frame's first child; a custom view would
     * be added after it.
     */
    private static WebView webViewOf(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startLoadsLaunchUrlAndKeepsVisitorCookie() {
        // commit writes synchronously, so the id is stored before the activity restores it.
        prefs.edit().putString(WebViewPersistence.KEY_VISITOR_ID, SAVED_ID).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = webViewOf(controller.get());
        assertEquals(BuildConfig.LAUNCH_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        CookieManager cookies = CookieManager.getInstance();
        assertTrue(cookies.getCookie(WebViewPersistence.COOKIE_ORIGIN).contains("vp_visitor_id=" + SAVED_ID));

        // A cookie changed by the page wins: pausing copies LIVE_ID back into prefs over SAVED_ID.
        cookies.setCookie(WebViewPersistence.COOKIE_ORIGIN, "vp_visitor_id=" + LIVE_ID);
        controller.pause();
        assertEquals(LIVE_ID, prefs.getString(WebViewPersistence.KEY_VISITOR_ID, ""));
    }

    @Test
    public void uncaughtSessionIsReportedOnNextStart() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        List<String> cookies = new CopyOnWriteArrayList<>();
        // Starts at 500 so the first upload fails and the session stays unreported.
        AtomicInteger status = new AtomicInteger(500);
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/apk_lifecycle_log.php", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        receiver.start();
        int port = receiver.getAddress().getPort();
        // REPORT_URL stays as it is: its https requests go to the receiver on this machine.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
        File lifecycle = new File(context.getFilesDir(), SessionDiagnostics.FILE_NAME);
        try {
            prefs.edit().putString(WebViewPersistence.KEY_VISITOR_ID, SAVED_ID).commit();
            // A no-op handler becomes the activity's previousHandler, so the thread that throws
            // does not fail the test run.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
            Robolectric.buildActivity(MainActivity.class).setup();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            // The exception is uncaught on a new thread, so it reaches the activity's handler and
            // "uncaught" becomes the last recorded event.
            crashing.start();
            crashing.join();

            // The next start classifies the crash as "uncaught" and posts it with the saved
            // visitor cookie. The 500 reply leaves reportUploaded false.
            startAndAwaitReport();
            assertEquals(1, bodies.size());
            assertEquals("uncaught", new JSONObject(bodies.get(0)).getString("classification"));
            assertEquals("vp_visitor_id=" + SAVED_ID, cookies.get(0));
            assertFalse(new JSONObject(Files.readString(lifecycle.toPath())).getBoolean("reportUploaded"));

            // Because the report was not marked uploaded, the following start sends it again; the
            // 200 reply then marks it uploaded, making two bodies in all.
            status.set(200);
            startAndAwaitReport();
            assertEquals(2, bodies.size());
            assertTrue(new JSONObject(Files.readString(lifecycle.toPath())).getBoolean("reportUploaded"));
        } finally {
            // Clears the global handler, which still points into the activities' chain, so later
            // tests do not inherit it.
            Thread.setDefaultUncaughtExceptionHandler(null);
            receiver.stop(0);
        }
    }

    /**
     * The thread is found by name. If it has already ended, nothing is joined, and the 20 s limit
     * turns a hang into failing assertions instead of a stuck run.
     */
    private static void startAndAwaitReport() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("vp-lifecycle-report".equals(thread.getName())) {
                thread.join(20000);
            }
        }
    }

    @Test
    public void pageKeepsPlayerSessionAcrossStarts() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        callFromPage(webViewOf(first), "setPlayerSession", "player-42");
        // A second activity reads what the first stored, so the value outlives the activity
        // instance.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("player-42", callFromPage(webViewOf(later), "getPlayerSession"));
        callFromPage(webViewOf(later), "setPlayerSession", "null");
        assertEquals("", callFromPage(webViewOf(later), "getPlayerSession"));
    }

    /** Calls a method of the "AndroidShell" interface as the page can: only annotated ones. */
    private static Object callFromPage(WebView webView, String name, String... args) throws Exception {
        Object shell = shadowOf(webView).getJavascriptInterface("AndroidShell");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // getMethod finds only public methods with exactly these String parameters; the assertion
        // then requires the annotation that page script needs.
        Method method = shell.getClass().getMethod(name, types);
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        return method.invoke(shell, (Object[]) args);
    }
}
