/*
 * Waiting state: it records the entry time, then sends Timer on each frame once more than
 * livenessStep1Time ms have passed, until the graph leaves the state.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCLivenessDetectionStep1 implements IWidgetState {
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String origin) {
        // actualTime is the base; frames measure against actualTimeCamera.
        widget.clockLivenessStep1 = widget.actualTime;
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        long time = widget.actualTimeCamera - widget.clockLivenessStep1;
        if (time > widget.livenessStep1Time) {
            widget.graph.sendMessage("Timer");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
