package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialRegister1 implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview context, String event) {
        // Unlike the blink and move steps, entering this step reports the state change along with
        // the triggering event.
        context.sendEvent("StateChange", event);
    }

    @Override
    public void onDraw(FPhiWidgetPreview context, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview context, byte[] data, Camera camera) {
        // Resent on every frame after expiry until the graph transitions.
        if(context.isTimeout(context.stateTime, 30f)) {
            context.graph.sendMessage("Timeout");
        }
    }
}
