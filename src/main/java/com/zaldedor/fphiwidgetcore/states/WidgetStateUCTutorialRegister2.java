package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialRegister2 implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview context, String event) {
        // Entering reports the state change with the triggering event.
        context.sendEvent("StateChange", event);
    }

    @Override
    public void onDraw(FPhiWidgetPreview context, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview context, byte[] data, Camera camera) {
        if(context.isTimeout(context.stateTime, 30f)) {
            // Expiry sends "Timer", not "Timeout", so the graph must key this state's exit on
            // "Timer".
            context.graph.sendMessage("Timer");
        }
    }
}
