/*
 * Runs the Widget activity's end-to-end flows: passive authentication, registration with its
 * results tap, back press, timeout, extractor failure, denied permission, camera open failure,
 * preview start on surface creation, missing resource bundle, and pause and resume. Each test
 * drives WidgetRun with the synthetic face or a dark frame and checks the state trail, result code
 * and WidgetResult. Failures finish with RESULT_CANCELED and a WidgetExceptionType. The
 * preview-start test builds activities with Robolectric directly so it can inspect the shadow
 * camera before any frame.
 */
package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.melveria.pist.example.Device;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.selphi.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.Collections;

/** The capture flows of the Widget activity, each run as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final Bitmap FACE = WidgetRun.face(0.3f);

    @Test
    public void authenticatesWithPassiveLiveness() throws Exception {
        WidgetConfiguration configuration = new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip");
        // Image logging is what fills the result's image list, which is checked to hold five
        // images.
        configuration.logImages(true);
        WidgetRun run = new WidgetRun(configuration).finish(FACE);

        // Passive liveness goes through stabilizing straight to extraction, with no blink or move
        // step.
        assertEquals("[UCWaitingFacePrev, UCWaitingFaceStart, UCLivenessMoveStabilizing, UCExtracting, UCFinishPrev, UCFinish]", run.states.toString());
        assertEquals(Activity.RESULT_OK, run.resultCode());
        WidgetResult result = run.result();
        assertEquals(FinalDiagnostic.TemplateValid, result.getFinalDiagnostic());
        assertEquals(64, result.getTemplateRaw().length);
        Bitmap best = result.getBestImage().getImage();
        assertEquals(640, best.getWidth());
        // normalize writes R, G, B, A as Android keeps ARGB_8888; Robolectric's Skia keeps B, G, R, A here.
        int pixel = best.getPixel(320, 240);
        assertEquals(198, Color.green(pixel), 3);
        // The face colour is (232, 198, 176). Checking the red and blue sum of 408 passes
        // whichever order the two channels come back in.
        assertEquals(232 + 176, Color.red(pixel) + Color.blue(pixel), 6);
        Bitmap cropped = result.getBestImageCropped().getImage();
        // The crop stays inside the face oval, about 192 by 250.
        assertTrue(cropped.getWidth() < 200 && cropped.getHeight() < 260);
        assertEquals(5, result.getImages().size());
    }

    @Test
    public void registers() throws Exception {
        // Register waits at UCShowResults until the preview is tapped.
        WidgetRun run = new WidgetRun(new WidgetConfiguration(WidgetMode.Register, "widget-resources.zip")).until("UCShowResults", FACE, 100);
        run.preview().performClick();
        run.finish(FACE);

        assertEquals("[UCWaitingFacePrev, UCWaitingFaceStart, UCExtracting, UCShowResults, UCWizardCompleted, UCFinishPrev, UCFinish]", run.states.toString());
        assertEquals(Activity.RESULT_OK, run.resultCode());
        assertNotNull(run.result().getTemplate());
        assertNotNull(run.result().getTemplateRaw());
    }

    @Test
    public void backPressedStopsTheCapture() throws Exception {
        WidgetRun run = new WidgetRun(new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip")).until("UCLivenessMoveStabilizing", FACE, 100);
        // A back press mid-stabilizing must cancel the run rather than complete it.
        run.widget.onBackPressed();
        run.finish(FACE);

        assertEquals(Activity.RESULT_CANCELED, run.resultCode());
        assertEquals(WidgetExceptionType.StoppedManually, run.error());
    }

    @Test
    public void framesWithNoFaceTimeOut() throws Exception {
        Bitmap dark = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.DKGRAY);
        WidgetRun run = new WidgetRun(new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip"));
        // At 500 ms per frame, the no-face timeout comes well within the 600-frame limit.
        run.frameMillis = 500;
        run.finish(dark);

        // The state stays UCTimeout after the widget finishes.
        assertEquals("UCTimeout", run.state());
        assertEquals(Activity.RESULT_CANCELED, run.resultCode());
        assertEquals(WidgetExceptionType.Timeout, run.error());
    }

    @Test
    public void extractorErrorOnTheLastImageIsNoSuccess() throws Exception {
        WidgetRun run = new WidgetRun(new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip")).until("UCFinishPrev", FACE, 100);
        // Replaces the last image's extraction result with one whose template read throws. The
        // widget reads it while finishing, and the exception's message becomes the error message.
        run.preview().lastImage.setExtractionResult(new ExtractionResult() {
            @Override
            public byte[] getTemplate() throws ExtractorException {
                throw new ExtractorException("Template lost");
            }
        });
        run.finish(FACE);

        assertEquals(Activity.RESULT_CANCELED, run.resultCode());
        assertEquals(WidgetExceptionType.UnexpectedError, run.error());
        assertEquals("Template lost", run.result().getException().getMessage());
    }

    @Test
    public void deniedCameraPermissionEndsTheRun() {
        WidgetRun run = new WidgetRun(new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip"), false);
        // A camera denial is delivered before any frame, and the widget finishes on it.
        run.widget.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(run.widget.isFinishing());
        assertEquals(WidgetExceptionType.CameraPermissionDenied, run.error());
    }

    @Implements(Camera.class)
    public static class BrokenCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Every camera open fails, whatever the id.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BrokenCamera.class)
    public void cameraThatFailsToOpenIsAHardwareError() {
        WidgetRun run = new WidgetRun(new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip"));

        // The failure happens during launch, so no frames are needed; the shadow's message is
        // passed through.
        assertTrue(run.widget.isFinishing());
        assertEquals(WidgetExceptionType.HardwareError, run.error());
        assertEquals("Fail to connect to camera service", run.result().getException().getMessage());
    }

    @Test
    public void previewStartsOnceItsSurfaceIsCreatedTurnedForTheDisplay() throws Exception {
        // Permission is granted and both camera infos are registered before either activity is
        // built.
        Device.install(true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        WidgetConfiguration backPreferred = new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip");
        backPreferred.setBackFacingCameraAsPreferred();

        for (WidgetConfiguration configuration : Arrays.asList(new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip"), backPreferred)) {
            // setup() takes the activity through create, start and resume, but the preview surface
            // does not exist yet.
            Widget widget = Robolectric.buildActivity(Widget.class, new Intent(RuntimeEnvironment.getApplication(), Widget.class)
                    .putExtra("configuration", configuration)).setup().get();
            ShadowCamera camera = shadowOf(Device.camera(widget));
            // The preview must not start before its surface exists.
            assertFalse(camera.isPreviewing());

            // The SurfaceView is the preview's first child.
            SurfaceView surface = (SurfaceView) ((FPhiWidgetAndroid) widget).mPreview.getChildAt(0);
            Device.createSurface(surface);
            assertTrue(camera.isPreviewing());
            assertSame(surface.getHolder(), camera.getPreviewDisplay());
            // Both cameras give 90 here: with display rotation 0, the mirrored front camera at 270
            // and the back camera at 90 both map to 90.
            assertEquals(90, camera.getDisplayOrientation());
        }
    }

    @Test
    public void missingResourceBundleEndsTheRun() {
        // The bundle name does not exist, so the failure happens at launch.
        WidgetRun run = new WidgetRun(new WidgetConfiguration(WidgetMode.Authenticate, "missing.zip"));

        assertEquals(Activity.RESULT_CANCELED, run.resultCode());
        assertEquals(WidgetExceptionType.UnexpectedError, run.error());
        assertTrue(run.result().getException().getMessage().contains("missing.zip"));
    }

    @Test
    public void pauseAndResumeStartTheRunAgain() throws Exception {
        WidgetRun run = new WidgetRun(new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip")).until("UCLivenessMoveStabilizing", FACE, 100);
        Camera first = Device.camera(run.widget);
        run.controller.pause();
        // Pausing releases the camera that was in use.
        assertTrue(shadowOf(first).isReleased());
        run.controller.resume();
        // Resuming opens a new camera and restarts the flow from UCWaitingFacePrev.
        assertNotSame(first, Device.camera(run.widget));
        assertEquals("UCWaitingFacePrev", run.state());
        run.finish(FACE);

        // The trail holds UCWaitingFacePrev twice, once before the pause and once after the
        // resume.
        assertEquals(2, Collections.frequency(run.states, "UCWaitingFacePrev"));
        assertEquals(Activity.RESULT_OK, run.resultCode());
    }
}
