/*
 * Checks smaller pieces that the capture relies on: Parcel round trips of WidgetConfiguration and
 * WidgetResult, language fallback in WidgetResourceManager, LivenessTimer's interval sampling,
 * camera rotation, and preview size choice. Most tests build objects directly; the rotation and
 * preview-size tests launch the Widget through WidgetRun.
 */
package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** The rules the capture jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void configurationAndResultSurviveTheParcelsOfAnIntent() {
        WidgetConfiguration configuration = new WidgetConfiguration(WidgetMode.Register, "widget-resources.zip");
        configuration.getExtractionConfig().setCropImagePercent(1.5f);
        configuration.getExtractionConfig().setCropImageDebug(true);
        Parcel parcel = Parcel.obtain();
        configuration.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; without it, createFromParcel would start reading at
        // the end of the written data.
        parcel.setDataPosition(0);
        WidgetConfiguration read = WidgetConfiguration.CREATOR.createFromParcel(parcel);
        // The nested extraction config travels with the configuration.
        assertEquals(1.5f, read.getExtractionConfig().getCropImagePercent(), 0);
        assertTrue(read.getExtractionConfig().getCropImageDebug());
        assertEquals("widget-resources.zip", read.getResourcesPath());

        parcel = Parcel.obtain();
        // A result that carries only an exception must keep both its type and its message.
        new WidgetResult(new WidgetException(WidgetExceptionType.HardwareError, "no camera")).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WidgetException exception = WidgetResult.CREATOR.createFromParcel(parcel).getException();
        assertEquals(WidgetExceptionType.HardwareError, exception.getExceptionType());
        assertEquals("no camera", exception.getMessage());
    }

    @Test
    public void languageFallsBackToEnglishWhenTheBundleLacksIt() throws Exception {
        // "es-MX" resolves to the bundle's "es", while "fr" is missing and falls back to English
        // strings.
        assertEquals("es", new WidgetResourceManager("widget-resources.zip", "es-MX", RuntimeEnvironment.getApplication()).getLanguage());
        WidgetResourceManager french = new WidgetResourceManager("widget-resources.zip", "fr", RuntimeEnvironment.getApplication());
        assertEquals("en", french.getLanguage());
        assertEquals("Come closer", french.getString("WarningTooFar"));
    }

    @Test
    public void livenessTimerTakesOneFrameAnIntervalUntilFull() {
        // Interval 100 and capacity 3. Adds at 0, 130 and 230 are kept, because a gap of exactly
        // 100 counts. The add at 60 is too close to 0, and the add at 400 arrives when the timer
        // is full.
        LivenessTimer timer = new LivenessTimer(100, 3);
        assertTrue(timer.add(0));
        assertFalse(timer.add(60));
        assertTrue(timer.add(130));
        assertTrue(timer.add(230));
        assertTrue(timer.isFull());
        assertFalse(timer.add(400));
        // 115 is the average gap between kept times: (230 - 0) / 2.
        assertEquals(115f, timer.evaluate(), 0);
        timer.reset();
        assertFalse(timer.isFull());
        // After reset the timer is no longer full and accepts new times again.
        assertTrue(timer.add(400));
    }

    @Test
    public void rotatedCameraGivesUprightImagesWithTheFaceBoxTurnedAlike() throws Exception {
        Bitmap faceOnTheLeft = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(faceOnTheLeft);
        canvas.drawColor(Color.rgb(30, 32, 40));
        // Drawn 150 px left, the 320-wide face is centred at x 170 instead of 320.
        canvas.drawBitmap(WidgetRun.face(0.25f), -150, 0, null);
        WidgetConfiguration configuration = new WidgetConfiguration(WidgetMode.Authenticate, "widget-resources.zip");
        WidgetRun run = new WidgetRun(configuration);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // The camera info is added after launch, so pause and resume are needed to reopen the
        // camera with it.
        run.controller.pause().resume();
        run.finish(faceOnTheLeft);

        // The 270-degree front camera gives rotationCamera 3.
        assertEquals(3, run.preview().rotationCamera);
        Bitmap best = run.result().getBestImage().getImage();
        // The 640x480 frame comes back upright as 480 wide by 640 tall.
        assertEquals(480, best.getWidth());
        Rect face = run.preview().lastFace;
        // The face box is in upright coordinates, so the face that sat left in the frame now lies
        // low, below y 400.
        assertTrue(face.centerY() > 400);
        // The face colour has green 198 and the ground has green 32. Bright at the box centre and
        // dark at its mirror row 640 - y shows the image and the box were turned the same way.
        assertTrue(Color.green(best.getPixel(face.centerX(), face.centerY())) > 150);
        assertTrue(Color.green(best.getPixel(face.centerX(), 640 - face.centerY())) < 60);
    }

    @Test
    public void previewSizeIsTheNearestOrTheLargestWithinTheTolerance() {
        WidgetConfiguration configuration = new WidgetConfiguration(WidgetMode.Register, "widget-resources.zip");
        configuration.setParam("DesiredCameraWidth", "300");
        configuration.setParam("DesiredCameraHeight", "200");
        // For a desired 300x200, the nearest preview size is 320 wide.
        assertEquals(320, new WidgetRun(configuration).preview().mPreviewSize.width);
        configuration.setParam("DesiredCameraTolerance", "700");
        // A wide tolerance lets the largest size, 640 wide, be picked instead.
        assertEquals(640, new WidgetRun(configuration).preview().mPreviewSize.width);
    }
}
