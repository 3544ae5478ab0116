package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCWizardCompleted implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview context, String event) {
        // Start point for the fixed delay below.
        context.clockWizardCompleted = context.actualTime;
    }

    @Override
    public void onDraw(FPhiWidgetPreview context, Canvas canvas) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview context, byte[] data, Camera camera) {
        // 2700 ms after entry; "VideoFinished" is then resent every frame until the state changes.
        if ((context.actualTimeCamera - context.clockWizardCompleted) > 2700) {
            context.graph.sendMessage("VideoFinished");
        }
    }
}
