/*
 * Launches the Widget activity through Device with a WidgetConfiguration in the "configuration"
 * extra, then feeds it one bitmap at a time through Device.feed, advancing time by frameMillis.
 * After each frame it records the preview state whenever it changes. Tests read the preview, the
 * state name and, once the widget has finished, the result code, WidgetResult and error from the
 * activity's Robolectric shadow. The controller is kept so tests can pause, resume, stop and
 * destroy the activity.
 */
package com.zaldedor.fphiwidgetcore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.melveria.pist.example.Device;
import com.zaldedor.selphi.Widget;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The Widget activity started as Android starts it, fed camera frames the test makes. */
final class WidgetRun {
    final ActivityController<Widget> controller;
    final Widget widget;
    /** The states the preview was seen in after each frame, each once in a row. */
    final List<String> states = new ArrayList<>();
    /** Time between two frames. */
    long frameMillis = 100;

    WidgetRun(WidgetConfiguration configuration, boolean cameraPermission) {
        // Sets the camera permission before launch, so the widget sees it from creation.
        Device.install(cameraPermission);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Widget.class).putExtra("configuration", configuration);
        // The controller is already at the stage Device.launch leaves it, so tests can move it
        // further.
        controller = Device.launch(Widget.class, intent);
        widget = controller.get();
    }

    WidgetRun(WidgetConfiguration configuration) {
        this(configuration, true);
    }

    FPhiWidgetPreview preview() {
        // The cast reaches mPreview, which is null until the widget creates its preview.
        return ((FPhiWidgetAndroid) widget).mPreview;
    }

    String state() {
        // Returns "" when there is no preview. As a target state, "" therefore means run until the
        // widget finishes or max frames are fed.
        return preview() == null ? "" : preview().getState();
    }

    /** Frames until the widget finishes or the state is reached, at most max. */
    WidgetRun until(String state, Bitmap image, int max) throws Exception {
        // Checked before each frame, so a state already reached feeds no frame at all.
        for (int frame = 0; frame < max && !widget.isFinishing() && !state().equals(state); frame++) {
            Device.feed(widget, image, frameMillis);
            // Appends only on a change, so a state held over many frames appears once. A state
            // left and entered again appears again.
            if (states.isEmpty() || !states.get(states.size() - 1).equals(state())) {
                states.add(state());
            }
        }
        return this;
    }

    WidgetRun finish(Bitmap image) throws Exception {
        // 600 frames is 60 s at the default 100 ms per frame.
        return until("", image, 600);
    }

    int resultCode() {
        return shadowOf(widget).getResultCode();
    }

    WidgetResult result() {
        // Expects the widget to have set a result intent with a "result" extra.
        return shadowOf(widget).getResultIntent().getParcelableExtra("result");
    }

    WidgetExceptionType error() {
        return result().getException().getExceptionType();
    }

    /** A 640x480 frame: a bright oval face, of the given share of the frame's width, on a dark ground. */
    static Bitmap face(float widthShare) {
        Bitmap image = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.rgb(30, 32, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(232, 198, 176));
        // For example, a share of 0.3 gives a half-width of 96 px, so the oval is 192 wide and
        // 249.6 tall around the centre (320, 240).
        float halfWidth = 320 * widthShare;
        canvas.drawOval(320 - halfWidth, 240 - halfWidth * 1.3f, 320 + halfWidth, 240 + halfWidth * 1.3f, paint);
        return image;
    }
}
