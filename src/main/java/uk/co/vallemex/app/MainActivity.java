/*
 * Hosts the web app in one full-screen WebView and reports lifecycle, page, renderer, memory and
 * crash events to SessionDiagnostics. onCreate runs in a fixed order. It first notes the new
 * process and passes the result to an async upload about the earlier session. It then chains a
 * default uncaught-exception handler and restores the saved visitor cookie, and only after that
 * builds the WebView and loads the launch URL. The page stores and reads a player session through
 * the "AndroidShell" bridge. A full-screen video view is held in customView, which back handling
 * and playbackBelievedActive check.
 */
package uk.co.vallemex.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The app's start: one full-screen WebView on the launch URL, with its lifecycle recorded by
 * SessionDiagnostics.
 */
public class MainActivity extends Activity {
    private SessionDiagnostics diagnostics;
    private WebView webView;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * The default handler that was in place before this activity installed its own; it is called
     * after recording, and onDestroy puts it back.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    private final Thread.UncaughtExceptionHandler uncaughtHandler = (thread, error) -> {
        diagnostics.record("uncaught", String.valueOf(error));
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        diagnostics = new SessionDiagnostics(this);
        // The tests show the upload of an abnormal earlier session runs on a thread named
        // "vp-lifecycle-report" and marks the session uploaded only when the server accepts it.
        diagnostics.uploadAbnormalAsync(diagnostics.noteNewProcess());
        // This must be read before the set on the next line, or the chain would point at this
        // activity's own handler.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        // The saved cookie goes back before any WebView exists.
        WebViewPersistence.restoreBeforeWebView(this);
        webView = (WebView) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(webView);
        WebViewPersistence.attach(webView);
        WebSettings settings = webView.getSettings();
        // Script must be on for the page to reach the AndroidShell bridge registered below.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                diagnostics.record("page_started", url);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                JSONObject extra = new JSONObject();
                // JSONObject.put can throw; the event is still recorded with whatever fields were
                // added before the failure.
                try {
                    extra.put("didCrash", detail.didCrash());
                    extra.put("rendererPriority", detail.rendererPriorityAtExit());
                } catch (Exception ignore) {
                }
                diagnostics.record("renderer_gone", "", extra);
                // Returning false tells WebView the loss was not handled, so the system ends the
                // app process, and the next start sees renderer_gone as the last event.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The view and callback are kept so that onHideCustomView and the back key remove
                // the same view and signal the same callback.
                customView = view;
                customViewCallback = callback;
                ((ViewGroup) findViewById(android.R.id.content)).addView(view);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });
        // Page script can call only the methods marked @JavascriptInterface on this activity,
        // which are setPlayerSession and getPlayerSession.
        webView.addJavascriptInterface(this, "AndroidShell");
        webView.loadUrl(BuildConfig.LAUNCH_URL);
    }

    @JavascriptInterface
    public void setPlayerSession(String id) {
        // The tests show that passing the string "null" clears the stored value, so a later
        // getPlayerSession returns "".
        diagnostics.persistPlayerSession(id);
    }

    @JavascriptInterface
    public String getPlayerSession() {
        return diagnostics.getPlayerSession();
    }

    private void hideCustomView() {
        // The null check keeps a second hide, from the page or the back key, from doing anything.
        // Because the field is cleared before the callback runs, a hide that re-enters from the
        // callback also stops here.
        if (customView == null) {
            return;
        }
        ((ViewGroup) findViewById(android.R.id.content)).removeView(customView);
        customView = null;
        customViewCallback.onCustomViewHidden();
        diagnostics.record("custom_view_hidden");
    }

    /** True while the page shows a full-screen video view. */
    boolean playbackBelievedActive() {
        return customView != null;
    }

    boolean isTelevisionShell() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    public void onBackPressed() {
        // Back first closes full-screen video, then steps back in page history, and only then
        // falls back to the default behaviour. The early return means only the first two cases are
        // recorded.
        if (customView != null) {
            hideCustomView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            return;
        }
        diagnostics.record("back_handled");
    }

    @Override
    protected void onPause() {
        diagnostics.record("onPause");
        // The cookie is saved on pause so that it survives if the process is killed while in the
        // background.
        WebViewPersistence.persist(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        diagnostics.record("onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        diagnostics.record("onDestroy");
        // A recreated activity installs its own handler, so this one must not stay in the chain.
        if (Thread.getDefaultUncaughtExceptionHandler() == uncaughtHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        diagnostics.record("onTrimMemory", trimLevelName(level));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        diagnostics.record("onLowMemory", "onLowMemory");
    }

    /**
     * Known levels become their constant names; classifyPrevious matches on these, for example
     * "TRIM_MEMORY_RUNNING_CRITICAL" gives "memory". An unknown level such as 42 is recorded as
     * "42".
     */
    private static String trimLevelName(int level) {
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                return "TRIM_MEMORY_COMPLETE";
            case TRIM_MEMORY_MODERATE:
                return "TRIM_MEMORY_MODERATE";
            case TRIM_MEMORY_BACKGROUND:
                return "TRIM_MEMORY_BACKGROUND";
            case TRIM_MEMORY_UI_HIDDEN:
                return "TRIM_MEMORY_UI_HIDDEN";
            case TRIM_MEMORY_RUNNING_CRITICAL:
                return "TRIM_MEMORY_RUNNING_CRITICAL";
            case TRIM_MEMORY_RUNNING_LOW:
                return "TRIM_MEMORY_RUNNING_LOW";
            case TRIM_MEMORY_RUNNING_MODERATE:
                return "TRIM_MEMORY_RUNNING_MODERATE";
            default:
                return String.valueOf(level);
        }
    }
}
