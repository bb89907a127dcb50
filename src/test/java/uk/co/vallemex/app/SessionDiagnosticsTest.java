/*
 * Tests SessionDiagnostics' static helpers and its file-backed event log, using a temporary file
 * instead of an activity.
 */
package uk.co.vallemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionDiagnosticsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds the fields classifyPrevious reads: event name, detail and the playing flag.
     */
    private static JSONObject event(String name, String detail, boolean playing) throws Exception {
        return new JSONObject().put("event", name).put("detail", detail).put("playing", playing);
    }

    @Test
    public void classifiesPreviousSession() throws Exception {
        assertEquals("fresh", SessionDiagnostics.classifyPrevious(null));
        assertEquals("normal_close", SessionDiagnostics.classifyPrevious(event("close_app", "", true)));
        assertEquals("renderer_gone", SessionDiagnostics.classifyPrevious(event("renderer_gone", "", false)));
        assertEquals("page_reload", SessionDiagnostics.classifyPrevious(event("page_started", "", true)));
        assertEquals("uncaught", SessionDiagnostics.classifyPrevious(event("uncaught", "", true)));
        assertEquals("memory", SessionDiagnostics.classifyPrevious(
                event("onTrimMemory", "TRIM_MEMORY_RUNNING_CRITICAL", false)));
        assertEquals("abnormal_playback", SessionDiagnostics.classifyPrevious(
                event("onTrimMemory", "TRIM_MEMORY_UI_HIDDEN", true)));
        assertEquals("background", SessionDiagnostics.classifyPrevious(event("onPause", "", true)));
        assertEquals("unknown", SessionDiagnostics.classifyPrevious(event("onTrimMemory", "TRIM_MEMORY_UI_HIDDEN", false)));
    }

    @Test
    public void recordKeepsTheNewestTwentyAndRearmsReporting() throws Exception {
        File file = folder.newFile();
        SessionDiagnostics diagnostics = new SessionDiagnostics(file);
        // The loop runs MAX_EVENTS + 1 times (e0 to e20). The asserts show that e0 is dropped and
        // 20 remain.
        for (int i = 0; i <= SessionDiagnostics.MAX_EVENTS; i++) {
            diagnostics.record("e" + i);
        }
        diagnostics.markReportUploaded();
        JSONArray events = new JSONObject(Files.readString(file.toPath())).getJSONArray("events");
        assertEquals(20, events.length());
        assertEquals("e1", events.getJSONObject(0).getString("event"));
        assertEquals("e20", events.getJSONObject(19).getString("event"));

        // A renderer_gone record after markReportUploaded sets reportUploaded back to false, so a
        // new abnormal session can be reported.
        diagnostics.record("renderer_gone");
        JSONObject state = new JSONObject(Files.readString(file.toPath()));
        assertFalse(state.getBoolean("reportUploaded"));

        diagnostics.markReportUploaded();
        diagnostics.record("onLowMemory", "onLowMemory");
        assertNotNull(diagnostics.noteNewProcess());
    }

    @Test
    public void sanitizeMasksSessionsAndLongHex() {
        String hex64 = "0123456789abcdef".repeat(4);
        // The value after vp_sync_session= and the 64-digit hex after id= both become "*", and the
        // newline becomes a space; the limit of 80 is not reached.
        assertEquals("vp_sync_session=* id=*", SessionDiagnostics.sanitize("vp_sync_session=" + hex64 + "\nid=" + hex64, 80));
        // The text is trimmed and then cut to the limit, so 7 keeps only "vp_sync".
        assertEquals("vp_sync", SessionDiagnostics.sanitize(" vp_sync_session=ab ", 7));
    }
}
