/*
 * Shows the prompt and sends "Timer" once one second has passed since entry. Several other states
 * reuse this pause by extending this class.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Shows the prompt to place the face in the guide, then sends "Timer" after a short pause.
 */
public class WidgetStateUCWaitingFacePrev implements IWidgetState {
    private static final float PAUSE_SECONDS = 1.0f;

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        widget.sendEvent("StateChange", fromState);
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // The pause is checked only when a frame arrives, so "Timer" goes out on the first frame
        // after the second has passed, not exactly at one second.
        if (widget.isTimeout(widget.stateTime, PAUSE_SECONDS)) {
            widget.graph.sendMessage("Timer");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }
}
