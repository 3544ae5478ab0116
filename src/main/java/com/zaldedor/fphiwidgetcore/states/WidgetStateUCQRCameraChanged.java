package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Lets the front camera settle, then sends "Timer" to go on to the face capture.
 */
public class WidgetStateUCQRCameraChanged implements IWidgetState {
    private static final float PAUSE_SECONDS = 0.5f;

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        widget.sendEvent("StateChange", fromState);
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        if (widget.isTimeout(widget.stateTime, PAUSE_SECONDS)) {
            widget.graph.sendMessage("Timer");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }
}
