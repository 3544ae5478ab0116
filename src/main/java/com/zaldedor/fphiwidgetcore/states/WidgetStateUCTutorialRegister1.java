package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialRegister1 implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String fromState) {
        // Unlike the blink and move steps, entering this step reports the state change along with
        // the state it came from.
        widget.sendEvent("StateChange", fromState);
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // Resent on every frame after expiry until the graph transitions.
        if(widget.isTimeout(widget.stateTime, 30f)) {
            widget.graph.sendMessage("Timeout");
        }
    }
}
