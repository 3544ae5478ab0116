/*
 * Simulates the device under Robolectric for a capture run. install registers two cameras and sets
 * the camera permission. launch drives an activity through its lifecycle and creates its preview
 * surfaces. feed turns a Bitmap into an NV21 frame, hands it to the widget's previewing camera,
 * then moves the simulated clock. ExampleHost calls install before launch, so the cameras and
 * permission are in place when the activity is created. The static frame and frameImage cache the
 * last converted frame across feed calls, so repeated feeds of one image at one preview size reuse
 * a single array.
 */
package com.melveria.pist.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zaldedor.fphiwidgetcore.FPhiWidgetAndroid;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The device's part under Robolectric, for the example host and the tests: a back camera (0) and a
 * front camera (1), the camera permission, the preview's surface, and camera frames made from an
 * image while the camera previews.
 */
public final class Device {
    /**
     * Bitmap last converted; feed compares references, not pixels, so an image changed in place
     * keeps its old frame.
     */
    private static Bitmap frameImage;
    /**
     * NV21 bytes made from frameImage at the last preview size, shared by every feed call.
     */
    private static byte[] frame;

    private Device() {
    }

    /**
     * Camera ids 0 and 1 are the back and front cameras; the permission is granted or denied on
     * the shadow application, so checks of the camera permission answer accordingly.
     */
    public static void install(boolean cameraPermission) {
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        if (cameraPermission) {
            application.grantPermissions(Manifest.permission.CAMERA);
        } else {
            application.denyPermissions(Manifest.permission.CAMERA);
        }
    }

    private static Camera.CameraInfo cameraInfo(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    /**
     * Starts the activity as Android does: one that finishes in onCreate is not resumed; once it
     * shows, its preview surface is created.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        // An activity that called finish in onCreate stops here, as on a device, so none of its
        // later lifecycle callbacks run.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            // surfaceCreated is sent by hand to every registered callback once the window shows,
            // which is when a device would create the surfaces.
            createSurface(controller.get().getWindow().getDecorView());
        }
        return controller;
    }

    /** Creates the surface of each SurfaceView in the view tree, as the window does on a device. */
    public static void createSurface(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurface(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The camera the widget has open, or null. */
    public static Camera camera(Activity widget) throws ReflectiveOperationException {
        // Reads the private field named camera declared on FPhiWidgetAndroid, so the activity
        // passed must be that class or a subclass.
        Field field = FPhiWidgetAndroid.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(widget);
    }

    /** The image scaled to width x height as an NV21 camera frame. */
    public static byte[] frame(Bitmap image, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // Full-size Y plane, then one interleaved V, U pair per 2x2 block: 640x480 gives 307200 +
        // 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                // Integer luma: pure red (255, 0, 0) gives 299 * 255 / 1000 = 76.
                nv21[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                if (y % 2 == 0 && x % 2 == 0) {
                    // Only the top-left pixel of each 2x2 block writes the chroma pair; (x, y) =
                    // (2, 4) at width 640 writes V at 307200 + 1280 + 2 = 308482 and U right
                    // after, which for pure red are 255 and 85.
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) Math.max(0, Math.min(255, (500 * r - 419 * g - 81 * b) / 1000 + 128));
                    nv21[uv + 1] = (byte) Math.max(0, Math.min(255, (-169 * r - 331 * g + 500 * b) / 1000 + 128));
                }
            }
        }
        return nv21;
    }

    /**
     * One frame of the image to the widget's camera, when it has one previewing, then the given time
     * passes: the widget's threads get their turn and the main looper runs what they posted.
     */
    public static void feed(Activity widget, Bitmap image, long millis) throws Exception {
        Camera camera = camera(widget);
        if (camera != null && shadowOf(camera).isPreviewing()) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // On the first call frameImage is null, so the length check is never reached with
            // frame still null.
            if (image != frameImage || frame.length != size.width * size.height * 3 / 2) {
                frame = frame(image, size.width, size.height);
                frameImage = image;
            }
            // Delivers the frame on this thread to the preview callback the widget registered on
            // the camera.
            shadowOf(camera).invokePreviewCallback(frame);
        }
        // The first settle lets threads started by the frame run and drains the main looper; the
        // clock then moves by millis, and the second settle runs what became due at the new time.
        settle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        settle();
    }

    private static void settle() throws InterruptedException {
        // The real 10 ms sleep gives other threads a chance to post before the looper is idled; it
        // does not wait for them to end.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
