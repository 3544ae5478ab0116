package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Tutorial step that draws nothing and does nothing on entry; only the timeout moves it on.
 */
public class WidgetStateUCTutorialBlink3 implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview context, String event) {
    }

    @Override
    public void onDraw(FPhiWidgetPreview context, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview context, byte[] data, Camera camera) {
        // "Timeout" is resent on every frame after expiry until the graph leaves this state.
        if (context.isTimeout(context.stateTime, 30f)) {
            context.graph.sendMessage("Timeout");
        }
    }
}
