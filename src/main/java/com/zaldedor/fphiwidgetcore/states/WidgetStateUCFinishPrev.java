package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Stops the extraction and the recording, and sends "Timer" after a short pause, so that the
 * last view stays on screen for a moment.
 */
public class WidgetStateUCFinishPrev implements IWidgetState {
    private static final float PAUSE_SECONDS = 0.5f;

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        widget.sendEvent("StateChange", fromState);
        widget.stopExtracting();
        widget.stopRecording();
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
