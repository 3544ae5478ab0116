/*
 * Move tutorial step that only watches the clock: nothing happens on entry or when drawing, and
 * each camera frame sends "Timeout" to the graph once isTimeout finds stateTime beyond 30f.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialMove1 implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        if (widget.isTimeout(widget.stateTime, 30f)) {
            widget.graph.sendMessage("Timeout");
        }
    }
}
