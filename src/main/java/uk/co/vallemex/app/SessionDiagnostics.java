/*
 * Keeps a small JSON log of app lifecycle events in a file under the activity's files directory,
 * and at process start uses the last event left by the previous process to judge whether that
 * session ended abnormally. record appends capped, sanitized entries with heap and playback flags.
 * noteNewProcess classifies the previous last event and returns a payload only for an abnormal
 * session not yet reported. uploadAbnormalAsync posts that payload on a background thread and
 * calls markReportUploaded on a 2xx reply. All calls share one JSON state with "events" and a
 * "reportUploaded" flag, read and rewritten in full each time, and a sibling file holds a player
 * session id.
 */
package uk.co.vallemex.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class SessionDiagnostics {
    private static final String TAG = "ValleMexDiag";
    static final String FILE_NAME = "vp-lifecycle.json";
    static final String REPORT_URL = "https://app.example/apk_lifecycle_log.php";
    /**
     * Hard cap on stored entries: when record adds a 21st entry, the oldest is dropped, leaving
     * the newest 20.
     */
    static final int MAX_EVENTS = 20;
    /**
     * Soft size limit on the serialized state. record trims the oldest entries while the text
     * exceeds 4096 chars but keeps at least 4, and readState reads at most 1.5 times this, 6144
     * bytes.
     */
    static final int MAX_BYTES = 4096;

    /**
     * Null when built from a bare file; then record stores playing and tv as false and
     * uploadAbnormalAsync does nothing.
     */
    private final MainActivity activity;
    private final File file;
    private final Context appContext;

    /**
     * Resolved in the same directory as the lifecycle file, so with the file-only constructor it
     * follows that file's parent.
     */
    static final String PLAYER_SESSION_FILE = "vp-player-session.json";

    /** Works on the given file only; no activity or context. */
    SessionDiagnostics(File file) {
        this.activity = null;
        this.appContext = null;
        this.file = file;
    }

    /**
     * Places the log in the activity's internal files directory and keeps the application context
     * for the later upload.
     */
    SessionDiagnostics(MainActivity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.file = new File(activity.getFilesDir(), FILE_NAME);
    }

    /** Writes the sanitized session id next to the lifecycle file, or deletes it when the id is empty. */
    void persistPlayerSession(String sessionId) {
        // Without a parent directory there is nowhere to put the sibling file, so the call does
        // nothing.
        File dir = file != null ? file.getParentFile() : null;
        if (dir == null) {
            return;
        }
        File out = new File(dir, PLAYER_SESSION_FILE);
        String id = sessionId == null ? "" : sanitize(sessionId, 600);
        // A literal "null" string counts as no id, so a stringified null clears the saved session
        // instead of being stored.
        if (id.isEmpty() || "null".equals(id)) {
            if (out.isFile() && !out.delete()) {
                Log.w(TAG, "could not clear player session");
            }
            return;
        }
        FileOutputStream fos = null;
        try {
            // Truncates any previous id; the sync forces the bytes to storage before close, so the
            // id survives a process kill right after the call.
            fos = new FileOutputStream(out, false);
            fos.write(id.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            fos.getFD().sync();
        } catch (Exception e) {
            Log.w(TAG, "write player session", e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /** Reads the saved player session id, or "" if there is none. */
    String getPlayerSession() {
        File dir = file != null ? file.getParentFile() : null;
        if (dir == null) {
            return "";
        }
        File in = new File(dir, PLAYER_SESSION_FILE);
        if (!in.isFile()) {
            return "";
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(in);
            // Reads at most 1024 bytes in a single read, then sanitizes again to 600 chars, so an
            // overlong file is cut rather than rejected.
            byte[] buf = new byte[(int) Math.min(in.length(), 1024L)];
            int n = fis.read(buf);
            if (n <= 0) {
                return "";
            }
            String s = new String(buf, 0, n, StandardCharsets.UTF_8);
            return sanitize(s, 600);
        } catch (Exception ignore) {
            return "";
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Classifies the previous session from its last recorded event.
     * @return report payload, or null if nothing needs uploading
     */
    JSONObject noteNewProcess() {
        // Must run once per process before any record call; otherwise the last event would be one
        // from this process instead of the one the previous process left behind.
        JSONObject state = readState();
        JSONArray events = state.optJSONArray("events");
        if (events == null) {
            events = new JSONArray();
        }
        JSONObject previous = lastEvent(events);
        String classification = classifyPrevious(previous);
        // Example: a last event "uncaught" with reportUploaded false yields a payload holding the
        // last 8 events; with reportUploaded true it yields null, so each crash is reported once.
        boolean reportUploaded = state.optBoolean("reportUploaded", false);
        boolean abnormal = isAbnormal(classification);
        JSONObject payload = null;
        if (abnormal && !reportUploaded) {
            payload = new JSONObject();
            putQuiet(payload, "classification", classification);
            putQuiet(payload, "events", copyTail(events, 8));
            putQuiet(payload, "last_event", previous);
        }
        // Normal sessions need no report.
        if (!abnormal) {
            putQuiet(state, "reportUploaded", true);
        }
        // No event is appended here, so the previous session's entries stay in the log until
        // record adds newer ones.
        writeState(state);
        return payload;
    }

    /**
     * Synchronized with record because both read, modify and rewrite the whole file; it is called
     * from the upload thread.
     */
    synchronized void markReportUploaded() {
        JSONObject state = readState();
        putQuiet(state, "reportUploaded", true);
        writeState(state);
    }

    void record(String event) {
        record(event, "", null);
    }

    void record(String event, String detail) {
        record(event, detail, null);
    }

    /**
     * Each call re-reads and rewrites the whole state; synchronizing on this instance keeps
     * concurrent calls from losing each other's entries.
     */
    synchronized void record(String event, String detail, JSONObject extra) {
        JSONObject state = readState();
        JSONArray events = state.optJSONArray("events");
        if (events == null) {
            events = new JSONArray();
        }
        JSONObject entry = new JSONObject();
        putQuiet(entry, "ts", System.currentTimeMillis());
        putQuiet(entry, "event", sanitize(event, 40));
        putQuiet(entry, "detail", sanitize(detail, 160));
        Runtime runtime = Runtime.getRuntime();
        // Heap figures are whole MiB rounded down: 50,000,000 bytes in use gives 47.
        long usedMb = Math.max(0L, (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L));
        long maxMb = Math.max(0L, runtime.maxMemory() / (1024L * 1024L));
        putQuiet(entry, "heap_used_mb", usedMb);
        putQuiet(entry, "heap_max_mb", maxMb);
        boolean playing = activity != null && activity.playbackBelievedActive();
        boolean tv = activity != null && activity.isTelevisionShell();
        putQuiet(entry, "playing", playing);
        putQuiet(entry, "tv", tv);
        if (extra != null) {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Built-in keys win, so an extra key named like ts, event or playing is skipped;
                // string values from extra are sanitized to 80 chars.
                if (key != null && !entry.has(key)) {
                    try {
                        Object value = extra.get(key);
                        if (value instanceof String) {
                            putQuiet(entry, key, sanitize((String) value, 80));
                        } else {
                            entry.put(key, value);
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        events.put(entry);
        while (events.length() > MAX_EVENTS) {
            events.remove(0);
        }
        putQuiet(state, "events", events);
        // These events, and any entry that would classify as abnormal, re-arm reporting. For close
        // events, noteNewProcess sets the flag back to true, because they classify as normal.
        if ("renderer_gone".equals(event)
                || "uncaught".equals(event)
                || "close_app".equals(event)
                || "finishAndRemoveTask".equals(event)
                || isAbnormal(classifyPrevious(entry))) {
            putQuiet(state, "reportUploaded", false);
        }
        // Size trimming runs after the count cap: with 20 large entries over 4096 chars, the
        // oldest go one at a time until the text fits or only 4 remain, so the file can still
        // exceed MAX_BYTES.
        String text = state.toString();
        if (text.length() > MAX_BYTES && events.length() > 4) {
            while (events.length() > 4 && text.length() > MAX_BYTES) {
                events.remove(0);
                putQuiet(state, "events", events);
                text = state.toString();
            }
        }
        writeState(state);
    }

    /**
     * Does nothing without a payload or when built from a bare file. The saved visitor id is read
     * on the calling thread and sent as a cookie only when it is non-empty.
     */
    void uploadAbnormalAsync(JSONObject payload) {
        if (payload == null || appContext == null) {
            return;
        }
        final String visitorId = WebViewPersistence.readSavedVisitorId(appContext);
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // The request body is built from the classification and the last event only; the
                // 8-event tail in the payload is not sent.
                JSONObject last = payload.optJSONObject("last_event");
                JSONObject body = new JSONObject();
                putQuiet(body, "event", payload.optString("classification", "abnormal_session"));
                putQuiet(body, "classification", payload.optString("classification", "abnormal_session"));
                putQuiet(body, "source", BuildConfig.DIAGNOSTIC_SOURCE);
                putQuiet(body, "detail", sanitize(last != null ? last.optString("event", "") : "", 80));
                putQuiet(body, "playing", last != null && last.optBoolean("playing", false));
                putQuiet(body, "television", last != null && last.optBoolean("tv", false));
                if (last != null) {
                    putQuiet(body, "heap_used_mb", last.optLong("heap_used_mb", 0L));
                    putQuiet(body, "heap_max_mb", last.optLong("heap_max_mb", 0L));
                    // did_crash is sent only when the last event carried a didCrash key, such as
                    // one passed in record's extra object.
                    if (last.has("didCrash")) {
                        putQuiet(body, "did_crash", last.optBoolean("didCrash", false));
                    }
                    putQuiet(body, "renderer_priority", last.optString("rendererPriority", ""));
                }
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn = (HttpURLConnection) new URL(REPORT_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", BuildConfig.PRODUCT_UA_TAG);
                if (!visitorId.isEmpty()) {
                    conn.setRequestProperty("Cookie", WebViewPersistence.VISITOR_COOKIE + "=" + visitorId);
                }
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                // Only a 2xx reply marks the report as sent; any other code or an exception leaves
                // the flag as it was.
                int code = conn.getResponseCode();
                if (code >= 200 && code < 300) {
                    markReportUploaded();
                }
            } catch (Exception e) {
                Log.w(TAG, "lifecycle report", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }, "vp-lifecycle-report").start();
    }

    /**
     * Checks run in order and the first match wins, so close events outrank the playing flag:
     * "close_app" with playing true is "normal_close", while "onTrimMemory" with detail
     * "TRIM_MEMORY_MODERATE" and playing true falls through to "abnormal_playback". A null entry
     * gives "fresh".
     */
    static String classifyPrevious(JSONObject previous) {
        if (previous == null) {
            return "fresh";
        }
        String event = previous.optString("event", "");
        if ("close_app".equals(event) || "finishAndRemoveTask".equals(event)) {
            return "normal_close";
        }
        if ("renderer_gone".equals(event) || "renderer_recovery_attempt".equals(event)) {
            return "renderer_gone";
        }
        if ("page_started".equals(event) || "page_reload".equals(event) || "open_tv_home".equals(event)) {
            return "page_reload";
        }
        if ("uncaught".equals(event)) {
            return "uncaught";
        }
        if ("onTrimMemory".equals(event) || "onLowMemory".equals(event)) {
            String detail = previous.optString("detail", "");
            if (detail.contains("COMPLETE") || detail.contains("RUNNING_CRITICAL")
                    || detail.contains("onLowMemory")) {
                return "memory";
            }
        }
        // A last entry that still reported playing and was not a pause, stop, destroy, hidden
        // custom view or handled back press counts as stopped during playback.
        if (previous.optBoolean("playing", false)
                && !"onPause".equals(event)
                && !"onStop".equals(event)
                && !"onDestroy".equals(event)
                && !"custom_view_hidden".equals(event)
                && !"back_handled".equals(event)) {
            return "abnormal_playback";
        }
        if ("onPause".equals(event) || "onStop".equals(event) || "onDestroy".equals(event)) {
            return "background";
        }
        return "unknown";
    }

    /**
     * Only these four classifications lead to a report; fresh, normal_close, page_reload,
     * background and unknown do not.
     */
    static boolean isAbnormal(String classification) {
        return "renderer_gone".equals(classification)
                || "uncaught".equals(classification)
                || "memory".equals(classification)
                || "abnormal_playback".equals(classification);
    }

    /**
     * Masks the vp_sync_session value and any run of 64 hex chars with "*", turns line breaks into
     * spaces, trims, then cuts to max chars, so masking happens before truncation. Example:
     * "a\nvp_sync_session=ABC123 " becomes "a vp_sync_session=*". Null gives "".
     */
    static String sanitize(String text, int max) {
        if (text == null) {
            return "";
        }
        String out = text.replaceAll("(?i)vp_sync_session=[0-9a-f]+", "vp_sync_session=*");
        out = out.replaceAll("(?i)[a-f0-9]{64}", "*");
        out = out.replace('\n', ' ').replace('\r', ' ').trim();
        if (out.length() > max) {
            out = out.substring(0, max);
        }
        return out;
    }

    private JSONObject lastEvent(JSONArray events) {
        if (events == null || events.length() == 0) {
            return null;
        }
        // optJSONObject gives null when the last element is not an object, which classifyPrevious
        // then treats as "fresh".
        return events.optJSONObject(events.length() - 1);
    }

    private JSONArray copyTail(JSONArray events, int count) {
        JSONArray out = new JSONArray();
        if (events == null) {
            return out;
        }
        // Example: 12 events with count 8 copy indices 4 to 11; with fewer than 8 events, all are
        // copied.
        int start = Math.max(0, events.length() - count);
        for (int i = start; i < events.length(); i++) {
            out.put(events.optJSONObject(i));
        }
        return out;
    }

    private JSONObject readState() {
        if (file == null || !file.isFile()) {
            return emptyState();
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The buffer is capped at 6144 bytes; a larger file is read only in part, fails to
            // parse and yields an empty state.
            byte[] buf = new byte[(int) Math.min(file.length(), MAX_BYTES * 1.5f)];
            int n = fis.read(buf);
            if (n <= 0) {
                return emptyState();
            }
            JSONObject obj = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
            // A parsed object lacking events gets an empty array, but a missing reportUploaded
            // stays absent and reads as false through optBoolean.
            if (!obj.has("events")) {
                putQuiet(obj, "events", new JSONArray());
            }
            return obj;
        } catch (Exception e) {
            return emptyState();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Overwrites the whole file and syncs it so the last event survives a sudden process death;
     * failures are only logged.
     */
    private void writeState(JSONObject state) {
        if (file == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                Log.w(TAG, "could not create files dir");
            }
            fos = new FileOutputStream(file, false);
            fos.write(state.toString().getBytes(StandardCharsets.UTF_8));
            fos.flush();
            fos.getFD().sync();
        } catch (Exception e) {
            Log.w(TAG, "write lifecycle", e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Used for a missing, empty or unparsable file: no events and not yet uploaded.
     */
    private static JSONObject emptyState() {
        JSONObject obj = new JSONObject();
        putQuiet(obj, "events", new JSONArray());
        putQuiet(obj, "reportUploaded", false);
        return obj;
    }

    /**
     * JSON put errors, such as a non-finite double, are dropped, so callers never handle
     * JSONException.
     */
    private static void putQuiet(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (Exception ignore) {
        }
    }
}
