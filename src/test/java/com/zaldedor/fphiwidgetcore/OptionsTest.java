/*
 * Switches on WidgetConfiguration options (tutorial, QR reading, camera preference, event
 * listener, video file) and runs the Widget through WidgetRun to check each one. The QR reader and
 * the event listener are handed to the configuration by class name, using the nested CodeReader
 * and Events classes. Camera failures are injected through Robolectric shadow classes that a test
 * enables with @Config. Events keeps its list in a static field, so the list gathers entries from
 * every run in the same JVM.
 */
package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The switches WidgetConfiguration offers Java callers, each run in the Widget activity. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private static final Bitmap FACE = WidgetRun.face(0.3f);

    private static WidgetConfiguration configuration(WidgetMode mode, WidgetLivenessMode livenessMode) {
        WidgetConfiguration configuration = new WidgetConfiguration(mode, "widget-resources.zip");
        configuration.setLivenessMode(livenessMode);
        return configuration;
    }

    private static WidgetRun tutorial(WidgetMode mode, WidgetLivenessMode livenessMode) {
        WidgetConfiguration configuration = configuration(mode, livenessMode);
        configuration.setTutorialFlag(true);
        return new WidgetRun(configuration);
    }

    @Test
    public void tutorialStepsAreLeftByTapsThenTheCaptureStarts() throws Exception {
        WidgetRun run = tutorial(WidgetMode.Authenticate, WidgetLivenessMode.LIVENESS_MOVE);
        // The move tutorial has three steps. Each step gets two frames and is then left with a
        // tap, and after the third tap capture begins.
        for (int step = 1; step <= 3; step++) {
            assertEquals("UCTutorialMove" + step, run.state());
            run.until("", FACE, 2);
            run.preview().performClick();
        }
        assertEquals("UCWaitingFacePrev", run.state());
        // In Authenticate with no liveness, the tutorial flag shows no tutorial step at all.
        assertEquals("UCWaitingFacePrev", tutorial(WidgetMode.Authenticate, WidgetLivenessMode.LIVENESS_NONE).state());
    }

    @Test
    public void untouchedTutorialStepTimesOutButTheLastRegisterStepMovesOn() throws Exception {
        WidgetRun blink = tutorial(WidgetMode.Authenticate, WidgetLivenessMode.LIVENESS_BLINK);
        // With one second per frame, the untouched step reaches its timeout within a few frames.
        blink.frameMillis = 1000;
        blink.finish(FACE);
        assertEquals("[UCTutorialBlink1, UCTimeout]", blink.states.toString());
        assertEquals(WidgetExceptionType.Timeout, blink.error());

        WidgetRun register = tutorial(WidgetMode.Register, WidgetLivenessMode.LIVENESS_NONE);
        // The tap comes before any frame is recorded, so the first recorded state is already the
        // second register step.
        register.preview().performClick();
        register.frameMillis = 1000;
        register.until("UCWaitingFacePrev", FACE, 40);
        // The last register step passes to capture without a tap, unlike the blink step, which
        // times out.
        assertEquals("[UCTutorialRegister2, UCWaitingFacePrev]", register.states.toString());
    }

    public static class CodeReader implements IFPhiWidgetQR {
        /**
         * Counts calls on this instance.
         */
        int frames;

        @Override
        public String readQR(byte[] frame, int width, int height) {
            // Returns text only on the third frame, and only when the frame is width × height ×
            // 3/2 bytes. For a 640x480 frame that is 460800 bytes.
            return ++frames == 3 && frame.length == width * height * 3 / 2 ? "ticket-42" : null;
        }
    }

    @Test
    public void qrIsReadOnTheBackCameraThenTheFaceOnThePreferredOne() throws Exception {
        WidgetConfiguration configuration = configuration(WidgetMode.Authenticate, WidgetLivenessMode.LIVENESS_PASSIVE);
        configuration.setQRFlag(true);
        configuration.setBackFacingCameraAsPreferred();
        configuration.setIFPhiWidgetQR_classname(CodeReader.class.getName());
        WidgetRun run = new WidgetRun(configuration);
        assertEquals("UCQR", run.state());
        // The QR step opens camera 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        run.finish(FACE);
        // Still camera 0 after the QR step, because back-facing is preferred for the face as well.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Arrays.asList("UCQR", "UCQRCameraChanged", "UCWaitingFacePrev"), run.states.subList(0, 3));
        assertEquals(Activity.RESULT_OK, run.resultCode());
        assertEquals("ticket-42", run.result().getQRData());
    }

    @Implements(Camera.class)
    public static class BrokenFrontCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Only camera 1 fails to open; any other id opens through ShadowCamera.
            if (cameraId == 1) {
                throw new RuntimeException("Camera is in use");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = BrokenFrontCamera.class)
    public void frontCameraThatFailsToOpenAfterTheQRIsAHardwareError() throws Exception {
        WidgetConfiguration configuration = configuration(WidgetMode.Authenticate, WidgetLivenessMode.LIVENESS_PASSIVE);
        configuration.setQRFlag(true);
        configuration.setIFPhiWidgetQR_classname(CodeReader.class.getName());
        WidgetRun run = new WidgetRun(configuration).finish(FACE);

        // The trail stops at UCQRChangeCamera because switching to camera 1 fails, ending the run
        // with a HardwareError.
        assertEquals(Arrays.asList("UCQR", "UCQRChangeCamera"), run.states);
        assertEquals(WidgetExceptionType.HardwareError, run.error());
    }

    public static class Events implements IFPhiWidgetEventListener {
        static final List<String> received = new ArrayList<>();

        @Override
        public void onEvent(String type, String info) {
            // Every add is synchronised on the list itself.
            synchronized (received) {
                received.add(type);
            }
        }
    }

    @Test
    public void eventListenerReceivesTheStatesEvents() throws Exception {
        WidgetConfiguration configuration = configuration(WidgetMode.Authenticate, WidgetLivenessMode.LIVENESS_MOVE);
        configuration.setIFPhiWidgetEventListener_classname(Events.class.getName());
        WidgetRun run = new WidgetRun(configuration).until("UCLivenessMoveStabilizing", FACE, 100);
        // One frame with a larger face during stabilizing provokes a StabilizationError event.
        run.until("", WidgetRun.face(0.4f), 1);
        run.finish(FACE);

        assertTrue(Events.received.contains("StateChange"));
        assertTrue(Events.received.contains("StabilizationError"));
        // Three LivenessMoveFail events, one for each failed move attempt.
        assertEquals(3, Events.received.stream().filter("LivenessMoveFail"::equals).count());
    }

    @Test
    public void videoRecordsTheFramesOfTheCapture() throws Exception {
        // Only the path goes into the configuration; the widget writes the frames to it.
        File video = File.createTempFile("capture", ".nv21");
        WidgetConfiguration configuration = configuration(WidgetMode.Authenticate, WidgetLivenessMode.LIVENESS_PASSIVE);
        configuration.setVideoFilename(video.getPath());
        WidgetRun run = new WidgetRun(configuration).finish(FACE);

        // One 640x480 frame at 1.5 bytes per pixel is 460800 bytes. The file must hold at least
        // ten whole frames and no partial one.
        int frameSize = 640 * 480 * 3 / 2;
        assertTrue(video.length() >= 10 * frameSize);
        assertEquals(0, video.length() % frameSize);
        // Recording has stopped once the run finishes.
        assertFalse(run.preview().recording);
    }
}
