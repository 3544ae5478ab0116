/*
 * Runs the Widget in Authenticate mode with blink or move liveness, feeding the same synthetic
 * face until it finishes. Each test checks the recorded state trail, the result code and the
 * result contents. The blink flow cycles through its three steps and then finishes with
 * NoLivenessDetected and only a raw template. The move flow retries up to a failure count and
 * writes per-attempt statistics as JSON, while a direction forced through a param makes it end at
 * the first detection. A blank frame after eye detection starts shows the timeout path.
 */
package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zaldedor.sdk.extractor.LivenessDiagnostic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The blink and move liveness flows of the Widget activity. */
@RunWith(RobolectricTestRunner.class)
public class LivenessTest {
    private static final Bitmap FACE = WidgetRun.face(0.3f);

    private static WidgetConfiguration liveness(WidgetLivenessMode mode) {
        WidgetConfiguration configuration = new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip");
        configuration.setLivenessMode(mode);
        return configuration;
    }

    @Test
    public void blinkRetriesTheEyeDetectionThenFinishes() throws Exception {
        WidgetRun run = new WidgetRun(liveness(WidgetLivenessMode.LIVENESS_BLINK)).finish(FACE);

        // The stand-in engine finds no liveness, with penalty 1: three tries of the three steps.
        assertEquals(3, Collections.frequency(run.states, "UCLivenessDetectionStep3"));
        // The last six states are the final blink round followed by the two finishing states.
        assertEquals("[UCWaitingEyeDetection, UCLivenessDetectionStep1, UCLivenessDetectionStep2, UCLivenessDetectionStep3, UCFinishPrev, UCFinish]",
                run.states.subList(run.states.size() - 6, run.states.size()).toString());
        assertEquals(Activity.RESULT_OK, run.resultCode());
        assertEquals(LivenessDiagnostic.NoLivenessDetected, run.result().getLivenessDiagnostic());
        // Authenticate yields no template, but it does yield a raw template.
        assertNull(run.result().getTemplate());
        assertNotNull(run.result().getTemplateRaw());
    }

    @Test
    public void moveRetriesUntilTheFailureCountThenFinishes() throws Exception {
        WidgetRun run = new WidgetRun(liveness(WidgetLivenessMode.LIVENESS_MOVE)).finish(FACE);

        assertEquals(3, Collections.frequency(run.states, "UCLivenessMoveDetecting"));
        assertEquals(Activity.RESULT_OK, run.resultCode());
        JSONObject statistics = new JSONObject(run.result().getStatistics());
        // Statistics values are strings, including the count of failed attempts.
        assertEquals("Unsuccessful", statistics.getString("Final status"));
        assertEquals("3", statistics.getString("Failed attempts"));
        JSONArray attempts = statistics.getJSONArray("Attempts");
        assertEquals(3, attempts.length());
        assertEquals("1", attempts.getJSONObject(2).getString("Stabilized status"));
        // With 100 ms frames, a movement time of at least 1500 means at least 15 frames were spent
        // moving in the third attempt.
        assertTrue(attempts.getJSONObject(2).getLong("Movement time") >= 1500);
    }

    @Test
    public void forcedMoveDirectionEndsAsASuccess() throws Exception {
        WidgetConfiguration configuration = liveness(WidgetLivenessMode.LIVENESS_MOVE);
        configuration.setParam("LivenessMoveDirection", "90");
        WidgetRun run = new WidgetRun(configuration).finish(FACE);

        // The forced param reaches the preview as a numeric livenessDirection.
        assertEquals(90, run.preview().livenessDirection);
        assertEquals("[UCLivenessMoveDetecting, UCFinishPrev, UCFinish]", run.states.subList(run.states.size() - 3, run.states.size()).toString());
        assertEquals(Activity.RESULT_OK, run.resultCode());
        // The statistics text ends in an empty JSON array followed by the closing brace.
        assertEquals("[ ] }", run.result().getStatistics().substring(run.result().getStatistics().length() - 5));
    }

    @Test
    public void eyeDetectionWithNoFaceTimesOut() throws Exception {
        WidgetRun run = new WidgetRun(liveness(WidgetLivenessMode.LIVENESS_BLINK)).until("UCWaitingEyeDetection", FACE, 100);
        // A fresh ARGB_8888 bitmap has all pixels zero, so it contains no face.
        run.finish(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));

        // The timeout follows eye detection directly, with no blink step in between.
        assertEquals("[UCWaitingEyeDetection, UCTimeout]", run.states.subList(run.states.size() - 2, run.states.size()).toString());
        assertEquals(WidgetExceptionType.Timeout, run.error());
    }
}
