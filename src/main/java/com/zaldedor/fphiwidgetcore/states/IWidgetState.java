/*
 * Defines one node of the widget's state graph. The preview passes itself to each callback, and
 * fromState names the state it came from, which the states forward in their "StateChange" event.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * One state of the widget's graph. The preview calls it on entry, for each camera frame and for
 * each redraw of the overlay, always on the UI thread.
 */
public interface IWidgetState {
    void onEnterState(FPhiWidgetPreview widget, String fromState);

    void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera);

    void onDraw(FPhiWidgetPreview widget, Canvas canvas);
}
